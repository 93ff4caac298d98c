/*
 * Reads a stored time series from the one path given on the command line and prints it as
 * space-separated columns. run picks the decoder from the file name alone. A name ending in .txt
 * goes through TextReader, which parses one hex-encoded key/value pair per line. Any other name
 * goes through BinaryReader, which reads a count-prefixed stream of long/double pairs. Both fill
 * the same TimeSeriesData, which createGnuplot then walks entry by entry, printing each point
 * beside a derived power series.
 */
package os.math;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Reader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * program to dump an existing TimeSeries file.
 */
public class TimeSeriesDump
{
    public static void main( String... args)
    throws Exception
    {
        if (args.length != 1)
            throw new IllegalArgumentException( "TimeSeriesDump [TIMESERIES]");

        new TimeSeriesDump().run( args);
    }
    /**
     * Prints a header row, then one line per entry with both fields in double quotes: the key read
     * as epoch milliseconds and formatted in the default time zone, and the value in
     * Double.toString form.
     */
    private void createCSV( TimeSeriesData _timeSeries)
    {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");

        System.out.println( "\"Time\",\"Value\"");
        for ( Map.Entry<Long,Double> entry : _timeSeries.entrySet())
        {
            String time = "\"" + sdf.format( new Date( entry.getKey())) + "\"";
            String value = "\"" + entry.getValue() + "\"";

            System.out.println( time + "," + value);
        }
    }
    /**
     * Prints one line per point with six fields: raw epoch milliseconds, the value to six
     * decimals, the time of day as a decimal hour, a literal dash, the HH:mm clock time, and the
     * power value stored under the same key.
     */
    private void createGnuplot( TimeSeriesData _timeSeries)
    {
        SimpleDateFormat min_fmt = new SimpleDateFormat( ".mm");
        SimpleDateFormat hour_fmt = new SimpleDateFormat( "HH");
        SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm");

        TimeSeriesData smoothTotal = _timeSeries;
        TimeSeriesData power = smoothTotal.derivePower().times( 1000d);

        for ( Map.Entry<Long,Double> entry : smoothTotal.entrySet())
        {
            Date d = new Date( entry.getKey());

            String min_str = min_fmt.format( d);
            // The ".mm" pattern turns minute 30 into ".30", which parses as 0.30; multiplying by
            // 1.666666666666 gives about 0.5, so 14:30 yields a decimal time of about 14.5,
            // printed unrounded with a tail of 9s.
            double md = 1.666666666666 * Double.parseDouble( min_str);
            String hour_str = hour_fmt.format( new Date( entry.getKey()));
            double hd = Double.parseDouble( hour_str);

            String dec_time_str = "" + (hd + md);
            String time_str = "" + entry.getKey();
            String value_str = String.format( "%f", entry.getValue());
            String clock_str = sdf.format( d);
            String power_str = String.format( "%f", power.get( entry.getKey()));

            System.out.println( time_str + " " + value_str + " " + dec_time_str + " - " + clock_str + " " + power_str);
        }
    }
    private void run( String... args)
    throws Exception
    {
        String filename = args[0];
        TimeSeriesData timeSeries = new TimeSeriesData();
        // Only the suffix decides the format, so every file not ending in .txt is decoded as the
        // binary layout, whatever its content.
        if (filename.endsWith( ".txt"))
        {
            FileReader reader = new FileReader( filename);
            try
            {
                TextReader textReader = new TextReader( reader);
                textReader.readTimePointSeries( timeSeries);
            }
            finally
            {
                reader.close();
            }
        }
        else
        {
	    FileInputStream fp = new FileInputStream( filename);
            try
            {
                BinaryReader binReader = new BinaryReader( fp);
                binReader.readTimePointSeries( timeSeries);
            }
            finally
            {
                fp.close();
            }
        }
        createGnuplot( timeSeries);
    }
    /**
     * used to decode a time series stored as lines of text.
     */
    private class TextReader implements TimeSeriesReader, Closeable
    {
        /**
         * Shared by every iterator that entries() returns, so a second pass over entries()
         * continues from the current reading position instead of restarting.
         */
        private final LineNumberReader fp;
        public TextReader( Reader reader)
        {
            fp = new LineNumberReader( reader);
        }

        @Override
        public void close()
        throws IOException
        {
            fp.close();
        }

        /**
         * A malformed line ends the loop with the parsing exception, and the entries read before
         * it stay stored in the series.
         */
        @Override
        public final int readTimePointSeries( TimeSeriesData _timeSeries)
        throws IOException, EOFException
        {
            int count = 0;

            for ( Entry entry : entries())
            {
                long ts = entry.getTimestamp().getTime();

                _timeSeries.put( new Timestamp( ts), entry.getValue().doubleValue());
                count++;
            }
            return count;
        }
        public Iterable<Entry> entries()
        {
            return new Iterable<Entry>()
            {
                @Override
                public Iterator<Entry> iterator()
                {
                    return new TimeSeriesParser( fp);
                }
            };
        }
        /**
         * private implementation for parsing the input
         */
        private class TimeSeriesParser implements Iterator<Entry>
        {
            private final LineNumberReader fp;
            /**
             * Holds the line read by the latest hasNext call, which next then parses; so hasNext
             * must be called exactly once before each next, and an extra hasNext call discards a
             * line.
             */
            private String line;

            public TimeSeriesParser( LineNumberReader fp)
            {
                this.fp = fp;
            }

            @Override
            public boolean hasNext()
            {
                try
                {
                    line = fp.readLine();
                }
                catch ( Exception e)
                {
                    // hasNext cannot declare IOException, so read errors are rethrown unchecked,
                    // keeping only the message.
                    throw new IllegalStateException( e.getLocalizedMessage());
                }
                return line != null;
            }

            @Override
            public Entry next()
            {
                // The third token, written as "=" by TimeSeriesUtil.toExternalDataString, is
                // skipped. Tokens must be separated by single spaces, since split(" ") turns a
                // doubled space into an empty token.
                String[] s = line.split( " ");
                /*
                 * key in s[1] size s[0]
                 * value in s[4] size s[3]
                 */
                int klen = Integer.parseInt( s[0]);
                byte[] key = readData( klen, s[1]);

                int dlen = Integer.parseInt( s[3]);
                byte[] data = readData( dlen, s[4]);

                return new Entry( toTimestamp( key), toDouble( data));
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException( "Not supported, ever.");
            }

            /**
             * Turns 2*len hex characters into len bytes, two digits per byte: "0a" gives 10, and
             * "ff" gives 255, which the cast stores as -1. A string shorter than 2*len makes
             * substring throw.
             */
            private byte[] readData( int len, String data)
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
             * Big-endian assembly. Only the first byte is left unmasked, so its sign carries into
             * the result; the rest are masked to 0..255 and add without overlapping. Bytes 00 00
             * 00 00 00 00 01 00 give 256, and eight ff bytes give -1.
             */
            private long toLong( byte[] v)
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
            private Timestamp toTimestamp( byte[] v)
            {
                return new Timestamp( toLong( v));
            }
            /**
             * Reinterprets the bits rather than converting a number, so 3f f0 followed by six 00
             * bytes gives 1.0.
             */
            private double toDouble( byte[] v)
            {
                return Double.longBitsToDouble( toLong( v));
            }
        }
        /**
         * give access to an entry in the current series
         */
        public class Entry
        {
            private final Timestamp timestamp;
            private final Double value;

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
        }
    }
    public class BinaryReader implements TimeSeriesReader, Closeable
    {
        private final DataInputStream fp;

        public BinaryReader( InputStream in)
        {
            fp = new DataInputStream( in);
        }

        @Override
        public void close()
        throws IOException
        {
            fp.close();
        }

        @Override
        public final int readTimePointSeries( TimeSeriesData _timeSeries)
        throws IOException, EOFException
        {
            // With the widest bounds every pair is stored except one whose key equals
            // Long.MIN_VALUE, because the lower bound is exclusive.
            return readTimePointSeries( _timeSeries, Long.MIN_VALUE, Long.MAX_VALUE);
        }
        /**
         * Layout: a UTF string, read and discarded, an int count, then that many long/double
         * pairs. The first key above to stops reading and leaves the rest unread; to is inclusive.
         * The return value counts stored pairs, and a stream shorter than the count ends in
         * EOFException.
         */
        public final int readTimePointSeries( TimeSeriesData _timeSeries, long from, long to)
        throws IOException, EOFException
        {
            fp.readUTF();
            int actualSize = 0;
            int totalSize = fp.readInt();
            for ( int i = 0; i < totalSize; i++)
            {
                Long key = fp.readLong();
                Double value = fp.readDouble();

                if (key > to)
                    break;
                if (key > from)
                {
                    _timeSeries.put( key, value);
                    actualSize++;
                }
            }
            return actualSize;
        }
    }
    private interface TimeSeriesReader
    {
        int readTimePointSeries( TimeSeriesData _timeSeries)
        throws IOException, EOFException;
    }
}
