package com.quaravex.mmplaylistapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: launches the app as the launcher does and stops on MainActivity's main screen,
 * printing what it shows and saving it as target/main-screen.png. Run it with
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.start();
        // Waits for the grid to be shown with at least one cell, not only inflated.
        Host.waitUntil("the playlist overview", () -> main.findViewById(R.id.discovery_overview_playlistGrid) != null
                && main.findViewById(R.id.discovery_overview_playlistGrid).isShown()
                && ((android.widget.GridView) main.findViewById(R.id.discovery_overview_playlistGrid)).getChildCount() > 0);
        // Gives posted work 1.5 s more before the texts and the screenshot are taken.
        Host.settle(1500);
        System.out.println("MainActivity shows: " + Host.visibleTexts(main));
        // Relative to the working directory, which for Maven's test run is the module, so the file
        // lands in its build output.
        File png = new File("target/main-screen.png");
        Host.savePng(main, png);
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
