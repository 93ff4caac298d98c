/*
 * Converts between single time-series points and text lines in which each field is a byte count
 * followed by its bytes in hex. getEntryList reads a whole file line by line through getEntry,
 * which decodes the timestamp key and the IEEE 754 double value. toExternalDataString and
 * toExternalCsvString go the other way, joining the two encoded fields with " = " or a comma.
 * Entry holds a decoded pair whose value, unlike its timestamp, can be replaced.
 */
package os.math;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

import os.util.ByteHelper;

/**
 * Static helpers used to read and write sets of time series data points.
 */
public class TimeSeriesUtil
{
    /**
     * Two hex digits per byte: "7f01" with len 2 gives bytes 127 and 1.
     */
    private static byte[] readData( int len, String data)
    {
        byte[] buffer = new byte[ len];
        int pos = 0;

        len *= 2;
        for ( int i = 0; i < len; i += 2)
        {
            String snippet = data.substring( i, i+2);

            buffer[pos++] = (byte) (0xff & Integer.parseInt( snippet, 16));
        }
        return buffer;
    }
    /**
     * Big-endian; only the first byte keeps its sign, so 80 followed by seven 00 bytes gives
     * Long.MIN_VALUE.
     */
    private static long toLong( byte[] v)
    {
        if (v.length != 8)
            throw new IllegalArgumentException( "byte array not a 'long'");

        return   ( ((long)v[0]) << 56 ) +
                 ( ((long)(v[1] & 0xff)) << 48 ) +
                 ( ((long)(v[2] & 0xff)) << 40 ) +
                 ( ((long)(v[3] & 0xff)) << 32 ) +
                 ( ((long)(v[4] & 0xff)) << 24 ) +
                 ( ((    (v[5] & 0xff)) << 16 )) +
                 ( ((    (v[6] & 0xff)) << 8  )) +
                 ( ((    (v[7] & 0xff)) << 0  ));
    }
    private static Timestamp toTimestamp( byte[] v)
    {
        return new Timestamp( toLong( v));
    }
    private static double toDouble( byte[] v)
    {
        return Double.longBitsToDouble( toLong( v));
    }

    /**
     * Expects the five-token " = " layout; a line from toExternalCsvString splits into three
     * tokens and does not fit it.
     */
    public static Entry getEntry( String s)
    {
        String[] parts = s.split( " ");
        /*
         * key in parts[1] size parts[0]
         * value in parts[4] size parts[3]
         */
        int klen = Integer.parseInt( parts[0]);
        byte[] key = readData( klen, parts[1]);

        int dlen = Integer.parseInt( parts[3]);
        byte[] data = readData( dlen, parts[4]);

        return new Entry( toTimestamp( key), toDouble( data));
    }
    /**
     * Returns null after printing a message when the file cannot be opened or read. Parse errors
     * from getEntry are not caught and reach the caller; a blank line, for example, makes
     * Integer.parseInt throw.
     */
    public static ArrayList<Entry> getEntryList( String filename)
    {
        final ArrayList<Entry> entries = new ArrayList<>();

        try
        {
            FileReader reader = new FileReader( filename);
            final BufferedReader br = new BufferedReader( reader);

            while ( br.ready())
            {
                entries.add( getEntry( br.readLine()));
            }

            reader.close();
            return entries;
        }
        catch ( IOException e)
        {
            System.out.print( "error - cannot open file " + filename);
            return null;
        }
    }
    /**
     * The value is encoded through its raw IEEE 754 bit pattern, not a decimal string.
     */
    public static String toExternalDataString( long timestamp, double value)
    {
        byte[] ts = ByteHelper.fromLong( timestamp);
        byte[] v = ByteHelper.fromLong( Double.doubleToLongBits( value));

        return buildString( ts) + " = " +
               buildString( v) + "\n";
    }
    public static String toExternalCsvString( long timestamp, double value)
    {
        byte[] ts = ByteHelper.fromLong( timestamp);
        byte[] v = ByteHelper.fromLong( Double.doubleToLongBits( value));

        return buildString( ts) + "," +
               buildString( v) + "\n";
    }
    /**
     * Writes the byte count, a space, then two lowercase hex digits per byte, zero-padding single
     * digits, so byte 10 gives "0a" and byte -1 gives "ff".
     */
    private static String buildString( byte[] buffer)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append( String.valueOf( buffer.length)).append( " ");
        for ( int i = 0; i < buffer.length; i++)
        {
            String hex = Integer.toHexString( 0xff & buffer[i]);
            if (hex.length() == 1)
                sb.append( "0").append( hex);
            else
                sb.append( hex);
        }

        return sb.toString();
    }
    public static class Entry
    {
        private final Timestamp timestamp;
        /**
         * Not final, because setValue lets callers overwrite the value in place.
         */
        private Double value;

        Entry( Timestamp timestamp, double value)
        {
            this.timestamp = timestamp;
            this.value = value;
        }

        public final Timestamp getTimestamp()
        {
            return timestamp;
        }
        public final Double getValue()
        {
            return value;
        }
        public final void setValue( Double val)
        {
            value = val;
        }
    }
}
