// Backend replacement (stands in for the app's backend service): the express companies.
package ledi.server;

import static ledi.server.Router.ok;
import static ledi.server.Store.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The express companies the service knows (made-up ones), as the contact and express screens read them. */
final class Companies {

	static final List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();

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
		r.add("GET", "/express_companies", q -> ok(all));
	}
}
