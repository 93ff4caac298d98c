/*
 * Immutable pair of an RpcStatus and a message string, built by HttpStringRpcRequest.invoke.
 */
package os.util.rpc.http;

import os.util.rpc.HttpRpcRes;
import os.util.rpc.RpcStatus;

public class HttpStringRpcResponse implements HttpRpcRes<String> {

	private final RpcStatus status;
	
	private final String message;
	
	public HttpStringRpcResponse(RpcStatus status, String message) {
		this.status = status;
		// A null message is stored as an empty string, so getMessage never returns null.
		this.message = (message == null ? "" : message); 
	}
	
	@Override
	public RpcStatus getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		return message;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(100);
		sb.append("HttpStringRpcResponse Status = " + status);
		sb.append("\n");
		sb.append("Message: " + message);
		return sb.toString();
	}
}
