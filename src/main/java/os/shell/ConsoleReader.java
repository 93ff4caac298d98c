package os.shell;

/**
 * The console a completion handler works on.
 */
public class ConsoleReader
{
}
