/*
 * Stands in for the ValtaRen server's data, which can't be had: the in-memory model of the server
 * replacement. Users, sessions, the provider catalog, provider accounts with their content (a
 * document tree, albums of photos, a mailbox), shares, the outbox of the mails the server "sent"
 * and the analytics events it received. The catalog, the guest user and the content a new account
 * starts with come from stubs/data/seed.json (read relative to the working directory); content is
 * dated relative to the time its account is added. Photo images are JPEGs generated here.
 * Every public method is synchronized on the model, as is each call the server answers.
 */
package com.valtaren.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Model {
	static final long DAY = 24L * 60 * 60 * 1000;
	public static final int DEFAULT_ACCOUNT_LIMIT = 5;
	static final long SPACE_QUOTA = 2L * 1024 * 1024 * 1024;
	static final String SEED_FILE = "stubs/data/seed.json";

	public static class Provider {
		public final int providerId, uniqueId, authType;
		public final String name, displayName, type;

		Provider(int providerId, JSONObject o) throws JSONException {
			this.providerId = providerId;
			uniqueId = o.getInt("uniqueId");
			authType = o.getInt("authType");
			name = o.getString("name");
			displayName = o.getString("displayName");
			type = o.getString("type");
		}
	}

	public static class User {
		public String email, password, firstName, lastName = "", hintQuestion = "", hintAnswer = "", timeZone = "";
		public int accountLimit = DEFAULT_ACCOUNT_LIMIT;
	}

	public static class Account {
		public final String id;
		public final User owner;
		public final Provider provider;
		public String displayName;
		public JSONObject settings = new JSONObject();
		/** False while an OAuth sign-in is due: the account's folders answer invalid-oauth-token. */
		public boolean signedIn;
		public final Node root;
		public final List<Album> albums = new ArrayList<Album>();
		public final List<Message> mailbox = new ArrayList<Message>();

		Account(String id, User owner, Provider provider, String displayName) {
			this.id = id;
			this.owner = owner;
			this.provider = provider;
			this.displayName = displayName;
			root = new Node(this, "~", displayName, true, null, 0);
		}
	}

	/** A document or a folder of a document account; the root's id is "~". */
	public static class Node {
		public final Account account;
		public final String id;
		public String name;
		public final boolean folder;
		public byte[] bytes;
		public long date;
		public Node parent;
		public final List<Node> children = new ArrayList<Node>();

		Node(Account account, String id, String name, boolean folder, byte[] bytes, long date) {
			this.account = account;
			this.id = id;
			this.name = name;
			this.folder = folder;
			this.bytes = bytes;
			this.date = date;
		}

		public Node child(String childName) {
			for (Node n : children)
				if (n.name.equals(childName)) return n;
			return null;
		}
	}

	public static class Album {
		public final String id;
		public String name;
		public final List<Photo> photos = new ArrayList<Photo>();

		Album(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class Photo {
		public final String id;
		public String name, caption;
		public byte[] bytes;
		public long date;
		public Album album;

		Photo(String id, String name, String caption, byte[] bytes, long date) {
			this.id = id;
			this.name = name;
			this.caption = caption;
			this.bytes = bytes;
			this.date = date;
		}
	}

	/** A mail in an email account's mailbox. */
	public static class Message {
		public String uid, from, to, cc, subject, body;
		public long date;
		public boolean seen;
		public JSONArray attachments;
	}

	/** A mail the server "sent". */
	public static class Mail {
		public final String to, subject, body, replyTo, fromName;

		Mail(String to, String subject, String body, String replyTo, String fromName) {
			this.to = to;
			this.subject = subject;
			this.body = body;
			this.replyTo = replyTo;
			this.fromName = fromName;
		}
	}

	/** A share: its id, its owner and what was asked (to, comment, password, expirationDays, items...). */
	public static class Share {
		public final String id;
		public final User owner;
		public final JSONObject request;

		Share(String id, User owner, JSONObject request) {
			this.id = id;
			this.owner = owner;
			this.request = request;
		}
	}

	private static Model instance;

	public static synchronized Model get() {
		if (instance == null) instance = new Model();
		return instance;
	}

	private final JSONObject seed;
	final List<Provider> providers = new ArrayList<Provider>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, String> oauthCodes = new HashMap<String, String>();
	private final List<Mail> outbox = new ArrayList<Mail>();
	private final List<JSONObject> analyticsEvents = new ArrayList<JSONObject>();
	final List<Share> shares = new ArrayList<Share>();
	private final SecureRandom random = new SecureRandom();
	private int nextAccountId;
	private int nextItemId;

	private Model() {
		System.setProperty("java.awt.headless", "true");
		try {
			seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8));
			JSONArray list = seed.getJSONArray("providers");
			for (int i = 0; i < list.length(); i++)
				providers.add(new Provider(i + 1, list.getJSONObject(i)));
		} catch (IOException e) {
			throw new UncheckedIOException("the server replacement reads " + SEED_FILE + " from the working directory", e);
		} catch (JSONException e) {
			throw new IllegalStateException(SEED_FILE, e);
		}
		reset();
	}

	static long now() {
		return Instant.now().toEpochMilli();
	}

	/** Forgets every user, session, mail, event and share, then holds the guest user again. */
	public synchronized void reset() {
		users.clear();
		sessions.clear();
		accounts.clear();
		oauthCodes.clear();
		outbox.clear();
		analyticsEvents.clear();
		shares.clear();
		nextAccountId = 1001;
		nextItemId = 1;
		try {
			JSONObject g = seed.getJSONObject("guest");
			User guest = addUser(g.getString("email"), g.getString("password"), g.getString("firstName"));
			guest.lastName = g.getString("lastName");
			JSONArray list = g.getJSONArray("accounts");
			for (int i = 0; i < list.length(); i++)
				addAccount(guest.email, list.getJSONObject(i).getInt("uniqueId"), list.getJSONObject(i).getString("displayName"));
		} catch (JSONException e) {
			throw new IllegalStateException(SEED_FILE, e);
		}
	}

	public synchronized User addUser(String email, String password, String firstName) {
		User u = new User();
		u.email = email;
		u.password = password;
		u.firstName = firstName;
		users.put(email.toLowerCase(Locale.US), u);
		return u;
	}

	public synchronized User user(String email) {
		return email == null ? null : users.get(email.toLowerCase(Locale.US));
	}

	synchronized void changeEmail(User u, String email) {
		users.remove(u.email.toLowerCase(Locale.US));
		u.email = email;
		users.put(email.toLowerCase(Locale.US), u);
	}

	public synchronized void setAccountLimit(String email, int limit) {
		user(email).accountLimit = limit;
	}

	/** A Facebook token "fb:EMAIL" names its user, who is created on first sight. */
	synchronized User facebookUser(String token) {
		if (token == null || !token.startsWith("fb:") || token.indexOf('@') < 0) return null;
		String email = token.substring(3);
		User u = user(email);
		if (u == null) u = addUser(email, newSecret(), email.substring(0, email.indexOf('@')));
		return u;
	}

	String newSecret() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	public synchronized Provider provider(int uniqueId) {
		for (Provider p : providers)
			if (p.uniqueId == uniqueId) return p;
		return null;
	}

	/** Adds a signed-in account of the provider to the user, seeded with its type's content. */
	public synchronized Account addAccount(String email, int uniqueProviderId, String displayName) {
		return createAccount(user(email), provider(uniqueProviderId), displayName, true);
	}

	synchronized Account createAccount(User owner, Provider p, String displayName, boolean signedIn) {
		Account a = new Account(String.valueOf(nextAccountId++), owner, p, displayName);
		a.signedIn = signedIn;
		a.root.date = now();
		accounts.put(a.id, a);
		try {
			if ("docs".equals(p.type)) seedNodes(a.root, seed.getJSONArray("docs"));
			if ("photos".equals(p.type)) seedAlbums(a, seed.getJSONArray("photos"));
			if ("email".equals(p.type)) seedMailbox(a, seed.getJSONArray("email"));
		} catch (JSONException e) {
			throw new IllegalStateException(SEED_FILE, e);
		}
		return a;
	}

	synchronized void removeAccount(Account a) {
		accounts.remove(a.id);
	}

	public synchronized List<Account> accounts(String email) {
		List<Account> list = new ArrayList<Account>();
		for (Account a : accounts.values())
			if (a.owner.email.equalsIgnoreCase(email)) list.add(a);
		return list;
	}

	public synchronized Account account(String id) {
		return accounts.get(id);
	}

	/** Lets an account's sign-in run out: its folders answer invalid-oauth-token until signed in again. */
	public synchronized void expireSignIn(String accountId) {
		account(accountId).signedIn = false;
	}

	/** The vendor portal callback the stand-in sign-in page of the account leads to. */
	public synchronized String oauthCallbackUrl(String accountId) {
		String code = oauthCodes.get(accountId);
		if (code == null) {
			code = newSecret();
			oauthCodes.put(accountId, code);
		}
		return "http://www.app-vendor.example/portal/oauth.action?account=" + accountId + "&code=" + code;
	}

	public synchronized List<Mail> outbox() {
		return new ArrayList<Mail>(outbox);
	}

	synchronized void send(Mail mail) {
		outbox.add(mail);
	}

	public synchronized List<JSONObject> analyticsEvents() {
		return new ArrayList<JSONObject>(analyticsEvents);
	}

	synchronized void addAnalyticsEvent(JSONObject event) {
		analyticsEvents.add(event);
	}

	public synchronized List<Share> shares() {
		return new ArrayList<Share>(shares);
	}

	// ---- content

	String nextId(char kind) {
		return String.format(Locale.US, "%c%06d", kind, nextItemId++);
	}

	private void seedNodes(Node folder, JSONArray list) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			long date = now() - o.getLong("daysAgo") * DAY;
			if (o.has("children")) {
				seedNodes(addFolder(folder, o.getString("name"), date), o.getJSONArray("children"));
			} else {
				byte[] bytes = o.has("color") ? jpeg(o.getString("color"))
						: o.getString("text").getBytes(StandardCharsets.UTF_8);
				putFile(folder, o.getString("name"), bytes, date);
			}
		}
	}

	private void seedAlbums(Account a, JSONArray list) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Album album = addAlbum(a, o.getString("album"));
			JSONArray photos = o.getJSONArray("photos");
			for (int j = 0; j < photos.length(); j++) {
				JSONObject p = photos.getJSONObject(j);
				putPhoto(album, p.getString("name"), p.getString("caption"), jpeg(p.getString("color")),
						now() - p.getLong("daysAgo") * DAY);
			}
		}
	}

	private void seedMailbox(Account a, JSONArray list) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Message m = new Message();
			m.uid = nextId('m');
			m.from = o.getString("from");
			m.to = o.getString("to").replace("$USER", a.owner.email);
			m.cc = o.getString("cc");
			m.subject = o.getString("subject");
			m.body = o.getString("body");
			m.date = now() - o.getLong("daysAgo") * DAY;
			m.attachments = o.getJSONArray("attachments");
			a.mailbox.add(m);
		}
	}

	Node addFolder(Node parent, String name, long date) {
		Node n = new Node(parent.account, nextId('d'), name, true, null, date);
		n.parent = parent;
		parent.children.add(n);
		return n;
	}

	/** Adds a file to the folder, or replaces the content of the file of that name. */
	Node putFile(Node folder, String name, byte[] bytes, long date) {
		Node n = folder.child(name);
		if (n != null && !n.folder) {
			n.bytes = bytes;
			n.date = date;
			return n;
		}
		n = new Node(folder.account, nextId('d'), name, false, bytes, date);
		n.parent = folder;
		folder.children.add(n);
		return n;
	}

	Node copyNode(Node source, Node destination) {
		if (!source.folder) return putFile(destination, source.name, source.bytes, now());
		Node copy = addFolder(destination, source.name, now());
		for (Node child : new ArrayList<Node>(source.children))
			copyNode(child, copy);
		return copy;
	}

	Album addAlbum(Account a, String name) {
		Album album = new Album(nextId('a'), name);
		a.albums.add(album);
		return album;
	}

	/** Adds a photo to the album, or replaces the image of the photo of that name. */
	Photo putPhoto(Album album, String name, String caption, byte[] bytes, long date) {
		for (Photo p : album.photos) {
			if (p.name.equals(name)) {
				p.bytes = bytes;
				p.date = date;
				return p;
			}
		}
		Photo p = new Photo(nextId('p'), name, caption, bytes, date);
		p.album = album;
		album.photos.add(p);
		return p;
	}

	static Node find(Node folder, String id) {
		if (folder.id.equals(id)) return folder;
		for (Node child : folder.children) {
			Node n = find(child, id);
			if (n != null) return n;
		}
		return null;
	}

	/** The user's account of that id, or null. */
	synchronized Account account(User u, String accountId) {
		Account a = accounts.get(accountId);
		return a != null && a.owner == u ? a : null;
	}

	/**
	 * The node a document path names: "[pd/]me/docs/ACCOUNT[/ID...][/]" is the node of its last id
	 * ("~" is the root), so ".../FOLDER/ID", ".../~/ID" and ".../ID" all name the same document.
	 */
	synchronized Node resolveDoc(User u, String path) {
		String[] s = strip(path).split("/");
		if (s.length < 3 || !"me".equals(s[0]) || !"docs".equals(s[1])) return null;
		Account a = account(u, s[2]);
		if (a == null) return null;
		String id = "~";
		for (int i = 3; i < s.length; i++)
			if (s[i].length() > 0) id = s[i];
		return find(a.root, id);
	}

	static String strip(String path) {
		if (path.startsWith("pd/")) path = path.substring(3);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	static Album album(Account a, String albumId) {
		for (Album album : a.albums)
			if (album.id.equals(albumId)) return album;
		return null;
	}

	static Photo photo(Account a, String photoId) {
		for (Album album : a.albums)
			for (Photo p : album.photos)
				if (p.id.equals(photoId)) return p;
		return null;
	}

	/** A photo of any account, by its id: images are served to anyone holding their URL. */
	synchronized Photo photo(String photoId) {
		for (Account a : accounts.values()) {
			Photo p = photo(a, photoId);
			if (p != null) return p;
		}
		return null;
	}

	/** A document of any account, for the media stream a player opens without the session. */
	synchronized Node anyDoc(String path) {
		String[] s = strip(path).split("/");
		Account a = s.length < 3 ? null : accounts.get(s[2]);
		return a == null ? null : resolveDoc(a.owner, path);
	}

	static long size(Node n) {
		long size = n.folder ? 0 : n.bytes.length;
		for (Node child : n.children)
			size += size(child);
		return size;
	}

	static byte[] jpeg(String color) {
		Color c = Color.decode(color);
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 160, 120);
		g.setColor(c.brighter());
		g.fillOval(40, 20, 80, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
