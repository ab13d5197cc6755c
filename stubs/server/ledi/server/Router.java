// Backend replacement (stands in for the app's backend service): maps (method, path) to handlers.
package ledi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes every request, on any host name, by method and path. A handler returns the JSON answer
 * (see ok) or a Raw body, or throws Fail for an error answer. Errors go out with HTTP 200 as
 * {"status":"error","message":...}, which is what BaseTitleActivity.responseError lets the screens
 * read; an unknown or missing auth_token on a route that needs one answers error_code tokenIsInvalid.
 */
final class Router implements HttpHandler {

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** An error answer with the message the app shows. */
	static final class Fail extends RuntimeException {
		final String code;

		Fail(String message) {
			this(message, null);
		}

		Fail(String message, String code) {
			super(message);
			this.code = code;
		}
	}

	/** A non-JSON answer, e.g. an image. */
	static final class Raw {
		final String type;
		final byte[] data;

		Raw(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final boolean open;
		final Handler handler;

		Route(String method, Pattern path, boolean open, Handler handler) {
			this.method = method;
			this.path = path;
			this.open = open;
			this.handler = handler;
		}
	}

	private final List<Route> routes = new ArrayList<Route>();

	/**
	 * Adds a route that needs a known auth_token. method may list several ("PUT|POST"); ":name" in
	 * the path matches one segment, read with seg(1), seg(2)...
	 */
	void add(String method, String path, Handler h) {
		add(method, path, false, h);
	}

	/** Adds a route that needs no token. */
	void open(String method, String path, Handler h) {
		add(method, path, true, h);
	}

	private void add(String method, String path, boolean open, Handler h) {
		routes.add(new Route(method, Pattern.compile(path.replaceAll(":\\w+", "([^/]+)") + "/?"), open, h));
	}

	static Map<String, Object> ok(Object data) {
		return Store.map("status", "ok", "data", data);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object out;
		try {
			Req r = new Req(ex);
			synchronized (Store.class) {
				out = dispatch(r);
			}
			if (out == null) {
				code = 404;
				out = Store.map("status", "error", "message", "没有这个接口: " + r.method + " " + r.path);
			}
		} catch (Fail f) {
			out = f.code == null ? Store.map("status", "error", "message", f.getMessage())
					: Store.map("status", "error", "error_code", f.code, "message", f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = Store.map("status", "error", "message", "服务器错误: " + e);
		}
		byte[] body;
		String type;
		if (out instanceof Raw) {
			body = ((Raw) out).data;
			type = ((Raw) out).type;
		} else {
			body = Json.write(out).getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		}
		String log = out instanceof Raw ? "" : " " + Json.write(out);
		System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code
				+ (log.length() > 300 ? log.substring(0, 300) + "..." : log));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private Object dispatch(Req r) throws Exception {
		for (Route route : routes) {
			Matcher m = route.path.matcher(r.path);
			if (!("|" + route.method + "|").contains("|" + r.method + "|") || !m.matches())
				continue;
			r.match = m;
			r.token = r.s("auth_token");
			r.account = r.token == null ? null : Store.tokens.get(r.token);
			if (!route.open && r.account == null)
				throw new Fail(r.token == null ? "请先登录" : "登录已失效，请重新登录", "tokenIsInvalid");
			return route.handler.handle(r);
		}
		return null;
	}
}
