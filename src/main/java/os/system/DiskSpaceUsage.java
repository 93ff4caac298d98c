/*
 * Runs df in POSIX output format and turns its report into a list of per-filesystem Details
 * records. list starts the process, reads all of its output, checks the exit status, then hands
 * the text to parseDiskUsageDetails. That method skips the header and builds one Details per
 * device line through fromLine, giving every record the same timestamp. Details also converts to
 * and from JSONObject, so a listing can be stored and read back.
 */
package os.system;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import os.io.PlatformExecutable;
import os.log.LogFactory;
import os.util.DateHelper;
import os.util.ExceptionHelper;
import os.util.StringUtils;
import org.json.JSONObject;
import os.util.json.JSONObjectSerializable;

public class DiskSpaceUsage extends PlatformExecutable {

    private static final Logger log = LogFactory.getLogger("util");
    /**
     * Absolute path, checked through checkPlatformExecutable before any process starts.
     */
    private static final String DF_PROG = "/bin/df";

    /**
     * Returns one Details per reported device line, or an empty list when no line starts with /dev
     * or ubi. Any failure is logged and rethrown as an IOException carrying only the original
     * message, including a non-zero exit status or a malformed line.
     */
    public static List<Details> list() throws IOException {
        checkPlatformExecutable(DF_PROG);
        ProcessBuilder pb = new ProcessBuilder();
        // Merges stderr into the captured text, so a failing df's own message ends up in the
        // exception.
        pb.redirectErrorStream(true);
        // Both branches pass -P for one filesystem per line. Every architecture but arm also adds
        // -l to limit the report to local file systems, and a missing os.arch reads as ??? and so
        // takes the -Pl branch.
        if (System.getProperties().getProperty("os.arch", "???").equals("arm")) {
            pb.command(DF_PROG, "-P");
        } else {
            pb.command(DF_PROG, "-Pl");
        }

        Process p = pb.start();
        try {
            StringBuilder sb = new StringBuilder();
            {
                InputStream fp = p.getInputStream();
                byte[] buffer = new byte[512];
                int n;
                // The output is read to its end before waitFor, so df cannot block on a full pipe.
                while ((n = fp.read(buffer)) != -1) {
                    sb.append(new String(buffer, 0, n));
                }
            }
            int status = p.waitFor();
            if (status != 0) {
                throw new IOException("df:" + sb);
            }
            return parseDiskUsageDetails(sb.toString());
        } catch (Throwable t) {
            log.severe(ExceptionHelper.getStackTrace(t));
            // The cause is not chained, so callers see only its message; the full trace is in the
            // severe log entry written above.
            throw new IOException(t.getMessage());
        } finally {
            // Runs on success and on every failure after start, so the process always reaches
            // cleanupResources.
            cleanupResources(p);
        }
    }

    /**
     * Every record gets one timestamp taken before parsing, so a listing reads as a single
     * snapshot.
     */
    private static List<Details> parseDiskUsageDetails(String buffer) throws IOException {
        List<Details> list = new ArrayList<Details>();
        Timestamp now = new Timestamp(DateHelper.now().getTimeInMillis());
        boolean first = true;
        for (String line : buffer.split("[\n]")) {
            // The first line is df's column header, so it is skipped whatever it holds.
            if (first) {
                first = false;
            } else {
                // fromLine splits on single spaces, so this step must leave exactly one space
                // between columns.
                line = StringUtils.collapseWhitespace(line);
                // Lines starting any other way, such as tmpfs, are dropped silently.
                if (line.startsWith("/dev") || line.startsWith("ubi")) {
                    Details details = new Details();
                    details.fromLine(now, line);
                    list.add(details);
                }
            }
        }
        return list;
    }

    /**
     * One filesystem's row from a single df run: sizes in df's block units, the used percentage,
     * and when the listing was taken.
     */
    public static class Details implements JSONObjectSerializable {

        private Timestamp when;
        private String fileSystemName;
        private String mountPoint;
        private long size;
        private long used;
        private long available;
        private int percentCapacity;

        /**
         * Missing keys do not fail. Numbers become 0, strings become empty and when becomes the
         * epoch, so a record saved with a null when comes back as time 0, not null.
         */
        @Override
        public void fromJSON(JSONObject jo) {
            try {
                this.when = new Timestamp(jo.optLong("when"));
                this.fileSystemName = jo.optString("fileSystemName");
                this.mountPoint = jo.optString("mountPoint");
                this.size = jo.optLong("size");
                this.used = jo.optLong("used");
                this.available = jo.optLong("available");
                this.percentCapacity = jo.optInt("percentCapacity");
            } catch (Exception ee) {
                // ignored
            }
        }

        /**
         * Expects six fields, e.g. "/dev/sda1 1000 400 600 40% /"; the mount point takes the rest of
         * the line, so it may hold spaces. Fewer fields throw, which aborts the whole listing.
         */
        protected void fromLine(Timestamp now, String line) throws IOException {
            String[] snippets = line.split(" ", 6);
            if (snippets.length != 6) {
                throw new IOException("Invalid disk usage reported");
            }
            this.when = now;
            this.fileSystemName = snippets[0];
            this.size = Long.parseLong(snippets[1]);
            this.used = Long.parseLong(snippets[2]);
            this.available = Long.parseLong(snippets[3]);
            // Drops the trailing sign, so '40%' becomes 40. A non-numeric value throws
            // NumberFormatException, which list turns into an IOException.
            this.percentCapacity = Integer.parseInt(snippets[4].substring(0, snippets[4].length() - 1));
            this.mountPoint = snippets[5];

        }

        @Override
        public JSONObject toJSON() {
            JSONObject jo = new JSONObject();
            try {
                // A null when is stored as 0, which is what fromJSON reads back for a missing
                // time.
                jo.put("when", this.getWhen() == null ? 0 : this.getWhen().getTime());
                jo.put("fileSystemName", this.getFileSystemName());
                jo.put("mountPoint", this.getMountPoint());
                jo.put("size", this.getSize());
                jo.put("used", this.getUsed());
                jo.put("available", this.getAvailable());
                jo.put("percentCapacity", this.getPercentCapacity());
            } catch (Exception ee) {
                // ignored
            }
            return jo;
        }

        /**
         * Fixed identifier for this record type, the same for every instance.
         */
        @Override
        public String getJSONObjectName() {
            return "DiskSpaceUsage.Details";
        }

        public Details() {
        }

        public Timestamp getWhen() {
            return when;
        }

        public void setWhen(Timestamp when) {
            this.when = when;
        }

        public long getAvailable() {
            return available;
        }

        public void setAvailable(long available) {
            this.available = available;
        }

        public String getFileSystemName() {
            return fileSystemName;
        }

        public void setFileSystemName(String fileSystemName) {
            this.fileSystemName = fileSystemName;
        }

        public String getMountPoint() {
            return mountPoint;
        }

        public void setMountPoint(String mountPoint) {
            this.mountPoint = mountPoint;
        }

        public int getPercentCapacity() {
            return percentCapacity;
        }

        public void setPercentCapacity(int percentCapacity) {
            this.percentCapacity = percentCapacity;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getUsed() {
            return used;
        }

        public void setUsed(long used) {
            this.used = used;
        }

        /**
         * Compact form of size/used/available, e.g. fs:/dev/sda1 m:/ 1000/400/600 c:40.
         */
        @Override
        public String toString() {
            return "fs:" + getFileSystemName() +
                    " m:" + getMountPoint() +
                    " " + getSize() +
                    "/" + getUsed() +
                    "/" + getAvailable() +
                    " c:" + getPercentCapacity();
        }
    }

}
