// Backend replacement (stands in for the app's backend service): chat profiles, pinned chats, chat messages sent by the service and emotion packs.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;
import ledi.server.Store.Row;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Profiles as UserDetailActivity, ContactsNewFriendActivity and the chat screens read them (data.account),
 * the chats each account pinned (MessageActivity's topped_tels), notices sent to an account's chat
 * (ExpressQueryActivity) and the emotion packs: their list (EmotionManageActivity), their zip in the form
 * EmotionUtil unpacks (relation.json beside the pictures), and single emotions (EmotionUtil.convertEmotion).
 */
final class Chats {

	static final String EMOTION_HOST = "https://api.emotion-host.example";

	/** The tels each account pinned, by account id. */
	static final Map<Integer, Set<String>> tops = new HashMap<Integer, Set<String>>();
	/** Messages the service sent to an account's chat. */
	static final List<Map<String, Object>> sent = new ArrayList<Map<String, Object>>();
	/** The token of each account's code picture, by account id. */
	static final Map<Integer, String> qrtokens = new HashMap<Integer, String>();
	/** The emotion packs, by goods id; all free, so every account holds them. */
	static final Map<Integer, Pack> packs = new LinkedHashMap<Integer, Pack>();

	/** An emotion pack: expression_type 0 small emotions set in text, above 0 big ones sent alone. */
	static final class Pack {
		final int id, type;
		final String name, content;
		final Map<String, String> emotions = new LinkedHashMap<String, String>();

		Pack(int id, String name, int type, String content, String... nameDesc) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.content = content;
			for (int i = 0; i < nameDesc.length; i += 2)
				emotions.put(nameDesc[i], nameDesc[i + 1]);
		}
	}

	static {
		add(new Pack(303, "小白脸", 0, "聊天常用的小表情", "303_smile", "微笑", "303_laugh", "大笑", "303_cry", "流泪",
				"303_angry", "生气"));
		add(new Pack(77, "萌物", 1, "会动的大表情", "90_smile", "微笑", "90_hello", "你好", "90_love", "爱你", "90_bye", "再见"));
		add(new Pack(88, "小黄鸭", 0, "小黄鸭的日常", "88_hi", "嗨", "88_ok", "好的", "88_thanks", "谢谢", "88_sleep", "睡觉"));
	}

	private static void add(Pack p) {
		packs.put(p.id, p);
	}

	static void routes(Router r) {
		r.add("GET", "/chats/profile", Chats::profile);
		r.add("GET", "/chats/my_profile", q -> ok(map("account", account(q.account, q.account))));
		r.add("GET", "/chats/top_list", q -> ok(map("topped_tels", map("tels", new ArrayList<String>(tops(q.account))))));
		r.add("PUT|POST", "/chats/top", q -> top(q, true));
		r.add("PUT|POST|DELETE", "/chats/untop", q -> top(q, false));
		r.add("POST", "/chats/send_msg", Chats::sendMsg);
		r.add("GET", "/goods/purchased_goods", Chats::purchased);
		r.add("GET", "/chats/fetch_expression", Chats::fetchExpression);
		r.open("GET", "/chats/expressions/:id\\.zip", Chats::zip);
		r.open("GET", "/chats/expressions/:id/cover\\.png", q -> new Router.Raw("image/png", png(pack(q.seg(1)).id,
				q.i("tel_type", 2))));
	}

	/** A person by tel, qrtoken (a scanned code), username, or key (a typed tel or Ledi id). */
	static Object profile(Req q) {
		Account a = null;
		String qrtoken = q.s("qrtoken");
		if (q.s("tel") != null)
			a = Store.byTel(q.s("tel"));
		else if (qrtoken != null) {
			for (Map.Entry<Integer, String> e : qrtokens.entrySet())
				if (e.getValue().equals(qrtoken))
					a = Store.byId(e.getKey());
		} else
			a = Store.byLogin(q.s("username", q.s("key")));
		if (a == null)
			throw new Fail("没有找到这个用户");
		return ok(map("account", account(q.account, a)));
	}

	/**
	 * The account's fields as the viewer sees them: whether it is in the viewer's contact book (is_friend,
	 * its teams as tags, remark_name); one's own profile also has the token of one's code picture.
	 */
	static Map<String, Object> account(Account viewer, Account a) {
		Map<String, Object> m = map();
		m.putAll(a.f);
		m.remove("easemob_password");
		if (viewer != a)
			m.remove("mine_contact");
		Row contact = null;
		for (Row row : Contacts.contacts)
			if (row.owner == viewer.id && !row.deleted && row.f.get("account") instanceof Map
					&& String.valueOf(a.id).equals(String.valueOf(Store.<Map<String, Object>>cast(row.f.get("account")).get("id"))))
				contact = row;
		m.put("is_friend", contact != null);
		if (contact != null) {
			List<Object> tags = new ArrayList<Object>();
			if (contact.f.get("tags") instanceof List)
				for (Object tag : Store.<List<Object>>cast(contact.f.get("tags")))
					tags.add(tag instanceof Map ? ((Map<?, ?>) tag).get("name") : tag);
			m.put("tags", tags);
			m.put("remark_name", contact.f.get("remark"));
		}
		if (viewer == a)
			m.put("qrtoken", qrtoken(a));
		int fans = 0, following = 0;
		for (int[] f : Market.follows) {
			fans += f[1] == a.id ? 1 : 0;
			following += f[0] == a.id ? 1 : 0;
		}
		m.putAll(map("is_followed", Market.follows(viewer.id, a.id), "follower_count", fans, "following_count", following));
		return m;
	}

	static String qrtoken(Account a) {
		return qrtokens.computeIfAbsent(a.id, id -> Store.hex(12));
	}

	private static Set<String> tops(Account a) {
		return tops.computeIfAbsent(a.id, id -> new LinkedHashSet<String>());
	}

	/** Pins or unpins the chat with the account of tel. */
	static Object top(Req q, boolean top) {
		String tel = q.s("tel");
		if (tel == null)
			throw new Fail("请选择聊天");
		if (Store.byTel(tel) == null)
			throw new Fail("对方还不是乐递用户");
		if (top)
			tops(q.account).add(tel);
		else
			tops(q.account).remove(tel);
		return ok(map("topped_tels", map("tels", new ArrayList<String>(tops(q.account)))));
	}

	/** A message from the caller to the chat of the account of tel, sent by the service. */
	static Object sendMsg(Req q) {
		Account to = Store.byTel(q.s("tel"));
		String msg = q.s("msg");
		if (to == null)
			throw new Fail("对方还不是乐递用户");
		if (msg == null || msg.trim().isEmpty())
			throw new Fail("消息不能为空");
		Map<String, Object> m = map("id", Store.nextId("chat_message"), "from", q.account.str("easemob_uid"), "to",
				to.str("easemob_uid"), "tel", to.str("tel"), "msg", msg, "created_at", Store.now());
		sent.add(m);
		return ok(m);
	}

	/** The emotion packs the account holds (order_type 1), pictures for the screen's tel_type. */
	static Object purchased(Req q) {
		List<Object> list = new ArrayList<Object>();
		int telType = q.i("tel_type", 2);
		if (q.i("order_type", 1) == 1)
			for (Pack p : packs.values())
				list.add(map("goods_id", p.id, "name", p.name, "content", p.content, "expression_type", p.type,
						"current_price", 0, "picture", EMOTION_HOST + "/chats/expressions/" + p.id + "/cover.png?tel_type="
								+ telType, "download_url", EMOTION_HOST + "/chats/expressions/" + p.id + ".zip?tel_type=" + telType));
		return ok(list);
	}

	private static Pack pack(String id) {
		Pack p = id.matches("\\d{1,9}") ? packs.get(Integer.valueOf(id)) : null;
		if (p == null)
			throw new Fail("没有这个表情包");
		return p;
	}

	/** One emotion's picture by its name (without brackets). */
	static Object fetchExpression(Req q) throws IOException {
		String name = q.s("name", "");
		for (Pack p : packs.values())
			if (p.emotions.containsKey(name))
				return new Router.Raw("image/png", png(name.hashCode(), q.i("tel_type", 2)));
		throw new Fail("没有这个表情");
	}

	/** The pack as the app unpacks it: relation.json, cover.png and one picture per emotion. */
	static Object zip(Req q) throws IOException {
		Pack p = pack(q.seg(1));
		int telType = q.i("tel_type", 2);
		Map<String, Object> big = map(), small = map();
		for (Map.Entry<String, String> e : p.emotions.entrySet()) {
			big.put(e.getKey(), List.of(e.getKey() + ".png", e.getValue()));
			small.put(e.getKey(), List.of(e.getKey() + ".png", e.getValue()));
		}
		Map<String, Object> relation = map("name", p.name, "goods_id", p.id, "expression_type", p.type, "cover", "cover.png",
				"sequence_list", new ArrayList<String>(p.emotions.keySet()), "expressions", map("1", big, "0", small));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			entry(zip, "relation.json", Json.write(relation).getBytes(StandardCharsets.UTF_8));
			entry(zip, "cover.png", png(p.id, telType));
			for (Map.Entry<String, String> e : p.emotions.entrySet())
				entry(zip, e.getKey() + ".png", png(e.getKey().hashCode(), telType));
		}
		return new Router.Raw("application/zip", out.toByteArray());
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/** A plain round picture, its colour from seed, 48 or (tel_type 3) 72 pixels; a placeholder, not a drawing. */
	static byte[] png(int seed, int telType) throws IOException {
		int size = telType == 3 ? 72 : 48;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((seed & 0xff) / 255f, 0.5f, 0.95f)));
		g.fillOval(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
