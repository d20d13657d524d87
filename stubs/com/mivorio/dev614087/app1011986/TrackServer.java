/*
 * Stand-in for the remote hosts of the app's track lists, which can't be reached here: the web
 * host of the remote track files and the SHOUTcast v1 server of the live stream. The app's remote
 * entries point at this server on http://127.0.0.1:8765/. It serves the files of a folder
 * (default src/main/assets) by their path, loops the first audio file of that folder as the live
 * stream at /stream, and reports that stream at /7.html as a SHOUTcast v1 server does: listeners
 * connected to /stream now, status (1 while it has an audio file to stream), peak, max, unique
 * listeners, bitrate (of the WAVE or MPEG layer III file) and song title (the file's name).
 *
 *     java -cp target/classes com.mivorio.dev614087.app1011986.TrackServer [port] [folder]
 */
package com.mivorio.dev614087.app1011986;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class TrackServer {
	/** Most listeners the stream takes at once. */
	static final int MAX_LISTENERS = 32;
	private static final int[] MPEG1_LAYER3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_LAYER3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final Path folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** Connections to /stream now, by client address. */
	private final Map<String, Integer> listeners = new HashMap<>();
	private int current;
	private int peak;

	public TrackServer(int port, File folder) throws IOException {
		this.folder = folder.toPath().toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public TrackServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 1 ? args[1] : "src/main/assets");
		TrackServer server = new TrackServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765, folder).start();
		System.out.println("Serving " + folder + " at http://127.0.0.1:" + server.getPort()
				+ "/ (live stream /stream, its status /7.html)");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/stream")) {
				serveStream(exchange);
			} else if (path.equals("/7.html")) {
				serveStatus(exchange);
			} else {
				serveFile(exchange, folder.resolve(path.substring(1)).normalize());
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, Path file) throws IOException {
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file));
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	/** Sends the stream file over and over, at its bitrate, until the listener goes. */
	private void serveStream(HttpExchange exchange) throws IOException {
		Path audio = streamFile();
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (audio == null || !join(address)) {
			exchange.sendResponseHeaders(audio == null ? 404 : 503, -1);
			return;
		}
		try {
			byte[] bytes = Files.readAllBytes(audio);
			int bitrate = bitrate(bytes);
			int bytesPerSecond = (bitrate > 0 ? bitrate : 128) * 1000 / 8;
			exchange.getResponseHeaders().set("Content-Type", contentType(audio));
			// The reply is plain HTTP with no icy- headers and no song titles in the stream,
			// unlike a SHOUTcast v1 server, which answers ICY 200 OK.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			long start = System.nanoTime();
			for (long sent = 0; ; ) {
				int offset = (int) (sent % bytes.length);
				int length = Math.min(bytesPerSecond / 10, bytes.length - offset);
				out.write(bytes, offset, length);
				out.flush();
				sent += length;
				long ahead = start + sent * 1_000_000_000L / bytesPerSecond - System.nanoTime();
				if (ahead > 0) {
					Thread.sleep(ahead / 1_000_000);
				}
			}
		} catch (IOException | InterruptedException gone) {
			// the listener closed the connection, or the server stops
		} finally {
			leave(address);
		}
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		Path audio = streamFile();
		int bitrate = audio == null ? 0 : bitrate(Files.readAllBytes(audio));
		String title = audio == null ? "" : audio.getFileName().toString().replaceFirst("\\.[^.]*$", "");
		String line;
		synchronized (this) {
			line = current + "," + (audio != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
					+ listeners.size() + "," + bitrate + "," + title;
		}
		byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}

	private synchronized boolean join(String address) {
		if (current >= MAX_LISTENERS) {
			return false;
		}
		listeners.merge(address, 1, Integer::sum);
		peak = Math.max(peak, ++current);
		return true;
	}

	private synchronized void leave(String address) {
		current--;
		listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
	}

	/** The first audio file of the folder, by path, or null when it has none. */
	private Path streamFile() throws IOException {
		if (!Files.isDirectory(folder)) {
			return null;
		}
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(Files::isRegularFile).filter(f -> contentType(f).startsWith("audio/"))
					.sorted().findFirst().orElse(null);
		}
	}

	private static String contentType(Path file) {
		String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * Bitrate in kbit/s: a WAVE file's byte rate, else the first MPEG layer III frame's after any
	 * ID3v2 tag, or 0 when none.
	 */
	static int bitrate(byte[] b) {
		if (b.length >= 32 && new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
				&& new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
			return ((b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (b[31] & 0xff) << 24) * 8 / 1000;
		}
		int i = 0;
		if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
		}
		for (; i + 2 < b.length; i++) {
			int index = (b[i + 2] & 0xff) >> 4;
			// frame sync, layer III, a valid bitrate index
			if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2 && index != 0 && index != 15) {
				return ((b[i + 1] & 0x18) == 0x18 ? MPEG1_LAYER3 : MPEG2_LAYER3)[index];
			}
		}
		return 0;
	}
}
