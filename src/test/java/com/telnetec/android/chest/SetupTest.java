/*
 * Drives position setup through the app's menus, tray and board taps, and checks the game record
 * that results. The helpers turn tray indexes into screen touches using displayRects. They wait on
 * the status word and the setup prompt, and they read the FEN tag from the PGN once setup closes.
 * Each test enters setup with menu 12 and leaves it by OK (menu 31, then dialog 12), by Cancel
 * (menu 32) or by BACK. Prompts must be awaited between commands, because each touch changes the
 * prompt only after the app has handled it.
 */
package com.telnetec.android.chest;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: setting up a position (J16), its legality prompts and castling rights. */
public class SetupTest extends CgTest {
    /** Touches tray piece i: 0..5 White K P N B R Q, 6..11 Black. */
    private void tray(int i) {
        Rect[] r = (Rect[]) field("displayRects");
        // The tray square is an eighth of rect 9's width, and rect 10 holds two rows of six. Piece
        // i sits in column i % 6 and row i / 6 and is touched at its centre. Example: with rect 9
        // 800 wide, s is 100, so i = 7 (black pawn) gives x = left + 150 and y = top + 150.
        int s = r[9].width() / 8, x = r[10].left + i % 6 * s + s / 2, y = r[10].top + i / 6 * s + s / 2;
        // A down and an up at the same point make one tap on the tray.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Places tray piece i on the squares (it stays chosen), then unchooses it. */
    private void put(int i, String... sqs) {
        tray(i);
        for (String s : sqs) tap(s);
        // Touching the same tray piece again unchooses it, so later board taps take pieces off
        // instead of placing this one.
        tray(i);
    }

    /** Waits for setup prompt p; status 0x2 (not legal) unless p is 11 or 16 (fine). */
    private void prompt(int p) {
        // Among the prompts used here, p % 5 == 1 holds only for 11 and 16, so those expect bit 2
        // clear and all others expect it set. All three conditions must hold at once, so a prompt
        // left over from before the last touch doesn't end the wait early.
        waitFor(() -> (status() & 4) == 4 && (int) field("ifaceInfo_g_prompt") == p
                && (status() & 2) == (p % 5 == 1 ? 0 : 2));
    }

    private void ended(String fen) {
        // Bit 4 is set while setup is open and clears when it closes. The PGN serves as the
        // assertion message, so a failure shows the whole record.
        waitFor(() -> (status() & 4) == 0);
        assertTrue(pgn(), pgn().contains("[FEN \"" + fen + "\"]"));
    }

    /** J16: menu 12, clear, place by tray and board, OK, dialog 12's move number, play on; Cancel restores. */
    @Test public void setUpAPositionAndPlayOn() {
        start();
        view.ifaceCommandData(3, 1);
        move("e2", "e4", "1. e4");
        // The record before setup, to compare with after Cancel.
        String game = pgn();
        menu(12);
        prompt(16);
        menu(34);
        prompt(13);
        // Cancel must leave the PGN exactly as it was before setup.
        menu(32);
        waitFor(() -> (status() & 4) == 0);
        assertEquals(game, pgn());
        menu(12);
        prompt(16);
        menu(34);
        prompt(13);
        // A white king on e1, a white rook on a1 and a black king on e8 give prompt 11 once menu
        // 33 is chosen.
        put(0, "e1");
        put(4, "a1");
        put(6, "e8");
        menu(33);
        prompt(11);
        menu(31);
        Dialog d = dialog("dialog", 12);
        ((EditText) d.findViewById(R.id.moven_edit)).setText("20");
        click(d, BUTTON_POSITIVE);
        // The king on e1 and rook on a1 keep White's Q right, and the 20 typed into dialog 12
        // becomes the FEN's move number.
        String fen = "4k3/8/8/8/8/8/8/R3K3 w Q - 0 20";
        ended(fen);
        move("a1", "a7", "20. Ra7");
        // The position string from ifaceGetStringCDM must hold the set FEN too, not only the PGN
        // header.
        assertTrue(new String(view.ifaceGetStringCDM(0, 0, 0), ISO_8859_1).contains(fen));
    }

    /** Prompts 7..10 / 12..15 with 0x2 name what is wrong; OK then toasts it instead of dialog 12. */
    @Test public void illegalPositionsAreNamed() {
        start();
        menu(12);
        prompt(11);
        put(1, "e4"); // a ninth white pawn
        prompt(7);
        menu(33);
        prompt(12);
        menu(34);
        prompt(13);
        put(0, "e1");
        put(6, "e8");
        // Tray 10 is a black rook, and with it on e4 the prompt becomes 15.
        put(10, "e4");
        prompt(15);
        put(1, "a1");
        prompt(14);
        tap("a1"); // no tray piece chosen: takes the pawn off
        prompt(15);
        menu(33);
        prompt(11);
        // A white rook placed on a8 gives prompt 10.
        put(4, "a8");
        prompt(10);
        // OK on a position with prompt 10 shows su_kcap_wtm as a toast; no dialog fragment
        // appears, and setup stays open at the same prompt.
        menu(31);
        String msg = act.getString(R.string.su_kcap_wtm);
        waitFor(() -> msg.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(act.getFragmentManager().findFragmentByTag("dialog"));
        prompt(10);
    }

    /** Castling rights and en passant only where the pieces allow: dialog 12, IFCDD 3 and BACK drop the rest. */
    @Test public void castlingNeedsKingAndRookAtHome() {
        start();
        menu(12);
        prompt(11);
        // With no tray piece chosen, these taps take off the h1 rook and the e8 king; a black king
        // then goes to d8.
        tap("h1");
        tap("e8");
        put(6, "d8");
        prompt(11);
        menu(31);
        Dialog d = dialog("dialog", 12);
        int[] ids = {R.id.cbox1, R.id.cbox2, R.id.cbox3, R.id.cbox4};
        for (int i = 0; i < 4; i++) {
            CheckBox c = d.findViewById(ids[i]);
            // Only cbox1 starts checked: White's king and a1 rook stay at home, while h1's rook is
            // gone and Black's king has left e8.
            assertEquals("cbox" + (i + 1), i == 0, c.isChecked());
            // All four boxes get ticked anyway, to show that OK keeps only the rights the pieces
            // allow.
            c.setChecked(true);
        }
        ((Spinner) d.findViewById(R.id.spinEpf)).setSelection(5); // e6: no black pawn came
        click(d, BUTTON_POSITIVE);
        // Of the four ticks only Q survives, and the e6 en passant choice comes out as '-'.
        ended("rnbk1bnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBN1 w Q - 0 1");
        menu(12);
        prompt(11);
        tap("a1");
        // BACK ends setup while keeping the board change: with a1's rook gone, the Q right is
        // dropped as well.
        key(KeyEvent.KEYCODE_BACK);
        ended("rnbk1bnr/pppppppp/8/8/8/8/PPPPPPPP/1NBQKBN1 w - - 0 1");
    }

    /** Cancel gives back the game as it was, the computer's side too (not the side to move). */
    @Test public void cancelKeepsTheSides() {
        start();
        view.ifaceCommandData(2, 13);
        move("e2", "e4", "1. e4");
        // Waits until something follows e4 in the PGN and bit 0x10 is clear.
        waitFor(() -> !pgn().contains("e4 *") && (status() & 0x10) == 0);
        menu(5); // a move back: the computer's turn, it waits
        // Bits 0x310 all set together mark the state that must come back after Cancel.
        waitFor(() -> (status() & 0x310) == 0x310);
        menu(12);
        prompt(16);
        menu(32);
        waitFor(() -> (status() & 4) == 0);
        assertEquals(0x310, status() & 0x310);
    }
}
