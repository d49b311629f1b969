// Stand-in licence server that always refuses: unknown tokens and licences get 404, presented licences 410.
package com.jaltarix.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseServer {
	public static final int DEFAULT_PORT = 8990;
	private static final int NOT_FOUND = 404, GONE = 410;
	private static final Pattern REGISTER = Pattern.compile("/register/([^/]+)");
	private static final Pattern FIELD = Pattern.compile("\"(email|key)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final HttpServer server;

	private LicenseServer(HttpServer server) {
		this.server = server;
	}

	/** Serves on 127.0.0.1 at port (0 picks a free one) until stop(). */
	public static LicenseServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				refuse(exchange);
			}
		});
		server.start();
		return new LicenseServer(server);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * GET /register/{token}: no activation token was ever issued here, 404 with no body.
	 * POST /license with an email and a key: that licence has expired, 410; without them, 404.
	 * Anything else: 404. Bodies are plain text without quotes, as the phone reads them.
	 */
	private static void refuse(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] request = readAll(exchange.getRequestBody());
		int status = NOT_FOUND;
		String reason = null;
		Matcher register = REGISTER.matcher(path);
		if ("GET".equals(method) && register.matches()) {
			System.out.println("register " + register.group(1) + ": unknown token");
		} else if ("POST".equals(method) && "/license".equals(path)) {
			if (hasLicence(new String(request, StandardCharsets.UTF_8))) {
				status = GONE;
				reason = "licence expired";
			} else {
				reason = "licence not found";
			}
			System.out.println("license: " + reason);
		} else {
			System.out.println(method + " " + path + ": not found");
		}
		if (reason == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			byte[] body = reason.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	/** Whether a JSON body names both a non-empty email and a non-empty key. */
	private static boolean hasLicence(String json) {
		boolean email = false, key = false;
		Matcher field = FIELD.matcher(json);
		while (field.find()) {
			if (field.group(2).isEmpty()) {
				continue;
			}
			if ("email".equals(field.group(1))) {
				email = true;
			} else {
				key = true;
			}
		}
		return email && key;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		LicenseServer server = start(port);
		System.out.println("licence server (always refuses) on http://127.0.0.1:" + server.getPort());
	}
}
