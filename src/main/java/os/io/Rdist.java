/*
 * Runs the rdist program to copy a local path to a remote host, with arguments built from an
 * Options list. Options is itself the argument list: its builder methods append flags in call
 * order, and copy places them between the program path and the "-c source destination" arguments.
 * The program's output is read to the end, then a non-zero exit status throws an IOException with
 * that output, or is only logged when the options ignore errors.
 */
package os.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import os.log.LogFactory;

public class Rdist
        extends PlatformExecutable
{
    private static final Logger log = LogFactory.getLogger("util");
    private static final String RDIST_PROG = "/usr/bin/rdist";

    public static class Options extends ArrayList<String>
    {
        /**
         * Definitions used with -o option
         */
        public static enum Dist
        {
            NOCHKOWNER("nochkowner"),

            NOCHKGROUP("nochkgroup"),
            
            WHOLE("whole"),

            QUIET("quiet"),

            REMOVE("remove"),

            SAVETARGETS("savetargets");

            /**
             * The word passed to rdist in the comma-separated -o list.
             */
            private final String name;

            private Dist(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }

        /**
         * Not an argument: read by copy to choose between throwing and logging on a failed run.
         */
        private boolean ignoreErrors = false;

        /**
         * Use SSH with the -P option
         * @return this
         */
        public Options withSSH()
        {
            this.add("-P");
            this.add("/usr/bin/ssh");
            return this;
        }

        public boolean haveIgnoreErrors() {
            return ignoreErrors;
        }

        public void setIgnoreErrors(boolean mode) {
            ignoreErrors = mode;
        }

        /**
         *
         * @param options
         * @return this
         */
        public Options distOptions(Dist... options)
        {
            // Names are joined with commas behind a single -o, e.g. QUIET and WHOLE give "-o"
            // "quiet,whole"; no arguments give "-o" followed by an empty string.
            StringBuilder sb = new StringBuilder();
            String delim = "";
            for(Dist option : options)
            {
                sb.append(delim).append(option.getName());
                delim = ",";
            }
            this.add("-o");
            this.add(sb.toString());
            return this;
        }

        private Options
        addOption(String name, String value)
        {
            this.add(name);
            // A null value adds the flag alone.
            if (value != null)
                this.add(value);
            return this;
        }

        /**
         * DEFAULT yields -P /usr/bin/ssh -o quiet,whole,nochkgroup; STRICT adds remove to the -o
         * list.
         */
        public final static Options DEFAULT =
                new Options().
                        withSSH().
                        distOptions(Dist.QUIET, Dist.WHOLE, Dist.NOCHKGROUP);

        public final static Options STRICT =
                new Options().
                        withSSH().
                        distOptions(Dist.QUIET, Dist.WHOLE, Dist.NOCHKGROUP, Dist.REMOVE);
    }

    /**
     *
     * @param workingDir
     * @param options
     * @param from
     * @param to
     * @param user
     * @param host
     * @throws IOException
     */
    public static void copy(File workingDir, Options options,
                            String from, String to,
                            String user, String host)
            throws IOException
    {
        checkPlatformExecutable(RDIST_PROG);

        if (options == null)
            options = Options.DEFAULT;

        // Destination is [user@]host[:to], e.g. user "u", host "h" and to "/d" give "u@h:/d",
        // while a null user and to leave just "h".
        StringBuilder destination = new StringBuilder();

        if (user != null)
            destination.append(user).append("@");
        destination.append(host);
        if (to != null)
            destination.append(":").append(to);

        List<String> arguments = new ArrayList<>();

        arguments.add(RDIST_PROG);
        arguments.addAll(options);
        arguments.add("-c");
        arguments.add(from);
        arguments.add(destination.toString());

        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        pb.command(arguments);
        // A null working directory leaves the process in the JVM's current directory, which
        // matters when from is a relative path.
        if (workingDir != null)
            pb.directory(workingDir);

        Process p = null;

        try {
            p = pb.start();
            InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String lineRead;
            StringBuilder sb = new StringBuilder();
            // Output is drained and kept before waitFor so a full pipe buffer cannot block rdist.
            while ((lineRead = br.readLine()) != null) {
                sb.append(lineRead).append('\n');
            }

            int status = p.waitFor();
            if (status != 0) {
                // With ignoreErrors set, the failure output is logged as a warning and copy
                // returns normally.
                if (!options.haveIgnoreErrors())
                    throw new IOException("rdist: " + sb);
                log.warning(sb.toString());
            }
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        finally {
            cleanupResources(p);
        }
    }
}
