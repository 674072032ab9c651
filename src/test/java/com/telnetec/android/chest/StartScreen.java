/*
 * Starts the app, waits for drawing to settle, then saves the frame as target/screen.png and
 * checks that it isn't blank.
 */
package com.telnetec.android.chest;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The start command: mvn -q test -Dtest=StartScreen draws the start screen into target/screen.png. */
public class StartScreen extends CgTest {
    @Test public void drawsStartScreen() throws Exception {
        start();
        Bitmap b = settle();
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, o));
        }
        Set<Integer> colors = new HashSet<>();
        // Samples every eighth pixel in both directions; more than two distinct colours counts as
        // a drawn screen rather than a one- or two-colour fill.
        for (int y = 0; y < b.getHeight(); y += 8)
            for (int x = 0; x < b.getWidth(); x += 8) colors.add(b.getPixel(x, y));
        assertTrue("the frame is blank", colors.size() > 2);
    }
}
