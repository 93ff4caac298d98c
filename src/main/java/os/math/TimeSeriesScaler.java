/*
 * Rescales a stored series backwards from an anchor point, multiplying each step between
 * neighbouring points by a factor, then writes every point to a file under /tmp. The anchor is the
 * entry whose timestamp equals the first argument, or the last entry when that argument is "0".
 * With "0", a known unscaled/scaled pair can also be passed, and the last entry is then shifted to
 * continue from it. The run ends by printing the last unscaled and scaled values the loop handled,
 * with no decimals.
 */
package os.math;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * this program takes a TimeSeries file then scales an arbitrary section to match the input
 */

public class TimeSeriesScaler
{
    public static void main( String... args)
    throws Exception
    {
        if (args.length < 3)
            throw new IllegalArgumentException( "TimeSeriesScaler timestamp inputfile scale <lastUnscaledValue> <lastScaledValue> [c|s|t]");

        new TimeSeriesScaler().run( args);
    }

    private void run( String... args)
    throws Exception
    {
        String ts = args[0];
        String filename = args[1];
        String scale    = args[2];
        // -1 doubles as the unset marker, so a passed starting value of exactly -1 counts as
        // absent.
        double lastUnscaled = -1;
        double lastScaled = -1;
        double scaledValue = 0;
        String outputType = "t";
        
        
        if (args.length >= 6)
        	outputType=args[5];
               
        // Starting values are only read when the timestamp is "0" and both are given; otherwise
        // both stay -1, which marks them as unset further down.
        if (args[0].equals("0") && args.length >= 5)
        {
            try
            {
                lastUnscaled = Double.parseDouble( args[3]);
                lastScaled = Double.parseDouble( args[4]);
            }
            catch ( NumberFormatException nfe)
            {
            	System.err.println(" error - cannot parse passed values " + args[3] + " " + args[4] + "filename " + filename);
            	return;
            }
        }
        
        // The output name is the seventh path segment, or the last one when the input path has
        // fewer than seven "/" separated parts.
        String[] parts = filename.split( "/");
        // For /data/x.txt the split gives "", data and x.txt, so the output is /tmp/x.txt.
        String outfile = "/tmp/" + parts[Math.min( 6, parts.length - 1)];      

        
        ArrayList<TimeSeriesUtil.Entry> entries = TimeSeriesUtil.getEntryList( filename);
        if (entries == null)
            return;
        
        Long t = Long.parseLong( ts);
        Double scaleNum = Double.parseDouble( scale);

        int endIndex = 0;

        // An unmatched timestamp leaves endIndex at -1; the error is printed, and the file below
        // is still written with the values unchanged.
        if(!ts.contentEquals("0")) {
	        endIndex = -1;
	        int searchIndex = 0;
	        for ( TimeSeriesUtil.Entry tval : entries)
	        {
	        	if (tval.getTimestamp().getTime() == t.longValue()){
	        		endIndex = searchIndex;
	        		break;
	        	}
	        	searchIndex++;
	        }
        } else 
        {
        	endIndex = entries.size()-1;
        }
        
        if (endIndex >= 0)
        {
            int thatIndex = endIndex;
            int thisIndex = -1;
            // Without starting values the anchor keeps its own value and the walk begins one entry
            // earlier; with them, the anchor itself is rescaled against lastScaled.
            if (lastUnscaled == -1)
            {
                // get the previous point for this calc
                thisIndex = thatIndex-1;
                lastUnscaled = entries.get( thatIndex).getValue();
            }
            else
            	thisIndex = thatIndex;

            while (thisIndex >= 0)
            {
                TimeSeriesUtil.Entry thisEntry = entries.get( thisIndex);
                // Each new value is the already scaled later neighbour minus the scaled step. For
                // 10, 14, 20 with scale 0.5: 20 stays, 14 becomes 20 - 3 = 17, and 10 becomes 17 -
                // 2 = 15.
                double scaledDiff = (lastUnscaled - thisEntry.getValue()) * scaleNum;
                if (thisIndex != thatIndex)
                {
                    TimeSeriesUtil.Entry thatEntry = entries.get( thatIndex);
                    scaledValue = thatEntry.getValue() - scaledDiff;
                }
                else
                {
                    scaledValue = lastScaled - scaledDiff;
                    // This increment cancels the decrement below, so on the next pass thatIndex
                    // points at the entry just rescaled, one after thisIndex.
                    thatIndex++;
                }
                // Saved before setValue overwrites it, because the next, earlier step is measured
                // from this unscaled value.
                lastUnscaled = thisEntry.getValue();
                thisEntry.setValue( scaledValue);

                thisIndex--;
                thatIndex--;
            }
        }
        else
            System.out.print( "error - timestamp not found");

        try
        {
            FileWriter fw = new FileWriter( outfile, false);
            for ( TimeSeriesUtil.Entry ent : entries)
            {
            	String line;
                if(outputType.contentEquals("t"))
                	line = TimeSeriesUtil.toExternalDataString( ent.getTimestamp().getTime(), ent.getValue());
                else if(outputType.contentEquals("c")){
                	// longValue truncates toward zero, so 12.9 is written as 12.
                	line = ent.getTimestamp().getTime() + "," + ent.getValue().longValue() + "\n";
                } else
                	line = ent.getTimestamp().getTime() + " " + ent.getValue() + "\n";
                		
                fw.write( line);
            }
            fw.close();
            System.out.printf( "%.0f %.0f\n", lastUnscaled, scaledValue);
        }
        catch ( IOException ex)
        {
        	System.out.print( "error - cannot create file " + outfile);
        }
    }
}
