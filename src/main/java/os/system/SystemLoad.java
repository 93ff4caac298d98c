/*
 * Takes a snapshot of the uptime and the three load averages from the Uptime singleton at
 * construction, and converts it to and from JSON. Unlike SystemInfo, its fields are mutable.
 * fromJSON overwrites only the keys present in the given object and keeps the current values for
 * the rest. fromJSONString first parses the text with a shared DefaultJSONFactory. Timestamps are
 * carried as epoch milliseconds.
 */
package os.system;

import java.io.IOException;
import java.sql.Timestamp;

import os.io.Uptime;
import os.util.Fmt;
import os.util.json.DefaultJSONFactory;
import org.json.JSONException;
import org.json.JSONObject;
import os.util.json.JSONObjectSerializable;

/**
 * Snapshot of the system uptime and load averages.
 */
public class SystemLoad implements JSONObjectSerializable
{
    
    private Timestamp when;
    private Timestamp upSince;
    private int upDays;
    private int upHours;
    private int upMins;
    private double oneMinLoad;
    private double fiveMinLoad;
    private double tenMinLoad;

    public SystemLoad()
    {
        try
        {
            Uptime uptime = Uptime.getInstance();
            // New Timestamp objects are built from the millisecond values, so this snapshot does
            // not share Date instances with Uptime.
            when = new Timestamp(uptime.getAsOf().getTime());
            upSince = new Timestamp(uptime.getUpSince().getTime());
            upDays = uptime.getUpDays();
            upHours = uptime.getUpHours();
            upMins = uptime.getUpMin();
            // Load averages are requested by index 0, 1 and 2 and stored in the three load fields
            // in that order.
            oneMinLoad = uptime.getLoadAverage(0);
            fiveMinLoad = uptime.getLoadAverage(1);
            tenMinLoad = uptime.getLoadAverage(2);
        }
        catch(IOException e)
        {
            // Any IOException from Uptime makes construction fail. Only its message is kept.
            throw new IllegalStateException(e.getLocalizedMessage());
        }
    }

    public String toString()
    {
        // Gives "Up", the day count, "days", then hours and minutes formatted through Fmt and
        // joined by a colon, then the three load values separated by spaces.
        return "Up "+upDays+" days, "+Fmt.fmt(upHours,2,1)+":"+Fmt.fmt(upMins,2,1)+", load average "+oneMinLoad+" "+fiveMinLoad+" "+tenMinLoad;
    }

    public Timestamp getWhen()
    {
        return when;
    }

    public Timestamp getUpSince()
    {
        return upSince;
    }

    public int getUpDays()
    {
        return upDays;
    }

    public int getUpHours()
    {
        return upHours;
    }

    public int getUpMins()
    {
        return upMins;
    }

    public double getOneMinLoad()
    {
        return oneMinLoad;
    }

    public double getFiveMinLoad()
    {
        return fiveMinLoad;
    }

    public double getTenMinLoad()
    {
        return tenMinLoad;
    }

    public String toJSONString()
    {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject jo = new JSONObject();
        try
        {
            // A null timestamp is written as 0 rather than left out, so the key is always present.
            jo.put("when", (getWhen() == null) ? 0L : getWhen().getTime());
            jo.put("upSince", (getUpSince() == null) ? 0L : getUpSince().getTime());
            jo.put("upDays", getUpDays());
            jo.put("upHours", getUpHours());
            jo.put("upMins", getUpMins());
            jo.put("oneMinLoad", getOneMinLoad());
            jo.put("fiveMinLoad", getFiveMinLoad());
            jo.put("tenMinLoad", getTenMinLoad());
        }
        catch(JSONException ex) {}
        return jo;
    }

    @Override
    public void fromJSON(JSONObject jo)
    {
        try
        {
            // Each optX default is the current field value, so a missing or mistyped key leaves
            // that field as it was. Any exception is swallowed, which keeps the fields already
            // updated before the failure.
            when = new Timestamp(jo.optLong("when", (when == null) ? 0L : when.getTime()));
            upSince = new Timestamp(jo.optLong("upSince", (upSince == null) ? 0L : upSince.getTime()));
            upDays = jo.optInt("upDays", upDays);
            upHours = jo.optInt("upHours", upHours);
            upMins = jo.optInt("upMins", upMins);
            oneMinLoad = jo.optDouble("oneMinLoad", oneMinLoad);
            fiveMinLoad = jo.optDouble("fiveMinLoad", fiveMinLoad);
            tenMinLoad = jo.optDouble("tenMinLoad", tenMinLoad);
        }
        catch(Exception ex) {}
    }
    
    /**
     * Text that does not parse is silently ignored and the object keeps its current state.
     */
    public void fromJSONString(String jsonString)
    {
        try
        {
            JSONObject jo = jsonFactory.jsonObject(jsonString);
            this.fromJSON(jo);
        }
        catch(Exception ex) {}
    }

    @Override
    public String getJSONObjectName()
    {
        return "SystemLoad";
    }
    
    /**
     * A single factory is shared by all instances. It is a static field, so it is set up when the
     * class is loaded, before fromJSONString can run.
     */
    private static final DefaultJSONFactory jsonFactory = new DefaultJSONFactory();
    
}
