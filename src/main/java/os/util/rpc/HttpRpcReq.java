package os.util.rpc;

import java.util.Map;

/**
 * RPC request stub.
 */
public interface HttpRpcReq<T> {


	/**
	 * @return true if the request uses a status indicator.
	 */
	public boolean haveStatusIndicator();


	/**
	 * Adds (or removes) a status indicating the success
	 * or failure of the request.
	 *
	 * @param statusIndicator Include indicator if true,
	 * otherwise transmit plain object.
	 */
    public void setStatusIndicator(boolean statusIndicator);


    /**
     * Gets a request property.
     */
	public String getRequestProperty(String key);


	/**
	 * Sets a request property.
	 */
	public void setRequestProperty(String key, String value);


    /**
     * Adds a parameter to be appended to this request.
     */
	public void addParameter(String key, String value);


	/**
	 * Gets the parameters for this request.
	 */
	public Map<String,String> parameters();


	/**
	 * Invokes the specified request.
	 *
	 * @param message The message to transmit.
	 * If you specify a null message, it will
	 * be sent as a GET request. Otherwise
	 * the method will be POST or PUT depending
	 * on the type of the message.
	 *
	 * @return the results of the http method invocation.
	 */
    public HttpRpcRes<T> invoke(T message);


    /**
     * Invokes the specified request.
     *
     * @param message The message to transmit.
	 * If you specify a null message, it will
	 * be sent as a GET request. Otherwise
	 * the method will be POST or PUT depending
	 * on the type of the message.
     *
     * @return the results of the http method invocation.
     */
    public HttpRpcRes<T> invoke(T message, boolean isSynchronous);


    /**
     * Invokes the specified request.
     *
     * @param message The message to transmit.
	 * If you specify a null message, it will
	 * be sent as a GET request. Otherwise
	 * the method will be POST or PUT depending
	 * on the type of the message.
     *
     * @param isSynchronous If true, no timeout will be applied for retrieving the response.
     * @param timeout A value greater than zero specifies a number of millis until the call times out. A zero value implies the kernel default timeout and a negative value implies that no timeout should be used.
     *
     * @return the results of the http method invocation.
     */
    public HttpRpcRes<T> invoke(T message, boolean isSynchronous, long timeout);


}
