/*
 * Wraps the rsync command line tool for one-off copies and for a foreground rsync daemon. Options
 * collects rsync flags in call order. copy puts them between the program path and the two paths,
 * runs rsync with stderr merged into stdout, and turns a non-zero exit into an IOException or a
 * logged warning. Server runs the daemon on a background daemon thread, and stopServer stops it by
 * destroying the process that run stored in the shared process field.
 */
package os.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.ExceptionHelper;

public class Rsync extends PlatformExecutable {
    private static final Logger log = LogFactory.getLogger( "util" );
	private static final String RSYNC_PROG = "/usr/bin/rsync";

	/**
	 * Each builder method appends one flag and returns this, so calls chain and the flags reach
	 * the command line in call order; nothing removes duplicates, so perms(true).perms(false)
	 * passes both "--perms" and "--no-perms".
	 */
	public static class Options extends ArrayList<String>
	{
	    /**
	     * Set only by ignoreErrors(); adding "--ignore-errors" through the inherited add() leaves
	     * it false, so copy still throws on a non-zero exit.
	     */
	    private boolean haveIgnoreErrors = false;
	
		public Options preserveTimes()
		{
			add ( "--times" );
			return this;
		}
		
		public Options verbose()
		{
			add ( "--verbose" );
			return this;
		}
		
		public Options quiet()
		{
			add ( "--quiet" );
			return this;
		}
		
		public Options archive()
		{
			add ( "--archive" );
			return this;
		}
		
		public Options relative()
		{
			add ( "--relative" );
			return this;
		}
		
		public Options recursive()
		{
			add ( "--recursive" );
			return this;
		}
		
		public Options filesFrom ( String filename )
		{
			add ( "--files-from="+filename );
			return this;
		}

        public Options inplace()
        {
            add ( "--inplace" );
            return this;
        }

        public Options perms( boolean mode )
        {
        	if ( mode )
                {add ( "--perms" );}
        	else 
                {add ( "--no-perms" );}
            return this;
        }

        public Options owner( boolean mode )
        {
        	if ( mode )
                {add ( "--owner" );}
        	else 
                {add ( "--no-owner" );}
            return this;
        }

        public Options group( boolean mode )
        {
        	if ( mode )
                {add ( "--group" );}
        	else 
                {add ( "--no-group" );}
            return this;
        }

        /**
         * Builds the octal mode as symbolic permissions, one letter per set bit: 0754 gives
         * "--chmod=u=rwx,g=rx,o=r", and 0 gives "--chmod=u=,g=,o=".
         */
        public Options chmod( int mode )
        {
        	StringBuilder perms = new StringBuilder();
        	perms.append( "--chmod=" ).append( "u=" );
        	if ( (mode & 0400) != 0 ) { perms.append( 'r' ); }
        	if ( (mode & 0200) != 0 ) { perms.append( 'w' ); }
        	if ( (mode & 0100) != 0 ) { perms.append( 'x' ); }
        	perms.append( ",g=" );
        	if ( (mode & 0040) != 0 ) { perms.append( 'r' ); }
        	if ( (mode & 0020) != 0 ) { perms.append( 'w' ); }
        	if ( (mode & 0010) != 0 ) { perms.append( 'x' ); }
        	perms.append( ",o=" );
        	if ( (mode & 0004) != 0 ) { perms.append( 'r' ); }
        	if ( (mode & 0002) != 0 ) { perms.append( 'w' ); }
        	if ( (mode & 0001) != 0 ) { perms.append( 'x' ); }
        	add ( perms.toString() );
            return this;
        }

        public Options ignoreErrors()
        {
            add ( "--ignore-errors" );
            haveIgnoreErrors = true;
            return this;
        }
        
        public boolean haveIgnoreErrors() { return haveIgnoreErrors; }

        /**
         * The remote shell goes to rsync as given, as one argument; rsync splits its words, so
         * one with arguments, such as "ssh -o BatchMode=yes", works.
         */
        public Options rsh( String remoteShell )
        {
            add ( "--rsh=" + remoteShell );
            return this;
        }

        public boolean haveOptions()
        {
            return size() > 0;
        }
	};
	
	public static void copy (
		String src,
		String dest
		)
	throws IOException
	{
		copy ( new Options(), src, dest );
	}
	
	public static void copy (
	    Options options,
		String src,
		String dest
		)
	throws IOException
    {
    	checkPlatformExecutable ( RSYNC_PROG );

    	List<String> arguments = new ArrayList<String> ();
    	
        arguments.add( RSYNC_PROG );
        // With archive(), copy("a/", "b/") runs "/usr/bin/rsync --archive a/ b/".
        arguments.addAll ( options );
        arguments.add ( src );
        arguments.add ( dest );
        
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream( true );
        pb.command( arguments );
        
        Process p = pb.start();
        try
    	{
        	// Output is read before waitFor, so rsync cannot block on a full pipe.
        	String output = gatherCommandOutput ( p );
        	int status = p.waitFor();
        	if ( status == 0 )
        		return;
        	
    		// On a non-zero exit with ignoreErrors set, the combined output is logged as a warning
    		// and the method returns as if it had succeeded.
    		if ( !options.haveIgnoreErrors() )
                {throw new IOException ( "rsync: " + output );}
            else
                {log.warning ( output );}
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
	
	public static class Server implements Runnable {
	    private final Logger log;
		private final int port;
		private final File configFile;
		private Process process;
		
		/**
		 * Throws IllegalArgumentException when the config file is missing or unreadable, before
		 * any field is set.
		 */
		public Server ( Logger log, File configFile, int port ) {
	    	checkPlatformExecutable ( RSYNC_PROG );
	    	if ( configFile.exists() == false || configFile.canRead() == false )
                {throw new IllegalArgumentException ( configFile + ": unable to access" );}
            this.configFile = configFile;
	        this.log = log;
            this.port = port;
		}

		@Override
		public void run() {
	    	List<String> arguments = new ArrayList<String> ();
	    	
	        arguments.add( RSYNC_PROG );
	        arguments.add ( "--config=" + configFile );
	        arguments.add ( "--port=" + port );
	        // With --no-detach the daemon stays this JVM's child, so waitFor below blocks for as
	        // long as the daemon runs.
	        arguments.add ( "--no-detach" );
	        arguments.add ( "--daemon" );
	        arguments.add ( "--verbose" );
	        
	        ProcessBuilder pb = new ProcessBuilder();
	        pb.redirectErrorStream( true );
	        pb.command( arguments );
	        
	        try
	    	{
	        	process = pb.start();
	        	int status = process.waitFor();
	        	if ( status == 0 )
	        		return;
	        	
	    		StringBuilder sb = new StringBuilder();
	    		InputStream output = process.getInputStream();
	    		byte buffer[] = new byte[512];
	    		while ( output.available() > 0 ) {
	    			int n = output.read ( buffer );
	    			sb.append ( new String ( buffer, 0, n ) );
	    		}
                throw new IOException ( "rsync: " + sb );
	        } catch ( Throwable e ) {
	            // Every failure, including the IOException thrown just above for a non-zero exit,
	            // is caught here, so run never throws and failures show up only as severe log
	            // entries.
	            log.severe( ExceptionHelper.getStackTrace ( e ) );
	    	} finally {
	    		cleanupResources(process);
	    		// Cleared so that a stopServer call after the daemon has exited does nothing.
	    		process = null;
	    	}
		}
		
		public void startServer() throws Exception {
			Thread t = new Thread(this, "Rsync Server");
			// A daemon thread, so a still-running server thread does not keep the JVM from
			// exiting.
			t.setDaemon( true );
			t.start();
		}
		
		public void stopServer() throws Exception {
			// If run has not yet started the process, this does nothing.
			if ( process != null )
				process.destroy();
			process = null;
		}
	}
}
