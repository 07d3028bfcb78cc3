package com.telnevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the update server (CheckUpdate's HOST): an HTTP server on 127.0.0.1 (port 0, see
 * port()). GET /appUpdate/checkupdate/?name=&version= answers {code:4, version, update_content,
 * link, file_size, file_hash (MD5 hex)} when it holds an image for that name newer than the
 * version asked, else {code:0}. Versions are the decimal numbers the app sends (the 16-bit
 * version the gimbal reports); an image's version is in its first two bytes, little-endian.
 * The image is served at link, on the host the app asked for: the app reaches this server through
 * the JVM's http.proxyHost/http.proxyPort.
 */
public class FakeUpdateServer {
	private final HttpServer server;
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> contents = new ConcurrentHashMap<String, String>();
	/** The download goes wrong on the way: one byte served differs from the image. */
	public volatile boolean corruptDownload = false;

	public FakeUpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/appUpdate/checkupdate/", this::checkUpdate);
		server.createContext("/images/", this::image);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Holds image as the newest for name (e.g. "G5_bin"). */
	public void publish(String name, byte[] image, String updateContent) {
		images.put(name, image);
		contents.put(name, updateContent);
	}

	private void checkUpdate(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String name = query.get("name");
		byte[] image = name == null ? null : images.get(name);
		JSONObject answer = new JSONObject();
		try {
			int version = Integer.parseInt(query.get("version"));
			if (image != null && FakeGimbalBootloader.versionOf(image) > version) {
				answer.put("code", 4);
				answer.put("version", String.valueOf(FakeGimbalBootloader.versionOf(image)));
				answer.put("update_content", contents.get(name));
				answer.put("link", "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/" + name);
				answer.put("file_size", image.length);
				answer.put("file_hash", md5(image));
			} else {
				answer.put("code", 0);
			}
		} catch (JSONException | NumberFormatException e) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		send(ex, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange ex) throws IOException {
		byte[] image = images.get(ex.getRequestURI().getPath().substring("/images/".length()));
		if (image == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = image.clone();
		if (corruptDownload) {
			body[body.length / 2] ^= 0x01;
		}
		send(ex, body);
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
