// Backend replacement (stands in for the app's backend service): my account's details, security, identity, invites, points, payments and rankings.
package ledi.server;

final class Me {

	static void routes(Router r) {
	}
}
