// Backend replacement (stands in for the app's backend service): codes, sign-up, login, settings, position.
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
import java.util.List;
import java.util.Map;

/** Answers as FragmentRegister, RegisterActivity, LoginActivity, WelcomeActivity and PrefUtil read them. */
final class Accounts {

	static Path outbox;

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
		f.put("completed_step", Math.max(2, (Integer) f.get("completed_step")));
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
