// Backend replacement (stands in for the app's backend service): the new-things notice of the main screen.
package ledi.server;

final class Notices {

	static void routes(Router r) {
	}
}
