/*
 * Runs a command as another user through a fixed helper program and returns the helper's combined
 * stdout and stderr. run throws an IOException that carries the output when the exit status is
 * non-zero; runSafe returns the stack trace text instead.
 */
package os.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import os.util.ExceptionHelper;

public class Runas extends PlatformExecutable
{
	private static final String RUNAS_PROG = "/opt/osworks/bin/runas";

	public static String run (
		String username,
	    String command,
	    String... args
		)
	throws IOException
    {
    	checkPlatformExecutable ( RUNAS_PROG );

    	List<String> arguments = new ArrayList<String> ();
    	
        // The command line is the helper path, then the username, the command and its arguments,
        // in that order.
        arguments.add( RUNAS_PROG );
        arguments.add( username );
		arguments.add( command );
        if ( args.length > 0 )
        	arguments.addAll ( Arrays.asList(args) );
        
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream( true );
        pb.command( arguments );
        
        Process p = null;
        try
    	{
        	p = pb.start();
    		StringBuilder sb = new StringBuilder();
    		InputStreamReader isr = new InputStreamReader ( p.getInputStream() );
    		BufferedReader br = new BufferedReader ( isr );
    		String lineRead;
    		// Reads to end of stream before waiting; readLine strips line endings, so each line
    		// comes back ending in a single "\n".
    		while ( (lineRead = br.readLine()) != null ) {
    			sb.append( lineRead ).append( "\n" );
    		}
    		int status = p.waitFor();
            while ( (lineRead = br.readLine()) != null ) {
                sb.append( lineRead ).append( "\n" );
            }
    		if ( status != 0 )
                {throw new IOException ( "runas: " + sb );}
    		
    		return sb.toString();
    	}
    	catch ( InterruptedException e )
    	{
    		throw new IOException (e);
    	}
        finally
    	{
    		cleanupResources(p);
    	}
    }
	
	/**
	 * Never throws: on any failure it returns the stack trace as text, so callers get the same
	 * String type for output and for error.
	 */
	public static String runSafe (
		String username,
	    String command,
	    String... args
	) {
		String rc;
		
		try {
			rc = run (username, command, args);
		} catch (Throwable t) {
			rc = ExceptionHelper.getStackTrace(t);
		}
		return rc;
	}
}
