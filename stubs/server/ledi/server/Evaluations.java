// Backend replacement (stands in for the app's backend service): the express companies' ratings.
package ledi.server;

import static ledi.server.Store.map;

import ledi.server.Router.Fail;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stars each account gave each company, as ContactsEvalutionActivity reads and sends them. */
final class Evaluations {

	/** Company id -> (account id -> score 1-5). */
	static final Map<Integer, Map<Integer, Integer>> scores = new HashMap<Integer, Map<Integer, Integer>>();

	static void routes(Router r) {
		r.add("GET", "/express_companies/(\\d+)/evalutions", q -> {
			Map<String, Object> c = Companies.of(q.account, Companies.byId(Integer.parseInt(q.seg(1))));
			Map<Integer, Integer> given = of(c);
			Map<String, Object> counts = map("1", 0, "2", 0, "3", 0, "4", 0, "5", 0);
			for (int s : given.values())
				counts.put(String.valueOf(s), (Integer) counts.get(String.valueOf(s)) + 1);
			c.put("scores", counts);
			c.put("evaluate_score", given.getOrDefault(q.account.id, 0));
			return Router.ok(c);
		});
		// the screen takes an answer without data for its score taken
		r.add("POST|PUT", "/express_companies/(\\d+)/evaluate", q -> {
			Map<Integer, Integer> given = of(Companies.byId(Integer.parseInt(q.seg(1))));
			int score = q.i("score", 0);
			if (score < 1 || score > 5)
				throw new Fail("请轻按星星评分");
			if (given.containsKey(q.account.id))
				throw new Fail("您已经评价过了");
			given.put(q.account.id, score);
			return map("status", "ok");
		});
	}

	private static Map<Integer, Integer> of(Map<String, Object> company) {
		return scores.computeIfAbsent((Integer) company.get("id"), k -> new LinkedHashMap<Integer, Integer>());
	}
}
