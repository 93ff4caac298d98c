package os.system;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import os.util.Fmt;
import os.util.json.DefaultJSONFactory;
import org.json.JSONException;
import org.json.JSONObject;
import os.util.json.JSONObjectSerializable;

/**
 * Runtime status and information for any Java application that uses this class.
 * 
 */
public class RunTimeStatus implements JSONObjectSerializable {
	/**
	 * Every value is a snapshot taken at construction and is not refreshed afterwards. The when
	 * field is set by its initializer just before this constructor body runs.
	 */
	public RunTimeStatus() {
		
		// Class loading
		//
		ClassLoadingMXBean cl = ManagementFactory.getClassLoadingMXBean();
		nClassesLoaded = cl.getLoadedClassCount();
	
		// Memory details
		//
		MemoryMXBean mm = ManagementFactory.getMemoryMXBean();
		MemoryUsage mu = mm.getHeapMemoryUsage();
		heapInitSize = mu.getInit();
		heapUsed = mu.getUsed();
		heapMaxSize = mu.getMax();
		
		// Thread details
		//
		ThreadMXBean tm = ManagementFactory.getThreadMXBean();
		threadCount = tm.getThreadCount();
	
		// Process run-time details
		//
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		started = new Timestamp(rt.getStartTime());
		uptime = rt.getUptime();
		name = rt.getVmName();
		version = rt.getVmVersion();
	}

	/**
	 * Get the process up since time stamp. 
	 * 
	 * @return The duration string.
	 */
	public String getUpSinceString() {	
		StringBuilder sb = new StringBuilder();

		final SimpleDateFormat upfmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sb.append(upfmt.format(started));
		sb.append(" up ");
		long up = uptime;
		
		// For example an uptime of 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second,
		// formatted as "1days, 01:01:01". The day part is omitted entirely when it is zero.
		long ndays = up / (24 * 60 * 60 * 1000);
		if (ndays > 0) {
			sb.append(ndays).append("days, ");
			long ndaysInMillis = ndays * (24 * 60 * 60 * 1000);
			up -= ndaysInMillis;			
		}
		
		long nhours = up / (60 * 60 * 1000);
		if (nhours > 0) {
			long nhoursInMillis = nhours * (60 * 60 * 1000);
			up -= nhoursInMillis;
		}

		long nmins = up / (60 * 1000);
		if (nmins > 0) {
			long nminsInMillis = nmins * (60 * 1000);
			up -= nminsInMillis;
		}
		long nsecs = up / 1000;
		
		sb.append(Fmt.fmt(nhours, 2, 1)).append(":");
		sb.append(Fmt.fmt(nmins, 2, 1)).append(":");
		sb.append(Fmt.fmt(nsecs, 2, 1));
		
		return sb.toString();
	}
		
	/**
	 * Get a readable string of the number of threads, number of classes loaded, and memory usage.
	 * 
	 * @return String of information.
	 */
	public String getRTString() {
		// Values are in decimal megabytes (10^6 bytes), not MiB. If the maximum heap is undefined,
		// MemoryUsage reports -1, which rounds to 0 here.
		long usedMB = Math.round(heapUsed / 1000000d);
		long initMB = Math.round(heapInitSize / 1000000d);
		long maxMB = Math.round(heapMaxSize / 1000000d);

		return threadCount + " threads, " + nClassesLoaded + " classes, memory: " + usedMB + "MB used, " + initMB + "MB initial, " + maxMB + "MB max";
	}
	
	/**
	 * RunTime Status Snapshot Timestamp
	 * @return The timestamp.
	 */
	public Timestamp getWhen() {
		return when;
	}
	
	/**
	 * Number of classes loaded.
	 * @return The # classes loaded.
	 */
	public int getNClassesLoaded() {
		return nClassesLoaded;
	}

	/**
	 * Current thread count.
	 * @return The thread count.
	 */
	public int getThreadCount() {
		return threadCount;
	}

	/**
	 * Java VM start time.
	 * @return The time and date the Java VM started.
	 */
	public Timestamp getStarted() {
		return started;
	}

	/**
	 * Java VM uptime duration.
	 * @return The Java VM uptime duration.
	 */
	public long getUptime() {
		return uptime;
	}

	/**
	 * Initial heap size in bytes.
	 * @return The initial heap size in bytes.
	 */
	public long getHeapInitSize() {
		return heapInitSize;
	}

	/**
	 * Heap bytes used in bytes.
	 * @return The heap used in bytes.
	 */
	public long getHeapUsed() {
		return heapUsed;
	}

	/**
	 * Max heap size allowed bytes.
	 * @return The max heap allowed in bytes.
	 */
	public long getHeapMaxSize() {
		return heapMaxSize;
	}

	/**
	 * Java VM name.
	 * @return The VM name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Java VM version.
	 * @return The VM version.
	 */
	public String getVersion() {
		return version;
	}
	
	/*
	 * JSON support.
	 */
	
	public String toJSONString() {
		return toJSON().toString();
	}
	
	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("when", getWhen() == null ? 0 : getWhen().getTime());
			jo.put("nClassesLoaded", getNClassesLoaded());
			jo.put("threadCount", getThreadCount());
			jo.put("started", getStarted() == null ? 0 : getStarted().getTime());
			jo.put("uptime", getUptime());
			jo.put("heapInitSize", getHeapInitSize());
			jo.put("heapUsed", getHeapUsed());
			jo.put("heapMaxSize", getHeapMaxSize());
			jo.put("name", getName());
			jo.put("version", getVersion());
		} catch (JSONException ex) {
		}
		return jo;
	}
	
	@Override
	public void fromJSON(JSONObject jo) {		
		try {
			// Missing keys keep the current values, so applying a partial object updates only the
			// fields it contains. Errors are swallowed, and fields after the failing one are left
			// unchanged.
			when = new Timestamp(jo.optLong("when", when == null ? 0 : when.getTime()));
			nClassesLoaded = jo.optInt("nClassesLoaded", nClassesLoaded);
			threadCount = jo.optInt("threadCount", threadCount);
			started = new Timestamp(jo.optLong("started", started == null ? 0 : started.getTime()));
			uptime = jo.optLong("uptime", uptime);
			heapInitSize = jo.optLong("heapInitSize", heapInitSize);
			heapUsed = jo.optLong("heapUsed", heapUsed);
			heapMaxSize = jo.optLong("heapMaxSize", heapMaxSize);
			name = jo.optString("name", name);
			version = jo.optString("version", version);
		} catch (Exception e) {
		}
	}

	public void fromJSONString(final String jsonString) {
		try {
			// Malformed JSON is ignored without any report and leaves the object unchanged.
			JSONObject jo = jsonFactory.jsonObject(jsonString);
			fromJSON(jo);
		} catch (Exception e) {
		}		
	}
			
	@Override
	public String getJSONObjectName() {
		return "RunTimeStatus";
	}	

	private Timestamp when = new Timestamp(System.currentTimeMillis());

	private int nClassesLoaded;
	private int threadCount;
	private Timestamp started;
	private long uptime;
	private long heapInitSize;
	private long heapUsed;
	private long heapMaxSize;

	private String name;
	private String version;	

	private static final DefaultJSONFactory jsonFactory = new DefaultJSONFactory();
}
