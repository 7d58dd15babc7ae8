/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): a GET request with the
 * headers to send.
 */
package ch.boye.httpclientandroidlib.client.methods;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpGet {
	private final String uri;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpGet(String uri) {
		this.uri = uri;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Returns a String here; HttpClient's getURI returns java.net.URI.
	 */
	public String getURI() {
		return uri;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
