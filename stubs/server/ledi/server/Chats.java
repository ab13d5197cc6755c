// Backend replacement (stands in for the app's backend service): chat profiles, pinned chats, chat messages sent by the service and emotion packs.
package ledi.server;

final class Chats {

	static void routes(Router r) {
	}
}
