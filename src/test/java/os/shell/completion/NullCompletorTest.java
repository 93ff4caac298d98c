/*
 * Checks that NullCompletor, asked to complete "ls /tm" at cursor 6, returns -1 and adds no
 * candidates.
 */
package os.shell.completion;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NullCompletorTest {

    @Test
    public void offersNoCandidates() {
        List<String> candidates = new ArrayList<>();
        assertEquals(-1, new NullCompletor().complete("ls /tm", 6, candidates));
        assertTrue(candidates.isEmpty());
    }

}
