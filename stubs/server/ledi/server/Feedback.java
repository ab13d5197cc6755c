// Backend replacement (stands in for the app's backend service): feedback, complaints and reports.
package ledi.server;

import static ledi.server.Router.ok;

import ledi.server.Router.Fail;
import ledi.server.Store.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What FeedbackActivity and ComplaintReportActivity send, kept per account; they read only the status or the message. */
final class Feedback {

	static final List<Row> feedbacks = new ArrayList<Row>();
	static final List<Row> complains = new ArrayList<Row>();
	static final List<Row> accusations = new ArrayList<Row>();

	static void routes(Router r) {
		r.add("POST", "/feedbacks", Feedback::feedback);
		r.add("POST", "/complains", Feedback::complain);
		r.add("POST", "/accusations", Feedback::accuse);
	}

	/** back_list: the pages the feedback is about (0 request ... 5 account), content: the text. */
	static Object feedback(Req q) {
		Object pages = q.p.get("back_list");
		if (!(pages instanceof List) || ((List<?>) pages).isEmpty())
			throw new Fail("请选择您要提意见的页面");
		for (Object page : (List<?>) pages)
			if (!String.valueOf(page).matches("[0-5]"))
				throw new Fail("没有这个页面");
		return ok(keep(feedbacks, q, "back_list", pages, "content", text(q, "content", "请填写您的意见内容")));
	}

	/** complain_type and complain_id: what is complained about; complain_reason: the text. */
	static Object complain(Req q) {
		int type = q.i("complain_type", -1), id = q.i("complain_id", -1);
		if (type < 0 || id <= 0)
			throw new Fail("投诉的对象不存在");
		return ok(keep(complains, q, "complain_type", type, "complain_id", id, "complain_reason",
				text(q, "complain_reason", "请填写投诉的内容")));
	}

	/** accusated_type and accusated_id: what is reported; accusated_reason: reason 1-7; other_reason: the text. */
	static Object accuse(Req q) {
		int type = q.i("accusated_type", -1), id = q.i("accusated_id", -1), reason = q.i("accusated_reason", 0);
		if (type < 0 || id <= 0)
			throw new Fail("举报的对象不存在");
		if (reason < 1 || reason > 7)
			throw new Fail("请选择举报的原因");
		return ok(keep(accusations, q, "accusated_type", type, "accusated_id", id, "accusated_reason", reason,
				"other_reason", text(q, "other_reason", "请填写举报的内容")));
	}

	private static String text(Req q, String name, String missing) {
		String s = q.s(name);
		if (s == null || s.trim().isEmpty())
			throw new Fail(missing);
		return s;
	}

	private static Map<String, Object> keep(List<Row> rows, Req q, Object... kv) {
		Row row = new Row(q.account.id);
		row.f.put("id", Store.nextId("feedback"));
		row.f.putAll(Store.map(kv));
		row.f.put("created_at", Store.now());
		rows.add(row);
		return row.f;
	}
}
