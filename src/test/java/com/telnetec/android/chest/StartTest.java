/*
 * Checks the start screen, display options, about and help, board turning and resizing, kept
 * settings and full screen, all through the app's menus, keys and dialogs. Pixel checks read the
 * holder's last posted frame at square centres given by xy, and class a piece as light or dark by
 * its brightness. Layout checks read displayRects and menuButSize. Most steps wait for the frame
 * or the flags to change, because drawing and option changes don't happen at once.
 */
package com.telnetec.android.chest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.Spinner;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 2's jobs: start, display options, about and help, board turn and size, keeping the game, full screen. */
public class StartTest extends CgTest {
    /** 1 a light piece, -1 a dark piece, 0 an empty square: the most common extreme in the square's middle. */
    static int piece(Bitmap b, int[] c) {
        int light = 0, dark = 0;
        // Samples a 9 by 9 grid of points two pixels apart, 81 in all. More than 10 points with an
        // average channel above 215 mean a light piece; failing that, more than 10 below 60 mean a
        // dark one. Light is tested first, so when both counts are high the square reads as 1.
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
            // For every file, ranks 1 and 2 must show light pieces, rank 4 must be empty, and
            // ranks 7 and 8 must show dark pieces.
            assertEquals("" + f + 1, 1, piece(b, xy("" + f + 1)));
            assertEquals("" + f + 2, 1, piece(b, xy("" + f + 2)));
            assertEquals("" + f + 4, 0, piece(b, xy("" + f + 4)));
            assertEquals("" + f + 7, -1, piece(b, xy("" + f + 7)));
            assertEquals("" + f + 8, -1, piece(b, xy("" + f + 8)));
        }
        assertEquals(20, field("ifaceInfo_g_prompt")); // prompt: your move
        assertEquals(0x1000, status() & 0x3000); // full edition
    }

    /** The frame's pixel at the centre of a square. */
    int px(String sq) { int[] c = xy(sq); return holder.frame().getPixel(c[0], c[1]); }

    /** J13: dialog 14 applies colours, board style and the legal-move dots at once. */
    @Test public void displayOptionsApplyAtOnce() {
        start();
        menu(3);
        Dialog d = dialog("dialog", 14);
        ((Spinner) d.findViewById(R.id.spin_bstyle)).setSelection(2); // plain squares
        ((Spinner) d.findViewById(R.id.spin_bcol)).setSelection(0); // blue preset
        // The options apply while the dialog is still open, so the test waits for the squares to
        // take the preset's plain colours.
        waitFor(() -> px("e4") == 0xFFBBE8F5 && px("d4") == 0xFF85BEE4);
        tap("e2");
        // Tapping e2 chooses the pawn, and its legal target e3 then shows the dot colour.
        waitFor(() -> px("e3") == 0xFF00FF00); // a legal target's dot
        CheckBox leg = d.findViewById(R.id.cb_showleg);
        assertTrue(leg.isChecked());
        leg.performClick();
        // Unticking clears bit 0x20 at once, and e3 goes back to the same colour as d4.
        assertEquals(0, t().optionFlags & 0x20);
        waitFor(() -> px("e3") == 0xFF85BEE4);
    }

    /** J20: menu 13 shows the version and edition, menu 14 opens the help address. */
    @Test public void aboutAndHelp() {
        start();
        menu(13);
        ShadowAlertDialog a = shadowOf((AlertDialog) dialog("alert", 4));
        assertEquals(act.getString(R.string.app_name_full), a.getTitle().toString());
        assertTrue(a.getMessage().toString(), a.getMessage().toString().startsWith("Version 3.0.4"));
        menu(14);
        // Help opens outside the app: the next started activity must be a VIEW intent on the
        // help_url string.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(act.getString(R.string.help_url)), i.getData());
    }

    /** J21: key 5 turns the board, key 6 makes it big and small again; touches follow. */
    @Test public void keysTurnAndResizeTheBoard() {
        start();
        int[] e8 = xy("e8");
        key(KeyEvent.KEYCODE_5);
        // The flag bit alone isn't enough; the frame must also be redrawn before e8's screen point
        // shows a light piece.
        waitFor(() -> (t().optionFlags & 0x10) != 0 && piece(holder.frame(), e8) == 1); // d1's queen on top
        Bitmap b = settle();
        assertEquals(1, piece(b, xy("e1")));
        // On the turned board e1 lies above e8 on screen, so xy follows the turn.
        assertTrue(xy("e1")[1] < xy("e8")[1]);
        // The waits below hold r, the rectangle taken from displayRects, and rely on its width
        // changing in place.
        Rect r = ((Rect[]) field("displayRects"))[9];
        int w = r.width();
        key(KeyEvent.KEYCODE_6);
        waitFor(() -> r.width() > w);
        // A move between the two presses checks that touches still land on the right squares on
        // the big board.
        move("e2", "e4", "1. e4");
        key(KeyEvent.KEYCODE_6);
        waitFor(() -> r.width() == w);
    }

    /** Rectangles in use lie on the screen, apart from each other and from the menu button's corner. */
    void laidOut(int w, int h) {
        Rect[] r = (Rect[]) field("displayRects");
        int m = t().menuButSize;
        Rect screen = new Rect(0, 0, w, h), menu = new Rect(w - m, 0, w, m);
        int[] used = {0, 1, 2, 3, 4, 7, 8, 9, 10}; // the tray (10) shows in setup mode only, in place of 7 and 8
        for (int i : used) {
            assertTrue(i + " " + r[i], screen.contains(r[i]) && !Rect.intersects(r[i], menu));
            for (int j : used)
                assertTrue(i + " " + r[i] + " " + j + " " + r[j], i >= j || j == 10 && i >= 7 && i < 9 || !Rect.intersects(r[i], r[j]));
        }
    }

    /** J22: level, colours and options come back after a pause and a new start; landscape lays out. */
    @Test public void settingsAreKeptAndTheScreenTurns() {
        start();
        menu(11);
        Dialog p = dialog("dialog", 13);
        ((Spinner) p.findViewById(R.id.spin_lev)).setSelection(5);
        click(p, AlertDialog.BUTTON_POSITIVE);
        menu(3);
        Dialog d = dialog("dialog", 14);
        ((Spinner) d.findViewById(R.id.spin_bcol)).setSelection(5);
        d.findViewById(R.id.cb_bbig).performClick();
        // Waits until both the colour index and command 2's value read 5 before taking
        // optionFlags.
        waitFor(() -> field("boardPresetColorIndex").equals(5) && t().ifaceCommandPublic(2) == 5);
        int opts = t().optionFlags;
        // Bit 0x10000 is set after cb_bbig is clicked.
        assertEquals(0x10000, opts & 0x10000);
        ctl.pause();
        start();
        // After the pause and a new start, the flags, colour index and level must match what was
        // set before.
        assertEquals(opts, t().optionFlags);
        assertEquals(5, field("boardPresetColorIndex"));
        assertEquals(5, t().ifaceCommandPublic(2));
        laidOut(720, 1280);
        turn("+land");
        Rect[] r = (Rect[]) field("displayRects");
        // In landscape the board, rect 9, lies wholly left of rect 8.
        waitFor(() -> r[9].right < r[8].left);
        settle();
        // It also starts within 8 pixels of the screen's left edge.
        assertTrue(r[9].left < 8);
        laidOut(1280, 720);
    }

    /** J24: full screen on a small screen's first start, then off and on through dialog 14. */
    @Test public void fullScreenGoesOnAndOff() {
        RuntimeEnvironment.setQualifiers("w320dp-h350dp"); // a first start on a small screen
        start();
        menu(3);
        CheckBox fs = dialog("dialog", 14).findViewById(R.id.cb_fullsc);
        // Each pass checks that the checkbox, option bit 0x4000 and the window's 0x400 flag agree,
        // then clicks the box, so the passes see on, off, on; the last click is not checked.
        for (int on : new int[] {1, 0, 1}) { // on at the start, then off and on by the checkbox
            assertEquals(on == 1, fs.isChecked());
            assertEquals(on * 0x4000, t().optionFlags & 0x4000);
            assertEquals(on * 0x400, act.getWindow().getAttributes().flags & 0x400); // FLAG_FULLSCREEN
            fs.performClick();
        }
    }
}
