// Backend replacement (stands in for the app's backend service): the contact book.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import ledi.server.Store.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Contacts and teams (contact tags) of each account, as MainTabActivity and the contact screens read them. */
final class Contacts {

	static final List<Row> contacts = new ArrayList<Row>();
	static final List<Row> tags = new ArrayList<Row>();

	static void routes(Router r) {
		r.add("GET", "/contacts/delta", Contacts::delta);
	}

	/** Every account has the teams 朋友 and 快递 from the start; the contact screens keep them on top. */
	static List<Row> tagsOf(Store.Account a) {
		List<Row> mine = new ArrayList<Row>();
		for (Row row : tags)
			if (row.owner == a.id)
				mine.add(row);
		if (mine.isEmpty())
			for (String name : new String[] { "朋友", "快递" }) {
				Row row = new Row(a.id);
				row.f.putAll(map("id", Store.nextId("tag"), "name", name));
				tags.add(row);
				mine.add(row);
			}
		return mine;
	}

	/** What changed since the timestamp (seconds; 0 for the whole book), deletions marked is_deleted. */
	static Object delta(Req q) {
		long since = q.i("timestamp", 0);
		return ok(map("timestamp", (int) Store.seconds(), "tags", changed(tagsOf(q.account), q, since), "contacts",
				changed(contacts, q, since)));
	}

	private static List<Map<String, Object>> changed(List<Row> rows, Req q, long since) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Row row : rows)
			if (row.owner == q.account.id && row.changed >= since && (!row.deleted || since > 0)) {
				Map<String, Object> m = map();
				m.putAll(row.f);
				if (row.deleted)
					m.put("is_deleted", true);
				out.add(m);
			}
		return out;
	}
}
