/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): the body of a response,
 * streamed from the connection.
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpEntity {
	private final HttpURLConnection connection;

	public HttpEntity(HttpURLConnection connection) {
		this.connection = connection;
	}

	/**
	 * Throws for 4xx/5xx statuses; HttpClient returns the error body instead.
	 */
	public InputStream getContent() throws IOException {
		return connection.getInputStream();
	}
}
