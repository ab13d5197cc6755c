// Backend replacement (stands in for the app's backend service): codes, sign-up, login, passwords,
// authentication, settings, position, and the agreement pages.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Answers as FragmentRegister, RegisterActivity, LoginActivity, WelcomeActivity and PrefUtil read them. */
final class Accounts {

	static Path outbox;
	/** Phones whose code verify_security_code accepted, until reset_password sets a new password. */
	static final Set<String> verified = new HashSet<String>();
	/** What each account sent for its real-name and courier authentication: ID card, photos, company, area. */
	static final Map<Integer, Map<String, Object>> auths = new HashMap<Integer, Map<String, Object>>();
	/** The pages WebViewActivity shows, by path: their titles and texts. */
	private static final Map<String, String[]> PAGES = Map.of(
			"/agreement/user.html", new String[] { "用户协议", "注册即表示您同意遵守本服务的条款与隐私政策。" },
			"/agreement/expressor.html", new String[] { "快递员协议", "快递员须提交真实的身份信息，审核通过后方可接单。" },
			"/agreement/forbid.html", new String[] { "禁寄物品", "易燃易爆、有毒及国家禁止流通的物品不得寄递。" },
			"/invite_code/media/application.html", new String[] { "如何获取邀请码", "已注册的用户可在“我的邀请”中向您发送邀请码。" });

	/** Settings of a new account, with the types the app stores them as (PrefUtil keys). */
	private static final Map<String, Object> DEFAULTS = map("request_acceptable", true, "message_remind", false,
			"request_remind", true, "order_remind", true, "chat_remind", true, "goods_remind", true,
			"search_visible", true, "friend_verify", true, "friend_recommend", true, "is_protected", false,
			"request_type", 0, "request_scope", 0, "realname_visible", 0, "telphone_visible", 0, "address_visible", 0,
			"follows_visible", 0, "goods_view", 0, "goods_comment", 0, "goods_share", 0);

	static void routes(Router r) {
		r.open("PUT|POST|GET", "/send_code", Accounts::sendCode);
		r.open("GET", "/need_code", q -> map("status", "ok", "need_code", false, "data", map("need_code", false)));
		r.open("POST", "/sign_up", Accounts::signUp);
		r.open("POST", "/login", Accounts::login);
		r.add("GET|POST|PUT|DELETE", "/logout", q -> {
			Store.tokens.remove(q.token);
			return ok(map());
		});
		r.add("GET", "/account/setting", q -> ok(q.account.settings));
		r.add("PUT", "/account/setting", Accounts::putSetting);
		r.add("PUT|POST", "/arround/locate", Accounts::locate);
		r.add("POST", "/accounts/perfect_basic", Accounts::perfectBasic);
		r.open("PUT|POST|GET", "/verify_security_code", Accounts::verifyCode);
		r.open("PUT|POST", "/reset_password", Accounts::resetPassword);
		r.add("POST", "/accounts/auth_account", Accounts::authAccount);
		r.add("POST", "/accounts/real_auth", q -> auth(q, true));
		r.add("PUT", "/accounts/courier_auth", q -> auth(q, false));
		r.open("GET", "/(agreement|invite_code/media)/\\w+\\.html", Accounts::page);
	}

	static Object page(Req q) {
		String[] page = PAGES.get(q.path);
		if (page == null)
			return null;
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h1>"
				+ page[0] + "</h1><p>" + page[1] + "</p></body></html>";
		return new Router.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** Forgotten password, first step: the code sent to the phone. */
	static Object verifyCode(Req q) {
		String tel = q.s("tel"), code = q.s("code");
		if (Store.byTel(tel) == null)
			throw new Fail("账号不存在");
		if (code == null || !code.equals(Store.codes.get(tel)))
			throw new Fail("验证码错误");
		Store.codes.remove(tel);
		verified.add(tel);
		return ok(map("tel", tel));
	}

	/** Forgotten password, second step: a new password for a phone verified just before. */
	static Object resetPassword(Req q) {
		String tel = q.s("tel"), pwd = q.s("password", "");
		Account a = Store.byTel(tel);
		if (a == null)
			throw new Fail("账号不存在");
		if (!verified.contains(tel))
			throw new Fail("请先验证手机号");
		if (pwd.length() < 6 || pwd.length() > 20)
			throw new Fail("密码长度需在6-20位");
		verified.remove(tel);
		a.password = pwd;
		return ok(map("tel", tel));
	}

	/** The real name, gender and address of an ordinary account (registration's third page). */
	static Object authAccount(Req q) {
		String name = q.s("realname");
		Map<String, Object> addr = q.m("address");
		if (name == null || addr.get("detail") == null || addr.get("province") == null)
			throw new Fail("请填写您的收件姓名与地址");
		Map<String, Object> mine = Store.cast(q.account.f.get("mine_contact"));
		q.account.f.put("realname", name);
		mine.put("name", name);
		mine.put("gender", q.i("gender", 1));
		mine.put("addrs", new ArrayList<Object>(Arrays.asList(address(addr))));
		step(q.account, 3);
		return ok(q.account.f);
	}

	/**
	 * real_auth (registration: ID card number and photos; a courier also names the company and area)
	 * or courier_auth (authentication later on: company and area, or name, address, ID card and
	 * photos). Either waits for the service's examination (examine_status 1).
	 */
	static Object auth(Req q, boolean real) {
		Account a = q.account;
		boolean courier = Integer.valueOf(3).equals(a.f.get("account_type"));
		String idNum = q.s("id_card_num"), company = q.s("express_company_name"), name = q.s("realname");
		Map<String, Object> in = auths.computeIfAbsent(a.id, k -> map());
		if ((real || idNum != null) && (idNum == null || !idNum.matches("\\d{17}[\\dXx]")))
			throw new Fail("身份证号码不正确");
		for (String img : new String[] { "id_card_img", "id_card_back_img" })
			if (real && q.files.get(img) == null && in.get(img) == null)
				throw new Fail("请上传身份证正反面照片");
		if (real && courier && (company == null || name == null))
			throw new Fail("请填写姓名与快递公司");
		if (idNum != null)
			in.put("id_card_num", idNum);
		for (Map.Entry<String, Store.Upload> e : q.files.entrySet())
			in.put(e.getKey(), Store.keep(e.getValue()));
		if (company != null) {
			in.put("express_company_name", company);
			in.put("express_company", map("name", company));
			for (Map<String, Object> c : Companies.all)
				if (company.equals(c.get("name")))
					in.put("express_company", map("id", c.get("id"), "name", company));
		}
		if (!q.m("business_domain").isEmpty())
			in.put("business_domain", address(q.m("business_domain")));
		Map<String, Object> mine = Store.cast(a.f.get("mine_contact"));
		if (name != null) {
			a.f.put("realname", name);
			mine.put("name", name);
		}
		if (q.s("gender") != null)
			mine.put("gender", q.i("gender", 1));
		if (!q.m("mine_contact").isEmpty())
			mine.put("addrs", new ArrayList<Object>(Arrays.asList(address(q.m("mine_contact")))));
		a.f.put("examine_status", 1);
		a.f.put("reason", "");
		if (real)
			step(a, courier ? 3 : 4);
		Map<String, Object> out = map("account_type", a.f.get("account_type"), "realname", a.f.get("realname"),
				"examine_status", 1);
		out.putAll(in);
		return ok(out);
	}

	/** An address as the app reads it back: texts, and type 0 (home) or 1 (work). */
	static Map<String, Object> address(Map<String, Object> in) {
		Map<String, Object> m = map("id", Store.nextId("address"));
		for (String k : new String[] { "province", "city", "district", "detail", "addr" })
			if (in.get(k) != null)
				m.put(k, String.valueOf(in.get(k)));
		m.put("type", typed(String.valueOf(in.getOrDefault("type", 0))));
		return m;
	}

	/** Registration has got at least this far (the app resumes at the page after it). */
	static void step(Account a, int step) {
		a.f.put("completed_step", Math.max(step, (Integer) a.f.get("completed_step")));
	}

	/** The basic profile of a new account: Ledi id, nickname, and optional motto, birthday, avatar. */
	static Object perfectBasic(Req q) {
		String username = q.s("username"), nickname = q.s("nickname");
		if (username == null || !username.matches("[A-Za-z0-9]{6,20}"))
			throw new Fail("请使用6-20位字母或数字");
		Account other = Store.byLogin(username);
		if (other != null && other != q.account)
			throw new Fail("该乐递号已被使用");
		if (nickname == null || nickname.trim().isEmpty())
			throw new Fail("请填写乐递昵称");
		Map<String, Object> f = q.account.f;
		f.put("username", username);
		f.put("nickname", nickname);
		for (String name : new String[] { "bio", "constellation" })
			if (q.s(name) != null)
				f.put(name, q.s(name));
		for (String name : new String[] { "birth_year", "birth_month", "birth_day" })
			if (q.s(name) != null)
				f.put(name, q.i(name, 0));
		if (q.files.get("avatar") != null)
			f.put("avatar_thumb", Store.keep(q.files.get("avatar")));
		step(q.account, 2);
		return ok(f);
	}

	/** A 6-digit code for the phone, written as "tel code" to the outbox instead of an SMS. */
	static Object sendCode(Req q) throws IOException {
		String tel = q.s("tel");
		if (tel == null || !tel.matches("1[3-9]\\d{9}"))
			throw new Fail("手机号不正确");
		// source 1: the code is for registering this number
		if ("1".equals(q.s("source")) && Store.byTel(tel) != null)
			throw new Fail("该手机号已注册");
		String code = String.format("%06d", Store.RANDOM.nextInt(1000000));
		Store.codes.put(tel, code);
		if (outbox.getParent() != null)
			Files.createDirectories(outbox.getParent());
		Files.writeString(outbox, tel + " " + code + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		return ok(map("tel", tel));
	}

	static Object signUp(Req q) {
		String tel = q.s("tel"), pwd = q.s("password", ""), code = q.s("security_code");
		if (tel == null)
			throw new Fail("请填写手机号");
		if (Store.byTel(tel) != null)
			throw new Fail("该手机号已注册");
		if (pwd.length() < 6 || pwd.length() > 20)
			throw new Fail("密码长度需在6-20位");
		if (code == null || !code.equals(Store.codes.get(tel)))
			throw new Fail("验证码错误");
		Store.codes.remove(tel);
		Account a = new Account(Store.nextId("account"));
		a.password = pwd;
		a.udid = q.s("udid");
		a.inviteCode = q.s("invite_code");
		a.settings.putAll(DEFAULTS);
		List<Object> tels = new ArrayList<Object>();
		tels.add(map("type", 1, "number", tel));
		// The Ledi id is made up here; the next registration page (perfect_basic) shows it for a change.
		a.f.putAll(map("id", a.id, "username", "ledi" + (100000 + a.id), "tel", tel, "nickname", "", "realname", "",
				"account_type", q.i("account_type", 0), "completed_step", 1, "examine_status", 0, "reason", "",
				"avatar_thumb", Store.IMG_HOST + "/uploads%2Fdefault.png-thumb", "bio", "", "birth_year", 0,
				"birth_month", 0, "birth_day", 0, "requestable", true, "easemob_uid", "ledi_" + a.id,
				"easemob_password", Store.hex(8), "mine_contact", map("id", Store.nextId("contact"), "name", "",
						"gender", 1, "tels", tels, "addrs", new ArrayList<Object>()),
				"created_at", Store.now()));
		Store.accounts.add(a);
		return ok(answer(a, Store.newToken(a)));
	}

	/**
	 * tel is a phone number or a Ledi id. With is_protected set, a login from another device than
	 * the last one needs the code last sent to the phone (error_code needVerify, then security_code).
	 */
	static Object login(Req q) {
		Account a = Store.byLogin(q.s("tel"));
		if (a == null)
			throw new Fail("账号不存在");
		if (!a.password.equals(q.s("password", "")))
			throw new Fail("密码错误");
		String udid = q.s("udid"), code = q.s("security_code"), tel = a.str("tel");
		if (Boolean.TRUE.equals(a.settings.get("is_protected")) && udid != null && a.udid != null
				&& !udid.equals(a.udid)) {
			if (code == null)
				throw new Fail("账号已开启保护，请验证手机号后登录", "needVerify");
			if (!code.equals(Store.codes.get(tel)))
				throw new Fail("验证码错误");
			Store.codes.remove(tel);
		}
		if (udid != null)
			a.udid = udid;
		return ok(answer(a, Store.newToken(a)));
	}

	static Map<String, Object> answer(Account a, String token) {
		Map<String, Object> m = map("auth_token", token);
		m.putAll(a.f);
		// the account's code picture, as a person scans it (Media serves it)
		String code = Store.IMG_HOST + "/qrcode/" + Chats.qrtoken(a) + ".png";
		m.put("qrcode_thumb", code);
		m.put("qrcode_large", code);
		return m;
	}

	/** account_setting[key]=value pairs (tags as account_setting[key_tags][]) or a JSON account_setting object. */
	static Object putSetting(Req q) {
		Map<String, Object> in = q.m("account_setting");
		if (in.isEmpty())
			throw new Fail("没有要保存的设置");
		for (Map.Entry<String, Object> e : in.entrySet())
			q.account.settings.put(e.getKey(), typed(e.getValue()));
		return ok(q.account.settings);
	}

	/** A form value as the type the app reads it back as: boolean, int, a list of them, or text. */
	static Object typed(Object v) {
		if (v instanceof List) {
			List<Object> l = new ArrayList<Object>();
			for (Object o : (List<?>) v)
				l.add(typed(o));
			return l;
		}
		if (!(v instanceof String))
			return v instanceof Long ? (Object) ((Long) v).intValue() : v;
		String s = (String) v;
		if (s.equals("true") || s.equals("false"))
			return Boolean.valueOf(s);
		return s.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(s) : s;
	}

	/** coordinate [longitude, latitude], as the app sends it after login and on the map. */
	static Object locate(Req q) {
		Object c = q.p.get("coordinate");
		List<?> xy = c instanceof List ? (List<?>) c : Arrays.asList(q.s("longitude"), q.s("latitude"));
		double lng, lat;
		try {
			lng = Double.parseDouble(String.valueOf(xy.get(0)));
			lat = Double.parseDouble(String.valueOf(xy.get(1)));
		} catch (RuntimeException e) {
			throw new Fail("位置无效");
		}
		q.account.lng = lng;
		q.account.lat = lat;
		q.account.locatedAt = Store.now();
		return ok(map("coordinate", Arrays.asList(q.account.lng, q.account.lat), "located_at", q.account.locatedAt));
	}
}
