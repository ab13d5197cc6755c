// Backend replacement (stands in for the app's backend service): express orders and logistics.
package ledi.server;

final class Express {

	static void routes(Router r) {
	}
}
