/*
 * Builds HTTP RPC request stubs for JSON objects or plain strings, from a base URL, a base URL
 * plus path segments, or a base URL with a CookieManager; the segment overloads build the full URL
 * and then call the single-URL overload.
 */
package os.util.rpc;

import java.net.URL;

import org.json.JSONObject;
import os.util.rpc.http.HttpStringRpcRequest;
import os.util.rpc.http.JSONRpcRequest;

/**
 * Rpc stub factory.
 */
public class HttpRpcFactory {


	public static HttpRpcReq<JSONObject> newJsonRequest(URL baseUrl) {
		return new JSONRpcRequest(baseUrl);
	}


	public static HttpRpcReq<JSONObject> newJsonRequest(URL baseUrl, String... args) {
		try {
			String urlString = ""+baseUrl;
			for (String arg:args) urlString += "/"+arg;
			return newJsonRequest(new URL(urlString));
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}


	public static HttpRpcReq<JSONObject> newJsonRequest(URL baseUrl, CookieManager cm) {
		return new JSONRpcRequest(baseUrl, cm);
	}


	public static HttpRpcReq<String> newStringRequest(URL baseUrl) {
		return new HttpStringRpcRequest(baseUrl);
	}


	public static HttpRpcReq<String> newStringRequest(URL baseUrl, String... args) {
		try {
			String urlString = ""+baseUrl;
			for (String arg:args) urlString += "/"+arg;
			return newStringRequest(new URL(urlString));
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}


	public static HttpRpcReq<String> newStringRequest(URL baseUrl, CookieManager cm) {
		return new HttpStringRpcRequest(baseUrl, cm);
	}



}
