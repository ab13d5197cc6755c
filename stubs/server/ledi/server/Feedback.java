// Backend replacement (stands in for the app's backend service): feedback, complaints and reports.
package ledi.server;

final class Feedback {

	static void routes(Router r) {
	}
}
