/*
 * Completion handler for a ConsoleReader whose complete method answers every call by throwing
 * IllegalStateException, never returning a result.
 */
package os.shell.completion;

import java.io.IOException;
import java.util.List;

import os.shell.ConsoleReader;

public class CandidateCycleCompletionHandler implements CompletionHandler {
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public boolean complete(ConsoleReader reader, List candidates, int pos) throws IOException {
		throw new IllegalStateException("CandidateCycleCompletionHandler unimplemented");
	}
}
