// Backend replacement (stands in for the app's backend service): one request and its parameters.
package ledi.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Every parameter of the query string, a form or multipart body and a JSON body, merged into one
 * map. Bracketed form names nest as the app writes them: "account_setting[chat_remind]=true" reads
 * as {"account_setting":{"chat_remind":"true"}}, "a[tags][]=3&a[tags][]=7" as {"a":{"tags":["3","7"]}}.
 * Form values stay strings, JSON values keep their types. Uploaded files are kept apart in files.
 */
final class Req {

	final String method, host, path;
	final Map<String, Object> p = new LinkedHashMap<String, Object>();
	final Map<String, Store.Upload> files = new LinkedHashMap<String, Store.Upload>();
	Matcher match;
	Store.Account account;
	String token;

	Req(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod().toUpperCase();
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceFirst(":\\d+$", "");
		path = ex.getRequestURI().getPath();
		form(ex.getRequestURI().getRawQuery());
		byte[] body = read(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type;
		if (body.length == 0)
			return;
		if (type.startsWith("multipart/form-data"))
			multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		else if (type.startsWith("application/x-www-form-urlencoded"))
			form(new String(body, StandardCharsets.UTF_8));
		else {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{")) {
				for (Map.Entry<String, Object> e : Store.<Map<String, Object>>cast(Json.parse(text)).entrySet())
					p.put(e.getKey(), e.getValue());
			} else if (text.contains("="))
				form(text);
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private void form(String raw) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Puts one form value under its bracketed name. */
	private void put(String name, Object value) {
		List<String> keys = new ArrayList<String>();
		int b = name.indexOf('[');
		if (b <= 0 || !name.endsWith("]")) {
			p.put(name, value);
			return;
		}
		keys.add(name.substring(0, b));
		for (String k : name.substring(b + 1, name.length() - 1).split("\\]\\[", -1))
			keys.add(k);
		Map<String, Object> m = p;
		for (int k = 0; k < keys.size() - 1; k++) {
			Object sub = m.get(keys.get(k));
			if (keys.get(k + 1).isEmpty()) {
				List<Object> list = sub instanceof List ? Store.<List<Object>>cast(sub) : new ArrayList<Object>();
				m.put(keys.get(k), list);
				if (k + 2 == keys.size()) {
					list.add(value);
					return;
				}
				// name[][field]: a list of objects; a field the last one has already starts the next
				Object last = list.isEmpty() ? null : list.get(list.size() - 1);
				if (!(last instanceof Map) || ((Map<?, ?>) last).containsKey(keys.get(k + 2))) {
					last = new LinkedHashMap<String, Object>();
					list.add(last);
				}
				m = Store.cast(last);
				k++;
				continue;
			}
			if (!(sub instanceof Map)) {
				sub = new LinkedHashMap<String, Object>();
				m.put(keys.get(k), sub);
			}
			m = Store.cast(sub);
		}
		m.put(keys.get(keys.size() - 1), value);
	}

	private void multipart(byte[] body, String boundary) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length + 2;
			int end = indexOf(body, sep, start);
			if (end < 0 || start >= body.length)
				break;
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (head > 0 && head < end) {
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				byte[] data = java.util.Arrays.copyOfRange(body, head + 4, Math.max(head + 4, end - 2));
				String name = headers.replaceFirst("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
				if (headers.contains("filename=")) {
					String file = headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
					String ctype = headers.matches("(?is).*content-type:.*")
							? headers.replaceFirst("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1").trim() : "application/octet-stream";
					files.put(name, new Store.Upload(file, ctype, data));
				} else
					put(name, new String(data, StandardCharsets.UTF_8));
			}
			at = end;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A parameter as text, or def when it is absent or empty. */
	String s(String name, String def) {
		Object v = p.get(name);
		return v == null || v.toString().isEmpty() ? def : v.toString();
	}

	String s(String name) {
		return s(name, null);
	}

	int i(String name, int def) {
		try {
			return Integer.parseInt(s(name, String.valueOf(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A nested parameter object (bracketed form names or a JSON object), or an empty map. */
	Map<String, Object> m(String name) {
		Object v = p.get(name);
		return v instanceof Map ? Store.<Map<String, Object>>cast(v) : new LinkedHashMap<String, Object>();
	}

	/** Group n of the route's path pattern. */
	String seg(int n) {
		return match.group(n);
	}
}
