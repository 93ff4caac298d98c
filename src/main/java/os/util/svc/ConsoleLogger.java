/*
 * Prints one status line to standard output for each STARTED, STOPPED or BROKEN event, or only for
 * STARTED events when built with startOnly. Other statuses print nothing.
 */
package os.util.svc;

public class ConsoleLogger implements SvcListener {
	
	protected final boolean startOnly;
	
	public ConsoleLogger(boolean startOnly) { this.startOnly = startOnly; }
	public ConsoleLogger() { this(false); }
	
	/**
	 * Yields exactly chars characters: shorter text is padded with spaces and longer text is cut,
	 * so the [OK] or [FAILED] tag always starts at column 71.
	 */
	private String emitPadded(int chars, String s) {
		StringBuilder sb = new StringBuilder(chars);
		if (s == null) { s = ""; }
		int present = s.length();
		for (int i=0; i<chars; i++) {
			if (i < present) { sb.append(s.charAt(i)); }
			else { sb.append(" "); }
		}
		return sb.toString();
	}

	public void onChange(SvcEvent event) {
		Svc source = (Svc) event.getSource();
		SvcStatus newStatus = event.getToStatus();
		if (startOnly && newStatus != SvcStatus.STARTED) { return; }
		
		String line = null;
		if (newStatus == SvcStatus.STARTED) {
			line = emitPadded(70, "Started " + source.getName());
			line += "[OK]";
		}
		if (newStatus == SvcStatus.STOPPED) {
			SvcStatus oldStatus = event.getFromStatus();
			// A move to STOPPED from CONFIGURING is reported as a finished configuration rather
			// than a stop.
			if (oldStatus == SvcStatus.CONFIGURING) {
				line = emitPadded(70, "Configured " + source.getName());
				line += "[OK]";
			} else {
				line = emitPadded(70, "Stopped " + source.getName());
				line += "[OK]";
			}
		}
		if (newStatus == SvcStatus.BROKEN) {
			line = emitPadded(70, "Broken " + source.getName());
			line += "[FAILED]";
		}
		if (line != null) { System.out.println(line); }
	}
}
