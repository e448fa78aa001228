/*
 * Test-only switch of the maio stand-in (stubs/java/jp/maio/sdk/android): its viewer watches each
 * video to the end unless a test makes it skip here. Test sources only, so the app cannot reach it.
 */
package jp.maio.sdk.android;

public final class TestMaio {
    private TestMaio() {
    }

    public static void setSkip(boolean skip) {
        MaioAds.skip = skip;
    }
}
