/*
 * Runs ntpdate against one or more servers and parses its one-line report into a Response. Options
 * collects flags through chainable methods. execute puts the program, then the options, then the
 * servers on the command line and reads the merged output. It then checks the exit status and
 * picks the time string, server and offset from fixed token positions.
 */
package os.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import os.io.PlatformExecutable;
import os.log.LogFactory;
import os.util.StringUtils;

public class NTPDate extends PlatformExecutable {

    private static final Logger log = LogFactory.getLogger("util");
    private static final String NTPDATE_PROG = "/usr/sbin/ntpdate";

    /**
     * Plain list of flags; each with-method appends one flag and returns the same list, and
     * calling one twice adds the flag twice.
     */
    public static class Options extends ArrayList<String> {

        /**
         * -b makes ntpdate step the clock at once instead of slewing it.
         */
        public Options withForcedStep() {
            this.add("-b");
            return this;
        }

        /**
         * -u sends from an unprivileged source port.
         */
        public Options withUnprivilegedPort() {
            this.add("-u");
            return this;
        }

        @Override
        public String toString() {
            return "NTPDate.Options";
        }
    }

    /**
     * Result of one run; when is the local time this object was built, not a time read from the
     * output.
     */
    public static class Response {

        private final Date when;
        private final String seqTimeString;
        private final String timeServer;
        private final double offset;

        public Response(String seqTimeString, String timeServer, double offset) {
            this.seqTimeString = seqTimeString;
            this.timeServer = timeServer;
            this.offset = offset;
            this.when = new Date();
        }

        public Date getWhen() {
            return when;
        }

        public String getSeqTimeString() {
            return seqTimeString;
        }

        public String getTimeServer() {
            return timeServer;
        }

        public double getOffset() {
            return offset;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "seqTimeString=" + seqTimeString +
                    ", timeServer=" + timeServer +
                    ", offset=" + offset +
                    '}';
        }
    }

    /**
     * Throws IOException on a non-zero exit status, on output that is not exactly 11
     * space-separated tokens, on an unparsable offset, or when interrupted while waiting.
     */
    public static Response execute(Options options, String... servers) throws IOException {
        checkPlatformExecutable(NTPDATE_PROG);
        List<String> arguments = new ArrayList<String>();
        arguments.add(NTPDATE_PROG);
        arguments.addAll(options);
        arguments.addAll(Arrays.asList(servers));
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        pb.command(arguments);
        Process p = null;
        try {
            p = pb.start();
            StringBuilder sb = new StringBuilder();
            // capture process output;
            InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String lineRead;
            // readLine drops line breaks, so lines are joined with nothing between them, and the
            // parse below needs ntpdate to print a single line.
            while ((lineRead = br.readLine()) != null) {
                sb.append(lineRead);
            }

            int status = p.waitFor();
            {
                InputStream fp = p.getInputStream();
                byte[] buffer = new byte[512];
                while (fp.available() > 0) {
                    int n = fp.read(buffer);
                    sb.append(new String(buffer, 0, n));
                }
            }
            if (status != 0) {
                throw new IOException("NTPDate: " + StringUtils.collapseWhitespace(sb.toString()));
            }
            // Expected shape, e.g. '<day> <month> <hh:mm:ss> ntpdate[pid]: adjust time server S
            // offset 0.001 sec'. Tokens 0-2 form the time string, token 7 is the server S and
            // token 9 the offset 0.001.
            String[] parts = sb.toString().split(" ");
            if (parts.length != 11) {
                throw new IOException("NTPDate: cannot parse '" + StringUtils.collapseWhitespace(sb.toString()) + "'");
            }
            String seqTimeString = parts[0] + " " + parts[1] + " " + parts[2];
            try {
                return new Response(seqTimeString, parts[7], Double.parseDouble(parts[9]));
            } catch (NumberFormatException nfe) {
                throw new IOException("NTPDate: unable to parse '" + sb.toString() + "'", nfe);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            cleanupResources(p);
        }
    }
}
