/*
 * Contract for acting on completion candidates for a ConsoleReader at a cursor position, returning
 * a boolean.
 */
package os.shell.completion;

import java.io.IOException;
import java.util.List;

import os.shell.ConsoleReader;

public interface CompletionHandler {
	boolean complete(ConsoleReader reader, List<String> candidates, int pos) throws IOException;
}
