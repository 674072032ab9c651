package com.telnetec.android.chest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;

/** Issue 2's jobs: start, display options, about and help, board turn and size, keeping the game, full screen. */
public class StartTest extends CgTest {
    /** 1 a light piece, -1 a dark piece, 0 an empty square: the most common extreme in the square's middle. */
    static int piece(Bitmap b, int[] c) {
        int light = 0, dark = 0;
        for (int y = -8; y <= 8; y += 2)
            for (int x = -8; x <= 8; x += 2) {
                int p = b.getPixel(c[0] + x, c[1] + y), v = (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
                if (v > 215) light++;
                if (v < 60) dark++;
            }
        return light > 10 ? 1 : dark > 10 ? -1 : 0;
    }

    @Test public void startShowsThePiecesOnTheirSquares() {
        start();
        Bitmap b = settle();
        for (char f = 'a'; f <= 'h'; f++) {
            assertEquals("" + f + 1, 1, piece(b, xy("" + f + 1)));
            assertEquals("" + f + 2, 1, piece(b, xy("" + f + 2)));
            assertEquals("" + f + 4, 0, piece(b, xy("" + f + 4)));
            assertEquals("" + f + 7, -1, piece(b, xy("" + f + 7)));
            assertEquals("" + f + 8, -1, piece(b, xy("" + f + 8)));
        }
        assertEquals(20, field("ifaceInfo_g_prompt")); // prompt: your move
        assertEquals(0x1000, status() & 0x3000); // full edition
    }
}
