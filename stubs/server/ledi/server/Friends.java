// Backend replacement (stands in for the app's backend service): friends (requests, confirmations, batch adds) and finding accounts.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Friendships and pending friend requests between accounts; which phone numbers have accounts. */
final class Friends {

	/** A friend request; dealt once the two are friends. */
	static final class Request {
		final int id, from, to;
		final String createdAt = Store.now();
		boolean dealt;

		Request(int from, int to) {
			this.id = Store.nextId("friend_request");
			this.from = from;
			this.to = to;
		}
	}

	static final List<Request> requests = new ArrayList<Request>();
	/** Each friendship once, as {smaller id, larger id}. */
	static final List<int[]> friendships = new ArrayList<int[]>();

	static void routes(Router r) {
		r.add("GET|POST", "/accounts/is_accounts", Friends::isAccounts);
		r.add("PUT|POST", "/friends/batch_add", Friends::batchAdd);
		r.add("GET", "/friends/new_friends", Friends::newFriends);
		r.add("PUT|POST", "/friends/confirm", Friends::confirm);
		r.add("PUT|POST", "/friends/add", Friends::addOne);
	}

	static boolean areFriends(int a, int b) {
		for (int[] f : friendships)
			if (f[0] == Math.min(a, b) && f[1] == Math.max(a, b))
				return true;
		return false;
	}

	/** Makes the two friends, each a card in the other's 朋友 team; requests between them are dealt with. */
	static void befriend(int a, int b) {
		if (!areFriends(a, b))
			friendships.add(new int[] { Math.min(a, b), Math.max(a, b) });
		for (Request q : requests)
			if (q.from == a && q.to == b || q.from == b && q.to == a)
				q.dealt = true;
		Contacts.befriend(Store.byId(a), Store.byId(b));
		Contacts.befriend(Store.byId(b), Store.byId(a));
	}

	/** The open request from one account to another, or null. */
	static Request pending(int from, int to) {
		for (Request q : requests)
			if (q.from == from && q.to == to && !q.dealt)
				return q;
		return null;
	}

	/**
	 * Adds to as from's friend: at once when to confirms no friends (friend_verify off) or asked
	 * from first, else as a request to confirm. Answers whether they are friends now.
	 */
	static boolean add(Account from, Account to) {
		if (Boolean.FALSE.equals(to.settings.get("friend_verify")) || pending(to.id, from.id) != null)
			befriend(from.id, to.id);
		else if (pending(from.id, to.id) == null)
			requests.add(new Request(from.id, to.id));
		return areFriends(from.id, to.id);
	}

	/** tels (tels[]= or a JSON list) as a list of numbers. */
	static List<?> tels(Req q) {
		Object t = q.p.get("tels");
		return t instanceof List ? (List<?>) t : t == null ? new ArrayList<Object>() : Arrays.asList(t);
	}

	/**
	 * The accounts among the phone numbers, the caller's own left out. A GET (RegisterActivity,
	 * ContactsNewFriendActivity) reads the accounts; the JSON POST of RegisterAddContactsActivity
	 * reads {"tels": their numbers}.
	 */
	static Object isAccounts(Req q) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		List<String> numbers = new ArrayList<String>();
		for (Object t : tels(q)) {
			Account a = Store.byTel(String.valueOf(t));
			if (a == null || a == q.account || numbers.contains(a.str("tel")))
				continue;
			numbers.add(a.str("tel"));
			found.add(map("id", a.id, "username", a.f.get("username"), "nickname", a.f.get("nickname"), "avatar_thumb",
					a.f.get("avatar_thumb"), "account_type", a.f.get("account_type"), "tel", a.f.get("tel"), "is_friend",
					areFriends(a.id, q.account.id)));
		}
		return ok(q.method.equals("GET") ? found : map("tels", numbers));
	}

	/** Adds the accounts of the phone numbers as friends (or asks them); answers what was done. */
	static Object batchAdd(Req q) {
		int added = 0, asked = 0;
		for (Object t : tels(q)) {
			Account to = Store.byTel(String.valueOf(t));
			if (to == null || to == q.account || areFriends(to.id, q.account.id) || pending(q.account.id, to.id) != null)
				continue;
			if (add(q.account, to))
				added++;
			else
				asked++;
		}
		List<String> done = new ArrayList<String>();
		if (added > 0)
			done.add("已添加" + added + "位好友");
		if (asked > 0)
			done.add("已向" + asked + "位用户发送好友请求");
		return ok(done.isEmpty() ? "没有新的好友可添加" : String.join("，", done));
	}

	/** The requests to and from the caller, newest first, each with the other account (ContactsNewFriendAdapter). */
	static Object newFriends(Req q) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Request r : requests)
			if (r.to == q.account.id || r.from == q.account.id) {
				Account other = Store.byId(r.from == q.account.id ? r.to : r.from);
				Map<String, Object> m = map("request_id", r.id, "from_me", r.from == q.account.id, "is_deal", r.dealt,
						"created_at", r.createdAt);
				for (String k : new String[] { "id", "username", "nickname", "avatar_thumb", "account_type" })
					m.put(k, other.f.get(k));
				m.put("point_level", other.f.getOrDefault("point_level", 0));
				out.add(0, m);
			}
		return ok(out);
	}

	/** The caller accepts a request sent to it (request_id). */
	static Object confirm(Req q) {
		int id = q.i("request_id", -1);
		for (Request r : requests)
			if (r.id == id && r.to == q.account.id) {
				befriend(r.from, r.to);
				return ok(map("request_id", id, "is_deal", true));
			}
		throw new Fail("好友请求不存在");
	}

	/** Adds the account of tel, qrtoken or username (UserDetailActivity, the phone contacts' rows) as a friend or asks it. */
	static Object addOne(Req q) {
		Account to = null;
		if (q.s("tel") != null)
			to = Store.byTel(q.s("tel"));
		else if (q.s("qrtoken") != null) {
			for (Map.Entry<Integer, String> e : Chats.qrtokens.entrySet())
				if (e.getValue().equals(q.s("qrtoken")))
					to = Store.byId(e.getKey());
		} else
			to = Store.byLogin(q.s("username"));
		if (to == null)
			throw new Fail("没有找到这个用户");
		if (to == q.account)
			throw new Fail("不能添加自己为好友");
		if (areFriends(q.account.id, to.id))
			befriend(q.account.id, to.id);
		return ok(map("is_friend", areFriends(q.account.id, to.id) || add(q.account, to)));
	}
}
