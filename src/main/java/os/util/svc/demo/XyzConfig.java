/*
 * Demo configuration whose only value is a fixed string.
 */
package os.util.svc.demo;

public class XyzConfig
{
	public String getConfig()
	{
		return "xyz";
	}
}
