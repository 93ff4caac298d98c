/*
 * Sends JSON objects over HTTP by wrapping an HttpStringRpcRequest. Every header, parameter and
 * status-mode call is passed straight through. invoke serializes the object, sends it with JSON
 * headers and parses the string reply through JSONRpcResponse. Status mode stays on by default, so
 * the reply's first line must be OK and only the lines after it are parsed.
 */
package os.util.rpc.http;

import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.log.LogFactory;
import org.json.JSONObject;
import os.util.rpc.CookieManager;
import os.util.rpc.HttpRpcReq;
import os.util.rpc.HttpRpcRes;

public class JSONRpcRequest implements HttpRpcReq<JSONObject>
{
    private static final Logger log = LogFactory.getLogger("util");
    
    private final HttpStringRpcRequest req;

    public JSONRpcRequest(URL url)
    {
        req = new HttpStringRpcRequest(url);
    }

    public JSONRpcRequest(URL url, CookieManager cm)
    {
        req = new HttpStringRpcRequest(url, cm);
    }
    
    @Override
    public Map<String, String> parameters()
    {
        return req.parameters();
    }
    
    @Override
    public boolean haveStatusIndicator()
    {
        return req.haveStatusIndicator();
    }
    
    @Override
    public void setStatusIndicator(boolean statusMode)
    {
        req.setStatusIndicator(statusMode);
    }

    @Override
    public String getRequestProperty(String name)
    {
        return req.getRequestProperty(name);
    }

    @Override
    public void setRequestProperty(String name, String value)
    {
        req.setRequestProperty(name, value);
    }

    @Override
    public void addParameter(String key, String value)
    {
        req.addParameter(key, value);
    }

    @Override
    public HttpRpcRes<JSONObject> invoke(JSONObject jo, boolean storeCookies)
    {
        // The default timeout here is 15000 ms, half the wrapped request's 30000.
        return invoke(jo, storeCookies, 15000);
    }

    @Override
    public HttpRpcRes<JSONObject> invoke(JSONObject jo)
    {
        return invoke(jo, true);
    }

    @Override
    public HttpRpcRes<JSONObject> invoke(JSONObject jo, boolean storeCookies, long timeoutMs)
    {
        // These headers go into the wrapped request's map, so they stay set for later calls and
        // replace any earlier Accept or Content-Type. A null object sends no body.
        setRequestProperty("Accept", "application/json");
        setRequestProperty("Content-Type", "application/json");
        String body = (jo == null ? null : jo.toString());
        log.log(Level.FINER, "JSON rpc invoker: {0}", body);
        return new JSONRpcResponse(req.invoke(body, storeCookies, timeoutMs));
    }

}
