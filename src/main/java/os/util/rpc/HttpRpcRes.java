package os.util.rpc;

/**
 * RPC response stub.
 */
public interface HttpRpcRes<T> {


	/**
	 * @return The status of the request.
	 */
	public RpcStatus getStatus();


	/**
	 * @return the remote object returned from the operation.
	 */
	public T getMessage();


}
