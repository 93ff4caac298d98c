/*
 * Handles group failures by logging each one at the chosen level, naming the group, the lowercased
 * operation, the service and the stack trace. The no-argument constructor uses the util logger at
 * WARNING.
 */
package os.util.svc;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.ExceptionHelper;

public class IgnoreExceptionHandler implements SvcExceptionHandler {

	protected final Logger log;
	protected final Level level;
	
	public IgnoreExceptionHandler(Logger log, Level level) {
		this.log = log;
		this.level = level;
	}
	
	public IgnoreExceptionHandler() {
		this(LogFactory.getLogger("util"), Level.WARNING);
	}
	
	public boolean onException(List<SvcExceptionEvent> errors) throws SvcBrokenException {
		for (SvcExceptionEvent error : errors) {
			SvcExceptionEvent.Operation op = error.getOp();
			SvcGroup group = error.getGroup();
			Svc source = error.getService();
			Exception e = error.getException();
			// A null logger makes the handler silent.
			if (log != null) {
				String msg = group + " failed to " + op.toString().toLowerCase() + " " + source.getName()
						+ "\n" + ExceptionHelper.getStackTrace(e);
				log.log(level, msg);
			}
		}
		// returns true, ignoring errors
		return true;
	}
}
