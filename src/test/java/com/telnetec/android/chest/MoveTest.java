/*
 * Drives move input in hand-played games: wrong touches, promotion, d-pad and digit keys, stepping
 * through the game, keeping it over a pause, and sounds. The engine thread's private soundPool is
 * read through a Robolectric shadow to see which raw sounds played, and the latest toast shows
 * which message appeared. beep waits for the error sound and then clears the record, and toast
 * resets after reading, so each later check sees only new events.
 */
package com.telnetec.android.chest;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** Issue 3's jobs: wrong touches, promotion, keys, back and forward, keeping the game, sounds. */
public class MoveTest extends CgTest {
    /**
     * field reads the current engine thread, so the pool is looked up afresh on each call.
     */
    ShadowSoundPool pool() { return shadowOf((SoundPool) field("soundPool")); }

    /** Waits for the error sound, then clears the plays. */
    void beep() {
        waitFor(() -> pool().wasResourcePlayed(R.raw.snd_er));
        // Without clearing, the next beep would pass at once on this play.
        pool().clearPlayed();
    }

    static String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        // After the reset, reads return null until a new toast appears; the first two of each kind
        // of wrong touch rely on that null.
        ShadowToast.reset();
        return t == null ? null : t.toString();
    }

    /** Mode 1 (both sides by hand) and the moves, each given as from, to, the PGN text it makes. */
    void play(String... m) {
        view.ifaceCommandData(3, 1);
        for (int i = 0; i < m.length; i += 3) move(m[i], m[i + 1], m[i + 2]);
    }

    /** A swipe beside the board, to the right (dir 1) or left (-1). */
    void swipe(int dir) {
        Rect r = ((Rect[]) field("displayRects"))[8];
        // dx is half the side rectangle's width, signed by dir, and x starts half of dx before the
        // centre; a width of 200 with dir 1 moves from centre − 50 to centre + 50.
        int dx = dir * r.width() / 2, x = r.centerX() - dx / 2, y = r.centerY();
        for (int i = 0; i < 3; i++) {
            // Actions 0, 2 and 1 are down, move and up, 50 ms apart in event time.
            MotionEvent e = MotionEvent.obtain(0, i * 50, i == 0 ? 0 : i == 1 ? 2 : 1, x + dx * i / 2, y, 0);
            view.onTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    @Test public void wrongTouchesSoundAndFromTheThirdToast() {
        start();
        String[][] wrong = {{"e7"}, {"a1"}, {"e2", "e5"}}; // other side's piece, no move, illegal target
        int[] msg = {R.string.m_other2m, R.string.m_nolegalm, R.string.m_not2here};
        pool().clearPlayed();
        // Each kind of wrong touch is repeated three times; only the third shows its toast, while
        // every one must sound.
        for (int k = 0; k < 3; k++)
            for (int i = 1; i <= 3; i++) {
                for (String s : wrong[k]) tap(s);
                beep();
                assertEquals(i < 3 ? null : act.getString(msg[k]), toast());
            }
    }

    @Test public void promotionAsksForThePieceAndCancelDropsTheMove() {
        start();
        view.ifaceCommandData(3, 1);
        // A white pawn on e7 with e8 free, so e7 to e8 promotes.
        load("[SetUp \"1\"]\n[FEN \"k7/4P3/8/8/8/8/7P/K7 w - - 0 1\"]\n\n*");
        tap("e7");
        tap("e8");
        AlertDialog d = (AlertDialog) dialog("alert", 2);
        ListView l = d.getListView();
        // Four promotion choices, whose texts come from promTyp.
        assertEquals(4, l.getCount());
        assertEquals(act.getResources().getStringArray(R.array.promTyp)[3], l.getItemAtPosition(3));
        // Cancelling must drop the move: no e8 in the PGN and status bits 0x201 clear.
        d.cancel();
        waitFor(() -> act.getFragmentManager().findFragmentByTag("alert") == null);
        assertFalse(pgn().contains("e8"));
        assertEquals(0, status() & 0x201);
        tap("e7");
        tap("e8");
        ((AlertDialog) dialog("alert", 2)).getListView().performItemClick(null, 3, 3);
        // Item 3 of the list gives e8=N.
        waitFor(() -> pgn().contains("1. e8=N"));
    }

    @Test public void dpadMovesAndDigitKeys() {
        start();
        view.ifaceCommandData(3, 1);
        // The key sequence must give 1. e4.
        for (int k : new int[] {KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER}) key(k);
        waitFor(() -> pgn().contains("1. e4"));
        // From the cursor's place after e4, left and three ups reach d7, and two downs reach d5.
        for (int k : new int[] {KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP,
                KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER}) key(k);
        waitFor(() -> pgn().contains("1. e4 d5"));
        // Key 1 steps back a move, which lets the later e5 replace d5.
        key(KEYCODE_1);
        waitFor(() -> (status() & 0x301) == 0x301);
        // Key 0 answers with the shortcuts toast.
        key(KEYCODE_0);
        idle();
        assertEquals(act.getString(R.string.shortcuts), toast());
        move("e7", "e5", "1. e4 e5"); // replaces the later move
        assertFalse(pgn().contains("d5"));
    }

    @Test public void backAndForwardByDialogSwipeAndEnds() {
        start();
        // Plays 1. e4 e5 by hand; the second text only needs e5 to appear.
        play("e2", "e4", "1. e4", "e7", "e5", "e5");
        Rect r = ((Rect[]) field("displayRects"))[8];
        // A tap beside the board opens the back-and-forward dialog 15.
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        Dialog d = dialog("dialog", 15);
        int[] ids = {R.id.bb_but, R.id.b_but, R.id.f_but, R.id.ff_but};
        String[] en = {"1100", "1111", "0011"}; // at the end, one back, at the start
        for (int i = 0; i < 3; i++) {
            if (i > 0) d.findViewById(ids[2 - i]).performClick(); // b_but, then bb_but
            String e = en[i];
            waitFor(() -> {
                String s = "";
                // Builds the enabled flags in ids order, so 1100 means only the two back buttons
                // work.
                for (int id : ids) s += d.findViewById(id).isEnabled() ? 1 : 0;
                return s.equals(e);
            });
        }
        assertEquals(0x100, status() & 0x301);
        // A leftward swipe at the start of the game must only sound the error.
        swipe(-1);
        beep();
        swipe(1);
        // A rightward swipe steps forward one move.
        waitFor(() -> (status() & 0x201) == 0x201);
        d.findViewById(R.id.ff_but).performClick();
        waitFor(() -> (status() & 0x300) == 0x200);
        // At the end of the game, a rightward swipe sounds the error again.
        swipe(1);
        beep();
    }

    @Test public void gameComesBackAfterPauseAndNewStart() {
        start();
        play("e2", "e4", "1. e4", "e7", "e5", "e5", "g1", "f3", "2. Nf3");
        // Steps back before pausing, so the restored game must keep both the moves and the
        // position one move back.
        key(KEYCODE_1);
        waitFor(() -> (status() & 0x301) == 0x300);
        // Also clears ctl, so start builds a new activity.
        pause();
        start();
        assertTrue(pgn().contains("1. e4 e5 2. Nf3"));
        assertEquals(0x300, status() & 0x301);
        // Play mode 1 must survive too.
        assertEquals(1, view.ifaceCommand(3));
        key(KEYCODE_3);
        waitFor(() -> (status() & 0x301) == 0x201);
    }

    @Test public void moveAndErrorSoundsReachThePool() {
        start();
        view.ifaceCommandData(2, 13);
        move("e2", "e4", "1. e4");
        waitFor(() -> pool().wasResourcePlayed(R.raw.snd_mv));
        tap("d8");
        // Tapping Black's queen on d8 is a wrong touch.
        beep();
    }
}
