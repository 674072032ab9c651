/*
 * Plays and inspects the engine's computer features through the CgTest helpers: games against the
 * computer, hints, side swap, next best, the new game and preference dialogs, the tutor, analysis
 * and clocks. Several checks read the engine's raw display list through disp. disp collects the
 * first word of each entry and copies the board's 64 square words into the shared sq array, and pv
 * and clock scan its result. sq is overwritten on every disp call, so code that reads sq must call
 * disp first in the same poll.
 */
package com.telnetec.android.chest;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Issue 4's jobs: the computer player, hint, swap sides, next best, new game, preferences, tutor, analysis, clocks. */
public class ComputerTest extends CgTest {
    /** The board's 64 square words (by screen square) of the last read display list. */
    int[] sq = new int[64];

    /** The display list's entries (first word of each; the board's squares go to sq). */
    List<Integer> disp() {
        // Asks for the whole display list; word 0 is skipped and the list ends at a zero word.
        int[] d = view.ifaceGetDisplayInfo(-1, 0);
        view.ifaceCommand(25); // the engine thread redraws what this read took
        List<Integer> l = new ArrayList<>();
        // Entries vary in length, so the entry type in the low byte decides how many extra words i
        // skips; a wrong skip would read payload words as entry heads.
        for (int i = 1, t; d[i] != 0; i++) {
            l.add(d[i]);
            t = d[i] & 0xff;
            if (t == 5) {
                // Type 5 holds the board, two squares per word with the high half first; a word
                // 0x00120034 gives sq[n] = 0x12 and sq[n + 1] = 0x34. After these 32 words it
                // skips to the word whose low half is 0xffff.
                for (int n = 0; n < 64; n += 2) { sq[n] = d[++i] >>> 16; sq[n + 1] = d[i] & 0xffff; }
                while ((d[++i] & 0xffff) != 0xffff) ;
            }
            else if (t == 3 || t == 6) i++;
            else if (t == 22 && d[i] != 22) i += 2;
            else if (t == 23) i += (d[i] >> 8) & 0xff;
        }
        return l;
    }

    /** The move after "n. " (white) or "n. w " (black) in the PGN, "" none yet. */
    String san(String num, boolean black) {
        // The move number is quoted so its dot is literal, and for Black one token and a space are
        // skipped first. The move must start with a file, a piece letter or O and stops before a
        // space or *; "1. e4 e5 *" gives e5 for ("1", true).
        Matcher m = Pattern.compile(Pattern.quote(num + ". ") + (black ? "\\S+ " : "") + "([a-hKQRBNO][^ *]*)").matcher(pgn());
        return m.find() ? m.group(1) : "";
    }

    /** Seconds on the clock in rectangle r (1 White, 3 Black). */
    int clock(int r) {
        // A clock entry's low half is r << 8 | 1, so 0x101 for White and 0x301 for Black. Minutes
        // sit in the top byte and seconds in the 7 bits below it; 1 and 5 give 65.
        for (int w : disp())
            if ((w & 0xffff) == (r << 8 | 1)) return (w >>> 24) * 60 + (w >> 16 & 0x7f);
        // -1 when the list has no such clock entry.
        return -1;
    }

    /**
     * Opens the dialog with id 13 that the menu item shows and sets its spinners; a negative level
     * leaves the level alone. It returns the dialog unconfirmed, so callers can change more before
     * clicking.
     */
    Dialog newg(int menu, int level, int players) {
        menu(menu);
        Dialog d = dialog("dialog", 13);
        if (level >= 0) ((Spinner) d.findViewById(R.id.spin_lev)).setSelection(level);
        ((Spinner) d.findViewById(R.id.spin_plyrs)).setSelection(players);
        return d;
    }

    @Test public void playsAgainstTheComputerUntilItMates() {
        start(); // level 0: 1 s a move
        // Black mates with Rb1 after any quiet White move, so the computer's first reply ends the
        // game.
        load("[FEN \"1r5k/8/8/8/8/8/P4PPP/6K1 w - - 0 1\"]\n[SetUp \"1\"]\n\n*");
        move("a2", "a3", "1. a3");
        waitFor(() -> pgn().contains("1. a3 Rb1#"));
        waitFor(() -> "Checkmate".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, field("ifaceInfo_g_prompt"));
        assertEquals(2, status() & 0x12); // game over, nobody to move
    }

    @Test public void hintShowsALegalMove() {
        start();
        menu(1);
        int[] ft = {-1, -1};
        // A marked square has both bits 0x30 set, and its bits 8 to 13 hold the square index. The
        // mark with nonzero low 4 bits becomes the from-square, and the other becomes the target.
        waitFor(() -> {
            disp();
            // Reset on each pass, so marks from an earlier list don't count.
            ft[0] = ft[1] = -1;
            for (int w : sq)
                if ((w & 0x30) == 0x30) ft[(w & 15) != 0 ? 0 : 1] = w >> 8 & 63;
            return ft[0] >= 0 && ft[1] >= 0;
        });
        // Index 0 is a8 and 63 is h1: the file is index & 7 and the row from the top is index >>
        // 3, so 52 gives e2.
        tap("" + (char) ('a' + (ft[0] & 7)) + (char) ('8' - (ft[0] >> 3)));
        tap("" + (char) ('a' + (ft[1] & 7)) + (char) ('8' - (ft[1] >> 3)));
        waitFor(() -> !san("1", false).isEmpty());
    }

    @Test public void swapSidesMakesTheComputerMove() {
        start();
        // Sets the value that the new-game test later reads back as ifaceCommand(2) == 13 after
        // choosing spinner position 13.
        view.ifaceCommandData(2, 13);
        menu(2);
        waitFor(() -> !san("1", false).isEmpty() && (status() & 0x11) == 1);
        assertEquals(20, field("ifaceInfo_g_prompt")); // the human now has Black
    }

    @Test public void nextBestPlaysAnotherMove() {
        start();
        view.ifaceCommandData(2, 13);
        RoboMenu m = new RoboMenu(act);
        act.onPrepareOptionsMenu(m);
        // A fresh RoboMenu, filled by onPrepareOptionsMenu, must show item 7 hidden before the
        // computer has moved.
        assertFalse(m.findItem(7).isVisible());
        load("[FEN \"4k3/8/8/r7/8/8/8/3QK3 w - - 0 1\"]\n[SetUp \"1\"]\n\n*");
        move("d1", "d5", "1. Qd5");
        // Status bit 0x400 together with the computer's capture is what must make item 7 visible.
        waitFor(() -> pgn().contains("1. Qd5 Rxd5") && (status() & 0x400) != 0);
        act.onPrepareOptionsMenu(m);
        assertTrue(m.findItem(7).isVisible());
        menu(7); // not the obvious capture again
        // Passes once Black has a move again and Rxd5 is gone, so the capture was replaced rather
        // than repeated.
        waitFor(() -> !san("1", true).isEmpty() && !pgn().contains("Rxd5"));
    }

    @Test public void newGameOnBlackTurnsTheBoardAndTheComputerOpens() {
        start();
        // Confirms level 13 with the first players choice, then answers the follow-up alert 3 with
        // its negative button.
        click(newg(10, 13, 0), BUTTON_POSITIVE);
        click(dialog("alert", 3), BUTTON_NEGATIVE);
        waitFor(() -> !san("1", false).isEmpty() && (status() & 0x11) == 1);
        assertEquals(0x10, t().optionFlags & 0x10);
        assertEquals(13, view.ifaceCommand(2));
    }

    @Test public void preferencesApplyToTheGameInProgress() {
        start();
        // Play mode 1, both sides by hand, as MoveTest.play sets it, so both opening moves are
        // entered by touch.
        view.ifaceCommandData(3, 1);
        move("e2", "e4", "1. e4");
        move("e7", "e5", "1. e4 e5");
        // Menu 11 opens the same dialog id 13 that a new game uses.
        Dialog d = newg(11, 13, 0);
        ((Spinner) d.findViewById(R.id.spin_hash)).setSelection(0);
        click(d, BUTTON_POSITIVE);
        // The changed hash choice must show as ifaceCommand(0) == 16 while the moves played stay
        // in the game.
        waitFor(() -> view.ifaceCommand(0) == 16);
        assertEquals(13, view.ifaceCommand(2));
        move("g1", "f3", "1. e4 e5 2. Nf3");
        // Black's second move appearing shows that the computer answers in the kept game.
        waitFor(() -> !san("2", true).isEmpty());
    }

    @Test public void tutorObjectsToAHangingQueen() {
        start();
        Dialog d = newg(11, 13, 0);
        ((CheckBox) d.findViewById(R.id.cb_tut)).setChecked(true);
        click(d, BUTTON_POSITIVE);
        // Bit 0x100 is the one the tutor checkbox turns on; searchRules toggles the same bit.
        waitFor(() -> (t().optionFlags & 0x100) != 0);
        // The e6 pawn guards d5, so Qd5 hangs the queen.
        load("[FEN \"4k3/8/4p3/8/r7/8/8/3QK3 w - - 0 1\"]\n[SetUp \"1\"]\n\n*");
        move("d1", "d5", "Qd5");
        // Alert 1 is the tutor's objection, and its positive button is expected to take the move
        // back.
        click(dialog("alert", 1), BUTTON_POSITIVE);
        waitFor(() -> (status() & 0x311) == 0x100); // back before Qd5, White (the human) to move
        assertEquals(20, field("ifaceInfo_g_prompt"));
    }

    /** The from-square of the analysis's first move when a score with a depth comes before it; -1 none. */
    int pv() {
        List<Integer> l = disp();
        for (int i = 0; i + 1 < l.size(); i++) {
            int w = l.get(i), s = w >>> 24;
            // Needs a type 3 entry whose top byte is below 0xfb or at least 0xfe and whose bits 8
            // to 13 are nonzero, followed at once by a type 16 entry; the top byte of that entry
            // is returned as a square index.
            if ((w & 0xff) == 3 && (s < 0xfb || s >= 0xfe) && (w >> 8 & 63) > 0 && (l.get(i + 1) & 0xff) == 16)
                return l.get(i + 1) >>> 24;
        }
        return -1;
    }

    @Test public void analysisShowsScoreAndMoves() {
        start();
        t().toggleOptionFlags(0x200); // permanent brain: the computer thinks on in the human's time
        view.ifaceCommandData(2, 13);
        load("[FEN \"r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3\"]\n[SetUp \"1\"]\n\n*");
        menu(2);
        // First the computer plays White's third move and shows an analysis line.
        waitFor(() -> !san("3", false).isEmpty() && pv() >= 0);
        waitFor(() -> { // then it analyses Black's move: its line starts with a black piece
            int f = pv();
            // pv calls disp, which refreshes sq, so sq[f] describes the line's start square in the
            // same list.
            return f >= 0 && (sq[f] & 8) != 0;
        });
    }

    @Test public void clockOfTheSideToMoveRuns() {
        start();
        // Keeps the level and picks players choice 1.
        Dialog d = newg(11, -1, 1);
        d.findViewById(R.id.cb_timec).performClick();
        // Looks the dialog up again after the click, until it holds the first time-control
        // spinner.
        waitFor(() -> dialog("dialog", 13).findViewById(R.id.spin_tc1M) != null);
        click(dialog("dialog", 13), BUTTON_POSITIVE);
        // Bit 0x80 of ifaceCommand(2) and White's clock under 60 s show the clocks started, while
        // Black's must still read 60.
        waitFor(() -> (view.ifaceCommand(2) & 0x80) != 0 && clock(1) < 60);
        assertEquals(60, clock(3));
        move("e2", "e4", "1. e4");
        int white = clock(1);
        waitFor(() -> clock(3) < 60);
        // After e4, White's clock must stay at the value read right after the move while Black's
        // falls below 60.
        assertEquals(white, clock(1));
    }

    @Test public void searchRules() {
        start();
        // computer against computer at the instant level: every move legal, so the PGN reloads as it is
        view.ifaceCommandData(2, 13);
        // Command 3 with 2 lets the computer play both sides until White's sixth move exists, and
        // mode 1 then stops it.
        view.ifaceCommandData(3, 2);
        waitFor(() -> !san("6", false).isEmpty());
        view.ifaceCommandData(3, 1);
        String g = pgn();
        load(g);
        // Reloading the exported game must give the same PGN text back.
        assertEquals(g, pgn());
        // the tutor stays quiet after the best move: the computer answers it
        t().toggleOptionFlags(0x100);
        view.ifaceCommandData(3, 0);
        load("[FEN \"4k3/8/4p3/8/r7/8/8/3QK3 w - - 0 1\"]\n[SetUp \"1\"]\n\n*");
        // The queen takes the rook with check; the tutor must let it pass and the computer answer.
        move("d1", "a4", "Qxa4+");
        waitFor(() -> !san("1", true).isEmpty());
        // Bit 0 of ifaceCommand(5) must stay clear after that answer.
        assertEquals(0, view.ifaceCommand(5) & 1);
    }
}
