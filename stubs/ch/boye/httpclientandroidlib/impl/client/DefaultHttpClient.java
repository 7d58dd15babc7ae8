/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): sends a GET through the
 * platform's HttpURLConnection, so the JVM's proxy settings apply to it.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultHttpClient {
	private final ClientConnectionManager connectionManager = new ClientConnectionManager();

	/**
	 * Unlike this stub, HttpClient's DefaultHttpClient ignores the JVM's http.proxyHost and
	 * http.proxyPort properties.
	 */
	public HttpResponse execute(HttpGet request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getURI()).openConnection();
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		connectionManager.add(connection);
		connection.connect();
		return new HttpResponse(connection);
	}

	public ClientConnectionManager getConnectionManager() {
		return connectionManager;
	}
}
