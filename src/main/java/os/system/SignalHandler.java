package os.system;

/**
 * Signal handler capable of handling any signal and any instance of the Signal implementation.
 */
public interface SignalHandler {
	/**
	 * Handle this signal.
	 * 
	 * @param signal
	 *            The signal to handle.
	 */
	public void handle(Signal signal);
}
