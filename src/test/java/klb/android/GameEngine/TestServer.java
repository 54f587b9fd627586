/*
 * Runs a JDK HttpServer on localhost:8765 from construction until stop, so a test can serve
 * downloads and count uploads without a real server. The handler runs on the server's own threads,
 * which is why the fields the test reads are concurrent collections or volatile. A test fills
 * files before it triggers a fetch, reads posts after awaitPosts, and must call stop, because the
 * fixed port cannot be bound twice.
 */
package klb.android.GameEngine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The upgrade and log servers for tests, on the port that the manifest's settings name: a GET
 * answers the bytes kept for its path (404 without), a POST is kept as "path body" and answered
 * with postStatus.
 */
public class TestServer {
	/**
	 * Keyed by the URI path without its query, so a GET of "/a.png?v=2" finds the entry kept under
	 * "/a.png".
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Each entry is the full URI, query included, then a space and the UTF-8 body.
	 */
	public final List<String> posts = new CopyOnWriteArrayList<String>();
	/**
	 * Status for every later POST; set it before the upload to make the log server answer with a
	 * failure.
	 */
	public volatile int postStatus = 200;
	private final HttpServer server;

	public TestServer() throws IOException {
		// Backlog 0 takes the system default; while another instance holds the port, this throws
		// an IOException.
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().toString();
				byte[] answer = files.get(exchange.getRequestURI().getPath());
				int status = answer == null ? 404 : 200;
				// A POST ignores files even when its path is kept there, and it is always answered
				// without a body.
				if ("POST".equals(exchange.getRequestMethod())) {
					posts.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					status = postStatus;
					answer = null;
				}
				// -1 declares that there is no body; a kept empty array gives length 0, which
				// HttpServer sends chunked with nothing written.
				exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
				OutputStream out = exchange.getResponseBody();
				if (answer != null)
					out.write(answer);
				// Closing the body stream ends the exchange; without it the client keeps waiting.
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** waits up to fifteen seconds for the posts to reach count */
	public void awaitPosts(int count) throws InterruptedException {
		// 150 rounds of 100 ms make the fifteen seconds; on timeout it returns quietly, so the
		// caller still has to assert the count.
		for (int i = 0; i < 150 && posts.size() < count; i++)
			Thread.sleep(100);
	}
}
