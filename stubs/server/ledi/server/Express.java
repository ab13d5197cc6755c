// Backend replacement (stands in for the app's backend service): express orders and logistics.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Express orders as the express screens send and read them. Each order sits in a box of every
 * account that has it (0 sending, 1 sended, 2 receiving, 3 received); once sent, it also lands in
 * the receiving box of the account whose phone the receiver has. Each waybill (company and code)
 * keeps its logistics state and steps, added as its orders are created, sent and received.
 */
final class Express {

	static final String[] BOXES = { "sending", "sended", "receiving", "received" };
	static final int PAGE = 10;

	static final class Order {
		final int id = Store.nextId("express_order");
		final int owner;
		String code = "", paper = "", createdAt = Store.now();
		int company = -1;
		Map<String, Object> sender = map(), receiver = map(), goods = map(), pay = map();
		final Map<Integer, Integer> boxes = new HashMap<Integer, Integer>();
		final Set<Integer> toped = new HashSet<Integer>(), quiet = new HashSet<Integer>();

		Order(int owner) {
			this.owner = owner;
		}
	}

	static final class Waybill {
		int state;
		final List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
	}

	static final List<Order> orders = new ArrayList<Order>();
	static final Map<String, Waybill> waybills = new HashMap<String, Waybill>();
	/** account id, company id, code: who asked to be told when a waybill has news; the answer lists the caller's */
	static final List<Object[]> notices = new ArrayList<Object[]>();

	static void routes(Router r) {
		r.add("POST", "/express_orders", Express::create);
		r.add("GET", "/express_orders/(sending|sended|receiving|received)", Express::box);
		r.add("GET", "/express_orders/(\\d+)", q -> ok(detail(mine(q), q.account)));
		r.add("PUT", "/express_orders/(\\d+)", Express::modify);
		r.add("DELETE", "/express_orders/(\\d+)", q -> {
			Order o = mine(q);
			o.boxes.remove(q.account.id);
			if (o.boxes.isEmpty())
				orders.remove(o);
			return ok(map("id", o.id));
		});
		r.add("POST|PUT", "/express_orders/(\\d+)/(top|untop|quiet|unquiet)", q -> {
			Order o = mine(q);
			Store.mark(q.seg(2), o.toped, o.quiet, q.account.id);
			return ok(brief(o, q.account));
		});
		r.add("PUT|POST", "/express_orders/(\\d+)/to_sended", q -> move(mine(q), q.account, 0));
		r.add("PUT|POST", "/express_orders/(\\d+)/to_received", q -> move(mine(q), q.account, 2));
		r.add("GET", "/express_companies/query", Express::companies);
		r.add("GET", "/logistics/query", Express::logistics);
		r.add("POST|PUT|GET", "/logistics/need_notify", q -> {
			String code = q.s("express_code");
			if (code == null)
				throw new Fail("请填写单号");
			notices.add(new Object[] { q.account.id, q.i("express_company_id", -1), code });
			List<Object> watched = new ArrayList<Object>();
			for (Object[] n : notices)
				if (n[0].equals(q.account.id))
					watched.add(n[2]);
			return ok(map("express_code", code, "express_company_id", q.i("express_company_id", -1), "watched", watched));
		});
	}

	/** A new order from ExpressDetailActivity (multipart, files as uploaded) or a batch scan (JSON). */
	static Object create(Req q) {
		Map<String, Object> in = q.m("express_order");
		int state = integer(in.get("state"), -1);
		if (state < 0 || state > 3)
			throw new Fail("请选择收发箱");
		Order o = new Order(q.account.id);
		fill(o, in, q);
		if (o.code.isEmpty() && text(o.sender.get("name")).isEmpty() && text(o.receiver.get("name")).isEmpty())
			throw new Fail("收发信息不能为空");
		for (Order other : orders)
			if (!o.code.isEmpty() && other.code.equals(o.code) && other.boxes.containsKey(q.account.id)
					&& (o.company == -1 || other.company == -1 || other.company == o.company))
				throw new Fail("单号" + o.code + "已在您的收发中");
		o.boxes.put(q.account.id, state);
		orders.add(o);
		step(o, 1, "快件信息已登记，等待发出");
		if (state == 1)
			sent(o);
		if (state == 3)
			step(o, 3, "快件已签收");
		return ok("list".equals(q.s("render")) ? brief(o, q.account) : detail(o, q.account));
	}

	/** Takes over what the app sent: waybill, parties, goods, payment and the uploaded pictures. */
	static void fill(Order o, Map<String, Object> in, Req q) {
		if (in.get("express_code") != null)
			o.code = text(in.get("express_code")).trim();
		if (in.get("express_company_id") != null) {
			o.company = integer(in.get("express_company_id"), -1);
			if (o.company != -1)
				Companies.byId(o.company);
		}
		if (q.files.containsKey("express_order[express_paper]"))
			o.paper = Store.keep(q.files.get("express_order[express_paper]"));
		if (in.get("sender_info") != null || in.get("sender_tels") != null || in.get("sender_addr") != null)
			o.sender = party(in, "sender");
		if (in.get("receiver_info") != null || in.get("receiver_tels") != null || in.get("receiver_addr") != null)
			o.receiver = party(in, "receiver");
		if (in.get("goods") instanceof Map) {
			Map<String, Object> g = Store.cast(in.get("goods")), goods = map();
			if (g.get("content") != null)
				goods.put("content", text(g.get("content")));
			if (g.get("weight") != null)
				goods.put("weight", Double.parseDouble(text(g.get("weight"))));
			if (g.get("quantity") != null)
				goods.put("quantity", integer(g.get("quantity"), 0));
			if (g.get("size") instanceof Map) {
				Map<String, Object> s = Store.cast(g.get("size"));
				goods.put("size", map("length", text(s.get("length")), "width", text(s.get("width")), "height",
						text(s.get("height"))));
			}
			o.goods = goods;
		}
		List<Object> pictures = new ArrayList<Object>();
		for (Map.Entry<String, Store.Upload> f : q.files.entrySet())
			if (f.getKey().startsWith("express_order[goods][pictures]"))
				pictures.add(map("url", Store.keep(f.getValue())));
		if (!pictures.isEmpty())
			o.goods.put("pictures", pictures);
		for (String k : new String[] { "payer", "payment" })
			if (in.get(k) != null)
				o.pay.put(k, integer(in.get(k), -1));
	}

	/** One side as sent: name, gender, phones (type, number) and address. */
	static Map<String, Object> party(Map<String, Object> in, String side) {
		Map<String, Object> info = sub(in, side + "_info"), p = map("name", text(info.get("name")));
		if (info.get("gender") != null)
			p.put("gender", integer(info.get("gender"), 1));
		List<Object> tels = new ArrayList<Object>();
		Object t = in.get(side + "_tels");
		// phones come as a list: JSON, or form fields "x_tels[][number]"
		for (Object tel : t instanceof List ? (List<?>) t : List.of()) {
			Map<String, Object> m = Store.cast(tel);
			tels.add(map("type", integer(m.get("type"), 1), "number", text(m.get("number"))));
		}
		p.put("tels", tels);
		Map<String, Object> a = sub(in, side + "_addr"), addr = map();
		for (String k : new String[] { "addr", "province", "city", "district", "detail", "company", "zip_code" })
			addr.put(k, text(a.get(k)));
		addr.put("type", integer(a.get("type"), 1));
		p.put("address", addr);
		return p;
	}

	static Object modify(Req q) {
		Order o = mine(q);
		String code = o.code;
		int company = o.company;
		fill(o, q.m("express_order"), q);
		if (!o.code.equals(code) || o.company != company)
			step(o, 1, "快件信息已登记，等待发出");
		return ok(detail(o, q.account));
	}

	/** to_sended (from the sending box) or to_received (from the receiving box). */
	static Object move(Order o, Account a, int from) {
		if (o.boxes.get(a.id) != from)
			throw new Fail(from == 0 ? "只有待发的收发可以转入已发" : "只有待收的收发可以签收");
		o.boxes.put(a.id, from + 1);
		// parcels sent count in the running ranking (fleet_footed), parcels signed for in the cleaner one
		Me.tally(from == 0 ? "fleet_footed" : "cleaner", a);
		if (from == 0)
			sent(o);
		else
			step(o, 3, "快件已签收");
		return ok(detail(o, a));
	}

	/** The parcel is on its way: a logistics step, and the receiver's account has it to receive (and a notice). */
	static void sent(Order o) {
		step(o, 0, "快件已发出，运输中");
		Account to = account(o.receiver);
		if (to != null && !o.boxes.containsKey(to.id)) {
			o.boxes.put(to.id, 2);
			Notices.note(to.id, "new_eo");
		}
	}

	static void step(Order o, int state, String context) {
		if (o.code.isEmpty())
			return;
		Waybill w = waybills.computeIfAbsent(o.company + ":" + o.code, k -> new Waybill());
		if (state == 1 && !w.steps.isEmpty())
			return;
		String company = o.company == -1 ? "" : (String) Companies.byId(o.company).get("name");
		w.state = state;
		w.steps.add(0, map("ftime", Store.now(), "context", "【" + company + "】" + context));
	}

	/** A box of the caller, pinned first, newest first, PAGE a page. */
	static Object box(Req q) {
		int box = List.of(BOXES).indexOf(q.seg(1)), page = Math.max(1, q.i("page", 1));
		boolean noCode = "1".equals(q.s("ecode_empty")), pictures = "1".equals(q.s("need_gp"));
		List<Order> mine = new ArrayList<Order>();
		for (Order o : orders)
			if (Integer.valueOf(box).equals(o.boxes.get(q.account.id)) && (!noCode || o.code.isEmpty())
					&& (!pictures || o.goods.get("pictures") != null))
				mine.add(o);
		mine.sort(Comparator.comparing((Order o) -> !o.toped.contains(q.account.id)).thenComparing(o -> -o.id));
		List<Object> out = new ArrayList<Object>();
		for (int i = (page - 1) * PAGE; i < Math.min(mine.size(), page * PAGE); i++)
			out.add(brief(mine.get(i), q.account));
		return ok(out);
	}

	/** Companies that may carry the code: those with it on record, then the caller's common ones, else all. */
	static Object companies(Req q) {
		String code = q.s("express_code", "");
		Set<Integer> ids = new LinkedHashSet<Integer>();
		for (String key : waybills.keySet())
			if (key.endsWith(":" + code) && !key.startsWith("-1:"))
				ids.add(Integer.parseInt(key.substring(0, key.indexOf(':'))));
		ids.addAll(Companies.commonOf(q.account));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int id : ids)
			out.add(Companies.of(q.account, Companies.byId(id)));
		return ok(out.isEmpty() ? Companies.list(q.account, false) : out);
	}

	/** The waybill's logistics and the caller's order with that waybill, or a message when neither exists. */
	static Object logistics(Req q) {
		String code = q.s("express_code", "").trim();
		int company = q.i("express_company_id", -1);
		if (code.isEmpty())
			throw new Fail("请填写单号");
		Waybill w = waybills.get(company + ":" + code);
		Order found = null;
		for (Order o : orders)
			if (o.code.equals(code) && (company == -1 || o.company == company || o.company == -1)
					&& o.boxes.containsKey(q.account.id))
				found = o;
		Map<String, Object> m = map("message", "暂无单号" + code + "的物流信息", "logistic", null, "express_order", null);
		if (w != null)
			m.put("logistic", map("state", w.state, "state_datas", w.steps));
		if (found != null) {
			Map<String, Object> e = brief(found, q.account);
			e.put("state", found.boxes.get(q.account.id));
			m.put("express_order", e);
		}
		return ok(m);
	}

	static Order mine(Req q) {
		int id = Integer.parseInt(q.seg(1));
		for (Order o : orders)
			if (o.id == id && o.boxes.containsKey(q.account.id))
				return o;
		throw new Fail("该收发不存在");
	}

	/** A list row (ExpList): flags for the caller and both sides as accounts. */
	static Map<String, Object> brief(Order o, Account a) {
		Account other = account(o.boxes.get(a.id) < 2 ? o.receiver : o.sender);
		Object pictures = o.goods.get("pictures");
		Map<String, Object> m = map("id", o.id, "created_at", o.createdAt, "box", o.boxes.get(a.id), "has_carrier",
				!o.code.isEmpty(), "has_goods", !o.goods.isEmpty(), "has_paper", !o.paper.isEmpty(), "is_toped",
				o.toped.contains(a.id), "is_quiet", o.quiet.contains(a.id), "is_black",
				other != null && BlackList.blocked(a.id, other.id, 1), "has_appt", false, "receiver", side(o.receiver, false),
				"sender", side(o.sender, false));
		if (pictures != null)
			m.put("goods_cover", ((Map<?, ?>) ((List<?>) pictures).get(0)).get("url"));
		return friends(m, o, a);
	}

	/** Whether the sender is the caller's friend (the query screen then offers to message them). */
	private static Map<String, Object> friends(Map<String, Object> m, Order o, Account a) {
		Account sender = account(o.sender);
		if (sender != null)
			Store.<Map<String, Object>>cast(m.get("sender")).put("is_friend", Friends.areFriends(a.id, sender.id));
		return m;
	}

	/** The whole order, as FragmentExpressDetail and ExpressNewActivity read it. */
	static Map<String, Object> detail(Order o, Account a) {
		Map<String, Object> m = brief(o, a), goods = map();
		goods.putAll(o.goods);
		if (goods.get("content") != null)
			goods.put("name", goods.get("content"));
		m.putAll(map("express_info", map("company", o.company == -1 ? "" : Companies.byId(o.company).get("name"),
				"express_company_id", o.company, "express_code", o.code, "paper_img", o.paper), "receiver",
				side(o.receiver, true), "sender", side(o.sender, true), "goods", goods, "pay_info", o.pay));
		return friends(m, o, a);
	}

	/** One side; with its account's id, nickname and avatar when its phone belongs to one. */
	static Map<String, Object> side(Map<String, Object> p, boolean whole) {
		Map<String, Object> addr = p.get("address") == null ? map() : Store.cast(p.get("address"));
		String where = text(addr.get("province")) + text(addr.get("city")) + text(addr.get("district"))
				+ text(addr.get("detail"));
		List<?> tels = p.get("tels") == null ? List.of() : (List<?>) p.get("tels");
		Map<String, Object> m = map("name", text(p.get("name")), "tel",
				tels.isEmpty() ? "" : ((Map<?, ?>) tels.get(0)).get("number"), "addr", where);
		if (p.get("gender") != null)
			m.put("gender", p.get("gender"));
		Account a = account(p);
		if (a != null)
			m.putAll(map("id", a.id, "nickname", a.f.get("nickname"), "username", a.f.get("username"), "avatar_thumb",
					a.f.get("avatar_thumb"), "account_type", a.f.get("account_type")));
		m.put("address", whole ? addr : where);
		if (whole)
			m.put("tels", tels);
		return m;
	}

	/** The account one of the side's phones belongs to. */
	static Account account(Map<String, Object> p) {
		if (p.get("tels") != null)
			for (Object t : (List<?>) p.get("tels")) {
				Account a = Store.byTel(text(((Map<?, ?>) t).get("number")));
				if (a != null)
					return a;
			}
		return null;
	}

	static Map<String, Object> sub(Map<String, Object> in, String key) {
		return in.get(key) instanceof Map ? Store.cast(in.get(key)) : new LinkedHashMap<String, Object>();
	}

	static String text(Object v) {
		return v == null ? "" : v.toString();
	}

	static int integer(Object v, int def) {
		try {
			return v == null ? def : (int) Double.parseDouble(v.toString());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
