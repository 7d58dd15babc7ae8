/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): closes the connections
 * that its client opened.
 */
package ch.boye.httpclientandroidlib.conn;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class ClientConnectionManager {
	private final List<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();

	public synchronized void add(HttpURLConnection connection) {
		connections.add(connection);
	}

	public synchronized void shutdown() {
		for (HttpURLConnection connection : connections) {
			connection.disconnect();
		}
		connections.clear();
	}
}
