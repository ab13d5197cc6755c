// Backend replacement (stands in for the app's backend service): the new-things notice of the main screen.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What is new for each account since its last poll: "new_appt" (a request to it), "new_eo" (an
 * express order for it), "new_goods" (goods of an account it follows). The areas note them.
 */
final class Notices {

	private static final Map<Integer, Set<String>> pending = new HashMap<Integer, Set<String>>();

	static synchronized void note(int account, String kind) {
		pending.computeIfAbsent(account, k -> new HashSet<String>()).add(kind);
	}

	private static synchronized Set<String> take(int account) {
		Set<String> kinds = pending.remove(account);
		return kinds == null ? new HashSet<String>() : kinds;
	}

	static void routes(Router r) {
		r.add("GET", "/accounts/new_notice", q -> {
			Set<String> kinds = take(q.account.id);
			Map<String, Object> data = map();
			for (String kind : new String[] { "new_appt", "new_eo", "new_goods" })
				data.put(kind, map("main", kinds.contains(kind)));
			return ok(data);
		});
	}
}
