package os.util.svc;

/**
 * JMX monitor for PeriodicTask objects
 *
 *
 */
public interface PeriodicTaskMonitorMBean {

	/**
	 * Interval as reported and stored by the monitored task.
	 */
	public long getInterval();
	public void setInterval(long value);
	public long getMaxDuration();
	public long getMinDuration();
}
