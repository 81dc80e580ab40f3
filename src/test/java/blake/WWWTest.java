/*
 * Checks WWW against a local HttpServer in two cases. In the first, a post's body and header reach
 * the server, and the status, headers and body come back. In the second, a refused connection sets
 * the error. await polls isDone for up to ten seconds and fails the test if the request is still
 * not done.
 */
package blake;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class WWWTest {

	private static WWW await(WWW www) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!www.isDone() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(www.isDone());
		return www;
	}

	@Test
	public void postsBytesAndHeaderAndReadsTheAnswer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
			exchange.getResponseHeaders().add("Echo", exchange.getRequestHeaders().getFirst("Game"));
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			WWW www = await(new WWW("http://127.0.0.1:" + server.getAddress().getPort() + "/score",
					"42".getBytes(UTF_8), "Game" + WWW.SPLIT + "memory"));
			assertNull(www.getError());
			assertEquals(201, www.getResponseCode());
			assertTrue(www.getResponseHeaders(), www.getResponseHeaders().contains("Echo" + WWW.SPLIT + "memory"));
			assertFalse(www.getResponseHeaders(), www.getResponseHeaders().contains("HTTP/1.1"));
			assertEquals("got 42", new String(www.getBytes(), UTF_8));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsTheErrorWhenTheConnectionIsRefused() throws Exception {
		// Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
		// connection is refused.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		WWW www = await(new WWW("http://127.0.0.1:" + port + "/score", "42".getBytes(UTF_8), null));
		assertTrue(www.getError(), www.getError().contains("ConnectException"));
		assertNull(www.getBytes());
	}
}
