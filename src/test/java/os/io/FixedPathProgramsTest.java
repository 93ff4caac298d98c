/*
 * Each test calls a wrapper around a command-line program and checks the effect rather than the
 * program's text: files copied under the temporary folder, a fifo's type and mode, bytes carried
 * through ssh tunnels, and a process run as another user. Remote targets are root@localhost, so
 * the tests need non-interactive ssh login as root to the local host. Helpers build a small source
 * tree, find free ports, and poll a port until it opens or closes. Another helper runs an echo
 * server to prove that a tunnel carries a byte there and back.
 */
package os.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wrappers of programs at fixed paths, run against the real programs and the loopback sshd
 * that scripts/test-env.sh installs and starts (runas and rdist are the stand-ins in stubs/).
 */
public class FixedPathProgramsTest
{
    /** The user scripts/test-env.sh creates for Runas. */
    private static final String OTHER_USER = "osworks-test";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void mkFifoMakesAFifoWithTheModeGiven()
            throws IOException
    {
        File fifo = new File(tmp.getRoot(), "fifo");
        // The mode is octal, so "640" gives rw-r-----. A fifo is neither a regular file, a
        // directory nor a link, so isOther is true when links are not followed. Making it again
        // with the default mode must throw.
        MkFifo.create(fifo, "640");
        Path path = fifo.toPath();
        assertTrue(Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther());
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)));
        try {
            MkFifo.create(fifo);
            fail("made an existing fifo again");
        }
        catch (IOException expected) {
        }
    }

    @Test(timeout = 30000)
    public void uuidIsFreshEachTime()
            throws IOException
    {
        String first = UUID.create();
        // Expects the lowercase 8-4-4-4-12 hex form.
        assertTrue(first, first.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertNotEquals(first, UUID.create());
    }

    @Test(timeout = 60000)
    public void rsyncCopiesATreeAndFailsOrWarns()
            throws IOException
    {
        File src = sourceTree();
        // verbose() lists more names than the output pipe holds
        for (int i = 0; i < 1500; i++)
            assertTrue(new File(src, String.format("%080d", i)).createNewFile());
        File dest = new File(tmp.getRoot(), "dest");
        // The trailing "/" on the source copies its contents into dest itself rather than into
        // dest/src.
        Rsync.copy(new Rsync.Options().archive().verbose(), src.getPath() + "/", dest.getPath());
        assertEquals("b", read(new File(dest, "sub/b")));
        File remote = new File(tmp.getRoot(), "remote");
        // BatchMode makes ssh fail rather than prompt when key login is not possible.
        Rsync.copy(new Rsync.Options().recursive().rsh("ssh -o BatchMode=yes"), src.getPath() + "/", "root@localhost:" + remote);
        assertEquals("b", read(new File(remote, "sub/b")));

        String missing = new File(tmp.getRoot(), "missing").getPath();
        try {
            // The IOException message must name the missing path; with ignoreErrors the same copy
            // must return normally.
            Rsync.copy(missing, dest.getPath());
            fail("copied a missing file");
        }
        catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(missing));
        }
        Rsync.copy(new Rsync.Options().ignoreErrors(), missing, dest.getPath());
    }

    @Test(timeout = 60000)
    public void rsyncServerServesAModuleUntilStopped()
            throws Exception
    {
        try {
            new Rsync.Server(Logger.getAnonymousLogger(), new File(tmp.getRoot(), "none.conf"), 873);
            fail("accepted a missing config file");
        }
        catch (IllegalArgumentException expected) {
        }
        File module = sourceTree();
        File conf = tmp.newFile("rsyncd.conf");
        // The config binds the daemon to loopback, turns chroot off, logs into the temporary
        // folder, and exports the source tree as module "mod", read as root.
        Files.writeString(conf.toPath(), "use chroot = no\naddress = 127.0.0.1\nlog file = "
                + new File(tmp.getRoot(), "rsyncd.log") + "\n[mod]\npath = " + module
                + "\nuid = root\ngid = root\n");
        // The port was free when probed and is bound by the server only afterwards.
        int port = freePort();
        Rsync.Server server = new Rsync.Server(Logger.getAnonymousLogger(), conf, port);
        server.startServer();
        try {
            // startServer may return before the daemon listens, so the test waits for the port;
            // after stopServer it waits until connections are refused.
            awaitPort(port, true);
            File dest = new File(tmp.getRoot(), "dest");
            Rsync.copy(new Rsync.Options().recursive(), "rsync://127.0.0.1:" + port + "/mod/", dest.getPath());
            assertEquals("b", read(new File(dest, "sub/b")));
        }
        finally {
            server.stopServer();
        }
        awaitPort(port, false);
    }

    @Test(timeout = 60000)
    public void scpCopiesBothWays()
            throws IOException
    {
        File local = tmp.newFile("local.txt");
        Files.writeString(local.toPath(), "over scp");
        String remote = "root@localhost:" + new File(tmp.getRoot(), "remote.txt");
        // The copy goes up on the default port and comes back with port 22 given explicitly.
        Scp.copy(local.getPath(), remote);
        File back = new File(tmp.getRoot(), "back.txt");
        Scp.copy(22, remote, back.getPath());
        assertEquals("over scp", read(back));
        // a path without a leading '/' is in the remote home; a ':' before the '@' is local
        String name = "scp-" + tmp.getRoot().getName() + ".txt";
        File home = new File(System.getProperty("user.home"), name);
        try {
            Scp.copy(local.getPath(), "root@localhost:" + name);
            assertEquals("over scp", read(home));
        }
        finally {
            home.delete();
        }
        File odd = new File(tmp.getRoot(), "a:b@c");
        Scp.copy(local.getPath(), odd.getPath());
        assertEquals("over scp", read(odd));
        try {
            // Nothing listens on a fresh free port, so the copy must fail with IOException.
            Scp.copy(freePort(), local.getPath(), remote);
            fail("copied through a port with no sshd");
        }
        catch (IOException expected) {
        }
    }

    @Test(timeout = 90000)
    public void sshTunnelsForwardAndCanConnectTellsWhereSshdIs()
            throws Exception
    {
        // For the local tunnel, connections to the "remote" port must reach the target socket's
        // port on 127.0.0.1.
        SSHTunnel.LocalTunnelParameters local = new SSHTunnel.LocalTunnelParameters();
        local.setConnectAs("root@localhost");
        local.setLocalHostname("127.0.0.1");
        try (ServerSocket target = new ServerSocket(0)) {
            local.setLocalPort(target.getLocalPort());
            int port = freePort();
            local.setRemotePort(port);
            assertForwards(SSHTunnel.establish(local), port, target);
        }

        // For the remote tunnel, connectAs carries the sshd port after a colon, and connections to
        // the tunnel port must reach the target socket.
        SSHTunnel.RemoteTunnelParameters remote = new SSHTunnel.RemoteTunnelParameters();
        remote.setConnectAs("root@localhost:22");
        remote.setLocalHostname("127.0.0.1");
        try (ServerSocket target = new ServerSocket(0)) {
            remote.setLocalPort(target.getLocalPort());
            int port = freePort();
            remote.setTunnelPort(port);
            assertForwards(SSHTunnel.establish(remote), port, target);
        }

        SSHTunnel.ConnectionParameters cp = new SSHTunnel.ConnectionParameters();
        cp.setConnectAs("root@localhost");
        // canConnect is true for the sshd on its default port and false for a free port where
        // nothing listens.
        assertTrue(SSHTunnel.canConnect(cp));
        cp.setConnectAs("root@localhost:" + freePort());
        assertFalse(SSHTunnel.canConnect(cp));
    }

    @Test(timeout = 60000)
    public void rdistCopiesToLocalhost()
            throws IOException
    {
        // The source "src" is given relative to the folder passed as the first argument.
        sourceTree();
        File target = tmp.newFolder("target");
        // DEFAULT copies whole paths: src lands in target/src
        Rdist.copy(tmp.getRoot(), null, "src", target.getPath(), null, "localhost");
        assertEquals("b", read(new File(target, "src/sub/b")));

        File extra = new File(target, "src/extra");
        assertTrue(extra.createNewFile());
        // The STRICT run names user "root"; extra exists only on the target side.
        Rdist.copy(tmp.getRoot(), Rdist.Options.STRICT, "src", target.getPath(), "root", "localhost");
        assertFalse("STRICT removes what the source lacks", extra.exists());
        try {
            Rdist.copy(tmp.getRoot(), null, "missing", target.getPath(), null, "localhost");
            fail("copied a missing file");
        }
        catch (IOException expected) {
            // The message must name the missing source.
            assertTrue(expected.getMessage(), expected.getMessage().contains("missing"));
        }
    }

    @Test(timeout = 30000)
    public void runasRunsAsAnotherUser()
            throws IOException
    {
        // id -un prints the effective user name and a newline, which run returns as the output.
        assertEquals(OTHER_USER + "\n", Runas.run(OTHER_USER, "id", "-un"));
        // runSafe returns rather than throws; the returned trace must start with an IOException
        // whose message is "runas: " followed by the command's output.
        String trace = Runas.runSafe(OTHER_USER, "sh", "-c", "echo refused; exit 3");
        assertTrue(trace, trace.startsWith("java.io.IOException: runas: refused"));
    }

    /** Makes src/a and src/sub/b under the temp folder. */
    private File sourceTree()
            throws IOException
    {
        File src = new File(tmp.getRoot(), "src");
        // Asserting on mkdirs fails the test if src already exists, so each test builds the tree
        // once.
        assertTrue(new File(src, "sub").mkdirs());
        Files.writeString(new File(src, "a").toPath(), "a");
        Files.writeString(new File(src, "sub/b").toPath(), "b");
        return src;
    }

    private static String read(File f)
            throws IOException
    {
        return Files.readString(f.toPath());
    }

    private static int freePort()
            throws IOException
    {
        // Port 0 lets the system pick; the socket is closed on return so the port is free for the
        // caller to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits until 127.0.0.1:port accepts connections (open) or refuses them (not open). */
    private static void awaitPort(int port, boolean open)
            throws Exception
    {
        // Up to 100 tries 200 ms apart, about 20 s, before the assertion fails. Only
        // ConnectException counts as refused; any other IOException propagates.
        for (int i = 0; ; i++) {
            boolean accepted;
            try (Socket s = new Socket("127.0.0.1", port)) {
                accepted = true;
            }
            catch (ConnectException e) {
                accepted = false;
            }
            if (accepted == open) {
                return;
            }
            assertTrue("port " + port + " never " + (open ? "opened" : "closed"), i < 100);
            Thread.sleep(200);
        }
    }

    /**
     * Starts the tunnel, sends a byte in at 127.0.0.1:port and expects target to get it and send
     * it back through; stops the tunnel.
     */
    private static void assertForwards(ProcessBuilder pb, int port, ServerSocket target)
            throws Exception
    {
        // Each connection gets back at most one byte: the probes of awaitPort send nothing, read
        // returns -1, and nothing is written.
        Thread echo = new Thread(() -> {
            // the probes of awaitPort come through too; runs until target is closed
            while (!target.isClosed()) {
                try (Socket s = target.accept()) {
                    int b = s.getInputStream().read();
                    if (b >= 0) {
                        s.getOutputStream().write(b);
                    }
                }
                catch (IOException e) {
                    // a closed target ends the loop
                }
            }
        });
        // A daemon thread, so an accept still blocked at the end cannot keep the JVM alive; the
        // caller's try-with-resources closes target and ends the loop.
        echo.setDaemon(true);
        echo.start();
        Process p = pb.start();
        try {
            awaitPort(port, true);
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A 20 s read timeout makes a tunnel that accepts but never forwards fail the test
                // instead of hanging.
                s.setSoTimeout(20000);
                s.getOutputStream().write(42);
                assertEquals(42, s.getInputStream().read());
            }
        }
        finally {
            // The tunnel process is waited for so that it and its listening port are gone before
            // the next tunnel starts.
            p.destroy();
            p.waitFor();
        }
    }
}
