// Backend replacement (stands in for the app's backend service): the data it keeps in memory.
package ledi.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Accounts, tokens, sent codes and uploaded files. Requests are handled one at a time under the Store lock. */
final class Store {

	static final String IMG_HOST = "http://img.sudalink.example";
	static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * An account. f holds the fields the app reads (id, username, tel, nickname, account_type ...),
	 * written out as they are; the rest stays on the server.
	 */
	static final class Account {
		final int id;
		final Map<String, Object> f = new LinkedHashMap<String, Object>();
		String password, udid, inviteCode;
		final Map<String, Object> settings = new LinkedHashMap<String, Object>();
		Double lng, lat;
		String locatedAt;

		Account(int id) {
			this.id = id;
		}

		String str(String name) {
			Object v = f.get(name);
			return v == null ? null : v.toString();
		}
	}

	static final class Upload {
		final String name, type;
		final byte[] data;

		Upload(String name, String type, byte[] data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	/** A stored item of an account (a contact, a team ...): its fields, when it changed, whether it is deleted. */
	static final class Row {
		final int owner;
		final Map<String, Object> f = new LinkedHashMap<String, Object>();
		long changed = seconds();
		boolean deleted;

		Row(int owner) {
			this.owner = owner;
		}
	}

	/** top/untop/quiet/unquiet of a listed item for an account: adds it to or takes it from the set. */
	static void mark(String op, Set<Integer> toped, Set<Integer> quiet, int account) {
		Set<Integer> set = op.endsWith("top") ? toped : quiet;
		if (op.startsWith("un"))
			set.remove(account);
		else
			set.add(account);
	}

	static long seconds() {
		return System.currentTimeMillis() / 1000;
	}

	static final List<Account> accounts = new ArrayList<Account>();
	static final Map<String, Account> tokens = new HashMap<String, Account>();
	/** The last code sent to each phone number. */
	static final Map<String, String> codes = new HashMap<String, String>();
	static final Map<String, Upload> files = new HashMap<String, Upload>();
	private static final Map<String, Integer> lastIds = new HashMap<String, Integer>();

	/** The next id of a kind of record ("account", "contact" ...), from 1. */
	static int nextId(String kind) {
		int id = lastIds.getOrDefault(kind, 0) + 1;
		lastIds.put(kind, id);
		return id;
	}

	static Account byTel(String tel) {
		for (Account a : accounts)
			if (tel != null && tel.equals(a.str("tel")))
				return a;
		return null;
	}

	/** The account of a phone number or of a Ledi id (username). */
	static Account byId(int id) {
		for (Account a : accounts)
			if (a.id == id)
				return a;
		return null;
	}

	static Account byLogin(String name) {
		Account a = byTel(name);
		if (a == null)
			for (Account b : accounts)
				if (name != null && name.equals(b.str("username")))
					return b;
		return a;
	}

	static String newToken(Account a) {
		String t = hex(20);
		tokens.put(t, a);
		return t;
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	/** Keeps an upload and gives the http URL it is served under. */
	static String keep(Upload u) {
		String ext = u.name.contains(".") ? u.name.substring(u.name.lastIndexOf('.')) : "";
		String name = "f" + nextId("file") + ext;
		files.put(name, u);
		return IMG_HOST + "/uploads/" + name;
	}

	static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'");
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return f.format(d);
	}

	static String now() {
		return date(new Date());
	}

	/** A map of the given key/value pairs, in order. */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static <T> T cast(Object o) {
		return (T) o;
	}
}
