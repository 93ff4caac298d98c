/*
 * Exercises FileHelper's static file utilities inside a temporary folder, building inputs with
 * writeContent and checking results with readContent, so most tests rely on that pair working.
 * Tree operations are checked by reading files back at their expected places, rolling by the
 * contents found under each numbered name, and downloads against a JDK HttpServer on a free
 * loopback port. That server sends sized, truncated and chunked bodies.
 */
package os.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class FileHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, String content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // Parents are made first so names with slashes such as "src/sub/f2" work; the result is
        // ignored because the folder may already exist.
        f.getParentFile().mkdirs();
        FileHelper.writeContent(f, content.getBytes());
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(FileHelper.readContent(f));
    }

    @Test
    public void writeAndReadContent() throws Exception {
        File f = file("a.txt", "first");
        FileHelper.writeContent(f, "second".getBytes());
        assertEquals("second", read(f));
        // Overwriting must leave no file named with a trailing "~" behind.
        assertFalse(new File(f + "~").exists());
    }

    @Test
    public void checksumIsMd5() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : FileHelper.checksum(file("h.txt", "hello"))) {
            // "%02x" prints a Byte as two lowercase hex digits, adding 256 to negative values, so
            // each byte maps to exactly two characters.
            hex.append(String.format("%02x", b));
        }
        assertEquals("5d41402abc4b2a76b9719d911017c592", hex.toString());
    }

    @Test
    public void copyTreeMoveAndDelete() throws Exception {
        File src = tmp.newFolder("src");
        file("src/f1", "1");
        file("src/sub/f2", "2");
        File copy = new File(tmp.getRoot(), "copy");
        // Copying to a path that does not exist creates the copy there; copying into an existing
        // directory places the source under its own name.
        FileHelper.copy(src, copy);
        assertEquals("1", read(new File(copy, "f1")));
        assertEquals("2", read(new File(copy, "sub/f2")));

        File into = tmp.newFolder("into");
        FileHelper.copy(src, into); // into an existing directory, under the source's name
        assertEquals("2", read(new File(into, "src/sub/f2")));

        File moved = new File(tmp.getRoot(), "moved");
        FileHelper.move(copy, moved);
        assertFalse(copy.exists());
        assertEquals("2", read(new File(moved, "sub/f2")));

        // The link inside the tree points at "into"; deleting the tree must remove the link itself
        // without following it.
        Files.createSymbolicLink(new File(moved, "link").toPath(), into.toPath());
        FileHelper.delete(moved);
        assertFalse(moved.exists());
        assertEquals("2", read(new File(into, "src/sub/f2"))); // a link's target is kept
    }

    @Test
    public void copyFailureIsReported() throws Exception {
        File src = tmp.newFolder("src");
        File f1 = file("src/f1", "1");
        try {
            // f1 is a regular file, so no folder can be made under it.
            FileHelper.copy(src, new File(f1, "copy")); // the target folder cannot be made
            fail("copied under a file");
        } catch (IOException expected) {
        }
        // This makes out/src/f1 a non-empty folder where the copy into "out" would put the file
        // f1, so the copy must fail.
        file("out/src/f1/x", "x"); // f1 is a non-empty folder at the target
        try {
            FileHelper.copy(src, new File(tmp.getRoot(), "out"));
            fail("copied over a non-empty folder");
        } catch (IOException expected) {
        }
    }

    @Test
    public void onSamePartitionByMount() throws Exception {
        // These cases expect a Unix-like host where /dev/pts is mounted apart from /dev; a path
        // not yet created must count as on the partition of its folder.
        assertTrue(FileHelper.onSamePartition(new File("/"), new File("/")));
        assertFalse(FileHelper.onSamePartition(new File("/dev"), new File("/dev/pts")));
        assertTrue(FileHelper.onSamePartition(tmp.getRoot(), new File(tmp.getRoot(), "not-yet")));
    }

    @Test
    public void touchCreatesAndStamps() throws Exception {
        File f = new File(tmp.getRoot(), "t");
        FileHelper.touch(f);
        assertTrue(f.isFile());
        FileHelper.touch(f, 1000000000000L);
        assertEquals(1000000000000L, f.lastModified());
    }

    @Test
    public void rollAndUnroll() throws Exception {
        File log = file("log.txt", "A");
        // Trace with a limit of 2: the first roll moves "A" to log1.txt, the second shifts it to
        // log2.txt and "B" to log1.txt, and the third drops "A" and leaves "C" in log1.txt and "B"
        // in log2.txt. The number goes before the extension.
        FileHelper.rollFile(log, 2);
        assertFalse(log.exists());
        file("log.txt", "B");
        FileHelper.rollFile(log, 2);
        file("log.txt", "C");
        FileHelper.rollFile(log, 2);
        File log1 = new File(tmp.getRoot(), "log1.txt");
        File log2 = new File(tmp.getRoot(), "log2.txt");
        assertEquals("C", read(log1));
        assertEquals("B", read(log2)); // "A" fell off the end
        assertFalse(new File(tmp.getRoot(), "log3.txt").exists());

        // Unrolling shifts back by one: log1 becomes log and log2 becomes log1. A second unroll
        // must throw because log.txt now exists.
        FileHelper.unrollFile(log, 2);
        assertEquals("C", read(log));
        assertEquals("B", read(log1));
        assertFalse(log2.exists());
        try {
            FileHelper.unrollFile(log, 2);
            fail("unrolled over an existing file");
        } catch (IOException expected) {
        }

        File journal = file("app.d/journal", "J"); // a dot in the folder's name only
        // The number is placed by the file name alone, so the dot in "app.d" is not mistaken for
        // an extension and the result is "journal1".
        FileHelper.rollFile(journal, 2);
        assertEquals("J", read(new File(journal.getParentFile(), "journal1")));
    }

    @Test
    public void readProperties() throws Exception {
        Properties props = new Properties();
        FileHelper.readProperties(props, file("p.properties", "key=value\n"));
        // A missing properties file adds nothing and raises no error, so only the one key is
        // present.
        FileHelper.readProperties(props, new File(tmp.getRoot(), "missing.properties"));
        assertEquals("value", props.getProperty("key"));
        assertEquals(1, props.size());
    }

    @Test
    public void basePathFromOsHome() {
        // setProperty returns the previous value, which the finally block restores (or clears when
        // there was none) so later tests see the original os.home.
        String old = System.setProperty("os.home", tmp.getRoot().getPath());
        try {
            assertEquals(tmp.getRoot(), FileHelper.getBasePath());
            assertEquals(new File(tmp.getRoot(), "conf" + File.separator + "a.properties"),
                    FileHelper.prependBasePath("conf", "a.properties"));
        } finally {
            if (old == null) {
                System.clearProperty("os.home");
            } else {
                System.setProperty("os.home", old);
            }
        }
    }

    @Test(timeout = 30000)
    public void wgetFromLocalServer() throws Exception {
        byte[] body = "served content\n".repeat(500).getBytes();
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /sized.txt sends a length, /short.txt the same length with half the body; anything
            // else is chunked, with no length known
            String path = exchange.getRequestURI().getPath();
            boolean sized = path.equals("/sized.txt") || path.equals("/short.txt");
            // For this server a length of 0 means chunked transfer with no length known; the short
            // path declares the full length but sends half.
            exchange.sendResponseHeaders(200, sized ? body.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, path.equals("/short.txt") ? body.length / 2 : body.length);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File target = new File(tmp.getRoot(), "out.txt");
            FileHelper.wget(target, new URL(base + "/sized.txt"));
            assertArrayEquals(body, FileHelper.readContent(target));

            // Given a directory, wget names the file after the last path segment without the
            // query, here chunked.txt.
            FileHelper.wget(tmp.getRoot(), new URL(base + "/dir/chunked.txt?x=1"));
            assertArrayEquals(body, FileHelper.readContent(new File(tmp.getRoot(), "chunked.txt")));

            try {
                // The body ends before the declared length, so wget must throw IOException.
                FileHelper.wget(target, new URL(base + "/short.txt"));
                fail("a truncated download passed");
            } catch (IOException expected) {
            }
        } finally {
            server.stop(0);
        }
    }

}
