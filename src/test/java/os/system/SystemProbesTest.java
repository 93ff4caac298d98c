/*
 * Compares each system probe class with what the running Linux system reports through /proc and
 * through commands such as uname, free, df and ip. run starts a command with standard error merged
 * into standard output and returns all of it after the process ends. The tests parse that text for
 * expected values. Tests that start processes, open loopback sockets or change a signal handler
 * release them in finally blocks or try-with-resources.
 */
package os.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Each probe compared with what the system's own tools report.
 */
public class SystemProbesTest
{
    private static String run(String... command)
            throws Exception
    {
        // All output is read before waitFor, so a command with much output cannot block on a full
        // pipe. Any error text also ends up in the returned string.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test(timeout = 30000)
    public void systemLoadMatchesBootTimeAndRoundTripsThroughJSON()
            throws Exception
    {
        SystemLoad load = new SystemLoad();
        long bootMillis = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
            if (line.startsWith("btime ")) {
                // btime in /proc/stat is the boot time in seconds since the epoch, multiplied by
                // 1000 to match Date milliseconds.
                bootMillis = Long.parseLong(line.substring(6).trim()) * 1000;
            }
        }
        // uptime prints whole minutes, so up-since lies within a minute after the boot time
        long upSince = load.getUpSince().getTime();
        // The window runs from 5 s before boot to 65 s after: a minute of rounding plus slack on
        // both sides.
        assertTrue(load + " vs boot " + bootMillis,
                upSince > bootMillis - 5000 && upSince < bootMillis + 65000);
        assertTrue(load.getOneMinLoad() >= 0 && load.getTenMinLoad() >= 0);
        // toString must match this exact format, with hours and minutes padded to two digits.
        assertEquals(String.format("Up %d days, %02d:%02d, load average %s %s %s", load.getUpDays(),
                load.getUpHours(), load.getUpMins(), load.getOneMinLoad(), load.getFiveMinLoad(),
                load.getTenMinLoad()), load.toString());

        SystemLoad copy = new SystemLoad();
        // A fresh SystemLoad filled from the JSON text must give an equivalent JSON object and the
        // same sample time.
        copy.fromJSONString(load.toJSONString());
        assertTrue(copy.toJSONString(), load.toJSON().similar(copy.toJSON()));
        assertEquals(load.getWhen(), copy.getWhen());
    }

    @Test(timeout = 30000)
    public void runTimeStatusStringsPadWithZeros()
    {
        RunTimeStatus status = new RunTimeStatus();
        String up = status.getUpSinceString();
        // The days part is optional in the pattern, while hours, minutes and seconds always have
        // two digits.
        assertTrue(up, up.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d up (\\d+days, )?\\d\\d:\\d\\d:\\d\\d"));
        String rt = status.getRTString();
        // The pattern admits a negative max, so a limit reported as a negative number still
        // matches.
        assertTrue(rt, rt.matches("\\d+ threads, \\d+ classes, memory: \\d+MB used, \\d+MB initial, -?\\d+MB max"));
        assertTrue(status.getThreadCount() > 0 && status.getNClassesLoaded() > 0);
    }

    @Test(timeout = 30000)
    public void systemInfoMatchesUnameAndFree()
            throws Exception
    {
        SystemInfo info = new SystemInfo();
        assertEquals(run("/bin/uname", "-n").trim(), info.getNodeName());
        assertEquals(run("/bin/uname", "-s").trim(), info.getKernelName());
        assertEquals(run("/bin/uname", "-v").trim(), info.getKernelVersion());
        assertEquals(run("/bin/uname", "-m").trim(), info.getMachine());
        // The second line of free -b is the memory row, and its second field is the total in
        // bytes.
        String mem = run("free", "-b").split("\n")[1].trim();
        assertEquals(Long.parseLong(mem.split("\\s+")[1]), info.getTotalMemory());
        assertTrue(info.getCpuCores() > 0);
    }

    @Test(timeout = 30000)
    public void diskSpaceUsageMatchesDf()
            throws Exception
    {
        Map<String, Long> expected = new HashMap<>();
        // df -P keeps each filesystem on one line and -l limits the list to local ones. Only /dev
        // lines are compared, keyed by mount point (field 6) with the size from field 2.
        for (String line : run("/bin/df", "-Pl").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("/dev")) {
                expected.put(f[5], Long.parseLong(f[1]));
            }
        }
        Map<String, Long> listed = new HashMap<>();
        for (DiskSpaceUsage.Details d : DiskSpaceUsage.list()) {
            listed.put(d.getMountPoint(), d.getSize());
            // Used plus available may be less than the size, but never more, and capacity never
            // exceeds 100 percent.
            assertTrue(d.toString(), d.getUsed() + d.getAvailable() <= d.getSize() && d.getPercentCapacity() <= 100);
        }
        assertEquals(expected, listed);

        DiskSpaceUsage.Details spaced = new DiskSpaceUsage.Details();
        // Everything after the percentage column, space included, must become the mount point.
        spaced.fromLine(null, "/dev/sdb1 1000 400 600 40% /media/USB Stick");
        assertEquals("/media/USB Stick", spaced.getMountPoint());
    }

    @Test(timeout = 30000)
    public void networkStatusOfLoopbackMatchesIp()
            throws Exception
    {
        // A loopback connection creates traffic on lo that this test controls; a backlog of 1 is
        // enough for its single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept();
             OutputStream out = client.getOutputStream()) {
            out.write(new byte[1000]);
            out.flush();
            // Reading every byte on the accepting side ensures the data has passed through lo
            // before the counters are sampled.
            accepted.getInputStream().readNBytes(1000);
            NetworkStatus.Details first = NetworkStatus.getDetails("lo");
            out.write(new byte[5000]);
            out.flush();
            accepted.getInputStream().readNBytes(5000);
            // The second sample is given the first sample's totals, so its relative counts are the
            // difference between the two samples.
            NetworkStatus.Details next = NetworkStatus.getDetails("lo", first.getRxTotalBytes(), first.getTxTotalBytes());

            // Uses >= because other programs may use lo too: 5000 bytes sent after the first
            // sample mean the received total must grow by at least 5000.
            assertTrue(next.getRxTotalBytes() >= first.getRxTotalBytes() + 5000);
            assertEquals(next.getRxTotalBytes() - first.getRxTotalBytes(), next.getRxRelativeBytes());
            assertTrue(next.getIpAddr(), next.getIpAddr().contains("127.0.0.1/8"));
            assertEquals(run("/bin/uname", "-n").trim(), next.getHostname());
        }
        // totals that did not move since the previous sample give relative counts of 0; other
        // traffic on lo can move them, so this tries until a sample finds lo idle
        for (int i = 0; i < 20; i++) {
            String[] f = null;
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                if (line.trim().startsWith("lo:")) {
                    f = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                }
            }
            // After the interface name and colon, field 0 is bytes received and field 8 is bytes
            // transmitted, following the column order of /proc/net/dev.
            long rx = Long.parseLong(f[0]), tx = Long.parseLong(f[8]);
            NetworkStatus.Details same = NetworkStatus.getDetails("lo", rx, tx);
            assertEquals(same.getRxTotalBytes() - rx, same.getRxRelativeBytes());
            assertEquals(same.getTxTotalBytes() - tx, same.getTxRelativeBytes());
            // Stops once a sample sees no change. If lo is never idle within 20 tries, the loop
            // ends without failing.
            if (same.getRxTotalBytes() == rx && same.getTxTotalBytes() == tx) {
                break;
            }
        }
        // gateway routes as ip lists them: "default via 192.0.2.1 dev eth0" is "eth0:192.0.2.1"
        Set<String> gateways = new HashSet<>();
        for (String line : run("/sbin/ip", "-4", "route", "show").split("\n")) {
            List<String> f = Arrays.asList(line.trim().split("\\s+"));
            if (f.contains("via") && f.contains("dev")) {
                // Only routes naming both a via and a dev are counted, so directly connected
                // routes are left out.
                gateways.add(f.get(f.indexOf("dev") + 1) + ":" + f.get(f.indexOf("via") + 1));
            }
        }
        String gateway = NetworkStatus.getDetails("lo").getGateway();
        // getGateway joins its entries with commas. An empty string means no gateway and maps to
        // an empty set, since splitting it would give one empty entry. The result is compared with
        // every route, not just routes on lo.
        assertEquals(gateways, new HashSet<>(gateway.isEmpty() ? List.of() : Arrays.asList(gateway.split(","))));

        try {
            NetworkStatus.getDetails("nosuchif0");
            fail("unknown interface accepted");
        }
        catch (IOException expected) {
            // The error message must name the unknown interface.
            assertTrue(expected.getMessage().contains("nosuchif0"));
        }
    }

    @Test(timeout = 30000)
    public void processStatusFindsStartedProcess()
            throws Exception
    {
        // A real child process gives a pid whose command line, parent and start time are all
        // known.
        Process sleep = new ProcessBuilder("/bin/sleep", "60").start();
        try {
            ProcessStatus.Details d = ProcessStatus.getDetailsForPid((int) sleep.pid());
            assertEquals("/bin/sleep 60", d.getCommandLine());
            assertEquals(ProcessHandle.current().pid(), d.getPPid());
            long started = sleep.info().startInstant().get().toEpochMilli();
            assertTrue(d.toString(), Math.abs(d.getStartTime().getTime() - started) < 2000);
            // The start time is reported in whole seconds, so its milliseconds are zero; the 2 s
            // window covers that truncation.
            assertEquals(0, d.getStartTime().getTime() % 1000);
            assertTrue(d.getElapsed() < 60000 && d.getThreadCount() == 1 && d.getHeapSize() > 0);

            long self = ProcessHandle.current().pid();
            // The full process list must include this JVM's own process.
            assertTrue(ProcessStatus.list().stream().anyMatch(p -> p.getPid() == self));
        }
        finally {
            // destroy is followed by waitFor, so the process is gone before the lookup below,
            // which must then fail.
            sleep.destroy();
            sleep.waitFor();
        }
        try {
            ProcessStatus.getDetailsForPid((int) sleep.pid());
            fail("ended process listed");
        }
        catch (IOException expected) {
        }
    }

    @Test(timeout = 30000)
    public void processStatusHelperListsOutSmartProcesses()
            throws Exception
    {
        File opt = new File("/opt/outsmart");
        // Remembers whether the directory under /opt already existed, so cleanup removes the
        // directories only if this test created them.
        boolean created = !opt.exists();
        File bin = new File(opt, "bin");
        bin.mkdirs();
        // The pid in the file name keeps concurrent runs apart. A real sleep binary is copied
        // there and started from that directory, where the helper's listing is expected to find
        // it.
        File program = new File(bin, "sleep-test-" + ProcessHandle.current().pid());
        Files.copy(Paths.get("/bin/sleep"), program.toPath(), StandardCopyOption.REPLACE_EXISTING);
        program.setExecutable(true);
        Process p = new ProcessBuilder(program.getPath(), "60").start();
        try {
            JSONArray listed = ProcessStatusHelper.listOutSmartProcesses();
            JSONObject found = null;
            for (int i = 0; i < listed.length(); i++) {
                if (listed.getJSONObject(i).getInt("pid") == p.pid()) {
                    found = listed.getJSONObject(i);
                }
            }
            assertTrue(listed.toString(), found != null);
            // The listed command line is the program's full path followed by its argument.
            assertEquals(program.getPath() + " 60", found.getString("commandLine"));
        }
        finally {
            p.destroy();
            p.waitFor();
            program.delete();
            if (created) {
                bin.delete();
                // bin is deleted before its parent because File.delete removes only empty
                // directories.
                opt.delete();
            }
        }
    }

    @Test(timeout = 30000)
    public void signalHandlerReceivesRaisedSignal()
            throws Exception
    {
        CountDownLatch received = new CountDownLatch(1);
        // A one-element array holds the received signal because a lambda can only capture
        // effectively final variables. Signal.WINCH.signal returns the previous handler, which
        // finally puts back.
        Signal[] got = new Signal[1];
        SignalHandler old = Signal.WINCH.signal(signal -> {
            got[0] = signal;
            received.countDown();
        });
        try {
            // Raises the signal in this process. The handler runs on another thread, so the latch
            // waits up to 10 s for it.
            sun.misc.Signal.raise(new sun.misc.Signal("WINCH"));
            assertTrue(received.await(10, TimeUnit.SECONDS));
            assertEquals(Signal.WINCH, got[0]);
        }
        finally {
            Signal.WINCH.signal(old);
        }
        // the saved old handler, passed back, reinstalls the JVM's default itself
        sun.misc.Signal winch = new sun.misc.Signal("WINCH");
        // handle returns the handler it replaces, so getting SIG_DFL back shows the default was in
        // place. Installing SIG_DFL again leaves the JVM as it was.
        assertSame(sun.misc.SignalHandler.SIG_DFL, sun.misc.Signal.handle(winch, sun.misc.SignalHandler.SIG_DFL));
    }
}
