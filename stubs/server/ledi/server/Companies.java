// Backend replacement (stands in for the app's backend service): the express companies.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The express companies the service knows (made-up ones), as the contact and express screens read
 * them, with is_common for the asking account.
 */
final class Companies {

	static final List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
	/** Each account's common companies, by id. */
	static final Map<Integer, Set<Integer>> common = new HashMap<Integer, Set<Integer>>();

	static {
		add("迅达快递", "4008-111-001", "同城速递", "全国快递");
		add("飞鸿速运", "4008-111-002", "全国快递", "冷链运输");
		add("顺途物流", "4008-111-003", "大件物流");
		add("云邮快递", "4008-111-004", "全国快递", "国际快递");
		add("安捷速递", "4008-111-005", "同城速递");
	}

	private static void add(String name, String tel, String... domains) {
		int id = all.size() + 1;
		all.add(map("id", id, "name", name, "logo_url", "",
				"tels", Arrays.asList(tel), "evaluate_level", 4.0, "business_domains", Arrays.asList(domains),
				"description", name + "，为您提供" + String.join("、", domains) + "服务。", "is_common", false));
	}

	static void routes(Router r) {
		r.add("GET", "/express_companies", q -> ok(list(q.account, false)));
		r.add("GET", "/express_companies/common", q -> ok(list(q.account, true)));
		r.add("GET", "/express_companies/(\\d+)", q -> ok(of(q.account, byId(Integer.parseInt(q.seg(1))))));
		r.add("POST|PUT", "/express_companies/(\\d+)/(set_common|unset_common)", q -> {
			Map<String, Object> c = byId(Integer.parseInt(q.seg(1)));
			Set<Integer> mine = commonOf(q.account);
			if (q.seg(2).equals("set_common"))
				mine.add((Integer) c.get("id"));
			else
				mine.remove(c.get("id"));
			return ok(of(q.account, c));
		});
	}

	static Map<String, Object> byId(int id) {
		if (id < 1 || id > all.size())
			throw new Router.Fail("快递公司不存在");
		return all.get(id - 1);
	}

	static Set<Integer> commonOf(Store.Account a) {
		return common.computeIfAbsent(a.id, k -> new LinkedHashSet<Integer>());
	}

	/** A company as the account sees it. */
	static Map<String, Object> of(Store.Account a, Map<String, Object> c) {
		Map<String, Object> m = map();
		m.putAll(c);
		m.put("is_common", commonOf(a).contains(c.get("id")));
		Map<Integer, Integer> given = Evaluations.scores.get(c.get("id"));
		if (given != null && !given.isEmpty()) {
			int sum = 0;
			for (int score : given.values())
				sum += score;
			m.put("evaluate_level", Math.round(10.0 * sum / given.size()) / 10.0);
		}
		return m;
	}

	static List<Map<String, Object>> list(Store.Account a, boolean onlyCommon) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : all)
			if (!onlyCommon || commonOf(a).contains(c.get("id")))
				out.add(of(a, c));
		return out;
	}
}
