// Stand-in for the Socket Mobile capture SDK (not served): the C860 engine's set-up; the decoder is
// activated and driven through ScannerController, so there is nothing more to prepare.
package setup;

public final class C860Setup {
	private C860Setup() {
	}

	public static void run() {
	}
}
