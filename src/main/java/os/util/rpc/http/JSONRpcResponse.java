/*
 * Turns a string response into one carrying a JSONObject, keeping the original status when the
 * message parses.
 */
package os.util.rpc.http;

import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.ExceptionHelper;
import os.util.json.DefaultJSONFactory;
import org.json.JSONObject;
import os.util.rpc.HttpRpcRes;
import os.util.rpc.RpcStatus;

public class JSONRpcResponse implements HttpRpcRes<JSONObject> {
    
    private static final Logger log = LogFactory.getLogger("util");

    private RpcStatus status;
    
    private JSONObject jo;

    public JSONRpcResponse(HttpRpcRes<String> res)
    {
        try {
            // The status is copied before parsing, so it is replaced only if parsing throws.
            status = res.getStatus();
            jo = DefaultJSONFactory.getInstance().jsonObject(res.getMessage());
        } catch (Exception e) {
            // Any parse failure sets InputError and builds an error object with error_code 1, the
            // raw message text and the stack trace. If building it throws as well, status stays
            // InputError and jo keeps whatever keys were already put.
            try {
                status = RpcStatus.InputError;
                jo = new JSONObject();
                jo.put("error_code", 1);
                jo.put("error_message", res.getMessage());
                jo.put("error_trace", ExceptionHelper.getStackTrace(e));
            } catch (Exception oh_shit) {
            }
        }
    }

    @Override
    public JSONObject getMessage() {
        return jo;
    }

    @Override
    public RpcStatus getStatus() {
        return status;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(100);
        sb.append("JSONRpcResponse Status = " + status);
        sb.append("\n");
        sb.append("JSONObject: " + jo);
        return sb.toString();
    }

}
