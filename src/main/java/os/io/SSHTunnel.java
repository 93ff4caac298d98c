package os.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Abstraction for creating encrypted tunnels using user and machine
 * identity, determined by whether the local "~/.ssh/id_rsa.pub" is known to
 * the host identified by the <tt>connectAs</tt> string.
 */
public class SSHTunnel extends PlatformExecutable {
    public static final String SSH_PROG = "/usr/bin/ssh";

    /**
     * Host, port, user and key file for one ssh connection; the port starts at 22.
     */
    public static class ConnectionParameters {
        private static final int DEFAULT_PORT = 22;
        private String remoteHostname;
        private int    remoteHostPort;
        private String username;
        private String identityFilename;

        public ConnectionParameters() {
            setRemoteHostPort( DEFAULT_PORT );
        }

        public String getIdentityFilename() {
            return identityFilename;
        }

        public void setIdentityFilename(String identityFilename) {
            this.identityFilename = identityFilename;
        }

        public final int getRemoteHostPort() {
            return remoteHostPort;
        }

        public final String getRemoteHostPortAsString() {
            return String.valueOf ( getRemoteHostPort() );
        }

        /**
         * Zero is taken as "unset" and replaced with 22 after the legality check.
         */
        public final void setRemoteHostPort( int remoteHostPort ) {
            checkPortNumberLegal ( remoteHostPort );
            if ( remoteHostPort == 0 )
                remoteHostPort = DEFAULT_PORT;
            this.remoteHostPort = remoteHostPort;
        }

        public final void setRemoteHostPort( String remoteHostPort ) {
            setRemoteHostPort(Integer.parseInt(remoteHostPort));
        }

        public final String getRemoteHostname() {
            return remoteHostname;
        }

        /**
         * A trailing ":port" is split off and sets the port, so "host:2222" gives host "host" and
         * port 2222. An IPv6 literal would be split at its first colon.
         */
        public final void setRemoteHostname( String remoteHostname ) {
            remoteHostname = remoteHostname.trim();
            String[] parts = remoteHostname.split( ":" );
            if ( parts.length > 1 ) {
                this.remoteHostname = parts[0];
                setRemoteHostPort( parts[1] );
            } else {
                this.remoteHostname = remoteHostname;
            }
        }

        public final String getRemoteUsername() {
            return username;
        }

        public final void setRemoteUsername( String username ) {
            this.username = username.trim();
        }

        /**
         * Exactly one '@' is required: "bob@h:2200" sets user bob, host h and port 2200; "h" or
         * "a@b@c" is rejected.
         */
        public final void setConnectAs( String connectionString ) {
            String[] parts = connectionString.split( "[@]" );
            if ( parts.length != 2 )
                throw new IllegalArgumentException ( connectionString + ": connection string invalid" );
            setRemoteUsername ( parts[0] );
            setRemoteHostname ( parts[1] );
        }

        public final String getConnectAs() {
            return getRemoteUsername() + "@" + getRemoteHostname();
        }
    }

    private interface TunnelConfig {
        String getTunnelOption();

        String getTunnelConfig();
    }

    /**
     * Parameters for a "-R" tunnel; the local hostname defaults to "localhost", while local and
     * tunnel ports stay 0 unless set.
     */
    public static class RemoteTunnelParameters extends ConnectionParameters implements TunnelConfig {
        private final String tunnelOption;
        private String      localHostname;
        private int         localPort;
        private int         tunnelPort;

        public RemoteTunnelParameters() {
            this.tunnelOption = "-R";
            setLocalHostname( "localhost" );
        }

        public final String getLocalHostname() {
            return localHostname;
        }

        public final void setLocalHostname( String localHostname ) {
            this.localHostname = localHostname;
        }

        public final int getLocalPort() {
            return localPort;
        }

        public void setLocalPort( int localPort ) {
            checkPortNumberLegal ( localPort );
            this.localPort = localPort;
        }

        public final void setLocalPort( String localPort ) {
            setLocalPort(Integer.parseInt(localPort));
        }

        public final int getTunnelPort() {
            return tunnelPort;
        }

        public final void setTunnelPort( int tunnelPort ) {
            checkPortNumberLegal ( tunnelPort );
            this.tunnelPort = tunnelPort;
        }

        public final void setTunnelPort( String tunnelPort ) {
            setTunnelPort(Integer.parseInt(tunnelPort));
        }

        public final String getTunnelOption() {
            return tunnelOption;
        }

        /**
         * With tunnel port 8022 and local port 22 this gives "8022:localhost:22".
         */
        public final String getTunnelConfig() {
            return getTunnelPort() + ":" + getLocalHostname() + ":" + getLocalPort();
        }
    }

    /**
     * Preset that exposes this machine's ssh port on the remote side; the tunnel port must still
     * be set.
     */
    public static class RemoteSSH extends RemoteTunnelParameters {
        public RemoteSSH() {
            setLocalHostname("localhost");
            setLocalPort(22);
        }
    }

    /**
     * Parameters for a "-L" tunnel. The local hostname has no default, so an unset one appears as
     * "null" in the spec.
     */
    public static class LocalTunnelParameters extends ConnectionParameters implements TunnelConfig {
        private final String tunnelOption;
        private String remoteBindAddress;
        private String localHostname;
        private int    localPort;
        private int    remotePort;

        public LocalTunnelParameters() {
            this.tunnelOption = "-L";
        }

        public final String getLocalHostname() {
            return localHostname;
        }

        public final void setLocalHostname( String localHostname ) {
            this.localHostname = localHostname;
        }

        public final int getLocalPort() {
            return localPort;
        }

        public final void setLocalPort( int localPort ) {
            checkPortNumberLegal ( localPort );
            this.localPort = localPort;
        }

        public final void setLocalPort( String localPort ) {
            setLocalPort(Integer.parseInt(localPort));
        }

        public final String getRemoteBindAddress() {
            return remoteBindAddress;
        }

        public final void setRemoteBindAddress( String remoteBindAddress ) {
            this.remoteBindAddress = remoteBindAddress;
        }

        public final int getRemotePort() {
            return remotePort;
        }

        public final void setRemotePort( int remotePort ) {
            checkPortNumberLegal ( remotePort );
            this.remotePort = remotePort;
        }

        public final void setRemotePort( String remotePort ) {
            setRemotePort(Integer.parseInt(remotePort));
        }

        public final String getTunnelOption() {
            return tunnelOption;
        }

        /**
         * The bind address prefix is left out when null: remote port 5432, local "db" and port
         * 5432 gives "5432:db:5432".
         */
        public final String getTunnelConfig() {
            String remoteBind;
            if ( getRemoteBindAddress() != null )
                remoteBind = getRemoteBindAddress() + ":";
            else
                remoteBind = "";
            return remoteBind +
                    getRemotePort() + ":" +
                    getLocalHostname() + ":" +
                    getLocalPort();
        }
    }

    /**
     * Call 'ssh' to create a secure tunnel to a remote host. <p>
     *
     * The '-R' option is used to 'forward' incoming connections
     * made on a specified <tt>tunnelPort</tt> on the remote host,
     * to the local <tt>localHostname:localPort</tt>. <p>
     *
     * The <tt>connectAs</tt> string identifies the remote SSH server
     * and username, in the format <tt>username@hostname</tt>. <p>
     *
     * Setup of the tunnel presumes both user-based and machine-based
     * identity, i.e. that the local <tt>~/.ssh/id_rsa.pub</tt> is
     * known to the new machine, and that the logged in userid is
     * recognized appropriately.
     *
     * @param  rtp  A populated instance of the <tt>RemoteTunnelParameters</tt>.
     *
     * @return <tt>ProcessBuilder</tt> encapsulating the tunnel setup, which
     *     can be started using the <tt>start()</tt> method.
     */
    public static ProcessBuilder establish ( RemoteTunnelParameters rtp )
    {
        checkPlatformExecutable ( SSH_PROG );
        
        List<String> args = new ArrayList<String>();
        args.add ( SSH_PROG );

        // No need for password-enabled login
        args.add ( "-o" );
        args.add ( "PasswordAuthentication=no" );

        // Add unknown host keys automatically so that there is less interaction
        // with user required when key is not in ~/.ssh/known_hosts, while
        // still refusing hosts whose key differs from the recorded one
        args.add ( "-o" );
        args.add ( "StrictHostKeyChecking=accept-new" );

        // Go directly to using the authorized identity.
        args.add ( "-o" );
        // BatchMode turns any prompt into a failure, so an unattended call cannot hang waiting for
        // input.
        args.add ( "BatchMode=yes" );

        if ( rtp.getIdentityFilename() != null ) {
            args.add ( "-i" );
            args.add ( rtp.getIdentityFilename() );
        }

        // Establish a background tunnel, by disabling the command
        args.add ( "-N" );

        // Redirect stdin from /dev/null
        args.add ( "-n" );

        // "[bind_address]:port:host:hostport"
        args.add ( rtp.getTunnelOption() );
        args.add ( rtp.getTunnelConfig() );

        // stipulate the remote port
        args.add( "-p" );
        args.add( rtp.getRemoteHostPortAsString() );

        // "username@hostname"
        args.add ( rtp.getConnectAs() );

        String[] arguments = args.toArray(new String[0]);
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream( true );
        pb.command( arguments );
        return pb;
    };

    public static void establishNow ( RemoteTunnelParameters tp )
    throws IOException
    {
        ProcessBuilder pb = establish ( tp );
        startProcess ( pb );
    }

    /**
     * Returns true only if "ssh ... exit" exits with 0. Any start failure, non-zero exit or
     * interrupt returns false, and the reason is discarded.
     */
    public static boolean canConnect ( ConnectionParameters cp )
    {
        checkPlatformExecutable ( SSH_PROG );
        try
        {
            List<String> args = new ArrayList<String>();
            args.add ( SSH_PROG );
    
            // BatchMode is not set here, so a host-key prompt can block this check.
            args.add ( "-o" );
            args.add ( "PasswordAuthentication=no" );
    
            if ( cp.getIdentityFilename() != null ) {
                args.add ( "-i" );
                args.add ( cp.getIdentityFilename() );
            }

            // stipulate the remote port
            args.add( "-p" );
            args.add( cp.getRemoteHostPortAsString() );

            // "username@hostname"
            args.add ( cp.getConnectAs() );

            args.add( "exit" );

            String[] arguments = args.toArray(new String[0]);
            ProcessBuilder pb = new ProcessBuilder();
            pb.redirectErrorStream( true );
            pb.command( arguments );
            startProcess ( pb );
        }
        catch ( Exception e )
        {
            return false;
        }
        return true;
    }
    
    /**
     * Call 'ssh' to create a secure tunnel to a remote host. <p>
     *
     * The '-L' option is used to 'forward' incoming connections
     * made on the local <tt>localHostname:localPort</tt>, to the
     * <tt>remoteBindAddress:remotePort</tt> on the <tt>connectAs</tt>
     * hostname. <p>
     *
     * The <tt>connectAs</tt> string identifies the remote SSH server
     * and username, in the format <tt>username@hostname</tt>. <p>
     *
     * Setup of the tunnel presumes both user-based and machine-based
     * identity, i.e. that the local <tt>~/.ssh/id_rsa.pub</tt> is
     * known to the new machine, and that the logged in userid is
     * recognized appropriately.
     *
     * @param  ltp  A populated instance of the <tt>LocalTunnelParameters</tt>.
     *
     * @return <tt>ProcessBuilder</tt> encapsulating the tunnel setup, which
     *     can be started using the <tt>start()</tt> method.
     */
    public static ProcessBuilder establish ( LocalTunnelParameters ltp )
    {
        checkPlatformExecutable ( SSH_PROG );
        
        List<String> args = new ArrayList<String>();
        args.add ( SSH_PROG );

        args.add ( "-o" );
        args.add ( "PasswordAuthentication=no" );

        // [bind_address]:port:host:hostport
        args.add ( ltp.getTunnelOption() );
        args.add ( ltp.getTunnelConfig() );

        if ( ltp.getIdentityFilename() != null ) {
            args.add( "-i" );
            args.add ( ltp.getIdentityFilename() );
        }

        // stipulate the remote port
        args.add( "-p" );
        args.add( ltp.getRemoteHostPortAsString() );

        // "username@hostname"
        args.add ( ltp.getConnectAs() );

        String[] arguments = args.toArray(new String[0]);
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream( true );
        pb.command( arguments );
        return pb;
    };

    /**
     * Blocks until ssh exits and throws if it exits non-zero.
     */
    public static void establishNow ( LocalTunnelParameters tp )
    throws IOException
    {
        ProcessBuilder pb = establish ( tp );
        startProcess ( pb );
    }

    /**
     * Utility wrapper to start an 'ssh' process-builder, and catch
     * any errors encountered.
     *
     * @param processBuilder command to attempt
     *
     * @throws IOException if an i/o error is encountered.
     */
    private static void startProcess ( ProcessBuilder processBuilder )
    throws IOException
    {
        Process p = processBuilder.start();
        // Output is drained on its own thread while waiting, so a full pipe buffer cannot block
        // ssh and an interrupt still ends the wait.
        FutureTask<String> output = new FutureTask<String>( () -> gatherCommandOutput(p) );
        new Thread( output ).start();
        try {
            int status = p.waitFor() ;
            if ( status != 0 )
                throw new IOException ( "shell-tunnel: " + output.get() );
        }
        catch ( InterruptedException | ExecutionException e ) {
            throw new IOException(e);
        } finally {
            cleanupResources(p);
        }
    }

}
