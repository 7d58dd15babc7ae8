/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): settings kept in a map.
 */
package ch.boye.httpclientandroidlib.params;

import java.util.HashMap;
import java.util.Map;

public class BasicHttpParams implements HttpParams {
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * Stored values are never read, unlike HttpClient's params.
	 */
	public HttpParams setIntParameter(String name, int value) {
		parameters.put(name, value);
		return this;
	}
}
