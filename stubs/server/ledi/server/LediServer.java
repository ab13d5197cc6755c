// Backend replacement (stands in for the app's backend service, which can't be had): its own process.
//
// The keystore (one certificate for every https host name of stubs/hosts; also the app JVM's trust store):
//   keytool -genkeypair -alias ledi -keyalg RSA -keysize 2048 -validity 3650 -dname CN=ledi-stub -ext SAN=dns:api.app-host.example,dns:api.app.example,dns:api.backend.example,dns:api.contacts-app.example,dns:api.contacts-service.example,dns:api.courier-app.example,dns:api.courier.example,dns:api.delivery.example,dns:api.emotion-host.example,dns:api.example,dns:api.express-app.example,dns:api.express-server.example,dns:api.goods-share.example,dns:api.ledi.cn,dns:api.ledi.example,dns:api.mall-service.example,dns:api.market-service.example,dns:api.market.example,dns:api.parcel-app.example,dns:api.parcel-service.example,dns:api.parcelapp.example,dns:api.points-app.example,dns:api.registration.example,dns:api.sample-app.example,dns:api.sample-host.example,dns:api.sample-shop.example,dns:api.sample-store.example,dns:api.sample.example,dns:api.service.example,dns:api.settings.example,dns:api.shop-service.example,dns:api.shop.example,dns:api.sudalink.example -keystore target/stub-server.jks -storepass changeit -keypass changeit
//
// Start: java -cp target/classes:<zxing core jar> ledi.server.LediServer --keystore target/stub-server.jks --storepass changeit
//   options (or -Dledi.NAME system properties): keystore, storepass, outbox (target/sms-outbox.txt),
//   port-https (443), port-http (80).
package ledi.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the app's API over HTTPS and its http:// pictures over HTTP, on 127.0.0.1, for every host
 * name at once. Prints "ledi-server ready" when both listen; stops on SIGTERM or when stdin ends
 * (stdin is not watched when it is /dev/null, e.g. for a background start).
 */
public class LediServer {

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Map<String, String> opts = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			String a = args[i].replaceFirst("^--", "");
			int eq = a.indexOf('=');
			if (eq > 0)
				opts.put(a.substring(0, eq), a.substring(eq + 1));
			else if (i + 1 < args.length)
				opts.put(a, args[++i]);
		}
		String keystore = opt(opts, "keystore", "target/stub-server.jks");
		char[] pass = opt(opts, "storepass", "changeit").toCharArray();
		Accounts.outbox = Path.of(opt(opts, "outbox", "target/sms-outbox.txt"));

		Router router = new Router();
		Accounts.routes(router);
		Contacts.routes(router);
		Companies.routes(router);
		Evaluations.routes(router);
		Friends.routes(router);
		BlackList.routes(router);
		Express.routes(router);
		Appointments.routes(router);
		Market.routes(router);
		Chats.routes(router);
		Me.routes(router);
		Feedback.routes(router);
		Notices.routes(router);
		Media.routes(router);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(keystore), pass), pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(opt(opts, "port-https", "443"))), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(opt(opts, "port-http", "80"))), 0);
		for (HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/", router);
			s.start();
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			https.stop(0);
			http.stop(0);
		}));
		System.out.println("ledi-server ready");
		System.out.flush();

		Path in = Path.of("/proc/self/fd/0");
		if (!(Files.isSymbolicLink(in) && Files.readSymbolicLink(in).toString().equals("/dev/null"))) {
			while (System.in.read() >= 0) {
			}
			System.exit(0);
		}
	}

	/** --name value or --name=value, else the system property ledi.name, else def. */
	private static String opt(Map<String, String> opts, String name, String def) {
		String v = opts.get(name);
		return v != null ? v : System.getProperty("ledi." + name, def);
	}
}
