/*
 * Copies files with scp, taking local or remote locations either as URIs or as "user@host:path"
 * strings. The string forms are parsed into URIs that hold the user and host in the authority and
 * the path, where a remote relative path becomes "/~/path". uriToArg turns a URI back into the scp
 * argument form, so a round trip keeps the original text. copy runs scp with password login off,
 * waits for it to exit, and on a non-zero status throws an IOException holding the output that is
 * already buffered.
 */
package os.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class Scp extends PlatformExecutable
{
	private static final String SCP_PROG = "/usr/bin/scp";

	public static void copy (
		int port,
		URI from,
		URI to
		)
	throws IOException
    {
    	checkPlatformExecutable ( SCP_PROG );
    	
    	String fromArg = uriToArg ( from );
    	String toArg = uriToArg ( to );
        
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream( true );
        // A negative port, as passed by the two-argument overloads, leaves out -P so scp uses its
        // default; any other value, even 0, is passed as given.
        if ( port < 0 )
            pb.command ( SCP_PROG, "-o", "PasswordAuthentication=no", fromArg, toArg );
        else
            pb.command ( SCP_PROG, "-o", "PasswordAuthentication=no", "-P", String.valueOf ( port ), fromArg, toArg );

        Process p = pb.start();
        try
    	{
        	int status = p.waitFor();
        	if ( status != 0 )
	    	{
	    		StringBuilder sb = new StringBuilder();
	    		InputStream output = p.getInputStream();
	    		byte buffer[] = new byte[512];
	    		while ( output.available() > 0 ) {
	    			int n = output.read ( buffer );
	    			sb.append ( new String ( buffer, 0, n ) );
	    		}
	    		throw new IOException ( "scp: " + sb );
	    	}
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
	
	public static void copy (
		int port,
		String from,
		String to
		)
	throws IOException
    {
		copy ( port, createURI ( from ), createURI ( to ) );
    }

	public static void copy (
		URI from,
		URI to
		)
	throws IOException
    {
		copy ( -1, from, to );
    }

	public static void copy (
		String from,
		String to
		)
	throws IOException
    {
		copy ( createURI ( from ), createURI ( to ) );
    }

	public static URI createURI (
		String username,
		String host,
		String path
		)
	throws IOException
    {
		try
		{
	    	if ( path == null )
                {throw new IOException ( "path expected" );}
	    	
	    	if ( username != null && host == null )
                {throw new IOException ( "hostname expected" );}
	    	
	    	// The user is joined into the host string, and the URI constructor reads it back as
	    	// user info and host.
	    	if ( username != null )
                {host = username + "@" + host;}
	    	
	    	// scp reads a path without a leading '/' from the remote home, which a URI writes "/~/path"
	    	if ( host != null && !path.startsWith ( "/" ) )
                {path = "/~/" + path;}
	    	
	    	// Example: user "bob", host "h", path "docs/a.txt" gives the path "/~/docs/a.txt" and
	    	// the URI "//bob@h/~/docs/a.txt".
	    	return new URI(null, host, path, null);
		}
		catch ( Exception e )
		{
    		// URI errors are rethrown as an IOException that keeps only the message, not the
    		// cause.
    		throw new IOException ( e.getMessage() );
		}
    }
    
	public static URI createURI (
		String host,
		String path
		)
	throws IOException
    {
    	return createURI ( null, host, path );
    }

	/**
	 * Parses "user@host:path"; '@' must appear after position 0 and ':' after the '@', otherwise the
	 * whole string is a local path. "host:path" without a user stays local.
	 */
	public static URI createURI (
		String path
		)
	throws IOException
    {
    	int atPos = path.indexOf ( "@" );
    	int colonPos = path.indexOf ( ":" );
    	String username = null;
    	String host = null;
    	// "a:b@c" (colon before '@') and "@h:p" ('@' at position 0) both fail this test and are
    	// taken as local paths.
    	if ( atPos > 0 && colonPos > atPos ) {
    		username = path.substring ( 0, atPos );
    		host = path.substring ( atPos+1, colonPos );
    		path = path.substring ( colonPos+1 );
    	}
    	
    	return createURI ( username, host, path );
    }
    
	private static String uriToArg ( URI uri )
    throws IOException
    {
    	StringBuilder sb = new StringBuilder();
    	
    	String username = uri.getUserInfo();
    	if ( username != null )
    		sb.append(username).append("@");
    	
    	String hostname = uri.getHost();
    	if ( username != null && hostname == null )
            {throw new IOException ( "hostname expected" );}
    	
    	if ( hostname != null )
    		sb.append ( hostname ).append ( ":" );

    	String pathname = uri.getPath();
    	if ( pathname == null )
            {throw new IOException ( "path expected" );}
    	
    	// Reverses the "/~/" prefix: "//bob@h/~/docs/a.txt" becomes "bob@h:docs/a.txt", while
    	// "//bob@h/tmp/x" becomes "bob@h:/tmp/x".
    	if ( hostname != null && pathname.startsWith ( "/~/" ) )
    		pathname = pathname.substring ( 3 );
    	
    	sb.append ( pathname );
    	
    	return sb.toString();
    }
}
