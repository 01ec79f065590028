// Replacement for the release-notes feed (feeds.feedburner.com) used by runs and tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * GET /PostsOfReleaseNotes on 127.0.0.1:80 (point feeds.feedburner.com there with
 * -Djdk.net.hosts.file) answers status with an RSS whose first item is "Version " + version, or
 * with no items for a null version.
 */
public class FeedServer {
	public volatile String version = "1.0";
	public volatile int status = 200;
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/PostsOfReleaseNotes", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
				+ "<title>Release notes</title>\n"
				+ (version == null ? "" : "<item><title>Version " + version + "</title></item>\n"
				+ "<item><title>Version 0.9</title></item>\n")
				+ "</channel></rss>\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
