/*
 * Stand-in for the app's hosts, which can't be had here: the config server (config.example), the
 * image server (images.example) and the radio station. It is an HTTP server that the app reaches
 * as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so it serves every host: files from its
 * folder by request path, and each .mp3 or .aac file as a live ICY station, looped and sent at
 * about its bitrate, with a StreamTitle block from titles.txt after every METAINT audio bytes when
 * the request asks for Icy-MetaData.
 *
 * Start by hand: java stubs/station/Station.java [port] [folder]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;

public class Station {
	/** Both audio files are encoded at 64 kbps. */
	public static final int BITRATE_KBPS = 64;
	public static final int METAINT = 8000;
	private static final int TICK_MS = 100;

	private final Path folder;
	private final HttpServer server;

	public Station(Path folder, int port) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Station station = new Station(Paths.get(args.length > 1 ? args[1] : "stubs/station/files"),
				args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Station on 127.0.0.1:" + station.getPort()
				+ "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + station.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		Path file = folder.resolve(name).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
		} else if (name.endsWith(".mp3")) {
			stream(exchange, file, "audio/mpeg");
		} else if (name.endsWith(".aac")) {
			stream(exchange, file, "audio/aac");
		} else {
			byte[] body = Files.readAllBytes(file);
			// Any file that does not end in .json goes out as image/png, whatever it holds.
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "image/png");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private void stream(HttpExchange exchange, Path file, String contentType) throws IOException {
		byte[] audio = Files.readAllBytes(file);
		List<String> titles = Files.readAllLines(folder.resolve("titles.txt"), StandardCharsets.UTF_8);
		boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The bitrate header is fixed at 64 for every stream, whatever the file is really encoded
		// at.
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
		if (icy) {
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		}
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		// At 64 kbps this is 64*1000/8 = 8000 bytes a second, or 800 bytes per 100 ms tick. The
		// sleep comes after the write, so the real rate runs a little below that.
		int bytesPerTick = BITRATE_KBPS * 1000 / 8 * TICK_MS / 1000;
		int position = 0;
		int sinceMetadata = 0;
		int title = 0;
		try {
			while (true) {
				ByteArrayOutputStream tick = new ByteArrayOutputStream();
				while (tick.size() < bytesPerTick) {
					if (icy && sinceMetadata == METAINT) {
						tick.write(metadata(titles.get(title++ % titles.size())));
						sinceMetadata = 0;
					}
					tick.write(audio[position]);
					position = (position + 1) % audio.length;
					sinceMetadata++;
				}
				out.write(tick.toByteArray());
				out.flush();
				Thread.sleep(TICK_MS);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		}
	}

	/** One ICY metadata block: a length byte counting 16-byte units, then the zero-padded text. */
	public static byte[] metadata(String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
		block[0] = (byte) ((text.length + 15) / 16);
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}
}
