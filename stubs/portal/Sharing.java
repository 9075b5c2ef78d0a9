/*
 * Stands in for the portal's sharing API: OAuth sign-in page, code and token exchange, the
 * version probe, portals/self, community/users, search, items with their thumbnails and data,
 * shareItems, folder delete and revokeToken (tests revoke a token with it). Accounts come from
 * accounts.txt beside this file; items and folders are the ones the story-map helper creates,
 * held in memory.
 */
package stubs.portal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.portal.PortalStandIn.Fault;
import stubs.portal.PortalStandIn.Req;

/**
 * Keeps the accounts read from the accounts file, the OAuth codes and tokens, and the items and
 * folders that the helper adds through newFolder and newItem. handle strips /sharing or
 * /sharing/rest and dispatches on the rest of the path. Reads of users, items and search check the
 * token through caller, and item reads also pass through visible.
 */
final class Sharing {

	static final String VERSION = "3.0";
	static final String NO_ITEM = "Item does not exist or is inaccessible.";
	static final String NO_PERMISSION = "You do not have permissions to access this resource or perform this operation.";

	static final class Account {
		String username, password, fullName, orgName, urlKey, role, orgId;
		long created;
	}

	static final class Item {
		String id, owner, folder, type, title, description, url, thumbnail, access = "private";
		List<String> tags = new ArrayList<String>();
		double[] extent;
		long created, modified;
		byte[] thumbnailImage;
		Object data;
	}

	static final class Folder {
		String id, owner, title;
	}

	/** A signed-in user's grant: the user and how long access tokens last. */
	private static final class Grant {
		final String user, redirectUri;
		final int seconds;

		Grant(String user, String redirectUri, int seconds) {
			this.user = user;
			this.redirectUri = redirectUri;
			this.seconds = seconds;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Grant> codes = new HashMap<String, Grant>();
	private final Map<String, Grant> refreshTokens = new HashMap<String, Grant>();
	private final Map<String, String> tokenUsers = new HashMap<String, String>();
	private final Map<String, Long> tokenExpiry = new HashMap<String, Long>();
	private final Map<String, Grant> tokenGrants = new HashMap<String, Grant>();
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
	private final FeatureServer features;

	/** Reads the accounts: user name | password | full name | organisation | urlKey | role. */
	Sharing(Path accountsFile, FeatureServer features) throws IOException {
		this.features = features;
		Map<String, String> orgIds = new HashMap<String, String>();
		for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			String[] f = Arrays.copyOf(line.split("\\|", -1), 6);
			Account a = new Account();
			a.username = f[0].trim();
			a.password = f[1].trim();
			a.fullName = f[2].trim();
			a.orgName = blankToNull(f[3]);
			a.urlKey = blankToNull(f[4]);
			a.role = blankToNull(f[5]);
			if (a.orgName != null) {
				if (!orgIds.containsKey(a.orgName))
					orgIds.put(a.orgName, PortalStandIn.newId().substring(0, 16));
				a.orgId = orgIds.get(a.orgName);
			}
			a.created = System.currentTimeMillis();
			accounts.put(a.username, a);
		}
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	Set<String> urlKeys() {
		Set<String> keys = new LinkedHashSet<String>();
		for (Account a : accounts.values())
			if (a.urlKey != null)
				keys.add(a.urlKey);
		return keys;
	}

	/** The account of the request's token; null without one; 498 for a token not issued or expired. */
	Account caller(Req r) {
		String token = r.param("token");
		if (token == null || token.isEmpty())
			return null;
		Long expiry = tokenExpiry.get(token);
		if (expiry == null || expiry < System.currentTimeMillis())
			throw new Fault(498, "Invalid token.");
		return accounts.get(tokenUsers.get(token));
	}

	void handle(Req r) throws IOException {
		String p = r.path.replaceAll("/+$", "");
		String sub = p.startsWith("/sharing/rest") ? p.substring("/sharing/rest".length()) : p.substring("/sharing".length());
		Matcher m;
		if (sub.isEmpty()) {
			caller(r);
			r.json(Collections.singletonMap("currentVersion", VERSION));
		} else if (sub.equals("/oauth2/authorize")) {
			authorize(r);
		} else if (sub.equals("/oauth2/approval")) {
			approval(r);
		} else if (sub.equals("/oauth2/token")) {
			token(r);
		} else if (sub.equals("/oauth2/revokeToken")) {
			revoke(r);
		} else if (sub.equals("/portals/self") || sub.equals("/accounts/self")) {
			r.json(self(caller(r)));
		} else if ((m = match("/community/users/([^/]+)", sub)) != null) {
			caller(r);
			Account a = accounts.get(m.group(1));
			if (a == null)
				throw new Fault(400, "User does not exist or is inaccessible.");
			r.json(user(a));
		} else if (sub.equals("/search")) {
			search(r);
		} else if ((m = match("/content/items/([^/]+)(/data|/info/(.+))?", sub)) != null) {
			Item i = visibleItem(m.group(1), caller(r));
			if (m.group(2) == null)
				r.json(item(i));
			else if (m.group(3) == null)
				r.json(i.data == null ? Collections.emptyMap() : i.data);
			else if (m.group(3).equals(i.thumbnail) && i.thumbnailImage != null)
				r.send(200, "image/png", i.thumbnailImage);
			else
				throw new Fault(400, "File does not exist or is inaccessible.");
		} else if ((m = match("/content/users/([^/]+)/shareItems", sub)) != null) {
			share(r, owner(r, m.group(1)));
		} else if ((m = match("/content/users/([^/]+)/([^/]+)/delete", sub)) != null) {
			deleteFolder(r, owner(r, m.group(1)), m.group(2));
		} else {
			r.send(404, "application/json", PortalStandIn.error(404, "Not found.").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Matcher match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.matches() ? m : null;
	}

	/** The caller, who must be the named user. */
	private Account owner(Req r, String username) {
		Account a = caller(r);
		if (a == null || !a.username.equals(username))
			throw new Fault(403, NO_PERMISSION);
		return a;
	}

	/** Public items, the caller's own, and items shared with the caller's organisation. */
	private boolean visible(Item i, Account a) {
		return "public".equals(i.access) || (a != null && (a.username.equals(i.owner)
				|| ("org".equals(i.access) && a.orgId != null && a.orgId.equals(accounts.get(i.owner).orgId))));
	}

	private Item visibleItem(String id, Account a) {
		Item i = items.get(id);
		if (i == null || !visible(i, a))
			throw new Fault(400, NO_ITEM);
		return i;
	}

	// ---- OAuth

	private void authorize(Req r) throws IOException {
		String clientId = r.param("client_id");
		// Any non-empty client_id is accepted, whereas the portal signs in only apps registered
		// under that id.
		if (clientId == null || clientId.isEmpty())
			throw new Fault(400, "Invalid client_id.");
		if (!"code".equals(r.param("response_type")))
			throw new Fault(400, "Unsupported response_type.");
		String redirect = r.param("redirect_uri") == null ? "urn:ietf:wg:oauth:2.0:oob" : r.param("redirect_uri");
		if (r.method.equals("POST")) {
			Account a = accounts.get(r.param("username"));
			if (a == null || !a.password.equals(r.param("password")))
				throw new Fault(400, "Invalid username or password.");
			int minutes = 120;
			try {
				minutes = Integer.parseInt(r.param("expiration"));
			} catch (NumberFormatException e) {
				// no expiration asked for
			}
			String code = PortalStandIn.newId();
			codes.put(code, new Grant(a.username, redirect, minutes * 60));
			r.redirect(r.base() + "/sharing/oauth2/approval?code=" + code);
			return;
		}
		StringBuilder page = new StringBuilder("<html><head><title>Sign In</title></head><body>")
				.append("<form method=\"post\" action=\"").append(escape(r.path)).append("\">");
		for (String name : new String[] { "client_id", "response_type", "redirect_uri", "expiration" })
			if (r.param(name) != null)
				page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(r.param(name))).append("\">");
		page.append("<label>Username <input type=\"text\" name=\"username\"></label>")
				.append("<label>Password <input type=\"password\" name=\"password\"></label>")
				.append("<input type=\"submit\" value=\"Sign In\"></form></body></html>");
		r.html(page.toString());
	}

	private void approval(Req r) throws IOException {
		String code = r.param("code");
		if (code == null || !codes.containsKey(code))
			throw new Fault(400, "Invalid authorization code.");
		r.html("<html><head><title>SUCCESS code=" + code + "</title></head><body>" + escape(code) + "</body></html>");
	}

	private void token(Req r) throws IOException {
		String grantType = r.param("grant_type");
		Grant g;
		String refresh;
		if ("authorization_code".equals(grantType)) {
			g = codes.remove(r.param("code") == null ? "" : r.param("code"));
			String redirect = r.param("redirect_uri");
			if (g == null || (redirect != null && !redirect.equals(g.redirectUri)))
				throw new Fault(400, "Invalid authorization code.");
			refresh = PortalStandIn.newId();
			refreshTokens.put(refresh, g);
		} else if ("refresh_token".equals(grantType)) {
			refresh = r.param("refresh_token");
			// Codes and refresh tokens here never expire; a refresh token stays valid until it is
			// revoked, unlike the portal's, which last only a limited time.
			g = refresh == null ? null : refreshTokens.get(refresh);
			if (g == null)
				throw new Fault(400, "Invalid refresh_token.");
		} else {
			throw new Fault(400, "Unsupported grant_type.");
		}
		String token = PortalStandIn.newId();
		tokenUsers.put(token, g.user);
		tokenExpiry.put(token, System.currentTimeMillis() + g.seconds * 1000L);
		tokenGrants.put(token, g);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("access_token", token);
		m.put("token_type", "bearer");
		m.put("expires_in", g.seconds);
		m.put("refresh_token", refresh);
		m.put("username", g.user);
		m.put("ssl", false);
		r.json(m);
	}

	/** Revokes auth_token: a refresh token with the access tokens issued under it, or one access token. */
	private void revoke(Req r) throws IOException {
		String t = r.param("auth_token") == null ? "" : r.param("auth_token");
		Grant g = refreshTokens.remove(t);
		if (g == null && tokenExpiry.remove(t) == null)
			throw new Fault(400, "Invalid token.");
		if (g != null)
			for (Map.Entry<String, Grant> e : tokenGrants.entrySet())
				if (e.getValue() == g)
					tokenExpiry.remove(e.getKey());
		r.json(Collections.singletonMap("success", true));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- portal, users

	private Map<String, Object> self(Account a) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (a != null && a.orgId != null) {
			m.put("id", a.orgId);
			m.put("name", a.orgName);
			m.put("urlKey", a.urlKey);
		}
		m.put("access", "public");
		m.put("allSSL", false);
		m.put("isPortal", false);
		m.put("supportsOAuth", true);
		m.put("canSharePublic", true);
		m.put("canSearchPublic", true);
		m.put("currentVersion", VERSION);
		if (a != null)
			m.put("user", user(a));
		return m;
	}

	private static Map<String, Object> user(Account a) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("username", a.username);
		m.put("fullName", a.fullName);
		if (a.role != null)
			m.put("role", a.role);
		if (a.orgId != null)
			m.put("orgId", a.orgId);
		m.put("access", a.orgId != null ? "org" : "public");
		m.put("created", a.created);
		m.put("modified", a.created);
		m.put("groups", Collections.emptyList());
		m.put("tags", Collections.emptyList());
		return m;
	}

	// ---- items

	Folder newFolder(Account owner, String title) {
		Folder f = new Folder();
		f.id = PortalStandIn.newId();
		f.owner = owner.username;
		f.title = title;
		folders.put(f.id, f);
		return f;
	}

	Item newItem(Account owner, Folder folder, String type, String title, String description) {
		Item i = new Item();
		i.id = PortalStandIn.newId();
		i.owner = owner.username;
		i.folder = folder.id;
		i.type = type;
		i.title = title;
		i.description = description;
		i.created = i.modified = System.currentTimeMillis();
		items.put(i.id, i);
		return i;
	}

	private static Map<String, Object> item(Item i) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", i.id);
		m.put("owner", i.owner);
		m.put("ownerFolder", i.folder);
		m.put("title", i.title);
		m.put("type", i.type);
		m.put("description", i.description);
		m.put("created", i.created);
		m.put("modified", i.modified);
		m.put("tags", i.tags);
		m.put("thumbnail", i.thumbnail);
		m.put("access", i.access);
		m.put("url", i.url);
		m.put("extent", i.extent == null ? null
				: Arrays.asList(Arrays.asList(i.extent[0], i.extent[1]), Arrays.asList(i.extent[2], i.extent[3])));
		m.put("typeKeywords", Collections.emptyList());
		return m;
	}

	private void search(Req r) throws IOException {
		Account a = caller(r);
		String q = r.param("q");
		List<Item> hits = new ArrayList<Item>();
		for (Item i : items.values())
			if (visible(i, a) && matches(q, i))
				hits.add(i);
		String field = r.param("sortField") == null ? "" : r.param("sortField").toLowerCase();
		// Only title, created and modified sort the hits. Any other sortField, including owner or
		// type, which the portal also sorts by, leaves the hits in the order the items were
		// created.
		Comparator<Item> order = field.equals("title") ? Comparator.comparing((Item i) -> i.title.toLowerCase())
				: field.equals("created") ? Comparator.comparingLong((Item i) -> i.created)
				: field.equals("modified") ? Comparator.comparingLong((Item i) -> i.modified) : null;
		if (order != null)
			hits.sort("desc".equalsIgnoreCase(r.param("sortOrder")) ? order.reversed() : order);
		// num has no upper limit here, while the portal caps a page of search results at 100.
		int start = number(r.param("start"), 1), num = number(r.param("num"), 10);
		List<Object> results = new ArrayList<Object>();
		for (int k = start - 1; k >= 0 && k < hits.size() && k < start - 1 + num; k++)
			results.add(item(hits.get(k)));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("query", q);
		m.put("total", hits.size());
		m.put("start", start);
		m.put("num", num);
		m.put("nextStart", start - 1 + num < hits.size() ? start + num : -1);
		m.put("results", results);
		r.json(m);
	}

	private static int number(String s, int fallback) {
		try {
			return s == null ? fallback : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Clauses joined by AND must all hold; within a clause, terms split by commas or OR need one
	 * to hold, and a term without "field:" takes the field of the term before it.
	 */
	static boolean matches(String q, Item i) {
		if (q == null || q.trim().isEmpty())
			return true;
		for (String clause : q.split("\\s+AND\\s+")) {
			String field = null;
			boolean any = false;
			for (String term : clause.replaceAll("[()]", "").split(",|\\s+OR\\s+")) {
				term = term.trim();
				int colon = term.indexOf(':');
				if (colon > 0 && term.substring(0, colon).matches("\\w+")) {
					field = term.substring(0, colon).toLowerCase();
					term = term.substring(colon + 1);
				}
				any |= hit(i, field, term.replace("\"", "").trim().toLowerCase());
			}
			if (!any)
				return false;
		}
		return true;
	}

	private static boolean hit(Item i, String field, String v) {
		if (field == null)
			return contains(i.title, v) || contains(i.description, v) || hasTag(i, v);
		// Only these six fields are understood and any other field never matches, whereas the
		// portal's query syntax also covers more fields, wildcards and NOT.
		switch (field) {
		case "owner":
			return v.equalsIgnoreCase(i.owner);
		case "id":
			return v.equalsIgnoreCase(i.id);
		case "type":
			return v.equalsIgnoreCase(i.type);
		case "tags":
			return hasTag(i, v);
		case "title":
			return contains(i.title, v);
		case "access":
			return v.equalsIgnoreCase(i.access);
		default:
			return false;
		}
	}

	private static boolean contains(String s, String v) {
		return s != null && s.toLowerCase().contains(v);
	}

	private static boolean hasTag(Item i, String v) {
		for (String t : i.tags)
			if (t.equalsIgnoreCase(v))
				return true;
		return false;
	}

	// ---- sharing, delete

	private void share(Req r, Account a) throws IOException {
		// A groups parameter is ignored: only everyone, org and account set the level, while the
		// portal also shares items with the groups it names.
		String level = "true".equals(r.param("everyone")) ? "public"
				: "true".equals(r.param("org")) || "true".equals(r.param("account")) ? "org" : "private";
		List<Object> results = new ArrayList<Object>();
		String ids = r.param("items") == null ? "" : r.param("items");
		for (String id : ids.split(",")) {
			if (id.isEmpty())
				continue;
			Item i = items.get(id);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("itemId", id);
			if (i == null || !i.owner.equals(a.username)) {
				m.put("success", false);
				m.put("error", PortalStandIn.errorOf(400, NO_ITEM));
			} else {
				i.access = level;
				m.put("success", true);
				m.put("notSharedWith", Collections.emptyList());
			}
			results.add(m);
		}
		r.json(Collections.singletonMap("results", results));
	}

	private void deleteFolder(Req r, Account a, String folderId) throws IOException {
		Folder f = folders.get(folderId);
		if (f == null || !f.owner.equals(a.username))
			throw new Fault(400, "Folder does not exist or is inaccessible.");
		folders.remove(f.id);
		for (Item i : new ArrayList<Item>(items.values())) {
			if (f.id.equals(i.folder)) {
				items.remove(i.id);
				if (i.url != null)
					features.remove(i.url);
			}
		}
		Map<String, Object> folder = new LinkedHashMap<String, Object>();
		folder.put("username", f.owner);
		folder.put("id", f.id);
		folder.put("title", f.title);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("success", true);
		m.put("folder", folder);
		r.json(m);
	}
}
