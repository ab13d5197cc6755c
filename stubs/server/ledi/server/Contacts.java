// Backend replacement (stands in for the app's backend service): the contact book.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;
import ledi.server.Store.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contacts and teams (contact tags) of each account, as MainTabActivity and the contact screens read them.
 * A contact: id, name, gender (0 女, 1 男), telephones and addresses (can_edit false for those of a friend's
 * account), tags [{id, name}], black_list [types], and for a Ledi account its account fields.
 */
final class Contacts {

	static final List<Row> contacts = new ArrayList<Row>();
	static final List<Row> tags = new ArrayList<Row>();

	static void routes(Router r) {
		r.add("GET", "/contacts(?:/delta)?", Contacts::delta);
		r.add("POST", "/contacts", q -> {
			Row row = new Row(q.account.id);
			row.f.put("id", Store.nextId("contact"));
			fill(q.account, row, q.m("contact"));
			contacts.add(row);
			return ok(out(row));
		});
		r.add("GET", "/contacts/(\\d+)", q -> ok(out(contact(q))));
		r.add("PUT|PATCH", "/contacts/(\\d+)", q -> {
			// one's own sender card (MyExpressEditActivity) is kept by Me
			if (q.seg(1).equals(String.valueOf(Store.<Map<String, Object>>cast(q.account.f.get("mine_contact")).get("id"))))
				return Me.saveMineContact(q);
			Row row = contact(q);
			fill(q.account, row, q.m("contact"));
			row.changed = Store.seconds();
			return ok(out(row));
		});
		r.add("DELETE", "/contacts/(\\d+)", q -> {
			Row row = contact(q);
			row.deleted = true;
			row.changed = Store.seconds();
			return ok(map("id", row.f.get("id")));
		});
		r.add("POST", "/contact_tags", q -> {
			Row tag = new Row(q.account.id);
			tag.f.putAll(map("id", 0, "name", null, "can_edit", true));
			return saveTag(q, tag);
		});
		r.add("PUT|PATCH", "/contact_tags/(\\d+)", q -> saveTag(q, tag(q)));
		r.add("DELETE", "/contact_tags/(\\d+)", q -> {
			Row tag = tag(q);
			tag.deleted = true;
			tag.changed = Store.seconds();
			List<Row> changed = members(q.account, tag, new ArrayList<Object>());
			return ok(map("timestamp", (int) Store.seconds(), "tags", List.of(out(tag)), "contacts", outs(changed)));
		});
	}

	/** Every account has the teams 朋友 and 快递 from the start; the contact screens keep them on top. */
	static List<Row> tagsOf(Store.Account a) {
		List<Row> mine = new ArrayList<Row>();
		for (Row row : tags)
			if (row.owner == a.id)
				mine.add(row);
		if (mine.isEmpty())
			for (String name : new String[] { "朋友", "快递" }) {
				Row row = new Row(a.id);
				row.f.putAll(map("id", Store.nextId("tag"), "name", name));
				tags.add(row);
				mine.add(row);
			}
		return mine;
	}

	/** What changed since the timestamp (seconds; 0 for the whole book), deletions marked is_deleted. */
	static Object delta(Req q) {
		long since = q.i("timestamp", 0);
		return ok(map("timestamp", (int) Store.seconds(), "tags", changed(tagsOf(q.account), q, since), "contacts",
				changed(contacts, q, since)));
	}

	private static List<Map<String, Object>> changed(List<Row> rows, Req q, long since) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Row row : rows)
			if (row.owner == q.account.id && row.changed >= since && (!row.deleted || since > 0))
				out.add(out(row));
		return out;
	}

	/** A row as the app reads it; a Ledi account's black_list is where the owner's black lists have it. */
	static Map<String, Object> out(Row row) {
		Map<String, Object> m = map();
		m.putAll(row.f);
		if (accountId(row) > 0) {
			List<Object> types = new ArrayList<Object>();
			for (int type = 0; type < 4; type++)
				if (BlackList.blocked(row.owner, accountId(row), type))
					types.add(type);
			m.put("black_list", types);
		}
		if (row.deleted)
			m.put("is_deleted", true);
		return m;
	}

	private static List<Map<String, Object>> outs(List<Row> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Row row : rows)
			out.add(out(row));
		return out;
	}

	static int accountId(Row row) {
		Object a = row.f.get("account");
		return a instanceof Map ? ((Number) ((Map<?, ?>) a).get("id")).intValue() : -1;
	}

	private static Row contact(Req q) {
		for (Row row : contacts)
			if (row.owner == q.account.id && !row.deleted && String.valueOf(row.f.get("id")).equals(q.seg(1)))
				return row;
		throw new Fail("联系人不存在");
	}

	private static Row tag(Req q) {
		for (Row row : tagsOf(q.account))
			if (!row.deleted && String.valueOf(row.f.get("id")).equals(q.seg(1))) {
				if (!Boolean.TRUE.equals(row.f.get("can_edit")))
					throw new Fail("默认群组不能修改");
				return row;
			}
		throw new Fail("群组不存在");
	}

	private static Row tagNamed(Account a, String name) {
		for (Row row : tagsOf(a))
			if (!row.deleted && name.equals(row.f.get("name")))
				return row;
		return null;
	}

	private static Map<String, Object> ref(Row tag) {
		return map("id", tag.f.get("id"), "name", tag.f.get("name"));
	}

	/** {"contact_tag": {name, contact_ids}}: the team's name and exactly these members. */
	private static Object saveTag(Req q, Row tag) {
		Map<String, Object> in = q.m("contact_tag");
		String name = String.valueOf(in.getOrDefault("name", "")).trim();
		if (name.isEmpty())
			throw new Fail("请填写群组名称");
		Row same = tagNamed(q.account, name);
		if (same != null && same != tag)
			throw new Fail("已有同名的群组");
		tag.f.put("name", name);
		tag.changed = Store.seconds();
		if (!tags.contains(tag)) {
			tag.f.put("id", Store.nextId("tag"));
			tags.add(tag);
		}
		Object ids = in.get("contact_ids");
		List<Row> changed = members(q.account, tag, ids instanceof List ? (List<?>) ids : new ArrayList<Object>());
		return ok(map("timestamp", (int) Store.seconds(), "tags", List.of(out(tag)), "contacts", outs(changed)));
	}

	/** Puts the team on the owner's contacts of the ids (all of them while it is deleted, off); answers the rows changed. */
	private static List<Row> members(Account a, Row tag, List<?> ids) {
		List<Row> changed = new ArrayList<Row>();
		for (Row row : contacts) {
			if (row.owner != a.id || row.deleted)
				continue;
			List<Object> refs = Store.cast(row.f.get("tags"));
			boolean was = refs.removeIf(t -> ((Map<?, ?>) t).get("id").equals(tag.f.get("id")));
			boolean in = !tag.deleted && ids.stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(row.f.get("id"))));
			if (in)
				refs.add(ref(tag));
			if (was || in) {
				row.changed = Store.seconds();
				changed.add(row);
			}
		}
		return changed;
	}

	/** The card's fields from the app's contact object; the read-only phones and addresses of an account stay. */
	private static void fill(Account a, Row row, Map<String, Object> in) {
		String name = String.valueOf(in.getOrDefault("name", "")).trim();
		if (name.isEmpty())
			throw new Fail("联络人姓名不能为空");
		Object gender = in.get("gender");
		row.f.put("name", name);
		row.f.put("gender", "女".equals(gender) || "0".equals(String.valueOf(gender)) ? 0 : 1);
		List<Object> tels = kept(row, "telephones"), addrs = kept(row, "addresses");
		for (Map<String, Object> t : maps(in.get("telephones")))
			if (!String.valueOf(t.getOrDefault("number", "")).trim().isEmpty())
				tels.add(map("type", type(t.get("type")), "number", String.valueOf(t.get("number")).trim(), "can_edit", true));
		for (Map<String, Object> m : maps(in.get("addresses"))) {
			Map<String, Object> addr = map("id", Store.nextId("address"), "type", type(m.get("type")));
			for (String k : new String[] { "province", "city", "district", "detail", "company", "zip_code", "addr" })
				addr.put(k, String.valueOf(m.getOrDefault(k, "")));
			addr.put("can_edit", true);
			addrs.add(addr);
		}
		List<Object> refs = new ArrayList<Object>();
		for (Object id : in.get("tags") instanceof List ? (List<?>) in.get("tags") : new ArrayList<Object>())
			for (Row tag : tagsOf(a))
				if (!tag.deleted && String.valueOf(tag.f.get("id")).equals(String.valueOf(id)))
					refs.add(ref(tag));
		row.f.put("telephones", tels);
		row.f.put("addresses", addrs);
		row.f.put("tags", refs);
		List<Object> black = new ArrayList<Object>();
		for (Object t : in.get("black_list") instanceof List ? (List<?>) in.get("black_list") : new ArrayList<Object>())
			if (String.valueOf(t).matches("[0-3]") && !black.contains(type(t)))
				black.add(type(t));
		row.f.put("black_list", black);
		int other = accountId(row);
		if (other > 0)
			for (int type = 0; type < 4; type++) {
				final int t = type;
				BlackList.entries.removeIf(e -> e[0] == a.id && e[1] == other && e[2] == t);
				if (black.contains(type))
					BlackList.entries.add(new int[] { a.id, other, type });
			}
	}

	private static List<Object> kept(Row row, String field) {
		List<Object> out = new ArrayList<Object>();
		if (row.f.get(field) instanceof List)
			for (Object o : (List<?>) row.f.get(field))
				if (Boolean.FALSE.equals(((Map<?, ?>) o).get("can_edit")))
					out.add(o);
		return out;
	}

	private static List<Map<String, Object>> maps(Object list) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (list instanceof List)
			for (Object o : (List<?>) list)
				if (o instanceof Map)
					out.add(Store.cast(o));
		return out;
	}

	/** A phone or address type as sent: 0 (电话, 家庭地址) or 1 (手机, 工作地址), a number or the shown text. */
	private static int type(Object v) {
		String s = String.valueOf(v);
		return s.equals("0") || s.equals("电话") || s.equals("家庭地址") ? 0 : s.matches("\\d") ? Integer.parseInt(s) : 1;
	}

	/** The owner's card of the other account, made when the two become friends, in 朋友 (and 快递 for a courier). */
	static void befriend(Account owner, Account other) {
		Row row = null;
		for (Row r : contacts)
			if (r.owner == owner.id && !r.deleted && accountId(r) == other.id)
				row = r;
		if (row == null) {
			row = new Row(owner.id);
			Map<String, Object> mine = Store.cast(other.f.get("mine_contact"));
			String name = other.str("realname");
			row.f.putAll(map("id", Store.nextId("contact"), "name", name == null || name.isEmpty() ? other.str("nickname") : name,
					"gender", mine.get("gender"),
					"telephones", new ArrayList<Object>(List.of(map("type", 1, "number", other.f.get("tel"), "can_edit", false))),
					"addresses", new ArrayList<Object>(), "tags", new ArrayList<Object>(), "black_list", new ArrayList<Object>()));
			Map<String, Object> account = map();
			for (String k : new String[] { "id", "username", "nickname", "realname", "avatar_thumb", "account_type", "tel",
					"easemob_uid" })
				account.put(k, other.f.get(k));
			account.put("point_level", other.f.getOrDefault("point_level", 0));
			row.f.put("account", account);
			contacts.add(row);
		}
		List<Object> refs = Store.cast(row.f.get("tags"));
		for (String team : Integer.valueOf(3).equals(other.f.get("account_type")) ? new String[] { "朋友", "快递" }
				: new String[] { "朋友" }) {
			Row tag = tagNamed(owner, team);
			if (tag != null && refs.stream().noneMatch(t -> ((Map<?, ?>) t).get("id").equals(tag.f.get("id"))))
				refs.add(ref(tag));
		}
		row.changed = Store.seconds();
	}
}
