// Backend replacement (stands in for the app's backend service): goods, activities, comments, likes, collections, shares, follows, the mall and orders.
package ledi.server;

final class Market {

	static void routes(Router r) {
	}
}
