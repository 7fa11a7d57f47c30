// Stand-in for Drive's REST API (v2 files DELETE): a small HTTP server on 127.0.0.1 that deletes items from the Drive stand-in's folder.
package backend;

import com.google.android.gms.drive.DriveStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Data folder: the Drive stand-in's "drive" folder, one folder per account holding its items and the token
 * that the auth stand-in gave out. DELETE <base><resourceId> with "Authorization: Bearer <token>".
 */
public class DriveServer implements HttpHandler {

	private static final String PATH = "/drive/v2/files/";

	private final File mDir;

	private DriveServer(File dir) {
		mDir = dir;
	}

	/** Starts a server on 127.0.0.1 (port 0: any free port) and returns its base URL. */
	public static String start(int port, File driveRoot) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new DriveServer(driveRoot));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		File dir = new File(args.length > 1 ? args[1] : "drive");
		System.out.println(start(port, dir));
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String id = exchange.getRequestURI().getRawPath().substring(PATH.length());
			File account = account(exchange.getRequestHeaders().getFirst("Authorization"));
			int status;
			if (!exchange.getRequestMethod().equals("DELETE")) {
				status = HttpURLConnection.HTTP_BAD_METHOD;
			} else if (account == null) {
				status = HttpURLConnection.HTTP_UNAUTHORIZED;
			} else {
				status = new DriveStore(account).delete(id) ? HttpURLConnection.HTTP_NO_CONTENT : HttpURLConnection.HTTP_NOT_FOUND;
			}
			exchange.sendResponseHeaders(status, -1);
		} finally {
			exchange.close();
		}
	}

	// the account folder whose token the "Bearer <token>" header carries, or null
	private File account(String authorization) throws IOException {
		File[] accounts = mDir.listFiles();
		if (authorization == null || !authorization.startsWith("Bearer ") || accounts == null) {
			return null;
		}
		String token = authorization.substring("Bearer ".length()).trim();
		for (File account : accounts) {
			File file = new File(account, "token");
			if (file.isFile() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).equals(token)) {
				return account;
			}
		}
		return null;
	}
}
