// Stand-in for the Socket Mobile capture SDK (not served): the C820 engine's set-up, which has
// nothing to prepare beyond the zxing-android-embedded camera view.
package setup;

public final class C820Setup {
	private C820Setup() {
	}

	public static void run() {
	}
}
