/*
 * Returns a new UUID string by running uuidgen, waiting for it to exit and reading whatever output
 * is then buffered. A non-zero exit becomes an IOException that carries that output; otherwise the
 * text comes back trimmed.
 */
package os.io;

import java.io.IOException;
import java.io.InputStream;

public class UUID extends PlatformExecutable
{
	private static final String UUIDGEN_PROG = "/usr/bin/uuidgen";

	public static String create ()
	throws IOException
    {
    	checkPlatformExecutable ( UUIDGEN_PROG );
    	
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream( true );
        pb.command ( UUIDGEN_PROG );

        Process p = pb.start();
        try
    	{	
        	int status = p.waitFor();
        	
    		StringBuilder sb = new StringBuilder();
    		InputStream output = p.getInputStream();
    		byte buffer[] = new byte[512];
    		while ( output.available() > 0 ) {
    			int n = output.read ( buffer );
    			sb.append ( new String ( buffer, 0, n ) );
    		}
        	
        	if ( status != 0 )
                {throw new IOException ( "UUID: " + sb );}
        	
        	// trim drops the trailing newline that ends uuidgen's output.
        	return sb.toString().trim();
    	}
    	catch ( InterruptedException e )
    	{
    		throw new IOException (e);
    	}
        finally
    	{
    		cleanupResources ( p );
    	}
    }
}
