/*
 * Stand-in for the analyzer's update server (downloads.example), which can't be reached here.
 * A small HTTP server that serves a version file from disk at /HEVCAnalyzer/version.txt.
 * The program reaches it through the JVM's proxy settings, with no code change:
 *
 *   java stubs/UpdateServer.java stubs/version.txt 8089 &
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 -jar target/video-analyzer.jar
 *
 * As a proxy it is asked for the full URL; any request whose path is /HEVCAnalyzer/version.txt gets the file.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		Path file = Path.of(args.length > 0 ? args[0] : "stubs/version.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/HEVCAnalyzer/version.txt");
			byte[] body = found ? Files.readAllBytes(file) : "not found\n".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Serving " + file + " at http://127.0.0.1:" + port + "/HEVCAnalyzer/version.txt");
	}
}
