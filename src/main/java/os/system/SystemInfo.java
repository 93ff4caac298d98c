/*
 * Builds a one-time description of the host in its constructor: the core count and CPU model from
 * /proc/cpuinfo, total memory in bytes from /proc/meminfo, kernel and node fields copied from the
 * JSON of the Uname singleton, and the distribution name, release and description from the first
 * readable release file. Every field is final and set once, so the getters and toJSON report only
 * that snapshot. A missing proc file, an unparsable MemTotal number or a Uname failure makes the
 * constructor throw IllegalStateException. fromJSON always throws, so instances come only from
 * reading the live system.
 */
package os.system;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Properties;

import os.io.Uname;
import os.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import os.util.json.JSONObjectSerializable;

/**
 * Information about the system: uname data, CPU, memory and distribution.
 */
public class SystemInfo implements JSONObjectSerializable
{
    
    private static final String PROC_CPUINFO = "/proc/cpuinfo";
    private static final String PROC_MEMINFO = "/proc/meminfo";
    /**
     * The three release files are tried in the order RedHat, Mandrake, LSB, and only the first one
     * that is readable is used.
     */
    private static final String REDHAT_RELEASE = "/etc/redhat-release";
    private static final String MANDRAKE_RELEASE = "/etc/mandrake-release";
    private static final String LSB_RELEASE = "/etc/lsb-release";
    
    private final String nodeName;
    private final String kernelName;
    private final String kernelRelease;
    private final String kernelVersion;
    private final String machine;
    private final String processor;
    private final String processorModel;
    private final int cpuCores;
    /**
     * Total memory in bytes. It is 0 when no MemTotal line is found, and -1 when that line has no
     * colon, an unknown unit or an unexpected number of tokens.
     */
    private final long memTotal;
    private final String hardwarePlatform;
    private final String operatingSystem;
    private final String distName;
    private final String distRevision;
    private final String distDescription;
    
    public SystemInfo()
    {
        try
        {
            // Both proc files are opened in one resource block. If either cannot be opened,
            // FileReader throws and the outer catch turns this into IllegalStateException.
            try(
                LineNumberReader cpuinfo = new LineNumberReader(new FileReader(PROC_CPUINFO));
                LineNumberReader meminfo = new LineNumberReader(new FileReader(PROC_MEMINFO))
            )
            {
                // The uname data is fetched first. Keys that are absent from it become empty
                // strings through the optString defaults further down.
                JSONObject jo = Uname.getInstance().toJSON();
                String line;
                
                // Stays 0 when the file has no line starting with "processor", so callers can see
                // zero cores. A capitalised "Processor" line names the model, as on some ARM kernels.
                int nCores = 0;
                // Each matching line overwrites the model, so the value from the last such line in
                // the file is kept.
                String procModel = "undetermined";
                while((line=cpuinfo.readLine())!=null)
                {
                    if(line.startsWith("processor"))
                    {
                        nCores++;
                    }
                    else if(line.startsWith("model name") || line.startsWith("Processor"))
                    {
                        int pos = line.indexOf(":");
                        // The text after the first colon is whitespace-collapsed. A line without a
                        // colon, or with a colon in the first position, leaves the model
                        // unchanged.
                        if(pos>0)
                        {
                            procModel = StringUtils.collapseWhitespace(line.substring(pos+1));
                        }
                    }
                }
                
                long mTotal = 0L;
                while((line=meminfo.readLine())!=null)
                {
                    if(line.startsWith("MemTotal"))
                    {
                        int pos = line.indexOf(":");
                        // Reading goes on after a parsed line, so the last MemTotal line decides.
                        // A MemTotal line without a colon sets -1 and stops the loop at once.
                        if(pos>=0)
                        {
                            String valueString = StringUtils.collapseWhitespace(line.substring(pos+1));
                            // The value is split on single spaces. One token is taken as a plain
                            // number and two tokens as a number and a unit. For example, 16318480
                            // and kB give 16318480 × 1024 = 16710123520 bytes. Any other token
                            // count gives -1.
                            String[] parts = valueString.split("[ ]");
                            switch(parts.length)
                            {
                                case 1:
                                    // A token that is not numeric throws NumberFormatException
                                    // here or in the two-token case. The outer catch turns this
                                    // into IllegalStateException.
                                    mTotal = Long.parseLong(valueString);
                                    break;
                                case 2:
                                    long value = Long.parseLong(parts[0]);
                                    switch(parts[1])
                                    {
                                        case "kB":
                                            value *= 1024;
                                            break;
                                        case "MB":
                                            value *= 1024 * 1024;
                                            break;
                                        default:
                                            // Any unit other than kB or MB is marked as unknown
                                            // with -1 and is not guessed.
                                            value = -1;
                                            break;
                                    }
                                    mTotal = value;
                                    break;
                                default:
                                    mTotal = -1;
                            }
                        }
                        else
                        {
                            mTotal = -1;
                            break;
                        }
                    }
                }
                // The final fields are assigned only after both loops, from locals. Every path
                // that finishes normally must assign each final exactly once, which is why the
                // branches below set all three distribution fields.
                cpuCores = nCores;
                processorModel = procModel;
                memTotal = mTotal;
                
                nodeName = jo.optString("nodeName", "");
                kernelName = jo.optString("kernelName", "");
                kernelRelease = jo.optString("kernelRelease", "");
                kernelVersion = jo.optString("kernelVersion", "");
                machine = jo.optString("machine", "");
                processor = jo.optString("processor", "");
                hardwarePlatform = jo.optString("hardwarePlatform", "");
                operatingSystem = jo.optString("operatingSystem", "");

                File f = new File(REDHAT_RELEASE);
                String rev;
                String desc;
                if(f.canRead())
                {
                    distName = "RedHat";
                    try(
                        FileReader fr = new FileReader(REDHAT_RELEASE);
                        LineNumberReader lnr = new LineNumberReader(fr)
                    )
                    {
                        // Only the first line is read. For an empty file the description stays
                        // null, while extractRevision still returns "unknown".
                        desc = lnr.readLine();
                        rev = extractRevision(desc);
                    }
                    catch(IOException ioe)
                    {
                        // The file passed canRead but still failed to read, so the description and
                        // the revision both fall back to the lowercase "unknown".
                        desc = rev = "unknown";
                    }
                    distDescription = desc;
                    distRevision = rev;
                }
                else
                {
                    f = new File(MANDRAKE_RELEASE);
                    if(f.canRead())
                    {
                        distName = "Mandrake";
                        try(
                            FileReader fr = new FileReader(MANDRAKE_RELEASE);
                            LineNumberReader lnr = new LineNumberReader(fr)
                        )
                        {
                            desc = lnr.readLine();
                            rev = extractRevision(desc);
                        }
                        catch(IOException ioe)
                        {
                            desc = rev = "unknown";
                        }
                        distDescription = desc;
                        distRevision = rev;
                    }
                    else
                    {
                        // The LSB file is parsed as Java properties, so the values are taken after
                        // the KEY= separator.
                        f = new File(LSB_RELEASE);
                        if(f.canRead())
                        {
                            String name;
                            try(FileReader fr = new FileReader(LSB_RELEASE))
                            {
                                Properties props = new Properties();
                                props.load(fr);
                                name = props.getProperty("DISTRIB_ID", "unknown");
                                desc = props.getProperty("DISTRIB_DESCRIPTION", "unknown");
                                // Only the description is unquoted, by removing its first and last
                                // characters. For example, DISTRIB_DESCRIPTION="Example Linux"
                                // becomes Example Linux. DISTRIB_ID and DISTRIB_RELEASE are kept
                                // as read.
                                if(desc.startsWith("\"") || desc.startsWith("'"))
                                {
                                    desc = desc.substring(1,desc.length()-1);
                                }
                                rev = props.getProperty("DISTRIB_RELEASE", "unknown");
                            }
                            catch(IOException ex)
                            {
                                name = desc = rev = "unknown";
                            }
                            distName = name;
                            distDescription = desc;
                            distRevision = rev;
                        }
                        else
                        {
                            // A capitalised "Unknown" means no release file was readable. The
                            // lowercase "unknown" in the branches above means a file was found but
                            // its value was missing or could not be read.
                            distName = "Unknown";
                            distRevision = "Unknown";
                            distDescription = "Unknown";
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Only the message is passed on and the original exception is not attached as the
            // cause, so its stack trace is lost.
            throw new IllegalStateException(ex.getLocalizedMessage());
        }
    }
    
    /**
     * Returns the word after the first standalone "release". For example, "CentOS Linux release
     * 7.9.2009 (Core)" gives "7.9.2009". If "release" is the last word, or is absent, the result
     * is "unknown", as it is for an empty file (no line). Matching is case-sensitive and splits on
     * single spaces.
     */
    private String extractRevision(String desc)
    {
        // A null description, from an empty release file, becomes an empty array, so the loop is
        // skipped and "unknown" is returned.
        String[] items = desc == null ? new String[0] : desc.split(" ");
        for(int i=0; i < items.length; i++)
        {
            if("release".equals(items[i]))
            {
                i++;
                return (i < items.length) ? items[i] : "unknown";
            }
        }
        return "unknown";
    }
    
    
    @Override
    public String toString()
    {
        // Lists the uname and distribution fields only. The core count, processor model and memory
        // total appear only in toJSON.
        return "SystemInfo{" + "nodeName=" + nodeName + ", kernelName=" + kernelName + ", kernelRelease=" + kernelRelease + ", kernelVersion=" + kernelVersion + ", machine=" + machine + ", processor=" + processor + ", hardwarePlatform=" + hardwarePlatform + ", operatingSystem=" + operatingSystem + ", distName=" + distName + ", distRevision=" + distRevision + ", distDescription=" + distDescription + '}';
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public String getKernelName()
    {
        return kernelName;
    }

    public String getKernelRelease()
    {
        return kernelRelease;
    }

    public String getKernelVersion()
    {
        return kernelVersion;
    }

    public String getMachine()
    {
        return machine;
    }

    public String getProcessor()
    {
        return processor;
    }

    public String getHardwarePlatform()
    {
        return hardwarePlatform;
    }

    public String getOperatingSystem()
    {
        return operatingSystem;
    }

    public String getDistName()
    {
        return distName;
    }

    public String getDistRevision()
    {
        return distRevision;
    }

    public String getDistDescription()
    {
        return distDescription;
    }
    
    public int getCpuCores()
    {
        return cpuCores;
    }
    
    public String getProcessorModel()
    {
        return processorModel;
    }
    
    public long getTotalMemory()
    {
        return memTotal;
    }

    public String toJSONString()
    {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON()
    {
        // A JSONException from put is swallowed, so a partly filled object can be returned instead
        // of an error.
        JSONObject jo = new JSONObject();
        try
        {
            // The uname fields use the same key names that the constructor reads from the Uname
            // JSON.
            jo.put("cpuCores", getCpuCores());
            jo.put("processorModel", getProcessorModel());
            jo.put("memTotal", getTotalMemory());
            jo.put("nodeName", getNodeName());
            jo.put("kernelName", getKernelName());
            jo.put("kernelRelease", getKernelRelease());
            jo.put("kernelVersion", getKernelVersion());
            jo.put("machine", getMachine());
            jo.put("processor", getProcessor());
            jo.put("hardwarePlatform", getHardwarePlatform());
            jo.put("operatingSystem", getOperatingSystem());
            jo.put("distName", getDistName());
            jo.put("distRevision", getDistRevision());
            jo.put("distDescription", getDistDescription());
        }
        catch(JSONException ex) {}
        return jo;
    }

    @Override
    public void fromJSON(JSONObject jo)
    {
        // All fields are final and set in the constructor, so an existing instance cannot be
        // refilled from JSON.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getJSONObjectName()
    {
        return "SystemInfo";
    }
    
}
