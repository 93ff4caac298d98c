/*
 * Runs a repeating smoke test: main sets up logging and starts a timer that, after two seconds and
 * then every ten, sends an empty JSON object to a provisioning endpoint and logs the reply's
 * status and message.
 */
package os.util.rpc;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.ExceptionHelper;
import org.json.JSONObject;

/**
 * A simple test of Provisioning.
 */
public class TestProvisioning {


	private static Logger log;


	/**
	 * Entry-point for command-line execution.
	 */
	public static void main(String... av)
		throws Exception {

		// Logging
		//
		LogFactory.dontComplain();
		log = Logger.getLogger("test");

		new TestProvisioning().execute();


	}


	private void execute() throws Exception {

		// Create a timer.
		//
		final Timer timer = new Timer("Prov Test", false);
		// The timer thread is not a daemon, so the process keeps running after main returns.
		timer.scheduleAtFixedRate(new ProvTest(), 2000, 10000);


	}


	private static class ProvTest
		extends TimerTask {

		@Override
		public void run() {

			try {
				final URL url = new URL(System.getProperty("provisioning.url", "https://provisioning.example"));

				// The path segments become /getControllerParameters/&lt;id&gt; on the base URL.
				final HttpRpcReq<JSONObject> request = HttpRpcFactory.newJsonRequest(url, "getControllerParameters", "00000000-0000-0000-0000-000000000000");

				final JSONObject args = new JSONObject();
				final HttpRpcRes<JSONObject> response = request.invoke(args);
				log.log(Level.INFO, "{0}: {1}", new Object[]{response.getStatus(), response.getMessage()});
			} catch (Throwable t) {
				// Any failure, such as a malformed URL or an error from invoke, is caught and
				// logged here so the timer thread survives and keeps its schedule.
				log.severe(ExceptionHelper.getStackTrace(t));
			}

		}

	}


}
