// Backend replacement (stands in for the app's backend service): goods, activities, comments, likes, collections, shares, follows, the mall and orders.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The market: goods accounts publish (each publication or share of them an activity), their
 * comments, praises, collections and shares, who follows whom and the interaction messages these
 * make; the official mall's goods (owner -1) and the orders placed for them. Lists are newest first.
 */
final class Market {

	static final int PAGE = 10;

	static final class Goods {
		final int id = Store.nextId("goods"), owner;
		final Map<String, Object> f = new LinkedHashMap<String, Object>();

		Goods(int owner) {
			this.owner = owner;
		}
	}

	/** A publication (type 0) or a share (type 1; original: the shared publication, -1 for mall goods). */
	static final class Act {
		final int id = Store.nextId("activity"), owner, type, original;
		final Goods goods;
		final String content, createdAt = Store.now();
		boolean deleted;

		Act(int owner, int type, int original, Goods goods, String content) {
			this.owner = owner;
			this.type = type;
			this.original = original;
			this.goods = goods;
			this.content = content;
		}
	}

	/** A comment on an activity ("a12") or a mall goods ("g3"); friend: the author it answers, or -1. */
	static final class Comment {
		final int id = Store.nextId("comment"), author, friend;
		final String on, content, createdAt = Store.now();

		Comment(String on, int author, int friend, String content) {
			this.on = on;
			this.author = author;
			this.friend = friend;
			this.content = content;
		}
	}

	static final class Message {
		final int to;
		final Map<String, Object> f;
		boolean read;

		Message(int to, Map<String, Object> f) {
			this.to = to;
			this.f = f;
		}
	}

	static final class Order {
		final int owner;
		final Map<String, Object> f = new LinkedHashMap<String, Object>();

		Order(int owner) {
			this.owner = owner;
		}
	}

	static final List<Goods> goods = new ArrayList<Goods>();
	static final List<Act> acts = new ArrayList<Act>();
	static final List<Comment> comments = new ArrayList<Comment>();
	/** follower, followed, a number that grows with each follow */
	static final List<int[]> follows = new ArrayList<int[]>();
	/** the follow number up to which each account has seen its fans */
	static final Map<Integer, Integer> fansSeen = new HashMap<Integer, Integer>();
	static final List<Message> messages = new ArrayList<Message>();
	/** "praise a12", "share g3", "read a12" ... to the accounts that did it */
	static final Map<String, Set<Integer>> marks = new HashMap<String, Set<Integer>>();
	/** owner, collected_type (goods_type of mall goods, 2 for an activity), collected id, when */
	static final List<Object[]> collections = new ArrayList<Object[]>();
	static final List<Order> orders = new ArrayList<Order>();

	/** The mall's shop, the sender of its goods. */
	static final Map<String, Object> SHOP = map("nickname", "乐递商城", "address", map("province", "上海", "city", "上海市",
			"district", "浦东新区", "detail", "张江路1号", "company", "乐递", "zip_code", "201203", "coordinate",
			List.of(121.59, 31.2)));

	static {
		// goods_type 0: things sent to the buyer, priced in yuan; 1: emotions, priced in points
		mall(0, "乐递纸箱", "结实的三层瓦楞纸箱", 39.0, 20, 0.5, "30", "20", "10");
		mall(0, "乐递胶带", "宽4.5厘米的封箱胶带", 9.9, 100, 0.2, "10", "10", "5");
		mall(1, "小递表情", "十六个小递的动态表情", 30, 999, 0, null, null, null);
	}

	private static void mall(int type, String name, String content, double price, int quantity, double weight,
			String l, String w, String h) {
		Goods g = new Goods(-1);
		g.f.putAll(map("goods_type", type, "name", name, "content", content, "current_price", price, "quantity",
				quantity, "weight", weight, "pictures", List.of(map("url", Store.IMG_HOST + "/uploads%2Fdefault.png",
						"width", 120, "height", 120))));
		if (l != null)
			g.f.put("size", map("length", l, "width", w, "height", h));
		goods.add(g);
	}

	static void routes(Router r) {
		r.add("GET", "/activities/(following|published)", q -> {
			int me = q.account.id;
			Predicate<Act> which = q.seg(1).equals("published") ? a -> a.owner == me
					: a -> follows(me, a.owner) && !BlackList.blocked(me, a.owner, 3);
			int fans = 0;
			for (int[] f : follows)
				if (f[1] == me && f[2] > fansSeen.getOrDefault(me, 0))
					fans++;
			return ok(map("new_msg_count", messages.stream().filter(m -> m.to == me && !m.read).count(),
					"new_fans_count", fans, "activities", page(q, which, PAGE)));
		});
		r.add("GET", "/accounts/(\\d+)/published", q -> {
			int id = account(q.seg(1)).id;
			return ok(map("account", who(id), "activities", page(q, a -> a.owner == id, PAGE)));
		});
		r.add("GET", "/activities/hot_tags", q -> ok(map("tags", hotTags())));
		r.add("POST|PUT", "/activities/publish_goods", Market::publish);
		r.add("GET", "/activities/(\\d+)", q -> {
			Act a = act(q);
			marks("read a" + a.id).add(q.account.id);
			return ok(json(a, q.account.id));
		});
		r.add("DELETE", "/activities/(\\d+)", q -> {
			Act a = act(q);
			if (a.owner != q.account.id)
				throw new Fail("只能删除自己的物品");
			a.deleted = true;
			return ok(map("id", a.id));
		});
		r.add("POST|PUT", "/activities/(\\d+)/(praise|unpraise|collect|uncollect)", q -> {
			Act a = act(q);
			return mark(q, q.seg(2), "a" + a.id, 2, a.id, a);
		});
		r.add("POST|PUT", "/activities/(\\d+)/comment", q -> {
			Act a = act(q);
			return ok(comment(q, "a" + a.id, q.i("comment_id", -1), a));
		});
		r.add("POST|PUT", "/activities/(\\d+)/share", q -> {
			Act a = act(q);
			if (a.owner == q.account.id)
				throw new Fail("不能转送自己的物品");
			marks("share a" + a.id).add(q.account.id);
			return ok(json(share(q, a.type == 1 ? a.original : a.id, a.goods), q.account.id));
		});
		r.add("DELETE", "/comments/(\\d+)", q -> ok(uncomment(q, Integer.parseInt(q.seg(1)))));
		r.add("GET", "/activities/(messages|new_messages)", Market::messages);
		r.add("POST|PUT|DELETE|GET", "/activities/empty_messages", q -> {
			messages.removeIf(m -> m.to == q.account.id);
			return map("status", "ok");
		});
		r.add("GET", "/activities/(fans|followers)", q -> people(q, q.account.id, q.seg(1).equals("fans"), null));
		r.add("GET", "/accounts/(\\d+)/(fans|followers)",
				q -> people(q, account(q.seg(1)).id, q.seg(2).equals("fans"), null));
		r.add("GET", "/activities/search", q -> people(q, q.account.id, q.i("scope_type", 0) == 0, q.s("q", "")));
		r.add("POST|PUT", "/accounts/(\\d+)/(follow|unfollow)", Market::follow);
		r.add("GET", "/accounts/my_collection", Market::collection);

		r.add("GET", "/goods/mall", q -> {
			// mall_type as the app's Consts tell it: 0 equipment (goods_type 0), 1 emotions (goods_type 1), 2 all
			int type = q.i("mall_type", 2);
			List<Object> out = new ArrayList<Object>();
			for (Goods g : sorted(q))
				if (type == 2 || (int) g.f.get("goods_type") == type) {
					Map<String, Object> m = goodsJson(g, q.account.id);
					m.putAll(map("picture", ((List<?>) g.f.get("pictures")).get(0), "is_shared", m.get("has_shared"),
							"is_collected", m.get("has_stored"), "is_parised", m.get("has_praised"), "is_readed",
							marks("read g" + g.id).contains(q.account.id), "goods_praises_count",
							marks("praise g" + g.id).size()));
					out.add(m);
				}
			return ok(out);
		});
		r.add("GET", "/goods/(\\d+)", q -> {
			Goods g = mallGoods(q.seg(1));
			marks("read g" + g.id).add(q.account.id);
			Map<String, Object> m = goodsJson(g, q.account.id);
			return ok(map("id", g.id, "original_id", -1, "account", m.get("account"), "goods", m, "praisers",
					praisers("g" + g.id), "comments", commentsOn("g" + g.id)));
		});
		r.add("POST|PUT", "/goods/(praise|unpraise|collect|uncollect)", q -> {
			Goods g = mallGoods(q.s("goods_id"));
			return mark(q, q.seg(1), "g" + g.id, (int) g.f.get("goods_type"), g.id, null);
		});
		r.add("POST|PUT", "/goods/evaluate", q -> ok(comment(q, "g" + mallGoods(q.s("goods_id")).id,
				q.i("parent_id", -1), null)));
		r.add("POST|PUT|DELETE", "/goods/unevaluate", q -> ok(uncomment(q, q.i("comment_id", -1))));
		r.add("POST|PUT", "/goods/share", q -> {
			Goods g = mallGoods(q.s("goods_id"));
			marks("share g" + g.id).add(q.account.id);
			return ok(json(share(q, -1, g), q.account.id));
		});
		r.add("GET", "/goods/purchase", q -> ok(map("sender", SHOP, "goods", goodsJson(mallGoods(q.s("goods_id")), -1))));
		r.add("POST|PUT", "/goods/goods_purchase", Market::purchase);
		r.add("POST|PUT", "/goods/purchase_confirm", Market::exchange);
		r.add("GET", "/goods/orders", q -> {
			List<Object> out = new ArrayList<Object>();
			for (int i = orders.size() - 1; i >= 0; i--)
				if (orders.get(i).owner == q.account.id)
					out.add(orders.get(i).f);
			return ok(out);
		});
		r.add("GET", "/search", Market::search);
	}

	/** Whether account a follows account b; other areas may ask. */
	static boolean follows(int a, int b) {
		for (int[] f : follows)
			if (f[0] == a && f[1] == b)
				return true;
		return false;
	}

	/** A mall order of the account, or null: its fields (order_status 0 unpaid, 1 paid, 2 cancelled, price). */
	static Map<String, Object> order(int owner, int id) {
		for (Order o : orders)
			if (o.owner == owner && o.f.get("id").equals(id))
				return o.f;
		return null;
	}

	/**
	 * The shop's own goods in the order MarketSortSettingsActivity asks for: sort_by 1 time, 2 points,
	 * 3 times exchanged, 4 by friends, 5 friends' likes, 6 friends' shares; sort_way 0 descending,
	 * 1 ascending.
	 */
	static List<Goods> sorted(Req q) {
		List<Goods> list = new ArrayList<Goods>();
		for (Goods g : goods)
			if (g.owner == -1)
				list.add(g);
		int by = q.i("sort_by", 0);
		if (by < 1 || by > 6)
			return list;
		Map<Goods, Double> key = new HashMap<Goods, Double>();
		for (Goods g : list) {
			double k = by == 1 ? g.id : by == 2 ? ((Number) g.f.get("current_price")).doubleValue() : 0;
			for (Order o : orders)
				if (Integer.valueOf(g.id).equals(o.f.get("goods_id")) && (by == 3
						|| by == 4 && Friends.areFriends(q.account.id, o.owner)))
					k++;
			if (by >= 5)
				for (int who : marks((by == 5 ? "praise g" : "share g") + g.id))
					if (Friends.areFriends(q.account.id, who))
						k++;
			key.put(g, k);
		}
		list.sort((a, b) -> Double.compare(key.get(a), key.get(b)));
		if (q.i("sort_way", 0) == 0)
			Collections.reverse(list);
		return list;
	}

	static Set<Integer> marks(String key) {
		return marks.computeIfAbsent(key, k -> new HashSet<Integer>());
	}

	static Account account(String id) {
		Account a = id != null && id.matches("\\d{1,9}") ? Store.byId(Integer.parseInt(id)) : null;
		if (a == null)
			throw new Fail("该用户不存在");
		return a;
	}

	static Map<String, Object> who(int id) {
		Account a = account(String.valueOf(id));
		return map("id", a.id, "nickname", a.f.get("nickname"), "username", a.f.get("username"), "avatar_thumb",
				a.f.get("avatar_thumb"), "account_type", a.f.get("account_type"), "easemob_uid", a.f.get("easemob_uid"),
				"point_level", 0);
	}

	static Act act(Req q) {
		for (Act a : acts)
			if (String.valueOf(a.id).equals(q.seg(1))) {
				if (a.deleted)
					throw new Fail("该物品已被删除");
				return a;
			}
		throw new Fail("该物品不存在");
	}

	static Goods mallGoods(String id) {
		for (Goods g : goods)
			if (g.owner == -1 && String.valueOf(g.id).equals(id))
				return g;
		throw new Fail("该商品不存在");
	}

	/** One page (page=N, from 1) of the activities that pass, newest first. */
	static List<Object> page(Req q, Predicate<Act> which, int size) {
		List<Object> out = new ArrayList<Object>();
		int skip = (Math.max(q.i("page", 1), 1) - 1) * size;
		for (int i = acts.size() - 1; i >= 0 && out.size() < size; i--) {
			Act a = acts.get(i);
			if (!a.deleted && which.test(a) && skip-- <= 0)
				out.add(json(a, q.account.id));
		}
		return out;
	}

	static Map<String, Object> goodsJson(Goods g, int viewer) {
		Map<String, Object> m = map("id", g.id);
		m.putAll(g.f);
		m.put("is_official", g.owner == -1);
		m.put("account", g.owner == -1 ? map("id", -1, "nickname", "官方") : who(g.owner));
		List<?> pics = (List<?>) g.f.get("pictures");
		if (!pics.isEmpty())
			m.put("share_pic_url", ((Map<?, ?>) pics.get(0)).get("url"));
		String k = " g" + g.id;
		m.putAll(map("has_praised", marks("praise" + k).contains(viewer), "has_stored", collected(viewer, g.id,
				false), "has_shared", marks("share" + k).contains(viewer), "has_claimed", false));
		return m;
	}

	/** An activity as GoodsActivity reads it, for the viewer; the goods carry the same marks. */
	static Map<String, Object> json(Act a, int viewer) {
		String k = " a" + a.id;
		List<Object> praisers = praisers("a" + a.id), cs = commentsOn("a" + a.id);
		Map<String, Object> flags = map("has_praised", marks("praise" + k).contains(viewer), "has_stored",
				collected(viewer, a.id, true), "has_shared", marks("share" + k).contains(viewer), "has_claimed", false);
		Map<String, Object> g = goodsJson(a.goods, viewer);
		g.putAll(flags);
		Map<String, Object> m = map("id", a.id, "activity_type", a.type, "original_id", a.original, "created_at",
				a.createdAt, "account", who(a.owner), "goods", g, "praisers", praisers, "praisers_count",
				praisers.size(), "comments", cs, "comments_count", cs.size(), "is_read",
				marks("read" + k).contains(viewer), "can_comment", true, "can_share", true);
		if (a.content != null)
			m.put("content", a.content);
		m.putAll(flags);
		return m;
	}

	static List<Object> praisers(String on) {
		List<Object> out = new ArrayList<Object>();
		for (int id : marks("praise " + on))
			out.add(who(id));
		return out;
	}

	static List<Object> commentsOn(String on) {
		List<Object> out = new ArrayList<Object>();
		for (int i = comments.size() - 1; i >= 0; i--)
			if (comments.get(i).on.equals(on))
				out.add(json(comments.get(i)));
		return out;
	}

	static Map<String, Object> json(Comment c) {
		Map<String, Object> m = map("id", c.id, "activity_id", Integer.parseInt(c.on.substring(1)), "msg_type",
				c.friend == -1 ? 1 : 2, "created_at", c.createdAt, "content", c.content, "account", who(c.author),
				"account_name", who(c.author).get("nickname"));
		if (c.friend != -1)
			m.put("friend", who(c.friend));
		return m;
	}

	static boolean collected(int owner, int id, boolean activity) {
		for (Object[] c : collections)
			if ((int) c[0] == owner && (int) c[2] == id && ((int) c[1] == 2) == activity)
				return true;
		return false;
	}

	/** Praise, collect and their undoing, on an activity (act given) or a mall goods. */
	static Object mark(Req q, String op, String on, int collectType, int id, Act act) {
		int me = q.account.id;
		switch (op) {
		case "praise":
			if (marks("praise " + on).add(me) && act != null)
				tell(act, act.owner, me, 0, "");
			return ok(map("praisers_count", marks("praise " + on).size()));
		case "unpraise":
			marks("praise " + on).remove(me);
			return ok(map("praisers_count", marks("praise " + on).size()));
		case "collect":
			if (!collected(me, id, act != null))
				collections.add(new Object[] { me, collectType, id, Store.now() });
			return ok(map("collected_type", collectType, "collected_id", id));
		default:
			// no data: MyFavoriteActivity takes an answer without data as the removal done
			collections.removeIf(c -> (int) c[0] == me && (int) c[2] == id && ((int) c[1] == 2) == (act != null));
			return map("status", "ok");
		}
	}

	static Map<String, Object> comment(Req q, String on, int replyTo, Act act) {
		String content = q.s("content", "").trim();
		if (content.isEmpty())
			throw new Fail("评论内容不能为空");
		int friend = -1;
		for (Comment c : comments)
			if (c.id == replyTo && c.on.equals(on))
				friend = c.author;
		Comment c = new Comment(on, q.account.id, friend, content);
		comments.add(c);
		if (act != null) {
			tell(act, act.owner, c.author, c.friend == -1 ? 1 : 2, content);
			if (friend != act.owner)
				tell(act, friend, c.author, 2, content);
		}
		return json(c);
	}

	static Map<String, Object> uncomment(Req q, int id) {
		for (Comment c : comments)
			if (c.id == id) {
				if (c.author != q.account.id)
					throw new Fail("只能删除自己的评论");
				comments.remove(c);
				return map("id", id);
			}
		throw new Fail("该评论不存在");
	}

	/** An interaction message to the account (not to oneself, nor to nobody): 0 a praise, 1 a comment, 2 a reply. */
	static void tell(Act a, int to, int from, int type, String content) {
		if (to == from || to == -1)
			return;
		List<?> pics = (List<?>) a.goods.f.get("pictures");
		messages.add(new Message(to, map("id", Store.nextId("message"), "account", who(from), "created_at",
				Store.now(), "msg_type", type, "content", content, "goods_picture",
				pics.isEmpty() ? "" : ((Map<?, ?>) pics.get(0)).get("url"), "activity_id", a.id)));
	}

	/** offset, limit (20) and page: all messages; new_messages: the unread ones. Both count as read. */
	static Object messages(Req q) {
		boolean unread = q.seg(1).equals("new_messages");
		int limit = q.i("limit", 20), skip = unread ? 0 : q.i("offset", 0) + (Math.max(q.i("page", 1), 1) - 1) * limit;
		List<Object> out = new ArrayList<Object>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = messages.get(i);
			if (m.to != q.account.id || (unread && m.read) || skip-- > 0 || (!unread && out.size() >= limit))
				continue;
			m.read = true;
			out.add(m.f);
		}
		return ok(out);
	}

	/** A share: a new activity of the account, telling its followers. */
	static Act share(Req q, int original, Goods g) {
		Object content = q.p.get("content");
		Act a = new Act(q.account.id, 1, original, g, content == null ? null : content.toString());
		announce(a);
		return a;
	}

	static void announce(Act a) {
		acts.add(a);
		for (int[] f : follows)
			if (f[1] == a.owner)
				Notices.note(f[0], "new_goods");
	}

	private static final Set<String> INTS = Set.of("status", "trade", "payment", "postage_payment", "quantity");
	private static final Set<String> FLOATS = Set.of("original_price", "current_price", "weight");

	/** goods[...] form fields as MarketPreviewActivity sends them, pictures as goods[pictures][]_____N files. */
	static Object publish(Req q) throws Exception {
		Map<String, Object> in = q.m("goods");
		if (String.valueOf(in.getOrDefault("name", "")).trim().isEmpty()
				|| String.valueOf(in.getOrDefault("content", "")).trim().isEmpty())
			throw new Fail("物品名字和亮点不能为空");
		Goods g = new Goods(q.account.id);
		try {
			for (Map.Entry<String, Object> e : in.entrySet()) {
				String k = e.getKey(), v = String.valueOf(e.getValue()).trim();
				if (INTS.contains(k))
					g.f.put(k, Integer.valueOf(v));
				else if (FLOATS.contains(k))
					g.f.put(k, Double.valueOf(v));
				else if (k.equals("tags")) {
					List<String> tags = new ArrayList<String>();
					for (String t : v.split(","))
						if (!t.trim().isEmpty())
							tags.add(t.trim());
					g.f.put(k, tags);
				} else if (k.equals("coordinate")) {
					List<Double> xy = new ArrayList<Double>();
					for (Object o : (List<?>) e.getValue())
						xy.add(Double.valueOf(o.toString()));
					g.f.put(k, xy);
				} else
					g.f.put(k, k.equals("auth_setting") ? Accounts.typed(e.getValue()) : e.getValue());
			}
		} catch (RuntimeException e) {
			throw new Fail("物品信息有误");
		}
		List<Object> pictures = new ArrayList<Object>();
		// in the app's numbering (goods[pictures][]_____N), not in the order the upload library sends the parts
		List<Map.Entry<String, Store.Upload>> parts = new ArrayList<Map.Entry<String, Store.Upload>>(q.files.entrySet());
		parts.sort(Comparator.comparingInt(e -> Integer.parseInt(e.getKey().replaceFirst(".*?(\\d*)$", "0$1"))));
		for (Map.Entry<String, Store.Upload> e : parts)
			if (e.getKey().startsWith("goods[pictures]")) {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(e.getValue().data));
				pictures.add(map("url", Store.keep(e.getValue()), "width", img == null ? 1 : img.getWidth(), "height",
						img == null ? 1 : img.getHeight()));
			}
		g.f.put("pictures", pictures);
		goods.add(g);
		Act a = new Act(q.account.id, 0, -1, g, null);
		announce(a);
		return ok(json(a, q.account.id));
	}

	static List<String> hotTags() {
		Map<String, Integer> count = new LinkedHashMap<String, Integer>();
		for (int i = acts.size() - 1; i >= 0; i--)
			if (!acts.get(i).deleted && acts.get(i).type == 0 && acts.get(i).goods.f.get("tags") != null)
				for (Object t : (List<?>) acts.get(i).goods.f.get("tags"))
					count.merge(t.toString(), 1, Integer::sum);
		List<String> tags = new ArrayList<String>(count.keySet());
		tags.sort((a, b) -> count.get(b) - count.get(a));
		return tags.subList(0, Math.min(10, tags.size()));
	}

	/**
	 * The fans or the followed accounts of an account (page, limit 20), those whose nickname or Ledi id
	 * holds the query if one is given. follow_state: on one's own fans and on another's lists whether
	 * the viewer follows the row's account (1) or not (0); on one's own followed accounts whether that
	 * account follows back.
	 */
	static Object people(Req q, int of, boolean fans, String query) {
		int me = q.account.id, limit = q.i("limit", 20), skip = (Math.max(q.i("page", 1), 1) - 1) * limit;
		List<Object> out = new ArrayList<Object>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			int[] f = follows.get(i);
			if (f[fans ? 1 : 0] != of)
				continue;
			int other = f[fans ? 0 : 1];
			Map<String, Object> who = who(other);
			if (query != null && !(String.valueOf(who.get("nickname")) + " " + who.get("username")).contains(query))
				continue;
			if (fans && of == me && query == null)
				fansSeen.merge(me, f[2], Math::max);
			if (skip-- > 0 || out.size() >= limit)
				continue;
			boolean state = of == me && !fans ? follows(other, me) : follows(me, other);
			out.add(map("account", who, "follow_state", state ? 1 : 0, "goods_count",
					acts.stream().filter(a -> a.owner == other && !a.deleted).count()));
		}
		return ok(out);
	}

	/** No data in the answer: NewFollowingActivity takes that as a follow or unfollow done. */
	static Object follow(Req q) {
		int me = q.account.id, other = account(q.seg(1)).id;
		if (other == me)
			throw new Fail("不能关注自己");
		if (q.seg(2).equals("unfollow"))
			follows.removeIf(f -> f[0] == me && f[1] == other);
		else if (!follows(me, other))
			follows.add(new int[] { me, other, Store.nextId("follow") });
		return map("status", "ok");
	}

	static Object collection(Req q) {
		List<Object> out = new ArrayList<Object>();
		int skip = (Math.max(q.i("page", 1), 1) - 1) * PAGE;
		for (int i = collections.size() - 1; i >= 0 && out.size() < PAGE; i--) {
			Object[] c = collections.get(i);
			if ((int) c[0] != q.account.id || skip-- > 0)
				continue;
			Map<String, Object> m = map("collected_type", c[1], "collected_id", c[2], "created_at", c[3]);
			Goods g = null;
			for (Act a : acts)
				if ((int) c[1] == 2 && a.id == (int) c[2]) {
					g = a.goods;
					m.putAll(map("is_deleted", a.deleted, "account", who(a.owner)));
				}
			for (Goods mg : goods)
				if ((int) c[1] != 2 && mg.id == (int) c[2])
					g = mg;
			List<?> pics = (List<?>) g.f.get("pictures");
			m.put("goods_cover", pics.isEmpty() ? "" : ((Map<?, ?>) pics.get(0)).get("url"));
			out.add(m);
		}
		return ok(out);
	}

	/** A JSON order of a mall goods sent to the buyer: num, goods_id, express_order (receiver). Unpaid. */
	static Object purchase(Req q) {
		Goods g = mallGoods(q.s("goods_id"));
		int num = q.i("num", 0), stock = (int) g.f.get("quantity");
		Map<String, Object> order = q.m("express_order");
		Map<String, Object> receiver = Store.cast(order.getOrDefault("receiver_info", map()));
		if ((int) g.f.get("goods_type") != 0)
			throw new Fail("该商品不能下单");
		if (num < 1 || num > stock)
			throw new Fail("库存不足");
		if (String.valueOf(receiver.getOrDefault("name", "")).trim().isEmpty() || !number(order.get("receiver_tels")))
			throw new Fail("请正确填写收件人");
		g.f.put("quantity", stock - num);
		// in decimal, so that 3 × 9.9 is 29.7 as the app shows it
		double price = BigDecimal.valueOf(((Number) g.f.get("current_price")).doubleValue())
				.multiply(BigDecimal.valueOf(num)).doubleValue();
		return ok(map("order_id", String.valueOf(order(q.account.id, g, num, price, 0, order).get("id"))));
	}

	/** An emotion of the mall exchanged for points (Me's balance, less a record of the points spent): a paid order. */
	static Object exchange(Req q) {
		Goods g = mallGoods(q.s("goods_id"));
		int price = ((Number) g.f.get("current_price")).intValue();
		if ((int) g.f.get("goods_type") != 1)
			throw new Fail("该商品不能用积分兑换");
		if (Me.balance(q.account) < price)
			throw new Fail("积分不足");
		Me.cents.add(new Me.Cent(q.account, null, -price, -1, "兑换" + g.f.get("name") + "，扣除" + price + "积分"));
		return ok(order(q.account.id, g, 1, price, 1, null));
	}

	static Map<String, Object> order(int owner, Goods g, int num, double price, int status, Map<String, Object> to) {
		Order o = new Order(owner);
		int id = Store.nextId("mall_order");
		List<?> pics = (List<?>) g.f.get("pictures");
		o.f.putAll(map("id", id, "order_number", new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ String.format("%06d", id), "goods_id", g.id, "goods_type", g.f.get("goods_type"), "name", g.f.get("name"),
				"content", g.f.get("content"), "picture", ((Map<?, ?>) pics.get(0)).get("url"), "num", num, "price", price,
				"order_status", status, "created_at", Store.now()));
		if (to != null)
			o.f.put("express_order", to);
		orders.add(o);
		// goods ordered or exchanged count in the goods_crazy ranking
		Me.tally("goods_crazy", Store.byId(owner));
		return o.f;
	}

	/** Whether the phones (a list, or form-nested maps) hold a number. */
	static boolean number(Object tels) {
		Iterable<?> all = tels instanceof List ? (List<?>) tels : tels instanceof Map ? ((Map<?, ?>) tels).values() : List.of();
		for (Object t : all)
			if (t instanceof Map && (!String.valueOf(((Map<?, ?>) t).get("number")).trim().matches("|null") || number(t)))
				return true;
		return false;
	}

	/** search_type 4 (sent) or 5 (received) express orders whose sender (scope 0), receiver (1), address (2) or goods (3) hold q. */
	static Object search(Req q) {
		int type = q.i("search_type", -1), scope = q.i("scope", 0);
		String text = q.s("q", "");
		if (type != 4 && type != 5)
			throw new Fail("暂不支持该类搜索");
		List<Object> out = new ArrayList<Object>();
		for (int i = Express.orders.size() - 1; i >= 0; i--) {
			Express.Order o = Express.orders.get(i);
			Integer box = o.boxes.get(q.account.id);
			if (box == null || (box >= 2) != (type == 5))
				continue;
			Map<String, Object> side = scope == 0 ? o.sender : o.receiver;
			String where = scope == 3 ? String.valueOf(o.goods.get("content"))
					: scope == 2 ? String.valueOf(Express.side(o.receiver, false).get("addr"))
							: side.get("name") + " " + Express.side(side, false).get("tel");
			if (where.contains(text))
				out.add(Express.brief(o, q.account));
		}
		return ok(out);
	}
}
