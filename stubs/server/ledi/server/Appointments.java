// Backend replacement (stands in for the app's backend service): requests (appointments) and the people around.
package ledi.server;

final class Appointments {

	static void routes(Router r) {
	}
}
