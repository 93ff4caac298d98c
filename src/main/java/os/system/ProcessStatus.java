package os.system;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import os.io.PlatformExecutable;
import os.log.LogFactory;
import os.util.DateHelper;
import os.util.ExceptionHelper;
import os.util.StringUtils;
import org.json.JSONObject;
import os.util.json.JSONObjectSerializable;
import os.util.time.Duration;

/**
 * Retrieve status for a list of active processes on the current platform.
 * 
 */
public class ProcessStatus extends PlatformExecutable {

	/**
	 * Process status filter.
	 * 
	 */
	public interface Filter {
		/**
		 * Should the process details be included in the returned list?
		 * 
		 * @param details
		 *            The process details.
		 * @return <code>true</code> to include the process details in the
		 *         returned list.
		 */
		public boolean accept(Details details);
	}

	/**
	 * Process status details.
	 * 
	 */
	public static class Details implements JSONObjectSerializable {
		private static final HashMap<String, Integer> MONTH_NUM = new HashMap<String, Integer>();

		private Timestamp when;

		private int pid;
		private int ppid;

		private long elapsed;

		private Timestamp startTime;

		private String commandLine;

		private long heapPeak;
		private long heapSize;
		private int threadCount;

		/**
		 * Construct with empty information.
		 * 
		 * @throws IOException
		 *             on OS platform failures.
		 */
		public Details() throws IOException {
		}

		/**
		 * Initialize from standard ps output line.
		 * 
		 * @param when
		 *            The time of this process snapshot.
		 * @param line
		 *            ps output line, formatted by the "-o pid,ppid,etime,lstart,cmd" option.
		 * @throws IOException
		 *             on I/O errors reading and validating the "ps" output line.
		 */
		private void fromLine(Timestamp when, String line) throws IOException {
			this.when = when;

			// 803 775 55:50:07 Wed Oct 9 13:45:27 2013 /opt/outsmart/bin/outsmart all
			String[] items = line.split(" ");
			// Splitting on single spaces relies on the caller having collapsed runs of whitespace
			// first; ps pads columns, so an uncollapsed line would yield empty tokens. Fewer than
			// eight tokens means pid, ppid, etime and the four lstart fields are not all present.
			if (items.length < 8) {
				throw new IOException("Invalid process status reported");
			}

			pid = Integer.parseInt(items[0]);
			ppid = Integer.parseInt(items[1]);

			elapsed = extractDuration(items[2]);

			// The lstart column has five tokens (weekday, month, day, time, year); items[3] is the
			// weekday and is skipped, so the command line starts at index 8.
			startTime = extractTime(items[4], items[5], items[6], items[7]);

			// The command line is rebuilt from the remaining tokens with single spaces, so any
			// repeated spaces inside the original arguments come back as one space.
			StringBuilder sb = new StringBuilder();
			String delim = "";			
			for (int i = 8; i < items.length; i++) {
				sb.append(delim).append(items[i]);
				delim = " ";
			}
			commandLine = sb.toString();
			
			// Memory and thread figures come from /proc/<pid>/status, which exists only on Linux
			// and only while the process is alive. Any failure, including a process that exited
			// after ps listed it, leaves all three at -1 rather than failing the whole listing.
			long lHeapPeak = -1;
			long lHeapSize = -1;
			int lNThreads = -1;
			LineNumberReader fp = null;
			try {
				fp = new LineNumberReader(new FileReader("/proc/" + pid + "/status"));
				String l = null;
				while((l = fp.readLine()) != null) {
					if (l.startsWith("VmPeak:")) {
						lHeapPeak = extractLong(l);					
					} else if (l.startsWith("VmSize:")) {
						lHeapSize = extractLong(l);						
					} else if (l.startsWith("Threads:")) {
						lNThreads = (int)extractLong(l);
					}
				}
				fp.close();
			} catch (Exception e) {				
				lHeapPeak = -1;
				lHeapSize = -1;
				lNThreads = -1;
			} finally {
				if (fp != null) {
					fp.close();
				}
			}
			heapPeak = lHeapPeak;
			heapSize = lHeapSize;
			threadCount = lNThreads;
		}

		/**
		 * Returns the number after the colon, scaled to bytes when it carries a kB or MB suffix,
		 * e.g. "VmPeak:   2048 kB" gives 2097152. A value with an unknown unit or more than two
		 * tokens gives -1, while a non-numeric value throws NumberFormatException.
		 */
		private long extractLong(String line) {
			int pos = line.indexOf(":");
			if (pos < 0) {
				return -1;
			}
			String valueString = StringUtils.collapseWhitespace(line.substring(pos + 1));
			String[] parts = valueString.split("[ ]");
			switch(parts.length) {
			case 1:
				return Long.parseLong(valueString);
			case 2:
				long value = Long.parseLong(parts[0]);
				if (parts[1].equals("kB")) {
					// Convert to bytes
					value = value * 1024;
				} else if (parts[1].equals("MB")) {
					// Convert to bytes
					value = value * 1024 * 1024;
				} else {
					// Unable to parse value
					value = -1;
				}
				return value;
			default:
				break;	
			}
			
			return -1;
		}
		
		/**
		 * Returns milliseconds. For example "2-03:04:05" gives (2*86400 + 3*3600 + 4*60 + 5) *
		 * 1000 = 183845000. The day count is split off only when a dash appears after position 0.
		 */
		private long extractDuration(String string) throws IOException {
			// Format is [days-][[hours:]minutes:]seconds
			
			int day = 0;
			int hour = 0;
			int min = 0;
			int sec = 0;

			int dayPos = string.indexOf("-");
			if (dayPos > 0) {
				day = Integer.parseInt(string.substring(0, dayPos));
				string = string.substring(dayPos + 1);
			}

			String[] snippets = string.split("[:]");
			switch (snippets.length) {
			case 1:
				sec = Integer.parseInt(snippets[0]);
				break;
			case 2:
				min = Integer.parseInt(snippets[0]);
				sec = Integer.parseInt(snippets[1]);
				break;
			case 3:
				hour = Integer.parseInt(snippets[0]);
				min = Integer.parseInt(snippets[1]);
				sec = Integer.parseInt(snippets[2]);
				break;
			default:
				throw new IOException(string + ": invalid elapsed string");
			}

			// The sum is computed in int before widening, so an elapsed time of about 24855 days
			// or more would overflow.
			long duration = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60 + sec;
			duration = duration * 1000; // Convert to milliseconds
			return duration;
		}

		/**
		 * Builds the start time in the JVM's default time zone, since ps prints lstart in local
		 * time, in whole seconds.
		 */
		private Timestamp extractTime(String monthString, String dayString, String timeString, String yearString) throws IOException {

			// Month names must match the English abbreviations in MONTH_NUM exactly; a ps running
			// under another locale causes an IOException.
			if (MONTH_NUM.containsKey(monthString)) {
				int month = MONTH_NUM.get(monthString);
				int day = Integer.parseInt(dayString);
				int year = Integer.parseInt(yearString);

				String[] snippets = timeString.split("[:]");
				if (snippets.length != 3) {
					throw new IOException(timeString + ": invalid time string");
				}

				int hour = Integer.parseInt(snippets[0]);
				int min = Integer.parseInt(snippets[1]);
				int sec = Integer.parseInt(snippets[2]);

				Calendar cal = Calendar.getInstance();
				cal.set(year, month, day, hour, min, sec);
				cal.set(Calendar.MILLISECOND, 0);

				return new Timestamp(cal.getTimeInMillis());
			}

			throw new IOException(monthString + ": month not defined");
		}

		/**
		 * Snapshot time of process details.
		 * 
		 * @return Snapshot time of process details.
		 */
		public final Timestamp getWhen() {
			return when;
		}

		/**
		 * Get process id.
		 * 
		 * @return Process id.
		 */
		public final int getPid() {
			return pid;
		}

		/**
		 * Get parent process id.
		 * 
		 * @return Parent process id.
		 */
		public final int getPPid() {
			return ppid;
		}

		/**
		 * Get elapsed time (milliseconds).
		 * 
		 * @return Elapsed time.
		 */
		public final long getElapsed() {
			return elapsed;
		}
		
		/**
		 * Get elapsed time (as a Duration)
		 * 
		 * @return Elapsed time.
		 */
		public final Duration getElapsedDuration() {
			return new Duration(getElapsed(), TimeUnit.MILLISECONDS);
		}

		/**
		 * Get start time.
		 * 
		 * @return Start time.
		 */
		public final Timestamp getStartTime() {
			return startTime;
		}

		/**
		 * Get command line
		 * 
		 * @return Command line.
		 */
		public final String getCommandLine() {
			return commandLine;
		}

		/**
		 * Get heap size.
		 * 
		 * @return Heap size.
		 */
		public final long getHeapSize() {
			return heapSize;
		}

		/**
		 * Get peak heap size.
		 * 
		 * @return Peak heap size.
		 */
		public final long getHeapPeak() {
			return heapPeak;
		}
		
		/**
		 * Get thread count.
		 * 
		 * @return Thread count.
		 */
		public final int getThreadCount() {
			return threadCount;
		}
		
		@Override
		public void fromJSON(JSONObject jo) {
			try {
				// Missing keys fall back in different ways: pid, ppid and elapsed keep their
				// current values, when and startTime become epoch 0, and the memory and thread
				// fields become -1. Parse errors are swallowed, leaving the remaining fields as
				// they were.
				when = new Timestamp(jo.optLong("when"));
				pid = jo.optInt("pid", pid);
				ppid = jo.optInt("ppid", ppid);
				elapsed = jo.optLong("elapsed", elapsed);
				startTime = new Timestamp(jo.optLong("startTime", 0));
				commandLine = jo.optString("commandLine", "<not provided>");
				heapPeak = jo.optLong("heapPeak", -1);
				heapSize = jo.optLong("heapSize", -1);
				threadCount = jo.optInt("threadCount", -1);
			} catch (Exception e) {}
		}

		@Override
		public String getJSONObjectName() {
			return "ProcessStatus.Details";
		}

		@Override
		public JSONObject toJSON() {
			JSONObject jo = new JSONObject();
			try {
				// A null timestamp is written as 0, so a round trip through fromJSON turns it into
				// epoch 0 rather than null.
				jo.put("when", getWhen() == null ? 0 : getWhen().getTime());
				jo.put("pid", getPid());
				jo.put("ppid", getPPid());
				jo.put("elapsed", getElapsed());
				jo.put("startTime", getStartTime() == null ? 0 : getStartTime().getTime());
				jo.put("commandLine", getCommandLine());
				jo.put("heapPeak", getHeapPeak());
				jo.put("heapSize", getHeapSize());
				jo.put("threadCount", getThreadCount());				
			} catch (Exception e) {}
			return jo;
		}

		/**
		 * String process status details.
		 * 
		 * @return String of process status details.
		 */
		public String toString() {
			return "P:" + getPid() + " PP:" + getPPid() + " d:" + getElapsed() + " S:" + getStartTime() + " mx:" + getHeapPeak() + " mem:" + getHeapSize()
					+ " tc:" + getThreadCount() + " C:>>" + getCommandLine() + "<<";
		}
		
		static {
			// Values are zero-based because Calendar.set expects months numbered from 0 (January)
			// to 11.
			MONTH_NUM.put("Jan", 0);
			MONTH_NUM.put("Feb", 1);
			MONTH_NUM.put("Mar", 2);
			MONTH_NUM.put("Apr", 3);
			MONTH_NUM.put("May", 4);
			MONTH_NUM.put("Jun", 5);
			MONTH_NUM.put("Jul", 6);
			MONTH_NUM.put("Aug", 7);
			MONTH_NUM.put("Sep", 8);
			MONTH_NUM.put("Oct", 9);
			MONTH_NUM.put("Nov", 10);
			MONTH_NUM.put("Dec", 11);
		}

	}

	private static final String PS_PROG = "/bin/ps";
	
	/**
	 * Scan all running processes and return those accepted by the filter.
	 * 
	 * @param filter
	 *            The process status filter.
	 * @return List of matching processes.
	 * @throws IOException
	 *             on process list failure.
	 */
	public static List<Details> list(Filter filter) throws IOException {
		
		// Make sure this program is available, it's OS/platform-specific.
		//
		checkPlatformExecutable(PS_PROG);
		ProcessBuilder pb = new ProcessBuilder();
		// Merging stderr into stdout means ps error text lands in the same buffer; on a non-zero
		// exit that text becomes the exception message.
		pb.redirectErrorStream(true);

		// Linux: ps -eo pid,ppid,etime,lstart,cmd
		//
		pb.command(PS_PROG, "-eo", "pid,ppid,etime,lstart,cmd");
		Process p = pb.start();
		try {
			StringBuilder sb = new StringBuilder();
			InputStream fp = p.getInputStream();
			// The bytes of each chunk are decoded on their own with the platform charset, so a
			// multibyte character split across two reads can be garbled.
			byte[] buffer = new byte[512];
			int n;
			// Drain the output before waiting so a full pipe cannot block ps
			while ((n = fp.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, n));
			}
			int status = p.waitFor();
			if (status != 0) {
				throw new IOException("ps: " + sb);
			}
			return filterProcessDetails(sb.toString(), filter);
		} catch (Throwable t) {
			log.severe(ExceptionHelper.getStackTrace(t));
			throw new IOException(t.getMessage());
		} finally {
			// This runs on both the success and the failure paths, so the ps process is always
			// released.
			cleanupResources(p);
		}
	}

	/**
	 * Get the process details for the specified process id.
	 * 
	 * @param pid
	 *            The OS process id.
	 * @return OS process details.
	 * @throws IOException
	 *             on usage error, process matching errors, or platform issues.
	 */
	public static Details getDetailsForPid(final int pid) throws IOException {
		// Only the first match is returned; pid is unique within a single snapshot.
		List<Details> detailList = list(new Filter() {
			public boolean accept(Details details) {
				return pid == details.getPid();
			}
		});
		if (detailList.isEmpty()) {
			throw new IOException("Process with id=" + pid + " not found");
		}
		return detailList.get(0);
	}

	/**
	 * Parse the process list output and return the details accepted by the filter.
	 * 
	 * @param filter
	 *            Check to accept the process detail.
	 * @param buffer
	 *            The command output string containing process details.
	 * @return Process list details in a normalized format.
	 * @throws IOException
	 *             on parse and platform issues.
	 */
	private static List<Details> filterProcessDetails(String buffer, Filter filter) throws IOException {
		List<Details> list = new ArrayList<Details>();

		// Clock for page stamping
		//
		Timestamp now = new Timestamp(DateHelper.now().getTimeInMillis());

		// Line 1 is header
		boolean first = true;

		// Build list of process objects accepted by the filter
		//
		String[] lines = buffer.split("[\n]");
		// One malformed line throws and aborts the whole listing rather than being skipped. A
		// trailing newline does not produce an empty final line, because String.split drops
		// trailing empty strings.
		for (String line : lines) {

			// Ignore column headers
			if (first) {
				first = false;
				continue;
			}

			// Collapsing whitespace here is required by fromLine, which splits on single spaces.
			line = StringUtils.collapseWhitespace(line);
			Details details = new Details();
			details.fromLine(now, line);
			if (filter.accept(details)) {
				list.add(details);
			}
		}
		return list;
	}
	
	/**
	 * List all running processes.
	 * 
	 * @return The process details.
	 * @throws IOException
	 *             on failure.
	 */
	public static List<Details> list() throws IOException {
		return list(new Filter(){
			public boolean accept(Details details) {
				return true;
			}			
		});
	}
	
	private static final Logger log = LogFactory.getLogger("util");
}
