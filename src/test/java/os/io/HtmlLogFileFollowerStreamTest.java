/*
 * Checks HtmlLogFileFollowerStream.open: the stream wraps the log in a pre element titled with the
 * file path and escapes HTML characters. It keeps delivering lines appended after the reader
 * reached the end of the file, and it finishes with the closing tag once the file is deleted.
 */
package os.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlLogFileFollowerStreamTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void followsAppendedLinesEscapedUntilFileRemoved()
            throws Exception
    {
        File log = tmp.newFile("app.log");
        Files.writeString(log.toPath(), "start <a>\n");
        // The append comes after 1 s, while the reader is blocked at the end of the file.
        Thread writer = new Thread(() -> {
            try {
                // the reader is waiting at the end of the file by then
                Thread.sleep(1000);
                Files.writeString(log.toPath(), "x > y\n", StandardOpenOption.APPEND);
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        try (BufferedReader in = new BufferedReader(new InputStreamReader(HtmlLogFileFollowerStream.open(log)))) {
            writer.start();
            // The opening tag shares a line with the first log line, so one readLine returns both;
            // "<" and ">" arrive as entities.
            assertEquals("<pre title=\"" + log + "\" class=\"OSLogFileFollower\">start &lt;a&gt;", in.readLine());
            assertEquals("x &gt; y", in.readLine());
            // Deleting the file is what ends the follow: "</pre>" follows, then end of stream, so
            // readLine returns null.
            Files.delete(log.toPath());
            assertEquals("</pre>", in.readLine());
            assertNull(in.readLine());
        }
        finally {
            // The writer is joined so it cannot outlive the test folder.
            writer.join();
        }
    }
}
