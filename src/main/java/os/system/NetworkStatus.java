/*
 * Takes a snapshot of one Linux network interface: traffic counters from /proc/net/dev, MAC and
 * IPv4 addresses from "ip addr show", the boot protocol from the interface's ifcfg file, DNS
 * search domains and name servers from resolv.conf, gateway routes from "route -Fvn", and the
 * kernel hostname. The static getDetails methods build a Details whose private constructor runs
 * each reader in turn, and an IOException from any of them aborts the whole snapshot. Passing the
 * previous rx and tx totals lets the snapshot also carry byte deltas since that earlier reading.
 * Details can also be written to JSON and refilled from it, keeping a field's current value when
 * its key is missing.
 */
package os.system;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.StringUtils;
import os.util.json.DefaultJSONFactory;
import org.json.JSONException;
import org.json.JSONObject;
import os.util.json.JSONObjectSerializable;

/**
 * A simple utility for reading the status and settings of a network interface.
 * This relies on /proc, the system network configuration files and the
 * "/sbin/ip" and "/sbin/route" commands to operate.
 */
public class NetworkStatus {
   private final static Logger log = LogFactory.getLogger("util");
   
   /**
    * Directory searched for a file named "ifcfg-" followed by the interface name.
    */
   private final static File IFCFG_PATH = new File("/etc/sysconfig/network-scripts");
   private final static File PROC_NET = new File("/proc/net/dev");
   private final static File PROC_HOSTNAME = new File("/proc/sys/kernel/hostname");
   private final static File RESOLV_FILE = new File("/etc/resolv.conf");
   private final static String ROUTE_CMD = "/sbin/route";
   private final static String IP_CMD = "/sbin/ip";

   /**
    * Builds a snapshot with no previous totals, so both relative byte counts stay 0.
    */
   public static Details getDetails(String interfaceName) throws IOException
   {
      return new Details(interfaceName, 0, 0);
   }
   
   /**
    * Relative counts are computed only when both lastRx and lastTx are above 0. For example,
    * lastRx 1000 with lastTx 0 leaves both relative counts at 0.
    */
   public static Details getDetails(String interfaceName, long lastRx, long lastTx) throws IOException
   {
      return new Details(interfaceName, lastRx, lastTx);
   }
   
   /**
    * A simple class to represent the current values of a network interface.
    */
   public static class Details implements JSONObjectSerializable {
      /**
       * Capture time, set first in the constructor, before any file is read or command run.
       */
      private Timestamp when;
      private String interfaceName;
      private long rxTotalBytes;
      /**
       * Bytes received since the caller's previous total. This is 0 unless both previous totals
       * were positive.
       */
      private long rxRelativeBytes;
      private long rxPackets;
      private long rxErrors;
      private long rxDrop;
      private long txTotalBytes;
      private long txRelativeBytes;
      private long txPackets;
      private long txErrors;
      private long txDrop;

      private String hwAddr;
      private String ipAddr;
      
      private String bootProtocol;
      private String gateway;
      private String hostname;
      private String dnsSearchDomains;
      private String dnsNameServers;

      /**
       * findCurrentDetails must run before adjustRelative because it sets the totals. It also
       * throws when the interface is not listed, so an unknown name fails before any external
       * command is started.
       */
      private Details(String interfaceName, long rxLastTotal, long txLastTotal) throws IOException {
         this.when = new Timestamp(System.currentTimeMillis());
         this.interfaceName = interfaceName;
         findCurrentDetails();
         findCurrentNetworkInfo(interfaceName);
         findNetworkSettings(interfaceName);
         findDNSSettings();
         findGateway();
         findHostname();
         if(rxLastTotal > 0 && txLastTotal > 0)
            adjustRelative(rxLastTotal, txLastTotal);
      }
      
      /**
       * Leaves every string null and every counter 0, for fromJSON or fromJSONString to fill.
       */
      public Details() {}
      
      private void adjustRelative(long lastRx, long lastTx)
      {
         // When the new total is below the previous one (for example after a counter reset), the
         // whole current total is reported instead of a negative delta. With last 1000 and
         // current 1500 the result is 500; with current 1000 it is 0; with current 800 it is 800.
         rxRelativeBytes = rxTotalBytes >= lastRx ? rxTotalBytes - lastRx : rxTotalBytes;
         txRelativeBytes = txTotalBytes >= lastTx ? txTotalBytes - lastTx : txTotalBytes;
      }
      
      /**
       * Scans /proc/net/dev for the line of this interface and fills the receive and transmit
       * counters from it. It stops at the first matching line.
       */
      private void findCurrentDetails() throws IOException {
         try (FileReader reader = new FileReader(PROC_NET)) {
            try (LineNumberReader lnr = new LineNumberReader(reader)) {
              String line;

              // /proc/net/dev begins with two header lines that hold no interface data.
              lnr.readLine(); // skip header line
              lnr.readLine(); // header line

              while ((line = lnr.readLine()) != null) {
                String ifName;
                int colon;
                colon = line.indexOf(':');

                // The interface name is the text before the colon, trimmed. A line with no colon
                // gets a placeholder name instead.
                if(colon >= 0)
                  ifName = line.substring(0, colon).trim();
                else
                  ifName = "???";

                if(interfaceName.equals(ifName)) {
                  line = line.substring(colon + 1);
                  line = StringUtils.collapseWhitespace(line);
                  
                  // Fields are counted from after the colon. Indexes 0 to 3 are the first four
                  // receive columns (bytes, packets, errors, drops), and indexes 8 to 11 are the
                  // first four transmit columns. For example, after "eth0:" a row of "1500 10 0 0
                  // 0 0 0 0 900 7 0 0" gives 1500 received bytes and 900 transmitted bytes.
                  String fields[] = line.split("\\s+");

                  rxTotalBytes = Long.parseLong(fields[0]);
                  rxPackets = Long.parseLong(fields[1]);
                  rxErrors = Long.parseLong(fields[2]);
                  rxDrop = Long.parseLong(fields[3]);

                  txTotalBytes = Long.parseLong(fields[8]);
                  txPackets = Long.parseLong(fields[9]);
                  txErrors = Long.parseLong(fields[10]);
                  txDrop = Long.parseLong(fields[11]);
                  
                  return;
                }
            }
            
            // Reached only when no line names the requested interface, so the constructor fails.
            throw new IOException("Interface " + interfaceName + " not found");
          }         
         }
      }
      
      /**
       * Runs "ip addr show <name>", buffers all of its output and hands the text to
       * parseCurrentNetworkInfo.
       */
      private void findCurrentNetworkInfo(String ifName) throws IOException {
         ProcessBuilder builder = new ProcessBuilder();
         Process process = null;

         // Error output is merged into standard output, so any error text from ip ends up in the
         // same buffer and in the exception message when the exit status is non-zero.
         builder.redirectErrorStream(true);
         builder.command(IP_CMD, "addr", "show", ifName);

         process = builder.start();
         
         try {
            // The output is read to its end before the exit status is collected, so ip cannot
            // block on a full pipe.
            StringBuilder sb = new StringBuilder();
            InputStream stream = process.getInputStream();
            byte buffer[] = new byte[512];
            int n;

            while((n = stream.read(buffer)) != -1) {
               sb.append(new String(buffer, 0, n));
            }
            int status = process.waitFor();

            if(status != 0)
               throw new IOException("ip:" + sb);
            
            parseCurrentNetworkInfo(sb.toString());
            
         } catch(Throwable t) {
            throw new IOException(t.getMessage());
         }
         finally {
            // All three process streams are closed before the process is destroyed, whether
            // parsing succeeded or not.
            if(process != null) {
               close(process.getOutputStream());
               close(process.getInputStream());
               close(process.getErrorStream());

               process.destroy();
            }
         }
      }
      
      /**
       * Errors from close are swallowed so that one stream failing to close does not stop the
       * others from closing or replace the exception already in flight.
       */
      private void close(java.io.Closeable c)
      {
         try {
            if(c != null)
               c.close();
         } catch(Throwable t) {
            // ignore
         }
      }
      
      private void parseCurrentNetworkInfo(String buffer) throws IOException
      {
         try (StringReader reader = new StringReader(buffer)) {
            try (LineNumberReader lnr = new LineNumberReader(reader)) {
               String line;
               String fields[];
               String delim;

               // Reset to empty strings so an interface with no link/ether or inet line yields
               // empty values rather than null.
               hwAddr = "";
               ipAddr = "";
               
               delim = "";
               while((line = lnr.readLine()) != null) {
                  line = StringUtils.collapseWhitespace(line);

                  if(line.startsWith("link/ether ")) {
                     fields = line.split("\\s+");
                     hwAddr = fields[1];
                  }

                  if(line.startsWith("inet ")) {
                     fields = line.split("\\s+");
                     ipAddr += delim + fields[1];
                     delim = ",";
                  }
               }
            }
         }
      }
      
      /**
       * Reads the ifcfg file as Java properties. When BOOTPROTO is absent the value is
       * "<not-set>".
       */
      private void findNetworkSettings(String ifName) throws IOException
      {
         // Without an ifcfg file for this interface, or without the directory, the boot protocol
         // is "<huhnoz>".
         File ifSettingsFile = new File(IFCFG_PATH, "ifcfg-" + ifName);
         if(ifSettingsFile.isFile()) {
            try (FileInputStream stream = new FileInputStream(ifSettingsFile)) {
               Properties props = new Properties();

               props.load(stream);

               bootProtocol = props.getProperty("BOOTPROTO", "<not-set>");
               // Double quotes are replaced by spaces and the result is passed through
               // collapseWhitespace. For example, BOOTPROTO="dhcp" loads as "dhcp" wrapped in
               // quotes and becomes " dhcp " before collapsing.
               bootProtocol = StringUtils.collapseWhitespace(bootProtocol.replace('"', ' '));
            }
         } else
            bootProtocol = "<huhnoz>";
      }
      
      /*
       *  Reads the "search" and "nameserver" lines, e.g.
       *  search localnet corp.example
       *  nameserver 127.0.0.1
       *  nameserver 8.8.8.8
       */
      private void findDNSSettings() throws IOException
      {
         // Both lists start empty so a resolv.conf with no matching lines yields empty strings. A
         // missing file throws instead.
         dnsSearchDomains = "";
         dnsNameServers = "";
         
         try (FileReader reader = new FileReader(RESOLV_FILE)) {
            try (LineNumberReader lnr = new LineNumberReader(reader)) {
               String line;
               String fields[];
               String delim;

               while((line = lnr.readLine()) != null) {
                  line = StringUtils.collapseWhitespace(line);

                  // Every word after the keyword is appended. The separator starts as a comma when
                  // earlier lines already added entries, so several "search" lines merge into one
                  // comma-separated list.
                  if(line.startsWith("search")) {
                     delim = dnsSearchDomains.length() > 0 ? "," : "";
                     fields = line.split("\\s+");
                     for(int i = 1; i < fields.length; i++) {
                        dnsSearchDomains += delim + fields[i];
                        delim = ",";
                     }
                  }

                  if(line.startsWith("nameserver")) {
                     delim = dnsNameServers.length() > 0 ? "," : "";
                     fields = line.split("\\s+");
                     for(int i = 1; i < fields.length; i++) {
                        dnsNameServers += delim + fields[i];
                        delim = ",";
                     }
                  }
               }      
               
            } 
         }
      }

      /**
       * Runs "route -Fvn" the same way findCurrentNetworkInfo runs ip: output and errors are
       * buffered together, any failure becomes an IOException, and the streams are closed
       * afterwards.
       */
      private void findGateway() throws IOException
      {
         ProcessBuilder builder = new ProcessBuilder();
         Process process = null;

         builder.redirectErrorStream(true);
         // -n keeps addresses numeric, so the gateway column holds IP addresses and no name
         // lookups are made.
         builder.command(ROUTE_CMD, "-Fvn");

         process = builder.start();
         
         try {
            StringBuilder sb = new StringBuilder();
            InputStream stream = process.getInputStream();
            byte buffer[] = new byte[512];
            int n;

            while((n = stream.read(buffer)) != -1) {
               sb.append(new String(buffer, 0, n));
            }
            int status = process.waitFor();

            if(status != 0)
               throw new IOException("route:" + sb);
            
            parseCurrentGateway(sb.toString());
               
         } catch(Throwable t) {
            throw new IOException(t.getMessage());
         }
         finally {
            if(process != null) {
               close(process.getOutputStream());
               close(process.getInputStream());
               close(process.getErrorStream());

               process.destroy();
            }
         }
      }
      
      private void parseCurrentGateway(String buffer) throws IOException
      {
         /*
          * 
          * $ route -Fvn
         Kernel IP routing table
         Destination     Gateway         Genmask         Flags Metric Ref    Use Iface
         0.0.0.0         192.168.1.254   0.0.0.0         UG    100    0        0 eth0
         192.168.1.0     0.0.0.0         255.255.255.0   U     100    0        0 eth0
         * 
         * 
          */
      
         try (StringReader reader = new StringReader(buffer)) {
            try (LineNumberReader lnr = new LineNumberReader(reader)) {
               String line;
               String fields[];
               String gwString;
               String delim;

               // Skips the title line and the column header line shown in the sample above.
               lnr.readLine();
               lnr.readLine();
               gateway = "";
               
               delim = "";
               while((line = lnr.readLine()) != null) {
                  line = StringUtils.collapseWhitespace(line);
                  fields = line.split("\\s+");
                  
                  if(fields[3].indexOf('G') >= 0) {
                     gwString = fields[7] + ":" + fields[1]; // iface:gateway
                     gateway += delim + gwString;
                     delim = ",";
                  }
               }               
            }
         }         
      }
      
      
      
      /**
       * Only the first line of the kernel hostname file is read.
       */
      private void findHostname() throws IOException
      {
         try (FileReader reader = new FileReader(PROC_HOSTNAME)) {
            try (LineNumberReader lnr = new LineNumberReader(reader)) {
               String line;
               
               line = lnr.readLine();
               hostname = StringUtils.collapseWhitespace(line);
            }
         }         
      }
      
      public String getBootProtocol()
      {
         return bootProtocol;
      }

      public String getDnsNameServers()
      {
         return dnsNameServers;
      }

      public String getDnsSearchDomains()
      {
         return dnsSearchDomains;
      }

      public String getGateway()
      {
         return gateway;
      }

      public String getHostname()
      {
         return hostname;
      }
      
      public String getHwAddr()
      {
         return hwAddr;
      }

      public String getInterfaceName()
      {
         return interfaceName;
      }

      public String getIpAddr()
      {
         return ipAddr;
      }

      public long getRxTotalBytes()
      {
         return rxTotalBytes;
      }

      public long getRxRelativeBytes()
      {
         return rxRelativeBytes;
      }

      public long getRxDrop()
      {
         return rxDrop;
      }

      public long getRxErrors()
      {
         return rxErrors;
      }

      public long getRxPackets()
      {
         return rxPackets;
      }

      public long getTxTotalBytes()
      {
         return txTotalBytes;
      }

      public long getTxRelativeBytes()
      {
         return txRelativeBytes;
      }

      public long getTxDrop()
      {
         return txDrop;
      }

      public long getTxErrors()
      {
         return txErrors;
      }

      public long getTxPackets()
      {
         return txPackets;
      }

      public Timestamp getWhen()
      {
         return when;
      }
      
      public String toJSONString()
      {
         return toJSON().toString();
      }

      /**
       * Writes every field under its own name. The time is written as epoch milliseconds, or 0
       * when it is unset. A JSONException is swallowed, so whatever was put before the failure is
       * returned.
       */
      @Override
      public JSONObject toJSON() {
         JSONObject jo = new JSONObject();
         
         try {
            jo.put("when", getWhen() == null ? 0 : getWhen().getTime());
            jo.put("interfaceName", getInterfaceName());
            
            jo.put("rxTotalBytes", getRxTotalBytes());
            jo.put("rxRelativeBytes", getRxRelativeBytes());
            jo.put("rxPackets", getRxPackets());
            jo.put("rxErrors", getRxErrors());
            jo.put("rxDrop", getRxDrop());
            
            jo.put("txTotalBytes", getTxTotalBytes());
            jo.put("txRelativeBytes", getTxRelativeBytes());
            jo.put("txPackets", getTxPackets());
            jo.put("txErrors", getTxErrors());
            jo.put("txDrop", getTxDrop());
            
            jo.put("bootProtocol", getBootProtocol());
            jo.put("hwAddr", getHwAddr());
            jo.put("ipAddr", getIpAddr());
            jo.put("gateway", getGateway());
            jo.put("hostname", getHostname());
            jo.put("dnsSearchDomains", getDnsSearchDomains());
            jo.put("dnsNameServers", getDnsNameServers());

         } catch (JSONException ex) {
         } 
            
         return jo;
      }
      
      @Override
      public void fromJSON(JSONObject jo) {
         try {
            // A missing "when" keeps the current time. When no time is set yet the default is 0,
            // which gives the epoch.
            when = new Timestamp(jo.optLong("when", when == null ? 0 : when.getTime()));
            // Each field keeps its current value when its key is absent. Because exceptions are
            // swallowed, a failure part-way leaves earlier fields updated and later ones
            // unchanged.
            interfaceName = jo.optString("interfaceName", interfaceName);
            
            rxTotalBytes = jo.optLong("rxTotalBytes", rxTotalBytes);
            rxRelativeBytes = jo.optLong("rxRelativeBytes", rxRelativeBytes);
            rxPackets = jo.optLong("rxPackets", rxPackets);
            rxErrors = jo.optLong("rxErrors", rxErrors);
            rxDrop = jo.optLong("rxDrop", rxDrop);
            
            txTotalBytes = jo.optLong("txTotalBytes", txTotalBytes);
            txRelativeBytes = jo.optLong("txRelativeBytes", txRelativeBytes);
            txPackets = jo.optLong("txPackets", txPackets);
            txErrors = jo.optLong("txErrors", txErrors);
            txDrop = jo.optLong("txDrop", txDrop);
            
            bootProtocol = jo.optString("bootProtocol", bootProtocol);
            hwAddr = jo.optString("hwAddr", hwAddr);
            ipAddr = jo.optString("ipAddr", ipAddr);
            gateway = jo.optString("gateway", gateway);
            hostname = jo.optString("hostname", hostname);
            dnsSearchDomains = jo.optString("dnsSearchDomains", dnsSearchDomains);
            dnsNameServers = jo.optString("dnsNameServers", dnsNameServers);

         } catch (Exception ex) {
         } 
      }
      
      /**
       * Parses the text through the shared factory and copies the values in with fromJSON. If
       * parsing fails, the object is left as it was.
       */
      public void fromJSONString(String jsonString) {
         try {
            JSONObject obj = jsonFactory.jsonObject(jsonString);
            fromJSON(obj);
         } catch(Exception ex) {
            
         }
      }

      @Override public String getJSONObjectName() {
          return "NetworkStatus";
      }
      
      /**
       * A single factory instance shared by all Details objects and used only by fromJSONString.
       */
      private final static DefaultJSONFactory jsonFactory = new DefaultJSONFactory();
      
      @Override
      public String toString() {
         return "Details{" + "when=" + when + ", interfaceName=" + interfaceName + ", rxTotalBytes=" + rxTotalBytes + ", rxRelativeBytes=" + rxRelativeBytes + ", rxPackets=" + rxPackets + ", rxErrors=" + rxErrors + ", rxDrop=" + rxDrop + ", txTotalBytes=" + txTotalBytes + ", txRelativeBytes=" + txRelativeBytes + ", txPackets=" + txPackets + ", txErrors=" + txErrors + ", txDrop=" + txDrop + ", hwAddr=" + hwAddr + ", ipAddr=" + ipAddr + ", bootProtocol=" + bootProtocol + ", gateway=" + gateway + ", hostname=" + hostname + ", dnsSearchDomains=" + dnsSearchDomains + ", dnsNameServers=" + dnsNameServers + '}';
      }
   }
}
