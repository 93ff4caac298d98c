package os.system;

import java.util.List;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.ExceptionHelper;
import org.json.JSONArray;

public class ProcessStatusHelper {
	
	/**
	 * Get the list of running Outsmart processes.
	 * 
	 * @return JSON array of the matching process details, empty on failure.
	 */
	public static JSONArray listOutSmartProcesses() {
		JSONArray ja = new JSONArray();
		try {
			// Matching is by the absolute path prefix of the command line, so a process launched
			// through a relative path or an interpreter is not listed.
			List<ProcessStatus.Details> ps = ProcessStatus.list(new ProcessStatus.Filter() {
				public boolean accept(ProcessStatus.Details details) {
					return details.getCommandLine().startsWith("/opt/outsmart/bin"); 
				}
			});
			for (ProcessStatus.Details details : ps) {
				ja.put(details.toJSON());
			}
		} catch (Exception e) {
			log.severe(ExceptionHelper.getStackTrace(e));
		}
		return ja;
	}
		
	private static final Logger log = LogFactory.getLogger("util");
}
