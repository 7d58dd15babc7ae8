/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): a response read from an
 * HttpURLConnection, with every header it carried.
 */
package ch.boye.httpclientandroidlib;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpResponse {
	private final HttpURLConnection connection;

	public HttpResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	public HttpEntity getEntity() {
		return new HttpEntity(connection);
	}

	public Header[] getAllHeaders() {
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			// The status line comes back under a null name; it is not a header.
			if (field.getKey() != null) {
				for (String value : field.getValue()) {
					headers.add(new Header(field.getKey(), value));
				}
			}
		}
		return headers.toArray(new Header[0]);
	}
}
