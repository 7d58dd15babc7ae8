/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): the connection settings'
 * names.
 */
package ch.boye.httpclientandroidlib.params;

public final class HttpConnectionParams {
	public static final String CONNECTION_TIMEOUT = "http.connection.timeout";

	private HttpConnectionParams() {
	}

	public static void setConnectionTimeout(HttpParams params, int timeout) {
		params.setIntParameter(CONNECTION_TIMEOUT, timeout);
	}
}
