// Backend replacement (stands in for the app's backend service): friends (requests, confirmations, batch adds) and finding accounts.
package ledi.server;

final class Friends {

	static void routes(Router r) {
	}
}
