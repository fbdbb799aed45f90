/*
 * Part of the ValtaRen server replacement, which stands in for the server that can't be had (see
 * ValtaRenStubServer): the session, user and provider account calls, and the stand-in OAuth sign-in
 * page of the providers with the vendor portal callback it leads to.
 */
package com.valtaren.stubserver;

import static com.valtaren.stubserver.ValtaRenStubServer.Call.success;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountCalls {
	private final Model model;
	private final ValtaRenStubServer.Call c;

	AccountCalls(Model model, ValtaRenStubServer.Call c) {
		this.model = model;
		this.c = c;
	}

	/** The login check: a new session cookie and the user's photo accounts. */
	void login() throws IOException, JSONException {
		String session = model.newSecret();
		model.sessions.put(session, c.user);
		c.exchange.getResponseHeaders().add("Set-Cookie", ValtaRenStubServer.SESSION_COOKIE + "=" + session + "; Path=/");
		JSONArray list = new JSONArray();
		for (Model.Account a : model.accounts(c.user.email)) {
			if ("photos".equals(a.provider.type)) {
				list.put(new JSONObject().put("id", a.id).put("name", a.displayName).put("type", a.provider.type)
						.put("uniqueProviderId", String.valueOf(a.provider.uniqueId)));
			}
		}
		c.json(list);
	}

	void userInfo() throws IOException, JSONException {
		Model.User u = c.user;
		c.json(new JSONObject().put("userInfo", new JSONObject().put("email", u.email).put("firstName", u.firstName)
				.put("lastName", u.lastName)));
	}

	/** The password and hint answer go out as held: the app sends them back when they are left unchanged. */
	void userSettings() throws IOException, JSONException {
		Model.User u = c.user;
		c.json(new JSONObject().put("data", new JSONObject().put("email", u.email).put("firstName", u.firstName)
				.put("lastName", u.lastName).put("password", u.password).put("primaryHintQuestion", u.hintQuestion)
				.put("primaryHintQuestionAnswer", u.hintAnswer).put("timeZone", u.timeZone)));
	}

	void editUserSettings() throws IOException, JSONException {
		JSONObject d = c.json().getJSONObject("userSettingsInfoData");
		String reason = refusal(d, c.user);
		if (reason != null) {
			c.text(400, reason);
			return;
		}
		String email = d.getString("email").trim();
		if (!c.user.email.equalsIgnoreCase(email)) model.changeEmail(c.user, email);
		fill(c.user, d);
		c.json(success());
	}

	void register() throws IOException, JSONException {
		JSONObject d = c.json();
		String reason = refusal(d, null);
		if (reason != null) {
			c.text(400, reason);
			return;
		}
		fill(model.addUser(d.getString("email").trim(), "", ""), d);
		c.json(success());
	}

	/** Why a registration or profile edit is refused, or null. */
	private String refusal(JSONObject d, Model.User self) {
		String email = d.optString("email").trim();
		if (email.isEmpty() || email.indexOf('@') < 1) return "A valid email address is required.";
		if (d.optString("password").isEmpty()) return "A password is required.";
		if (!d.optString("password").equals(d.optString("confirmPassword"))) return "The passwords do not match.";
		Model.User other = model.user(email);
		if (other != null && other != self) return "The email address " + email + " is already registered.";
		return null;
	}

	private static void fill(Model.User u, JSONObject d) {
		u.firstName = d.optString("firstName");
		u.lastName = d.optString("lastName");
		u.password = d.optString("password");
		u.hintQuestion = d.optString("primaryHintQuestion");
		u.hintAnswer = d.optString("primaryHintQuestionAnswer");
		u.timeZone = d.optString("timeZone");
	}

	void forgotPassword() throws IOException, JSONException {
		Model.User u = model.user(c.query.get("email"));
		if (u == null) {
			c.json(new JSONObject().put("msg", "CANNOT_FIND_USER_WITH_EMAI"));
			return;
		}
		u.password = model.newSecret().substring(0, 8);
		model.send(new Model.Mail(u.email, "Your new ValtaRen password",
				"Hello " + u.firstName + ",\n\nyour new password is: " + u.password + "\n", "", "ValtaRen"));
		c.json(new JSONObject().put("msg", "NEW_PASSWORD_WAS_SENT"));
	}

	void analyticsEvent() throws IOException, JSONException {
		JSONObject event = c.json();
		if (c.user != null) event.put("user", c.user.email);
		model.addAnalyticsEvent(event);
		c.json(success());
	}

	void providers() throws IOException, JSONException {
		JSONArray list = new JSONArray();
		for (Model.Provider p : model.providers) {
			list.put(new JSONObject().put("type", p.type).put("providerName", p.name).put("providerId", p.providerId)
					.put("displayName", p.displayName).put("authType", p.authType)
					.put("uniqueProviderId", String.valueOf(p.uniqueId)));
		}
		c.json(new JSONObject().put("providers", list));
	}

	void providerAccounts() throws IOException, JSONException {
		JSONArray list = new JSONArray();
		for (Model.Account a : model.accounts(c.user.email)) {
			list.put(new JSONObject().put("providerId", a.id).put("displayName", a.displayName)
					.put("type", a.provider.type).put("uniqueProviderId", String.valueOf(a.provider.uniqueId)));
		}
		c.json(success().put("providerAccounts", list));
	}

	void addProviderAccount() throws IOException, JSONException {
		JSONObject d = c.json().getJSONObject("providerAccountInfoData");
		Model.Provider p = null;
		for (Model.Provider candidate : model.providers)
			if (candidate.providerId == d.optInt("providerID")) p = candidate;
		String error = null;
		if (p == null) error = "unknown-provider";
		else if (model.accounts(c.user.email).size() >= c.user.accountLimit) error = "account-limit-exceeded";
		else if (p.authType == 0 && !d.optString("password").equals(d.optString("confirmPassword"))) error = "password-mismatch";
		if (error != null) {
			c.json(new JSONObject().put("error", error));
			return;
		}
		String name = d.optString("displayName").trim();
		Model.Account a = model.createAccount(c.user, p, name.isEmpty() ? p.displayName : name, p.authType == 0);
		d.remove("password");
		d.remove("confirmPassword");
		a.settings = d;
		JSONObject answer = new JSONObject().put("id", a.id).put("providerId", p.providerId).put("providerName", p.name);
		if (!a.signedIn) answer.put("redirectUrl", "/valtaren/rs/providerAccount/" + a.id + "/beginoauth");
		c.json(answer);
	}

	void renameProviderAccount() throws IOException, JSONException {
		JSONObject d = c.json().getJSONObject("providerAccountInfoData");
		Model.Account a = model.account(c.user, d.optString("id"));
		if (a == null) {
			noSuchAccount();
			return;
		}
		a.displayName = d.getString("displayName");
		c.json(success());
	}

	void removeProviderAccount() throws IOException, JSONException {
		Model.Account a = model.account(c.user, c.json().optString("id"));
		if (a == null) {
			noSuchAccount();
			return;
		}
		model.removeAccount(a);
		c.json(success());
	}

	private void noSuchAccount() throws IOException, JSONException {
		c.json(404, new JSONObject().put("success", false).put("error", "no-such-account"));
	}

	/** Where the provider's sign-in for the account starts: the stand-in sign-in page. */
	void beginOAuth(String accountId) throws IOException, JSONException {
		if (model.account(c.user, accountId) == null) {
			noSuchAccount();
			return;
		}
		c.json(success().put("redirectUrl", c.base + "valtaren/oauth/signin?account=" + accountId));
	}

	/** The stand-in for a provider's sign-in page: allowing access leads to the vendor portal callback. */
	void signInPage() throws IOException {
		Model.Account a = model.account(String.valueOf(c.query.get("account")));
		if (a == null) {
			c.text(404, "no such account");
			return;
		}
		c.html("<html><head><title>" + escape(a.provider.displayName) + " sign-in</title></head><body>"
				+ "<p>Allow ValtaRen to use your " + escape(a.provider.displayName) + " account "
				+ escape(a.displayName) + "?</p><p><a id=\"allow\" href=\"" + escape(model.oauthCallbackUrl(a.id))
				+ "\">Allow</a></p></body></html>");
	}

	/** The vendor portal callback: a code the sign-in page gave signs the account in. */
	void oauthCallback() throws IOException {
		String accountId = String.valueOf(c.query.get("account"));
		Model.Account a = model.account(accountId);
		String code = model.oauthCodes.get(accountId);
		if (a == null || code == null || !code.equals(c.query.get("code"))) {
			c.text(400, "invalid sign-in");
			return;
		}
		model.oauthCodes.remove(accountId);
		a.signedIn = true;
		c.html("<html><body><p>" + escape(a.displayName) + " is signed in.</p></body></html>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
