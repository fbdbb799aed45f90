/*
 * Stands in for the ValtaRen server, which can't be had: a small working replacement of it on this
 * machine, in memory, on the JDK's com.sun.net.httpserver. It answers the calls the app makes
 * (ValtaRenService, APIUtilities) from what it was asked and what its Model holds; AccountCalls
 * answers the session, user and provider account calls, ContentCalls the content calls.
 *
 * Sign-in: a call is accepted with the session cookie the login answer sets (GET
 * valtaren/rs/content/photos), or with the headers primadeskuser + primadeskpassword2 (Base64 of the
 * UTF-8 password), or fbtoken. Headers, when sent, decide over the cookie. A Facebook token names
 * its user as "fb:EMAIL": the user of that address, created on first sight.
 * Answered without sign-in: register, password recovery, analytics events, the photo images
 * (valtaren/img/...), media streams (getStream.action, opened by a player without the session), the
 * stand-in OAuth sign-in page (valtaren/oauth/signin) and the vendor portal's OAuth callback
 * (portal/*.action, which the app calls on www.app-vendor.example).
 *
 * Standalone: main [port] (default 18080). In-process: start(port), which returns the running
 * server of that port; one started by another class loader (another Robolectric sandbox) is
 * stopped first. All servers of a class loader share one Model.
 */
package com.valtaren.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ValtaRenStubServer {
	static final String SESSION_COOKIE = "VALTARENSESSION";
	private static final String KEEPER = "ValtaRenStubServer keeper ";
	private static final Map<Integer, ValtaRenStubServer> running = new HashMap<Integer, ValtaRenStubServer>();

	private final int port;
	private final HttpServer http;
	private final Thread keeper;
	private final Model model = Model.get();

	public static synchronized ValtaRenStubServer start(int port) {
		ValtaRenStubServer server = running.get(port);
		if (server == null) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals(KEEPER + port)) {
					t.interrupt();
					try {
						t.join();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			server = new ValtaRenStubServer(port);
			running.put(port, server);
		}
		return server;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("ValtaRen server replacement on http://localhost:" + port + "/");
	}

	private ValtaRenStubServer(int port) {
		this.port = port;
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ValtaRenStubServer " + port);
			t.setDaemon(true);
			return t;
		}));
		http.start();
		// Waits until interrupted, then stops the server: a server started by another class loader
		// is reached through its keeper thread's name.
		keeper = new Thread(() -> {
			Object lock = new Object();
			try {
				synchronized (lock) {
					while (true)
						lock.wait();
				}
			} catch (InterruptedException e) {
				http.stop(0);
			}
		}, KEEPER + port);
		keeper.setDaemon(true);
		keeper.start();
	}

	public Model model() {
		return model;
	}

	public void stop() {
		synchronized (ValtaRenStubServer.class) {
			running.remove(port);
		}
		keeper.interrupt();
		try {
			keeper.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** One request and its answer. */
	static final class Call {
		final HttpExchange exchange;
		final String method;
		/** The path without its leading "/", each segment decoded. */
		final String path;
		final String[] segments;
		final Map<String, String> query = new HashMap<String, String>();
		final byte[] body;
		/** "http://HOST/", as the client addressed this server. */
		final String base;
		Model.User user;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String[] raw = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
			segments = new String[raw.length];
			for (int i = 0; i < raw.length; i++)
				segments[i] = decode(raw[i]);
			path = String.join("/", segments);
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					if (eq < 0) query.put(decode(pair), "");
					else query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
			body = exchange.getRequestBody().readAllBytes();
			String host = exchange.getRequestHeaders().getFirst("Host");
			base = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort()) + "/";
		}

		/** Percent escapes only: the client escapes with Uri.encode and appends some values raw. */
		static String decode(String s) {
			try {
				return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		String cookie(String name) {
			String cookies = header("Cookie");
			if (cookies != null) {
				for (String c : cookies.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name)) return kv[1];
				}
			}
			return null;
		}

		static JSONObject success() throws JSONException {
			return new JSONObject().put("success", true);
		}

		JSONObject json() throws JSONException {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		}

		void send(int status, String type, byte[] bytes) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
		}

		/** A JSONObject or JSONArray. */
		void json(int status, Object value) throws IOException {
			send(status, "application/json; charset=UTF-8", value.toString().getBytes(StandardCharsets.UTF_8));
		}

		void json(Object value) throws IOException {
			json(200, value);
		}

		void text(int status, String text) throws IOException {
			send(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		void html(String html) throws IOException {
			send(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange exchange) {
		try {
			Call c = new Call(exchange);
			synchronized (model) {
				route(c);
			}
		} catch (Exception e) {
			try {
				byte[] reason = e.toString().getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(500, reason.length);
				exchange.getResponseBody().write(reason);
			} catch (IOException ignored) {
				// the answer was already under way
			}
		} finally {
			exchange.close();
		}
	}

	private void route(Call c) throws IOException, JSONException {
		AccountCalls accounts = new AccountCalls(model, c);
		ContentCalls content = new ContentCalls(model, c);
		String p = c.path, m = c.method;
		boolean get = "GET".equals(m), post = "POST".equals(m);

		if (p.startsWith("portal/") && p.endsWith(".action")) {
			accounts.oauthCallback();
			return;
		}
		if (!p.startsWith("valtaren/")) {
			c.text(404, "not found");
			return;
		}
		p = p.substring("valtaren/".length());
		if (post && p.equals("rs/api/admin/users/createx")) {
			accounts.register();
		} else if (get && p.equals("rs/api/account/forgotPassword")) {
			accounts.forgotPassword();
		} else if (post && p.equals("rs/api/analytics/me/events")) {
			c.user = authenticate(c);
			accounts.analyticsEvent();
		} else if (get && p.equals("oauth/signin")) {
			accounts.signInPage();
		} else if (get && p.startsWith("img/")) {
			content.image(p.substring(4));
		} else if (get && p.equals("getStream.action")) {
			content.stream();
		} else if ((c.user = authenticate(c)) == null) {
			c.text(401, "Unauthorized");
		} else if (get && p.equals("rs/content/photos")) {
			accounts.login();
		} else if (get && p.startsWith("rs/content/photos/")) {
			if (c.segments.length == 5) content.albums(c.segments[4]);
			else content.photos(c.segments[4], c.segments[5]);
		} else if (get && p.equals("rs/api/admin/users/me/info")) {
			accounts.userInfo();
		} else if (get && p.equals("rs/userSettings")) {
			accounts.userSettings();
		} else if (post && p.equals("rs/userSettings")) {
			accounts.editUserSettings();
		} else if (get && p.equals("rs/providerAccount/allProviders")) {
			accounts.providers();
		} else if (get && p.equals("rs/providerAccount/allProviderAccounts")) {
			accounts.providerAccounts();
		} else if (post && p.equals("rs/addProviders")) {
			accounts.addProviderAccount();
		} else if ("PUT".equals(m) && p.equals("rs/addProviders")) {
			accounts.renameProviderAccount();
		} else if ("DELETE".equals(m) && p.equals("rs/providerAccount")) {
			accounts.removeProviderAccount();
		} else if (get && p.startsWith("rs/providerAccount/") && p.endsWith("/beginoauth")) {
			accounts.beginOAuth(c.segments[3]);
		} else if (get && p.equals("rs/api/content/me/docs")) {
			content.documentAccounts();
		} else if (get && p.equals("rs/api/content/me/search")) {
			content.search();
		} else if (get && p.startsWith("rs/api/content/me/email/") && c.segments.length >= 8) {
			content.email(c.segments[6], c.segments[7]);
		} else if (post && p.equals("rs/api/content/me/docs/delete")) {
			content.deleteDocuments();
		} else if (post && p.equals("rs/api/content/me/docs/copy")) {
			content.copyDocuments();
		} else if (post && p.startsWith("rs/api/content/") && p.endsWith("/createFolder")) {
			content.createFolder(p.substring("rs/api/content/".length(), p.length() - "/createFolder".length()));
		} else if (get && p.startsWith("rs/api/content/")) {
			content.documents(p.substring("rs/api/content/".length()));
		} else if (post && p.equals("upload")) {
			content.upload();
		} else if (get && p.equals("rs/docsTreeNode/download")) {
			content.download();
		} else if ("DELETE".equals(m) && p.equals("rs/photoTreeNode")) {
			content.deletePhoto();
		} else if (post && p.equals("rs/photoTreeNode")) {
			content.copyPhotos();
		} else if (post && p.equals("rs/api/share/me")) {
			content.share();
		} else if (post && p.equals("rs/content/sendPrivateComment")) {
			content.sendPrivateComment();
		} else {
			c.text(404, "not found");
		}
	}

	private Model.User authenticate(Call c) {
		String email = c.header("primadeskuser");
		if (email != null) {
			Model.User u = model.user(email);
			String password = c.header("primadeskpassword2");
			if (u == null || password == null) return null;
			try {
				password = new String(Base64.getMimeDecoder().decode(password), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return null;
			}
			return u.password.equals(password) ? u : null;
		}
		String token = c.header("fbtoken");
		if (token != null) return model.facebookUser(token);
		String session = c.cookie(SESSION_COOKIE);
		return session == null ? null : model.sessions.get(session);
	}
}
