/*
 * Sends one HTTP request per invoke call and turns the reply into a string response with an
 * RpcStatus. invoke builds the target URL from the base URL and the parameter map, hands an
 * HttpFetcher to a shared, bounded thread pool, and waits on a per-call lock object for at most
 * the timeout. The fetcher opens the connection, applies headers and cookies, writes the body and
 * reads the reply line by line. It records success, status code and text, then sets done and
 * notifies under the same lock. invoke maps those fields, or their absence after a timeout or
 * interrupt, to a status.
 */
package os.util.rpc.http;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.StringUtils;
import os.util.rpc.CookieManager;
import os.util.rpc.HttpRpcReq;
import os.util.rpc.HttpRpcRes;
import os.util.rpc.RpcStatus;
import os.util.time.StopWatch;

/**
 * Instances hold parameter and header maps that every later invoke reuses; the fetcher reads this
 * instance's headers and cookie manager on the pool thread when it runs.
 */
public class HttpStringRpcRequest implements HttpRpcReq<String>
{
    private static final Logger log = LogFactory.getLogger("util");
    
    /**
     * Shared by every instance built without its own cookie manager, so those requests all see the
     * same cookies.
     */
    public static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();

    public static final int MAX_THREADS = 100;
    public static final long KEEP_ALIVE = 30;
    public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    /**
     * Core size 0 with a SynchronousQueue means no task waits in a queue: each execute hands the
     * fetcher to an idle thread or starts a new one, up to 100, and idle threads end after 30
     * seconds. Past that limit the executor's default policy throws RejectedExecutionException.
     */
    protected static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, MAX_THREADS, KEEP_ALIVE, KEEP_ALIVE_UNIT,
            new SynchronousQueue<>(), new HttpFetcherThreadFactory("http/rpc"));

    protected URL baseUrl;
    protected final Map<String, String> params;
    protected final Map<String, String> headers;
    protected CookieManager cookieManager;
    /**
     * When true, the first reply line is a status line that is consumed rather than returned; see
     * HttpFetcher.run.
     */
    protected boolean statusIndicator;

    /**
     *
     * @param baseURL The base URL, NOT including any parameters
     * @param cookieManager Cookie manager
     * @param statusMode if True, the first line of the response is expected to be a status ("OK" for success, else anything else)
     */
    public HttpStringRpcRequest(URL baseURL, CookieManager cookieManager, boolean statusMode)
    {
        baseUrl = baseURL;
        this.cookieManager = cookieManager;
        statusIndicator = statusMode;
        this.params = new HashMap<>(3);
        this.headers = new HashMap<>();
    }

    /**
     *
     * @param baseURL The base URL, NOT including any parameters
     * @param cookieManager Cookie manager
     * <p>
     * status mode defaults to true
     */
    public HttpStringRpcRequest(URL baseURL, CookieManager cookieManager)
    {
        this(baseURL, cookieManager, true);
    }

    /**
     *
     * @param baseURL The base URL, NOT including any parameters
     * <p>
     * default cookie manager, status mode = true
     */
    public HttpStringRpcRequest(URL baseURL)
    {
        this(baseURL, DEFAULT_COOKIE_MANAGER);
    }

    @Override
    public boolean haveStatusIndicator()
    {
        return statusIndicator;
    }
    
    @Override
    public void setStatusIndicator(boolean statusMode)
    {
        statusIndicator = statusMode;
    }


    public String getRequestProperty(String name)
    {
        return headers.get(name);
    }

    /**
     * Headers are added to the connection on every later invoke; setting the same name again
     * replaces the stored value.
     */
    public void setRequestProperty(String name, String value)
    {
        headers.put(name, value);
    }

    /**
     * Parameters go into the query string on every later invoke; a repeated key keeps only its
     * last value.
     */
    public void addParameter(String key, String value)
    {
        params.put(key, value);
    }

    /**
     * Returns the live map, so changes a caller makes to it show up in the next URL built.
     */
    public Map<String, String> parameters()
    {
        return params;
    }

    /**
     * @return the full URL with all parameters added
     * @throws Exception
     */
    private URL getURL() throws Exception
    {
        String baseString = baseUrl.toString();
        StringBuilder sb = new StringBuilder(200);
        sb.append(baseString);
        if (params.size() > 0)
        {
            sb.append("?");
        }
        // The delimiter is empty for the first pair and '&' afterwards, so no leading or trailing
        // '&' appears.
        String delim = "";
        for (String key : params.keySet())
        {
            sb.append(delim);
            sb.append(StringUtils.encode(key));
            sb.append("=");
            sb.append(StringUtils.encode(params.get(key)));
            delim = "&";
        }
        // A malformed result throws here, which invoke reports as InputError with the exception
        // message.
        return new URL(sb.toString());
    }

    /**
     * Stores reply cookies, then delegates to the two-argument form, which uses a 30000 ms
     * timeout.
     */
    public HttpRpcRes<String> invoke(final String body)
    {
        return invoke(body, true);
    }

    public HttpRpcRes<String> invoke(final String body, final boolean storeCookies)
    {
        return invoke(body, storeCookies, 30000);
    }

    /**
     * Blocks the calling thread until the fetcher finishes, the timeout passes or the thread is
     * interrupted. A timeout of 0 makes Object.wait and the connection timeouts wait without
     * limit.
     */
    public HttpRpcRes<String> invoke(final String body, final boolean storeCookies, final long timeoutMs)
    {
        HttpRpcRes<String> response;
        log.log(Level.FINER, "Invoking http rpc: {0}", body);
        URL target;
        try
        {
            target = getURL();
        }
        catch (Exception e)
        {
            response = new HttpStringRpcResponse(RpcStatus.InputError, e.getMessage());
            return response;
        }
        // A fresh lock per call, shared only with this call's fetcher, so concurrent invokes do
        // not wake one another.
        final Object lock = new Object();
        HttpFetcher fetcher = new HttpFetcher(lock, target, body, storeCookies, timeoutMs, statusIndicator);
        StopWatch sw = new StopWatch();
        try
        {
            boolean success, interrupted = false;
            int resultCode;
            String content;
            // The lock is held while the fetcher starts and is released only inside wait. The
            // fetcher's finally block must take the same lock to set done and notify, so the
            // notification cannot come before this thread waits and be lost.
            synchronized (lock)
            {
                fetcher.start();
                try
                {
                    // A negative timeoutMs makes wait throw IllegalArgumentException, which the
                    // outer catch reports as NetworkError.
                    lock.wait(timeoutMs);
                }
                catch (InterruptedException intE)
                {
                    interrupted = true;
                    // Restores the interrupt flag that wait cleared, so callers further up still
                    // see it.
                    Thread.currentThread().interrupt();
                }
                log.log(Level.FINEST, "Got RPC response after {0}", sw);
                // A fetcher still reading the reply has not answered yet, so its fields, which it
                // writes as it goes, are not read.
                success = fetcher.isDone() && fetcher.getSuccess();
                resultCode = fetcher.getResultCode();
                content = fetcher.isDone() ? fetcher.getContent() : null;
            }
            // Branch order matters: content is null when the fetcher has not finished (timeout or
            // interrupt), and that is checked before the result code is used.
            if (success)
            {
                response = new HttpStringRpcResponse(RpcStatus.Success, content);
            }
            else if (null == content)
            {
                if (interrupted)
                {
                    response = new HttpStringRpcResponse(RpcStatus.Interrupted, "Interrupted after " + sw);
                }
                else
                {
                    response = new HttpStringRpcResponse(RpcStatus.NetworkError, "Timed out after " + sw + " (timeoutMs=" + timeoutMs + ")");
                }
            }
            else if (resultCode == HttpURLConnection.HTTP_OK)
            {
                response = new HttpStringRpcResponse(RpcStatus.InputError, content);
            }
            else if (resultCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                response = new HttpStringRpcResponse(RpcStatus.Unauthorized, content);
            }
            else if (resultCode == HttpURLConnection.HTTP_PRECON_FAILED)
            {
                response = new HttpStringRpcResponse(RpcStatus.RecipientUnavailable, content);
            }
            else
            {
                response = new HttpStringRpcResponse(RpcStatus.NetworkError, content);
            }
        }
        catch (Exception e)
        {
            // The most likely failure here is execute() throwing when the pool is full; its cause is
            // reported.
            response = new HttpStringRpcResponse(RpcStatus.NetworkError, "Could not start the fetch: " + e);
        }
        return response;
    }

    /**
     * Names threads http/rpc-1, http/rpc-2 and so on. They go in the security manager's group if
     * one is installed, else in the group of the thread that initializes this class, since the
     * factory is built in a static field.
     */
    static private class HttpFetcherThreadFactory implements ThreadFactory
    {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public HttpFetcherThreadFactory(String namePrefix)
        {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.namePrefix = namePrefix + "-";
        }

        public Thread newThread(Runnable r)
        {
            // A stack size of 0 leaves the JVM default in place.
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(), 0);
            // Threads get non-daemon status and normal priority no matter what the creating thread
            // had. Idle threads still end after KEEP_ALIVE, because the core size is 0.
            if (t.isDaemon())
            {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY)
            {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }


    /**
     * Non-static, so run reads the enclosing request's headers and cookieManager directly rather
     * than copies. done is written last, under fetchLock, and invoke trusts success and content
     * only once done is true.
     */
    private class HttpFetcher implements Runnable
    {

        protected final Object fetchLock;
        protected URL target;
        protected String body;

        protected boolean cookies;
        protected long timeout;

        /**
         * Copied at construction, so a setStatusIndicator call after invoke starts does not affect
         * this fetch.
         */
        protected boolean statusIndicator;

        protected boolean success;
        protected String content;
        protected int resultCode;
        /**
         * Set only in run's finally block while holding fetchLock; invoke reads it under the same
         * lock.
         */
        protected boolean done;

        public HttpFetcher(Object fetchLock, URL target, String body, boolean cookies, long timeout,
                boolean statusIndicator)
        {
            this.success = false;
            this.content = null;
            this.resultCode = 0; //0 is unused.
            this.fetchLock = fetchLock;
            this.body = body;
            this.target = target;
            this.cookies = cookies;
            this.timeout = timeout;
            this.statusIndicator = statusIndicator;
        }

        public String toString()
        {
            return target.toString();
        }

        public boolean getSuccess()
        {
            return success;
        }

        public int getResultCode()
        {
            return resultCode;
        }

        public String getContent()
        {
            return content;
        }

        public boolean isDone()
        {
            return done;
        }

        /**
         * Called by invoke while it already holds fetchLock, so the empty synchronized block
         * re-enters at once. execute may throw IllegalStateException or
         * RejectedExecutionException, which invoke catches.
         */
        public void start() throws Exception
        {
            synchronized (fetchLock)
            {
            }
            HttpStringRpcRequest.execute(this);
        }

        public void run()
        {
            BufferedReader br = null;
            StopWatch sw = new StopWatch();
            HttpURLConnection conn = null;
            try
            {
                // Each timeout applies separately to connecting and to reading, so the whole fetch
                // can outlast invoke's wait; its results are then not used.
                conn = (HttpURLConnection) target.openConnection();
                conn.setConnectTimeout((int) timeout);
                conn.setReadTimeout((int) timeout);
                // With doOutput set, opening the output stream makes HttpURLConnection send POST
                // instead of its default GET; a null body never opens it.
                conn.setDoOutput(true);
                for (Map.Entry<String, String> entry : headers.entrySet())
                {
                    conn.addRequestProperty(entry.getKey(), entry.getValue());
                }
                // Cookies are attached before connecting; reply cookies are stored after connect
                // only when cookies is true.
                cookieManager.setCookies(conn);

                if (null != body)
                {
                    // The writer uses the platform default charset, and try-with-resources closes
                    // it before the reply is read.
                    try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());)
                    {
                        wr.write(body);
                        log.finer("body written");
                    }
                }

                conn.connect();
                if (cookies)
                {
                    cookieManager.storeCookies(conn);
                }
                // Reading the code first means it is kept even if getInputStream then throws for
                // an error status.
                resultCode = conn.getResponseCode();
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder sb = new StringBuilder(200);
                // Starts at -1 so the first line read gets index 0.
                int line_index = -1;

                while ((line = br.readLine()) != null)
                {
                    log.log(Level.FINER, "RESPONSE line: >>{0}<<", line);
                    line_index++;
                    // Example in status mode: lines 'OK', '', 'a', 'b' give success true and
                    // content 'a\nb\n', and the status line is never copied. Without status mode
                    // any line read sets success, so an empty reply leaves success false and
                    // content ''.
                    if (statusIndicator)
                    {
                        if (line_index == 0)
                        {
                            if (line.equals("OK"))
                            {
                                success = true;
                            }
                            continue;
                        }
                    }
                    else
                    {
                        success = true;
                    }
                    // Blank lines are dropped in both modes, and every kept line ends with a
                    // newline.
                    if (line.equals(""))
                    {
                        continue;
                    }
                    sb.append(line);
                    sb.append("\n");
                }
                content = sb.toString();
            }
            catch (Exception e)
            {
                // Network error.
                content = e.getMessage();
                // 0 means no code was read, so a failed connect reports 503 instead; a code
                // already read, such as 401, is kept.
                if (resultCode == 0)
                {
                    resultCode = HttpURLConnection.HTTP_UNAVAILABLE;
                }
                success = false;
                log.log(Level.FINE, "RPC Failed: {0}", e.getMessage());
            }
            finally
            {
                synchronized (fetchLock)
                {
                    log.log(Level.FINEST, "RPC Complete in {0}", sw);
                    done = true;
                    fetchLock.notify();
                }
                // Closing happens after notify, so invoke can return before the reader and
                // connection are released.
                close(br);
                if (conn != null)
                {
                    try
                    {
                        conn.disconnect();
                    }
                    catch (Exception ign)
                    {
                    }
                }
            }
        }
        
        private void close(Closeable c)
        {
            if (null != c)
            {
                try
                {
                    c.close();
                } catch (Throwable t) { }
            }
        }
    }

    /**
     * Throws IllegalStateException once 100 pool threads are busy. If the pool fills between the
     * check and execute, the executor itself throws RejectedExecutionException.
     */
    protected static void execute(Runnable r)
    {
        if (threadPool.getActiveCount() == MAX_THREADS)
        {
            throw new IllegalStateException("Thread pool exhausted!");
        }
        threadPool.execute(r);
    }

}
