package operator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the operator's server, on this machine only. /heartbeat answers heartbeats and
 * events with the reply file, read anew on each request (an empty body when there is none);
 * /images/NAME serves NAME from the images folder; any other path gets an empty 200. Each
 * request is printed: method, path, handset, execution counter, event and body size.
 *
 * Usage: java operator.OperatorServer PORT REPLY_FILE IMAGES_FOLDER
 */
public final class OperatorServer {

	public static HttpServer start(int port, final File reply, final File images) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				System.out.println("OperatorServer: " + exchange.getRequestMethod() + " " + path
						+ " handset=" + exchange.getRequestHeaders().getFirst("X-Handset")
						+ " executions=" + exchange.getRequestHeaders().getFirst("X-Executions")
						+ " event=" + exchange.getRequestHeaders().getFirst("X-Event")
						+ " body=" + readAll(exchange.getRequestBody()).length + " bytes");
				File file = null;
				if (path.equals("/heartbeat")) {
					file = reply;
				} else if (path.startsWith("/images/")) {
					file = new File(images, path.substring("/images/".length()));
				}
				byte[] answer = new byte[0];
				int status = 200;
				if (file != null && file.isFile()) {
					answer = Files.readAllBytes(file.toPath());
				} else if (path.startsWith("/images/")) {
					status = 404;
				}
				exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("OperatorServer: listening on http://localhost:" + server.getAddress().getPort());
	}
}
