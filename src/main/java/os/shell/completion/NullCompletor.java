/*
 * Completor that adds no candidates and returns -1 whatever the buffer or cursor.
 */
package os.shell.completion;

import java.util.List;

public class NullCompletor implements Completor {
	@Override
	public int complete(String buffer, int cursor, List candidates) {
		return -1;
	}
}
