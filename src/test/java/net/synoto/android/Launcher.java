package net.synoto.android;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import coreserver.CoreServer;

/**
 * The app's start on this machine: starts the Core server stand-in, launches the app in Robolectric as Android's
 * launcher would, prints the screen on top and writes it as target/screens/screen-N.png. The texts in the
 * system property "tap" (separated by '|') are tapped in turn, each followed by the new screen.
 * Run: mvn -B -q test -Dtest=Launcher -Dtap="Buy tickets|..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        CoreServer server = CoreServer.start(8765);
        try {
            AppHost host = AppHost.launch().settle();
            show(host, 0, "launch");
            String taps = System.getProperty("tap", "");
            int n = 0;
            for (String text : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
                host.tap(text.trim());
                show(host, ++n, "tap \"" + text.trim() + "\"");
            }
        } finally {
            server.stop();
        }
    }

    private static void show(AppHost host, int n, String step) throws Exception {
        File png = new File("target/screens/screen-" + n + ".png");
        host.screenshot(png);
        List<String> texts = host.texts();
        System.out.println("== " + step + ": " + host.top().getClass().getSimpleName() + " (" + png + ")");
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }
}
