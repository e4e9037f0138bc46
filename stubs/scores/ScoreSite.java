// Stand-in for the game's score site, which can't be had here: a plain HTTP server on this machine.
// Start it with `java stubs/scores/ScoreSite.java [port]` (8765 by default); the MIDlet's Scores-URL
// attribute points at it. It keeps its table in memory. Each line of a POST body, "name<TAB>score",
// adds a row to the table and is answered, one line each in the same order, with that row's place:
// 1 + the number of rows in the table with a higher score.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreSite {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("Score site stand-in at http://localhost:" + port + "/hi-gemslord.php");
	}

	public static HttpServer start(int port) throws IOException {
		List<Long> table = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/hi-gemslord.php", exchange -> {
			StringBuilder answer = new StringBuilder();
			int status = 200;
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String line : body.split("\n")) {
					if (line.isEmpty())
						continue;
					long score = Long.parseLong(line.substring(line.lastIndexOf('\t') + 1).trim());
					table.add(score);
					answer.append(1 + table.stream().filter(s -> s > score).count()).append('\n');
				}
			} catch (RuntimeException e) {
				status = 400;
				answer.setLength(0);
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}
}
