/*
 * Exposes a PeriodicTask to JMX as a standard MBean and times each of its runs. Calling startAct
 * and then finishAct around a run updates the longest and shortest durations read through the
 * MBean getters, while the interval getter and setter pass straight through to the task. Once
 * setupProfile has run, each monitor built afterwards also records a 1 at every start and a 0 at
 * every finish. These go into a per-task series held in one shared static set, and a shutdown hook
 * writes all the series to a VCD file.
 */
package os.util.svc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import os.math.TimeSeriesData;
import os.math.TimeSeriesDataSet;
import os.util.ExceptionHelper;

public class PeriodicTaskMonitor extends StandardMBean implements PeriodicTaskMonitorMBean {


	public final static String JMX_DOMAIN = "System";
	public final static String JMX_TYPE = "Periodic Tasks";
	public final static String JMX_NAME = null;


	/**
	 * Read by the constructor, startAct and finishAct; once set to true it is never cleared.
	 */
	private static boolean profilingEnabled = false;
	/**
	 * Shared by all monitors and read by the shutdown-hook dump; each profiled monitor adds its
	 * series under its task's name.
	 */
	private static final TimeSeriesDataSet tsDataSet = new TimeSeriesDataSet();
	private final TimeSeriesData timeSeries;


	/**
	 * Registers a daemon shutdown-hook thread that writes the profile to name plus ".vcd" at JVM
	 * exit. Only monitors constructed after this call get a series, so it must run before the
	 * tasks' monitors are built. Each call adds another hook.
	 */
	public static void setupProfile(String name) {
		profilingEnabled = true;
		Thread t = new Thread(new DumpTimeseriesDataAsVCD(name), "Periodic Task Profiler");
		t.setDaemon(true);
		Runtime.getRuntime().addShutdownHook(t);
	}


	private final PeriodicTask task;


	/* Keeps track of the longest and shortest task durations seen so far. */
	private long maxDuration;
	private long minDuration;
	/**
	 * Set by startAct and read by finishAct, so each run needs startAct before finishAct, with no
	 * other start in between.
	 */
	private long startTime;


	public PeriodicTaskMonitor(PeriodicTask task) throws NotCompliantMBeanException {
		super(PeriodicTaskMonitorMBean.class);
		this.task = task;
		if (profilingEnabled) {
			timeSeries = new TimeSeriesData();
			tsDataSet.put(task.getName(), timeSeries);
		} else {
			timeSeries = null;
		}
	}


	/**
	 * Includes the notification info in the MBean info.
	 *
	 * @see javax.management.StandardMBean#getMBeanInfo()
	 */
	@Override
	public MBeanInfo getMBeanInfo() {

		// The superclass info carries no notifications, so its parts are copied into a new
		// MBeanInfo that adds getNotificationInfo, an empty array here.
		MBeanInfo mbinfo = super.getMBeanInfo();
		return new MBeanInfo(
				mbinfo.getClassName(),
				mbinfo.getDescription(),
				mbinfo.getAttributes(),
				mbinfo.getConstructors(),
				mbinfo.getOperations(),
				getNotificationInfo());
	}


	public MBeanNotificationInfo[] getNotificationInfo() {
		return new MBeanNotificationInfo[0];
	}


	/* (non-Javadoc)
	 * @see javax.management.StandardMBean#getDescription(javax.management.MBeanInfo)
	 */
	@Override
	protected String getDescription(MBeanInfo info) {
		return "Periodic task monitor";
	}


	/* (non-Javadoc)
	 * @see javax.management.StandardMBean#getDescription(javax.management.MBeanAttributeInfo)
	 */
	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		String description = null;
		// Matches the attribute names JMX derives from the PeriodicTaskMonitorMBean getters; any
		// other name gets a null description.
		switch (info.getName()) {
		case "Interval":
			description = "Recurring interval";
			break;
		case "MaxDuration":
			description = "Longest task duration";
			break;
		case "MinDuration":
			description = "Shorted task duration";
			break;
		}
		return description;
	}


	/* (non-Javadoc)
	 * @see javax.management.StandardMBean#getDescription(javax.management.MBeanOperationInfo, javax.management.MBeanParameterInfo, int)
	 */
	@Override
	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		return null;
	}


    /* (non-Javadoc)
     * @see javax.management.StandardMBean#getParameterName(javax.management.MBeanOperationInfo, javax.management.MBeanParameterInfo, int)
     */
    @Override
    protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        return null;
    }


	/* (non-Javadoc)
	 * @see javax.management.StandardMBean#getDescription(javax.management.MBeanOperationInfo)
	 */
	@Override
	protected String getDescription(MBeanOperationInfo info) {
		return null;
	}


	@Override
	public long getInterval() {
		return task.getInterval();
	}


	@Override
	public void setInterval(long value) {
		task.setInterval(value);
	}


	@Override
	public long getMaxDuration() {
		return maxDuration;
	}


	@Override
	public long getMinDuration() {
		return minDuration;
	}


	protected void startAct() {
		startTime = System.currentTimeMillis();
		// When profiling, the series goes high at the run's start time.
		if (profilingEnabled) timeSeries.put(startTime, 1.0);
	}


	protected void finishAct() {
		long stopTime = System.currentTimeMillis();
		if (profilingEnabled) timeSeries.put(stopTime, 0.0);
		// Example: a start at 1000 and a stop at 1250 give 250 ms.
		long duration = stopTime - startTime;
		// Zero stands for no sample yet, so the first run sets both bounds outright. A 0 ms run
		// leaves a bound at zero, and the next run then replaces it outright.
		if (maxDuration == 0) {
			maxDuration = duration;
		} else {
			maxDuration = Math.max(maxDuration, duration);
		}
		if (minDuration == 0) {
			minDuration = duration;
		} else {
			minDuration = Math.min(minDuration, duration);
		}
	}


	/**
	 * Dump timeseries data as a value-change dump (VCD).
	 *
	 */
	private static class DumpTimeseriesDataAsVCD implements Runnable {

		private final String name;
		/**
		 * Maps each task name to the one-character identifier the VCD format uses for a signal.
		 */
		private final Map<String, Character> idMap;

		public DumpTimeseriesDataAsVCD(String name) {
			this.name = name;
			idMap = new HashMap<String, Character>();
		}

		@Override
		public void run() {
			System.out.println("Dumping periodic task profile");
			// Identifiers are consecutive characters starting at '!', so the first name gets '!',
			// the second '"', and so on.
			char c = '!';
			for (String name : tsDataSet.names()) {
				idMap.put(name, c++);
			}
			String vcdFilename = name + ".vcd";
			try (FileOutputStream fos = new FileOutputStream(vcdFilename);
					PrintStream fp = new PrintStream(fos)) {
				section(fp, "$date", new Date());
				section(fp, "$version", "OutSmart Periodic Task Dump");
				ssection(fp, "$timescale", "1ms");
				ssection(fp, "$scope", "module profile");
				for (String name : tsDataSet.names()) {
					ssection(fp, "$var reg 1 ", idMap.get(name) + " " + name);
				}
				ssection(fp, "$upscope");
				ssection(fp, "$enddefinitions");

				// Earliest sample over all non-empty series; times in the dump are written
				// relative to this value minus one second.
				long start = Long.MAX_VALUE;
				for (String name : tsDataSet.names()) {
					TimeSeriesData ts = tsDataSet.get(name);
					if (!ts.isEmpty()) {
						long min = ts.firstKey();
						start = Math.min(min, start);
					}
				}
				// Example: an earliest sample at 5000 ms gives start 4000, so that sample is
				// written as #1000. If every series is empty, no time lines follow, so the
				// unchanged Long.MAX_VALUE is never used.
				start -= 1000;

				// Every signal begins as x, meaning unknown, at time zero.
				fp.println("#" + 0);
				fp.println("$dumpvars");
				for (String name : tsDataSet.names()) {
					TimeSeriesData ts = tsDataSet.get(name);
					char id = idMap.get(name);
					fp.println("x" + id);
				}
				fp.println("$end");

				// The TreeSet merges the timestamps of all series in ascending order, so a time is
				// written once even when several tasks change at it.
				Set<Long> allTimes = new TreeSet<>();
				for (String name : tsDataSet.names()) {
					TimeSeriesData ts = tsDataSet.get(name);
					allTimes.addAll(ts.keySet());
				}
				for (long time : allTimes) {
					long relTime = time - start;
					fp.println("#" + relTime);
					for (String name : tsDataSet.names()) {
						TimeSeriesData ts = tsDataSet.get(name);
						char id = idMap.get(name);
						// Only tasks with a sample at this time get a value line: below 0.5 prints
						// 0, above 0.5 prints 1, and exactly 0.5 prints x.
						if (ts.containsKey(time)) {
							double value = ts.get(time);
							if (value < 0.5) {
								fp.println("0" + id);
							} else if (value > 0.5) {
								fp.println("1" + id);
							} else {
								fp.println("x" + id);
							}
						}
					}
				}

			} catch (IOException ex) {
				// If the file cannot be written, the stack trace is printed and the hook ends
				// normally.
				System.out.println(ExceptionHelper.getStackTrace(ex));
			}
		}

		/**
		 * section writes a three-line block; the two ssection forms write the keyword, any text
		 * and $end on a single line.
		 */
		private void section(PrintStream fp, String section, Object text) {
			fp.println(section);
			fp.println("    " + text);
			fp.println("$end");
		}

		private void ssection(PrintStream fp, String section) {
			fp.println(section + " $end");
		}

		private void ssection(PrintStream fp, String section, Object text) {
			fp.println(section + " " + text + " $end");
		}
	}
}
