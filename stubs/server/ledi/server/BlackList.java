// Backend replacement (stands in for the app's backend service): each account's black list.
package ledi.server;

final class BlackList {

	static void routes(Router r) {
	}
}
