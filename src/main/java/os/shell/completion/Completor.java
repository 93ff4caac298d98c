/*
 * Contract that fills a candidate list for a buffer and cursor and returns an int.
 */
package os.shell.completion;

import java.util.List;

public interface Completor {
	int complete(String buffer, int cursor, List<String> candidates);
}
