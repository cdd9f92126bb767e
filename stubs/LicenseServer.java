// Stand-in for the license server that WebAccess contacts (R.string.contacturl). The real server
// can't be had here; this one listens on this machine only and refuses every key it is sent.
// Start: java stubs/LicenseServer.java [port]   (default port 8642, as in contacturl)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/license", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] answer = "REFUSED: unknown license key".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(403, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("License server stand-in listening on port " + port);
	}
}
