// Backend replacement (stands in for the app's backend service): my account's details, security, identity, invites, points, payments and rankings.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Answers as MyAccountActivity, ModifyBasicInfoActivity, MobileVerifyActivity (types 213, 214),
 * MyIdentityAuthenticationActivity, MyInviteActivity, MyExpressEditActivity, the points screens,
 * MyPaymentInfoActivity and RanklistActivity read them.
 */
final class Me {

	static final long DAY = 24 * 3600 * 1000L;
	/** Invite codes an account may send a day, and the points a used one earns its sender. */
	static final int INVITES_A_DAY = 5, INVITE_REWARD = 50;

	/** A sent invite code; the account that signed up with it is its consumer. */
	static final class Invite {
		final Account owner;
		final String code;
		final long sent = System.currentTimeMillis();
		boolean rewarded;

		Invite(Account owner, String code) {
			this.owner = owner;
			this.code = code;
		}

		Account consumer() {
			for (Account a : Store.accounts)
				if (code.equals(a.inviteCode))
					return a;
			return null;
		}
	}

	/**
	 * A change of points: a record of the owner's (passType -1, e.g. an invite reward) or a pass the
	 * owner started with other (0: the owner gives, 1: the owner asks), which counts once agreed.
	 */
	static final class Cent {
		final int id = Store.nextId("cent"), cent, passType;
		final Account owner, other;
		final String desc, createdAt = Store.now();
		final long expires = System.currentTimeMillis() + 3 * DAY;
		boolean agreed;

		Cent(Account owner, Account other, int cent, int passType, String desc) {
			this.owner = owner;
			this.other = other;
			this.cent = cent;
			this.passType = passType;
			this.desc = desc;
			agreed = passType < 0;
		}

		Account payer() {
			return passType < 0 ? null : passType == 0 ? owner : other;
		}

		Account payee() {
			return passType == 0 ? other : owner;
		}
	}

	static final List<Invite> invites = new ArrayList<Invite>();
	static final List<Cent> cents = new ArrayList<Cent>();
	/** Accounts whose old phone number was checked for a change of number. */
	static final Set<Integer> oldPhoneChecked = new HashSet<Integer>();
	/** Counts other areas keep for the fleet_footed, cleaner and goods_crazy lists (tally). */
	static final Map<String, Map<Integer, Integer>> tallies = new HashMap<String, Map<Integer, Integer>>();

	static void routes(Router r) {
		r.add("PUT", "/accounts/alert_basic_info", Me::alertBasicInfo);
		r.add("POST", "/accounts/validate_old_phone", Me::validateOldPhone);
		r.add("PUT", "/accounts/alert_tel", Me::alertTel);
		r.add("PUT", "/accounts/reset_password", Me::resetPassword);
		r.add("GET", "/accounts/auth_info", Me::authInfo);
		r.add("PUT", "/contacts/:id", Me::saveMineContact);
		r.add("GET", "/invite_codes", q -> ok(map("available_count", available(q.account), "invite_codes",
				inviteList(q.account))));
		r.add("PUT", "/invite_codes/send_code", Me::sendInvite);
		r.add("GET", "/accounts/my_cent", q -> ok(map("current_cent", balance(q.account))));
		r.add("GET", "/cents", Me::history);
		r.add("POST", "/cents/pass", Me::pass);
		r.add("PUT", "/cents/agree_request", Me::agree);
		r.add("POST", "/cents/purchase", Me::purchase);
		r.add("PUT", "/goods/goods_purchase_confirm", Me::purchase);
		r.add("GET", "/ranklist/(cent_rank|goodman_rank|fleet_footed|cleaner|goods_crazy)", Me::ranklist);
	}

	/** Nickname, motto, birthday and constellation as JSON, or the avatar as a multipart upload. */
	static Object alertBasicInfo(Req q) {
		Map<String, Object> f = q.account.f;
		String nickname = q.s("nickname");
		if (q.p.containsKey("nickname") && (nickname == null || nickname.trim().isEmpty()))
			throw new Fail("昵称不能为空");
		if (q.s("bio", "").length() > 30)
			throw new Fail("签名不能超过30个字");
		for (String name : new String[] { "nickname", "bio", "constellation" })
			if (q.p.containsKey(name))
				f.put(name, q.s(name, ""));
		for (String name : new String[] { "birth_year", "birth_month", "birth_day" })
			if (q.s(name) != null)
				f.put(name, q.i(name, 0));
		if (q.files.get("avatar") != null)
			f.put("avatar_thumb", Store.keep(q.files.get("avatar")));
		return ok(f);
	}

	/** The code last sent to a phone, used up when it matches. */
	static void checkCode(String tel, String code) {
		if (code == null || !code.equals(Store.codes.get(tel)))
			throw new Fail("验证码错误");
		Store.codes.remove(tel);
	}

	static Object validateOldPhone(Req q) {
		String tel = q.s("tel");
		if (tel == null || !tel.equals(q.account.str("tel")))
			throw new Fail("原手机号不正确");
		checkCode(tel, q.s("security_code"));
		oldPhoneChecked.add(q.account.id);
		return ok(map("tel", tel));
	}

	static Object alertTel(Req q) {
		String tel = q.s("tel");
		if (!oldPhoneChecked.contains(q.account.id))
			throw new Fail("请先验证原手机号");
		if (tel == null || !tel.matches("1[3-9]\\d{9}"))
			throw new Fail("手机号不正确");
		if (Store.byTel(tel) != null)
			throw new Fail("该手机号已注册");
		checkCode(tel, q.s("security_code"));
		oldPhoneChecked.remove(q.account.id);
		q.account.f.put("tel", tel);
		return ok(map("tel", tel));
	}

	static Object resetPassword(Req q) {
		String pwd = q.s("password", "");
		if (!q.account.password.equals(q.s("old_password", "")))
			throw new Fail("原密码错误");
		if (pwd.length() < 6 || pwd.length() > 20)
			throw new Fail("密码长度需在6-20位");
		q.account.password = pwd;
		return ok(map());
	}

	/** The identity the account's authentication stored in its fields. */
	static Object authInfo(Req q) {
		Map<String, Object> out = map();
		for (String name : new String[] { "account_type", "examine_status", "reason", "realname", "id_card_num",
				"express_company" })
			if (q.account.f.containsKey(name))
				out.put(name, q.account.f.get(name));
		// the ID card, company, area and photos of the authentication (Accounts.auth)
		Map<String, Object> auth = Accounts.auths.get(q.account.id);
		if (auth != null)
			out.putAll(auth);
		return ok(out);
	}

	/** The account's own card (mine_contact) as MyExpressEditActivity sends it. */
	static Object saveMineContact(Req q) {
		Map<String, Object> card = Store.cast(q.account.f.get("mine_contact"));
		if (!q.seg(1).equals(String.valueOf(card.get("id"))))
			throw new Fail("联系人不存在");
		String name = q.s("name");
		if (name == null || name.trim().isEmpty())
			throw new Fail("请填写姓名");
		card.put("name", name);
		card.put("gender", q.i("gender", 1));
		card.put("tels", q.p.containsKey("telephones") ? q.p.get("telephones") : new ArrayList<Object>());
		card.put("addrs", q.p.containsKey("addresses") ? q.p.get("addresses") : new ArrayList<Object>());
		return ok(card);
	}

	static int available(Account a) {
		int today = 0;
		long start = System.currentTimeMillis() / DAY * DAY;
		for (Invite i : invites)
			if (i.owner == a && i.sent >= start)
				today++;
		return Math.max(0, INVITES_A_DAY - today);
	}

	/** used_state 0 unused, 1 expired (a week after sending), 2 used, with its consumer. */
	static List<Object> inviteList(Account a) {
		List<Object> out = new ArrayList<Object>();
		for (Invite i : invites) {
			if (i.owner != a)
				continue;
			Account c = i.consumer();
			long expires = i.sent + 7 * DAY;
			Map<String, Object> m = map("code", i.code, "used_state",
					c != null ? 2 : System.currentTimeMillis() > expires ? 1 : 0, "expired_at", time(expires));
			if (c != null)
				m.put("consumer", map("username", c.str("username"), "nickname", c.str("nickname"),
						"avatar_thumb", c.str("avatar_thumb")));
			out.add(0, m);
		}
		return out;
	}

	/** code_type 0: by SMS to tel; 2: by WeChat. */
	static Object sendInvite(Req q) {
		String tel = q.s("tel");
		if (available(q.account) == 0)
			throw new Fail("您今天的邀请码已经发完了,请明天再来吧");
		if ("0".equals(q.s("code_type")) && (tel == null || !tel.matches("1[3-9]\\d{9}")))
			throw new Fail("手机号不正确");
		String code;
		do
			code = Store.hex(3).toUpperCase();
		while (findInvite(code) != null);
		invites.add(new Invite(q.account, code));
		return ok(map("code", code, "available_count", available(q.account)));
	}

	static Invite findInvite(String code) {
		for (Invite i : invites)
			if (i.code.equals(code))
				return i;
		return null;
	}

	/** Rewards the senders of invite codes used since the last look. */
	static void reward() {
		for (Invite i : invites) {
			Account c = i.rewarded ? null : i.consumer();
			if (c != null) {
				i.rewarded = true;
				cents.add(new Cent(i.owner, c, INVITE_REWARD, -1, "邀请码" + i.code + "已被激活，奖励" + INVITE_REWARD + "积分"));
			}
		}
	}

	static int balance(Account a) {
		reward();
		int sum = 0;
		for (Cent c : cents)
			if (c.agreed)
				sum += (c.payee() == a ? c.cent : 0) - (c.payer() == a ? c.cent : 0);
		return sum;
	}

	/** Points given away in agreed passes. */
	static int given(Account a) {
		int sum = 0;
		for (Cent c : cents)
			if (c.agreed && c.passType >= 0 && c.payer() == a)
				sum += c.cent;
		return sum;
	}

	static String time(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return f.format(new Date(millis));
	}

	/** A change of points as the viewer's history shows it. */
	static Map<String, Object> message(Cent c, Account viewer) {
		Account who = c.passType >= 0 && c.other == viewer ? c.owner : c.other;
		Map<String, Object> m = map("desc", c.desc, "created_at", c.createdAt,
				"message_type", c.passType < 0 ? 0 : 1);
		if (who != null) {
			m.put("nickname", who.str("nickname"));
			m.put("avatar_thumb", who.str("avatar_thumb"));
		}
		if (c.passType >= 0)
			m.putAll(map("cent_pass_id", c.id, "pass_type", c.passType, "active_behavior", c.owner == viewer,
					"is_agreed", c.agreed ? 1 : 0, "expired_at", time(c.expires)));
		return m;
	}

	/** The balance and one page (page, from 1, of 20) of the account's changes of points, newest first. */
	static Object history(Req q) {
		int balance = balance(q.account), from = (Math.max(1, q.i("page", 1)) - 1) * 20;
		List<Object> out = new ArrayList<Object>();
		for (int k = cents.size() - 1; k >= 0; k--) {
			Cent c = cents.get(k);
			if ((c.owner == q.account || c.passType >= 0 && c.other == q.account) && from-- <= 0 && out.size() < 20)
				out.add(message(c, q.account));
		}
		return ok(map("current_cent", balance, "messages", out));
	}

	/** Gives points to (pass_type 0) or asks them from (1) the account of friend_tel; it answers later. */
	static Object pass(Req q) {
		Account friend = Store.byTel(q.s("friend_tel"));
		int cent = q.i("cent", 0), type = q.i("pass_type", -1), mine = balance(q.account);
		if (friend == null)
			throw new Fail("对方账号不存在");
		if (friend == q.account)
			throw new Fail("不能和自己交换积分");
		if (cent <= 0)
			throw new Fail("积分数量不正确");
		if (type != 0 && type != 1)
			throw new Fail("交换类型不正确");
		if (type == 0 && mine < cent)
			throw new Fail("您的积分不足");
		String reason = q.s("desc", "");
		Cent c = new Cent(q.account, friend, cent, type, (type == 0 ? "赠予" : "索要") + cent + "积分"
				+ (reason.isEmpty() ? "" : "：" + reason));
		cents.add(c);
		return ok(message(c, q.account));
	}

	/** The other side of a pass agrees: the points move. The answer has no data, as the app expects. */
	static Object agree(Req q) {
		Cent c = null;
		for (Cent k : cents)
			if (k.passType >= 0 && String.valueOf(k.id).equals(q.s("cent_pass_id")) && k.other == q.account)
				c = k;
		if (c == null)
			throw new Fail("交换请求不存在");
		if (c.agreed)
			throw new Fail("该请求已处理");
		if (System.currentTimeMillis() > c.expires)
			throw new Fail("该请求已过期");
		if (balance(c.payer()) < c.cent)
			throw new Fail(c.payer() == q.account ? "您的积分不足" : "对方积分不足");
		c.agreed = true;
		return map("status", "ok");
	}

	/**
	 * A trade for points (cent) or for a goods order (order_id), to pay with Alipay (pay_way 0, the
	 * order text PayTask takes) or UnionPay (2, the transaction number). Points come only with a paid
	 * trade's notice, which the payment stand-ins never send.
	 */
	static Object purchase(Req q) {
		int way = q.i("pay_way", -1), cent = q.i("cent", 0);
		String subject;
		if (q.path.startsWith("/cents")) {
			if (cent <= 0)
				throw new Fail("充值点数不正确");
			if (balance(q.account) >= 5000)
				throw new Fail("点数已达到充值上限");
			subject = cent + "点";
		} else {
			if (q.i("order_id", -1) < 0)
				throw new Fail("订单不存在");
			subject = "订单" + q.s("order_id");
		}
		if (way != 0 && way != 2)
			throw new Fail("暂不支持该支付方式");
		String trade = String.format("%s%08d", new SimpleDateFormat("yyyyMMdd").format(new Date()),
				Store.nextId("trade"));
		String info = way == 2 ? trade : "out_trade_no=\"" + trade + "\"&subject=\"" + subject + "\""
				+ (cent > 0 ? "&total_fee=\"" + String.format("%.2f", cent / 100.0) + "\"" : "");
		return ok(map("message", info));
	}

	/** Counts a parcel or goods of the account in the fleet_footed, cleaner or goods_crazy list. */
	static void tally(String list, Account a) {
		tallies.computeIfAbsent(list, k -> new HashMap<Integer, Integer>()).merge(a.id, 1, Integer::sum);
	}

	static int score(String list, Account a) {
		if (list.equals("cent_rank"))
			return balance(a);
		if (list.equals("goodman_rank"))
			return given(a);
		return tallies.getOrDefault(list, new HashMap<Integer, Integer>()).getOrDefault(a.id, 0);
	}

	/** The first 20 accounts with a profile by the list's count; current_count (top level) is the caller's. */
	static Object ranklist(Req q) {
		String list = q.seg(1);
		List<Account> ranked = new ArrayList<Account>();
		Map<Account, Integer> scores = new HashMap<Account, Integer>();
		for (Account a : Store.accounts)
			if (!a.str("nickname").isEmpty()) {
				ranked.add(a);
				scores.put(a, score(list, a));
			}
		ranked.sort(Comparator.comparing((Account a) -> -scores.get(a)).thenComparing(a -> a.id));
		List<Object> out = new ArrayList<Object>();
		for (Account a : ranked.subList(0, Math.min(20, ranked.size())))
			out.add(map("nickname", a.str("nickname"), "avatar_thumb", a.str("avatar_thumb"), "current_count",
					scores.get(a)));
		return map("status", "ok", "current_count", score(list, q.account), "data", map("accounts", out));
	}
}
