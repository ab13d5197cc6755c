// Backend replacement (stands in for the app's backend service): each account's black list.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Router.Fail;
import ledi.server.Store.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Whom each account has blocked, per list type (0 requests, 1 express, 2 contacts, 3 goods), as
 * BlackListManageActivity reads it; blocked() lets the other areas ask.
 */
final class BlackList {

	/** owner, other, type */
	static final List<int[]> entries = new ArrayList<int[]>();

	static void routes(Router r) {
		r.add("GET", "/black_list", q -> {
			int type = q.i("type", 0);
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (int[] e : entries)
				if (e[0] == q.account.id && e[2] == type) {
					Account a = Store.byId(e[1]);
					out.add(map("id", a.id, "nickname", a.f.get("nickname"), "username", a.f.get("username"),
							"account_type", a.f.get("account_type"), "avatar_thumb", a.f.get("avatar_thumb"),
							"point_level", 0));
				}
			return ok(out);
		});
		r.add("POST|PUT", "/black_list/add", q -> {
			int other = other(q), type = q.i("type", 0);
			if (!blocked(q.account.id, other, type))
				entries.add(new int[] { q.account.id, other, type });
			return ok(map("account_id", other, "type", type));
		});
		r.add("DELETE|POST", "/black_list/del", q -> {
			int other = other(q), type = q.i("type", 0);
			entries.removeIf(e -> e[0] == q.account.id && e[1] == other && e[2] == type);
			// no data: BlackListManageActivity reads an answer with data as the list
			return map("status", "ok");
		});
	}

	private static int other(Req q) {
		int id = q.i("account_id", -1);
		if (Store.byId(id) == null)
			throw new Fail("该用户不是乐递用户");
		if (id == q.account.id)
			throw new Fail("不能把自己加入黑名单");
		return id;
	}

	/** Whether owner has put other on its black list of that type. */
	static boolean blocked(int owner, int other, int type) {
		for (int[] e : entries)
			if (e[0] == owner && e[1] == other && e[2] == type)
				return true;
		return false;
	}

	/** Whether owner has put other on any of its black lists. */
	static boolean blocked(int owner, int other) {
		for (int type = 0; type < 4; type++)
			if (blocked(owner, other, type))
				return true;
		return false;
	}
}
