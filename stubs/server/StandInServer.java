/*
 * Stand-in for the game's log server and upgrade server, which are not rebuilt here. It runs on
 * this machine (java stubs/server/StandInServer.java [port], 8765 by default, the port that the
 * manifest's UPGRADE_SERVER and GLOG_SERVER settings name): a POST answers 200 and prints its
 * path and body; a GET serves the file of that path from stubs/server/files, 404 when there is
 * none.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		final Path root = Paths.get("stubs/server/files").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] answer = new byte[0];
				int status = 200;
				if ("POST".equals(exchange.getRequestMethod())) {
					String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					System.out.println("POST " + exchange.getRequestURI() + " " + body);
				} else {
					Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
					if (file.startsWith(root) && Files.isRegularFile(file))
						answer = Files.readAllBytes(file);
					else
						status = 404;
					System.out.println("GET " + exchange.getRequestURI() + " " + status);
				}
				exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		System.out.println("stand-in server on http://localhost:" + port);
	}
}
