/*
 * Part of the ValtaRen server replacement, which stands in for the server that can't be had (see
 * ValtaRenStubServer): the content calls. Document folders and files, uploads (multipart), copies,
 * deletes and new folders; albums and photos with the images it serves itself; search and recent
 * content over what the user's accounts hold; mails; shares and private comments (to the outbox).
 *
 * Ids: documents "d000001", albums "a...", photos "p...", mails "m..."; a document path is
 * "pd/me/docs/ACCOUNT/ID/ID..." and names the node of its last id ("~" the account's root). A mail
 * is found by account and uid: the MILLIS of its URL is the date the app parsed back from "M/d/yy".
 */
package com.valtaren.stubserver;

import static com.valtaren.stubserver.ValtaRenStubServer.Call.success;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ContentCalls {
	private static final byte[] NO_SUCH_FILE = "no such file".getBytes(StandardCharsets.US_ASCII);
	private static final Pattern DATE_MATH = Pattern.compile("NOW(?:-(\\d+)(DAY|MONTH|YEAR)S?)?");

	private final Model model;
	private final ValtaRenStubServer.Call c;

	ContentCalls(Model model, ValtaRenStubServer.Call c) {
		this.model = model;
		this.c = c;
	}

	private static JSONObject failure(String error) throws JSONException {
		return new JSONObject().put("success", false).put("error", error);
	}

	static String date(long time) {
		return new SimpleDateFormat("M/d/yy", Locale.US).format(new Date(time));
	}

	private String imageUrl(Model.Photo p, boolean thumbnail) {
		return c.base + "valtaren/img/" + p.id + (thumbnail ? "_t" : "") + ".jpg";
	}

	private String downloadUrl(Model.Node n) {
		return c.base + "valtaren/rs/docsTreeNode/download?path=pd/me/docs/" + n.account.id + "/" + n.id;
	}

	private static String mediaType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (ext.equals("mp3")) return "audio/mpeg";
		if (ext.equals("mp4")) return "video/mp4";
		if (ext.equals("csv")) return "text/csv";
		String type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}

	/** The text of a text document, for search and summaries; "" for other documents. */
	private static String text(Model.Node n) {
		return mediaType(n.name).startsWith("text/") ? new String(n.bytes, StandardCharsets.UTF_8) : "";
	}

	private static String summary(String text) {
		return text.length() > 100 ? text.substring(0, 100) : text;
	}

	// ---- documents

	void documentAccounts() throws IOException, JSONException {
		JSONArray list = new JSONArray();
		for (Model.Account a : model.accounts(c.user.email)) {
			if ("docs".equals(a.provider.type)) {
				list.put(new JSONObject().put("id", "pd/me/docs/" + a.id).put("providerId", a.id)
						.put("displayName", a.displayName).put("cls", a.provider.type)
						.put("spaceQuota", Model.SPACE_QUOTA).put("spaceUsed", Model.size(a.root))
						.put("uniqueProviderId", String.valueOf(a.provider.uniqueId)));
			}
		}
		c.json(success().put("data", list));
	}

	/** A folder's list, a file's bytes, or the 12 bytes "no such file". */
	void documents(String path) throws IOException, JSONException {
		Model.Node n = model.resolveDoc(c.user, path);
		if (n == null) {
			c.send(200, "text/plain", NO_SUCH_FILE);
		} else if (!n.account.signedIn) {
			c.json(failure("invalid-oauth-token").put("accountId", n.account.id)
					.put("renewalUrl", "/valtaren/rs/providerAccount/" + n.account.id + "/beginoauth"));
		} else if (!n.folder) {
			c.send(200, mediaType(n.name), n.bytes);
		} else {
			JSONArray list = new JSONArray();
			for (Model.Node child : n.children) {
				list.put(new JSONObject().put("id", "pd/" + Model.strip(path) + "/" + child.id)
						.put("isFolder", child.folder).put("type", child.folder ? "folder" : "file")
						.put(child.folder ? "albumName" : "name", child.name).put("update", date(child.date))
						.put("size", child.folder ? "" : String.valueOf(child.bytes.length))
						.put("provider", n.account.id).put("uniqueProviderId", String.valueOf(n.account.provider.uniqueId))
						.put("account", n.account.displayName).put("url", ""));
			}
			c.json(success().put("data", list));
		}
	}

	void download() throws IOException {
		file(model.resolveDoc(c.user, String.valueOf(c.query.get("path"))), 200);
	}

	void stream() throws IOException {
		file(model.anyDoc(String.valueOf(c.query.get("filePath"))), 404);
	}

	private void file(Model.Node n, int missing) throws IOException {
		if (n == null || n.folder) c.send(missing, "text/plain", NO_SUCH_FILE);
		else c.send(200, mediaType(n.name), n.bytes);
	}

	void createFolder(String parentPath) throws IOException, JSONException {
		Model.Node parent = model.resolveDoc(c.user, parentPath);
		String name = c.json().optString("folderName").trim();
		if (parent == null || !parent.folder) {
			c.json(404, failure("no-such-folder"));
		} else if (name.isEmpty() || parent.child(name) != null) {
			c.json(409, failure("folder-exists"));
		} else {
			Model.Node folder = model.addFolder(parent, name, Model.now());
			c.json(success().put("id", "pd/" + Model.strip(parentPath) + "/" + folder.id));
		}
	}

	/** The documents (no account roots) the nodes name under key, or null when one is missing. */
	private List<Model.Node> nodes(JSONArray nodes, String key) throws JSONException {
		List<Model.Node> found = new ArrayList<Model.Node>();
		for (int i = 0; i < nodes.length(); i++) {
			Model.Node n = model.resolveDoc(c.user, nodes.getJSONObject(i).optString(key));
			if (n == null || n.parent == null) return null;
			found.add(n);
		}
		return found;
	}

	void deleteDocuments() throws IOException, JSONException {
		List<Model.Node> found = nodes(c.json().getJSONArray("nodes"), "sourceUrl");
		if (found == null) {
			c.json(failure("no-such-file"));
			return;
		}
		for (Model.Node n : found)
			n.parent.children.remove(n);
		c.json(success());
	}

	void copyDocuments() throws IOException, JSONException {
		JSONObject d = c.json();
		Model.Node destination = model.resolveDoc(c.user, d.optString("destination"));
		List<Model.Node> found = nodes(d.getJSONArray("nodes"), "path");
		if (found == null || destination == null || !destination.folder) {
			c.json(failure(found == null ? "no-such-file" : "no-such-folder"));
			return;
		}
		for (Model.Node n : found)
			model.copyNode(n, destination);
		c.json(success());
	}

	// ---- uploads

	private static final class Part {
		String filename;
		byte[] bytes;
	}

	/** A document into "pd/me/docs/ACCOUNT/.../" (part UploadedFile) or a photo into "pd/me/photos/ACCOUNT/ALBUM" (part file). */
	void upload() throws IOException, JSONException {
		Map<String, Part> parts = multipart();
		Part pathPart = parts.get("path");
		String path = pathPart == null ? "" : new String(pathPart.bytes, StandardCharsets.UTF_8).trim();
		String[] s = Model.strip(path).split("/");
		boolean photo = s.length == 4 && s[1].equals("photos");
		Part file = parts.get(photo ? "file" : "UploadedFile");
		if (file == null || file.filename == null) {
			c.json(400, failure("no-file"));
		} else if (photo) {
			Model.Account a = photoAccount(s[2]);
			Model.Album album = a == null ? null : Model.album(a, s[3]);
			if (album == null) {
				c.json(404, failure("no-such-album"));
				return;
			}
			c.json(success().put("id", model.putPhoto(album, file.filename, "", file.bytes, Model.now()).id));
		} else {
			Model.Node folder = model.resolveDoc(c.user, path);
			if (folder == null || !folder.folder) {
				c.json(404, failure("no-such-folder"));
				return;
			}
			c.json(success().put("id", model.putFile(folder, file.filename, file.bytes, Model.now()).id));
		}
	}

	private Map<String, Part> multipart() {
		Map<String, Part> parts = new HashMap<String, Part>();
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(c.header("Content-Type")));
		if (!m.find()) return parts;
		byte[] body = c.body;
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (at >= 0) {
			int start = at + delimiter.length - 2;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd >= 0 && headersEnd <= next) {
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
				Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if (name.find()) {
					Part part = new Part();
					part.filename = filename.find() ? filename.group(1) : null;
					part.bytes = Arrays.copyOfRange(body, Math.min(headersEnd + 4, next), next);
					parts.put(name.group(1), part);
				}
			}
			at = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- photos

	private Model.Account photoAccount(String accountId) {
		Model.Account a = model.account(c.user, accountId);
		return a != null && "photos".equals(a.provider.type) ? a : null;
	}

	void albums(String accountId) throws IOException, JSONException {
		Model.Account a = photoAccount(accountId);
		JSONArray list = new JSONArray();
		if (a == null) {
			c.json(404, list);
			return;
		}
		for (Model.Album album : a.albums) {
			list.put(new JSONObject().put("albumId", album.id).put("albumName", album.name)
					.put("thumbnail", album.photos.isEmpty() ? "" : imageUrl(album.photos.get(0), true))
					.put("path", "pd/me/photos/" + a.id + "/" + album.id));
		}
		c.json(list);
	}

	void photos(String accountId, String albumId) throws IOException, JSONException {
		Model.Account a = photoAccount(accountId);
		Model.Album album = a == null ? null : Model.album(a, albumId);
		JSONArray list = new JSONArray();
		if (album == null) {
			c.json(404, list);
			return;
		}
		for (Model.Photo p : album.photos) {
			list.put(new JSONObject().put("photoName", p.name).put("thumbnail", imageUrl(p, true))
					.put("photoURL", imageUrl(p, false)).put("albumId", p.id)
					.put("path", "pd/me/photos/" + a.id + "/" + album.id + "/" + p.id));
		}
		c.json(list);
	}

	/** "PHOTOID.jpg" or "PHOTOID_t.jpg" (its thumbnail, the same image). */
	void image(String name) throws IOException {
		Model.Photo p = model.photo(name.replace(".jpg", "").replace("_t", ""));
		if (p == null) c.text(404, "no such image");
		else c.send(200, "image/jpeg", p.bytes);
	}

	void deletePhoto() throws IOException, JSONException {
		JSONObject d = c.json().getJSONObject("photo");
		Model.Account a = photoAccount(d.optString("accountId"));
		Model.Photo p = a == null ? null : Model.photo(a, d.optString("photoId"));
		if (p == null) {
			c.json(404, failure("no-such-photo"));
			return;
		}
		p.album.photos.remove(p);
		c.json(success());
	}

	/** Copies each node's photo ("id": pd/me/photos/ACCOUNT/ALBUM/PHOTO) into its destination album. */
	void copyPhotos() throws IOException, JSONException {
		JSONArray nodes = c.json().getJSONArray("nodes");
		JSONArray answer = new JSONArray();
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			String[] s = Model.strip(node.optString("id")).split("/");
			Model.Account source = s.length == 5 ? photoAccount(s[2]) : null;
			Model.Photo p = source == null ? null : Model.photo(source, s[4]);
			Model.Account destination = photoAccount(node.optString("accountId"));
			Model.Album album = destination == null ? null : Model.album(destination, node.optString("albumId"));
			if (p == null || album == null) {
				c.json(new JSONArray().put(new JSONObject().put("error", p == null ? "no-such-photo" : "no-such-album")));
				return;
			}
			Model.Photo copy = model.putPhoto(album, p.name, p.caption, p.bytes, Model.now());
			answer.put(new JSONObject().put("id", "pd/me/photos/" + destination.id + "/" + album.id + "/" + copy.id)
					.put("name", copy.name));
		}
		c.json(answer);
	}

	// ---- search and recent content

	/** One thing an account holds: a document, a photo or a mail; haystack is the text a search looks in. */
	private static final class Hit {
		final Model.Account account;
		final String kind, id, name, summary, tags;
		final long date;
		String from = "", thumbnail = "", image = "", access = "", details = "", body = "", haystack;

		Hit(Model.Account account, String kind, String id, String name, String summary, String tags, long date) {
			this.account = account;
			this.kind = kind;
			this.id = id;
			this.name = name;
			this.summary = summary;
			this.tags = tags;
			this.date = date;
		}
	}

	private List<Hit> hits(List<String> types) {
		List<Hit> hits = new ArrayList<Hit>();
		for (Model.Account a : model.accounts(c.user.email)) {
			if ("docs".equals(a.provider.type) && types.contains("DOC")) documentHits(a, a.root, hits);
			if ("photos".equals(a.provider.type) && types.contains("MEDIA")) {
				for (Model.Album album : a.albums) {
					for (Model.Photo p : album.photos) {
						Hit h = new Hit(a, "1", p.id, p.name, p.caption, album.id + ";" + album.name, p.date);
						h.thumbnail = imageUrl(p, true);
						h.image = imageUrl(p, false);
						h.access = h.image;
						h.details = p.caption;
						h.haystack = p.name + " " + p.caption + " " + album.name;
						hits.add(h);
					}
				}
			}
			if ("email".equals(a.provider.type) && types.contains("EMAIL")) {
				for (Model.Message m : a.mailbox) {
					Hit h = new Hit(a, "6", m.uid, m.subject, summary(m.body), m.from + ";" + m.to, m.date);
					h.from = m.from;
					h.details = m.to;
					h.body = m.body;
					h.haystack = m.subject + " " + m.body + " " + m.from + " " + m.to;
					hits.add(h);
				}
			}
		}
		return hits;
	}

	private void documentHits(Model.Account a, Model.Node folder, List<Hit> hits) {
		for (Model.Node n : folder.children) {
			if (n.folder) {
				documentHits(a, n, hits);
				continue;
			}
			String tags = n.parent == a.root ? n.name : a.id + ";" + n.name + ";" + n.parent.id;
			Hit h = new Hit(a, "7", n.id, n.name, summary(text(n)), tags, n.date);
			h.access = downloadUrl(n);
			h.details = n.bytes.length + " bytes";
			h.haystack = n.name + " " + text(n);
			hits.add(h);
		}
	}

	/** "NOW", "NOW-1MONTH", "NOW-7DAYS"...; null when absent or not understood. */
	private static Long dateMath(String value) {
		Matcher m = DATE_MATH.matcher(String.valueOf(value));
		if (!m.matches()) return null;
		ZonedDateTime t = ZonedDateTime.now();
		if (m.group(1) != null) {
			int n = Integer.parseInt(m.group(1));
			t = m.group(2).equals("DAY") ? t.minusDays(n) : m.group(2).equals("MONTH") ? t.minusMonths(n) : t.minusYears(n);
		}
		return t.toInstant().toEpochMilli();
	}

	/**
	 * The user's documents, photos and mails of the asked types whose name or text holds every word
	 * of q, within fromDate..toDate, newest first. With textOnly: the recent content answer (counts,
	 * then rows of 15); otherwise rows of 12.
	 */
	void search() throws IOException, JSONException {
		List<Hit> hits = hits(Arrays.asList(String.valueOf(c.query.get("type")).split(";")));
		String[] words = c.query.containsKey("q") ? c.query.get("q").toLowerCase(Locale.US).trim().split("\\s+") : new String[0];
		Long from = dateMath(c.query.get("fromDate")), to = dateMath(c.query.get("toDate"));
		List<Hit> found = new ArrayList<Hit>();
		for (Hit h : hits) {
			boolean match = (from == null || h.date >= from) && (to == null || h.date <= to);
			for (String word : words)
				match &= h.haystack.toLowerCase(Locale.US).contains(word);
			if (match) found.add(h);
		}
		found.sort((x, y) -> Long.compare(y.date, x.date));
		int start = Math.min(number("start", 0), found.size());
		List<Hit> page = found.subList(start, Math.min(found.size(), start + number("rows", found.size())));

		JSONArray rows = new JSONArray();
		if (!c.query.containsKey("textOnly")) {
			for (Hit h : page) {
				String description = h.kind.equals("6") ? "<b>" + h.name + "</b><br><br>" + h.summary + "<br><br>" : h.name;
				rows.put(row(h.account.id + "." + h.id, String.valueOf(h.account.provider.uniqueId), h.account.displayName,
						h.kind, description, date(h.date), h.thumbnail, h.image, h.access, h.details, h.body, h.tags));
			}
			c.json(rows);
			return;
		}
		int photos = 0, documents = 0, mails = 0;
		for (Hit h : found) {
			if (h.kind.equals("1")) photos++;
			if (h.kind.equals("7")) documents++;
			if (h.kind.equals("6")) mails++;
		}
		for (Hit h : page) {
			rows.put(row(h.account.id + "." + h.id, String.valueOf(h.account.provider.uniqueId), h.account.id,
					h.account.displayName, h.kind, h.from, h.name, h.summary, h.access, date(h.date), h.thumbnail, h.image,
					"", "", h.kind.equals("1") ? h.account.id + ";" + h.tags : h.tags));
		}
		c.json(new JSONArray().put(new JSONObject().put("Photo", photos).put("Doc", documents).put("Email", mails)).put(rows));
	}

	private int number(String name, int otherwise) {
		try {
			return Integer.parseInt(c.query.get(name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static JSONArray row(String... cells) {
		JSONArray row = new JSONArray();
		for (String cell : cells)
			row.put(cell);
		return row;
	}

	// ---- mail and sharing

	void email(String accountId, String uid) throws IOException, JSONException {
		Model.Account a = model.account(c.user, accountId);
		int number = 0;
		Model.Message m = null;
		for (int i = 0; a != null && i < a.mailbox.size(); i++) {
			if (a.mailbox.get(i).uid.equals(uid)) {
				m = a.mailbox.get(i);
				number = i + 1;
			}
		}
		if (m == null) {
			// No such mail (gone from the mailbox): no mails, which the app tells as "no longer available".
			c.json(new JSONArray());
			return;
		}
		JSONArray attachments = new JSONArray();
		for (int i = 0; i < m.attachments.length(); i++) {
			JSONObject at = m.attachments.getJSONObject(i);
			attachments.put(new JSONObject().put("attachmentName", at.getString("name")).put("size", at.getInt("size"))
					.put("sizeText", (at.getInt("size") + 1023) / 1024 + " KB").put("attachmentIndex", i)
					.put("messageNumber", number));
		}
		c.json(new JSONArray().put(new JSONObject().put("sender", m.from).put("from", m.from).put("to", m.to)
				.put("cc", m.cc).put("date", new SimpleDateFormat("M/d/yy h:mm a", Locale.US).format(new Date(m.date)))
				.put("subject", m.subject).put("seen", m.seen).put("hasAttachment", attachments.length() > 0)
				.put("body", m.body).put("attachmentList", attachments)));
		m.seen = true;
	}

	void share() throws IOException, JSONException {
		JSONObject d = c.json();
		if (d.optString("to").trim().isEmpty()) {
			c.json(failure("no-recipient"));
			return;
		}
		String id = model.newSecret();
		model.shares.add(new Model.Share(id, c.user, d));
		c.json(success().put("shareId", id));
	}

	void sendPrivateComment() throws IOException, JSONException {
		JSONObject d = c.json();
		if (d.optString("to").trim().isEmpty()) {
			c.json(failure("no-recipient"));
			return;
		}
		model.send(new Model.Mail(d.getString("to"), d.optString("subject"), d.optString("body"), d.optString("replyto"),
				d.optString("fromName")));
		c.json(success());
	}
}
