// Backend replacement (stands in for the app's backend service): requests (appointments) and the people around.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Requests as RequestNewActivity sends them ({"appointment":{...}}) and as ReqList/ReqDetail read
 * them: the sender sees request_to, each receiver request_from. response_status as ReqDataAdapter
 * draws it: 0 open, 1 responded, 2 cancelled, 3 expired, 4 refused. Who is around comes from the
 * positions /arround/locate keeps on the accounts.
 */
final class Appointments {

	static final int PAGE = 10;

	static final class Appt {
		final int id = Store.nextId("appointment");
		final int owner;
		final Map<String, Object> in;
		final List<Integer> to = new ArrayList<Integer>();
		final String createdAt = Store.now();
		final long expires;
		int status;
		Integer responder;
		final Set<Integer> refused = new HashSet<Integer>(), read = new HashSet<Integer>(),
				toped = new HashSet<Integer>(), quiet = new HashSet<Integer>(), deleted = new HashSet<Integer>();

		Appt(int owner, Map<String, Object> in, int minutes) {
			this.owner = owner;
			this.in = in;
			expires = System.currentTimeMillis() + minutes * 60000L;
		}
	}

	static final List<Appt> appts = new ArrayList<Appt>();

	static void routes(Router r) {
		r.add("POST", "/appointments", Appointments::create);
		r.add("GET", "/appointments/(received|sended)", Appointments::list);
		r.add("GET", "/appointments/(\\d+)", q -> {
			Appt o = mine(q);
			o.read.add(q.account.id);
			return ok(detail(o, q.account));
		});
		r.add("DELETE", "/appointments/(\\d+)", q -> {
			Appt o = mine(q);
			o.deleted.add(q.account.id);
			return ok(map("id", o.id));
		});
		r.add("POST|PUT", "/appointments/(\\d+)/(respond|refuse|cancel)", Appointments::answer);
		r.add("POST|PUT", "/appointments/(\\d+)/(top|untop|quiet|unquiet)", q -> {
			Appt o = mine(q);
			Store.mark(q.seg(2), o.toped, o.quiet, q.account.id);
			return ok(row(o, q.account));
		});
		r.add("GET", "/arround", Appointments::around);
	}

	static Object create(Req q) {
		Map<String, Object> in = q.m("appointment");
		List<?> ids = in.get("request_account_ids") instanceof List ? (List<?>) in.get("request_account_ids") : List.of();
		if (ids.isEmpty())
			throw new Fail("请至少选择一个请求对象");
		if (Express.text(in.get("description")).trim().isEmpty())
			throw new Fail("请填写请求内容");
		int minutes = Express.integer(in.get("expires_in"), 0);
		if (minutes <= 0)
			throw new Fail("请选择有效时间");
		Appt o = new Appt(q.account.id, in, minutes);
		for (Object id : ids) {
			Account a = Store.byId(Express.integer(id, -1));
			if (a == null)
				throw new Fail("请求对象不存在");
			if (a == q.account)
				throw new Fail("不能向自己发送请求");
			if (!o.to.contains(a.id))
				o.to.add(a.id);
		}
		appts.add(o);
		for (int id : o.to)
			Notices.note(id, "new_appt");
		return ok(detail(o, q.account));
	}

	/** The caller's received or sent requests, pinned first, newest first, PAGE a page. */
	static Object list(Req q) {
		boolean sent = q.seg(1).equals("sended");
		int me = q.account.id, page = Math.max(1, q.i("page", 1));
		List<Appt> mine = new ArrayList<Appt>();
		for (Appt o : appts)
			// requests from an account on the receiver's request black list (type 0) do not reach it
			if (!o.deleted.contains(me) && (sent ? o.owner == me : o.to.contains(me) && !BlackList.blocked(me, o.owner, 0)))
				mine.add(o);
		mine.sort(Comparator.comparing((Appt o) -> !o.toped.contains(me)).thenComparing(o -> -o.id));
		List<Object> out = new ArrayList<Object>();
		for (int i = (page - 1) * PAGE; i < Math.min(mine.size(), page * PAGE); i++)
			out.add(row(mine.get(i), q.account));
		return ok(out);
	}

	/** respond or refuse by a receiver, cancel by the sender, while the request is open. */
	static Object answer(Req q) {
		Appt o = mine(q);
		Account a = q.account;
		String op = q.seg(2);
		if (op.equals("cancel") != (o.owner == a.id))
			throw new Fail(o.owner == a.id ? "不能响应自己的请求" : "只有请求人可以撤销");
		int status = status(o, a);
		if (status != 0)
			throw new Fail(new String[] { "", "该请求已被响应", "该请求已撤销", "该请求已过期", "该请求已拒绝" }[status]);
		if (op.equals("respond")) {
			o.status = 1;
			o.responder = a.id;
		} else if (op.equals("cancel"))
			o.status = 2;
		else
			o.refused.add(a.id);
		return ok(row(o, a));
	}

	static int status(Appt o, Account a) {
		if (o.status != 0)
			return o.status;
		if (o.owner == a.id ? o.refused.containsAll(o.to) : o.refused.contains(a.id))
			return 4;
		return System.currentTimeMillis() > o.expires ? 3 : 0;
	}

	static Appt mine(Req q) {
		int id = Integer.parseInt(q.seg(1)), me = q.account.id;
		for (Appt o : appts)
			if (o.id == id && (o.owner == me || o.to.contains(me)) && !o.deleted.contains(me))
				return o;
		throw new Fail("该请求不存在");
	}

	/** A list row (ReqList) for the account. */
	static Map<String, Object> row(Appt o, Account a) {
		boolean sent = o.owner == a.id;
		Integer other = sent ? o.responder : (Integer) o.owner;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		Map<String, Object> m = map("id", o.id, "created_at", o.createdAt, "expires_at", f.format(new Date(o.expires)),
				"request_type", Express.integer(o.in.get("request_type"), 0), "description",
				Express.text(o.in.get("description")), "response_status", status(o, a), "read_status",
				sent || o.read.contains(a.id) ? 1 : 0, "is_toped", o.toped.contains(a.id), "is_quiet",
				o.quiet.contains(a.id), "is_black", other != null && BlackList.blocked(a.id, other, 0));
		if (o.responder != null)
			m.put("response_account", person(Store.byId(o.responder)));
		if (sent) {
			List<Object> accounts = new ArrayList<Object>();
			for (int id : o.to)
				accounts.add(person(Store.byId(id)));
			Map<String, Object> to = map("type", o.in.get("distance") == null ? 2 : 3, "accounts", accounts,
					"accounts_count", accounts.size());
			if (o.in.get("distance") != null) {
				Map<String, Object> c = map();
				for (String k : new String[] { "distance", "identity", "star_level", "gender" })
					if (o.in.get(k) != null)
						c.put(k, o.in.get(k));
				to.put("conditions", c);
			}
			m.put("request_to", to);
		} else
			m.put("request_from", person(Store.byId(o.owner)));
		return m;
	}

	/** The whole request (ReqDetail): the row, postage, take address, position and linked express orders. */
	static Map<String, Object> detail(Appt o, Account a) {
		Map<String, Object> m = row(o, a);
		m.put("postage", o.in.get("postage") == null ? 0 : o.in.get("postage"));
		for (String k : new String[] { "take_address", "coordinate" })
			if (o.in.get(k) != null)
				m.put(k, o.in.get(k));
		List<Object> express = new ArrayList<Object>();
		Object ids = o.in.get("express_order_ids");
		for (Express.Order e : Express.orders)
			if (ids instanceof List && ((List<?>) ids).contains((long) e.id) && e.boxes.containsKey(o.owner))
				express.add(Express.brief(e, Store.byId(o.owner)));
		m.put("express_orders", express);
		return m;
	}

	/** An account as the request and around screens read it (LediAccount). */
	static Map<String, Object> person(Account a) {
		return map("id", a.id, "nickname", a.f.get("nickname"), "username", a.f.get("username"), "avatar_thumb",
				a.f.get("avatar_thumb"), "account_type", a.f.get("account_type"), "tel", a.f.get("tel"), "easemob_uid",
				a.f.get("easemob_uid"), "gender", gender(a), "point_level", a.f.getOrDefault("point_level", 0));
	}

	static int gender(Account a) {
		Object g = a.f.containsKey("gender") ? a.f.get("gender") : ((Map<?, ?>) a.f.get("mine_contact")).get("gender");
		return Express.integer(g, -1);
	}

	/**
	 * Accounts with a reported position within distance metres of the caller's (none before the
	 * caller has reported one), nearest first, filtered by identity (account types, comma
	 * separated), star_level (at least) and gender. No express sites are kept: express_sites is empty.
	 */
	static Object around(Req q) {
		Account me = q.account;
		int distance = q.i("distance", 1000), star = q.i("star_level", -1), gender = q.i("gender", -1);
		List<String> identity = Arrays.asList(q.s("identity", "").split(","));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Account a : Store.accounts) {
			if (a == me || a.lat == null || me.lat == null)
				continue;
			long d = Math.round(meters(me.lat, me.lng, a.lat, a.lng));
			if (d > distance || !identity.get(0).isEmpty() && !identity.contains(String.valueOf(a.f.get("account_type")))
					|| Express.integer(a.f.getOrDefault("point_level", 0), 0) < star || gender >= 0 && gender(a) != gender)
				continue;
			Map<String, Object> m = person(a);
			m.putAll(map("distance", d, "coordinate", Arrays.asList(a.lng, a.lat), "tel_call", a.f.get("tel"), "tel_msg",
					a.f.get("tel")));
			out.add(m);
		}
		out.sort(Comparator.comparing(m -> (Long) m.get("distance")));
		return ok(map("accounts", out, "express_sites", List.of()));
	}

	/** Great-circle distance in metres. */
	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
