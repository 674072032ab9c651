/*
 * Plays rule cases by touch, with both sides played by hand: castling limits, en passant, the five
 * game-end prompts and move notation. setUp starts the activity only once per test, so ends can
 * load several positions in one test. code feeds squares straight to the engine's pen input to
 * read the error of a refused move. The notation test prints the display list's move entries with
 * the view thread's private printer.
 */
package com.telnetec.android.chest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import java.lang.reflect.Method;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 3's rules: castling, en passant, the game ends and the move notation, played by touch in mode 1. */
public class RulesTest extends CgTest {
    /** Starts the app in play mode 1 (once) and sets up the position of a FEN (if any). */
    void setUp(String fen) {
        // ctl is null only before the first call, so later calls just load a new position.
        if (ctl == null) {
            start();
            view.ifaceCommandData(3, 1);
        }
        if (fen != null) load("[SetUp \"1\"]\n[FEN \"" + fen + "\"]\n\n*");
    }

    /** Touches from and to through the engine's pen input; the move-input code (low 5 bits) of the first error. */
    int code(String from, String to) {
        int r = 0;
        for (String s : new String[] {from, to}) {
            int[] p = xy(s);
            // For each square, pen command 1 and then 0 is sent; the first nonzero result is kept
            // and later calls are skipped, so the code tells where the input first failed.
            r = r != 0 ? r : view.ifaceCommandDataD(1, p[0], p[1]);
            r = r != 0 ? r : view.ifaceCommandDataD(0, p[0], p[1]);
        }
        return r & 0x1f;
    }

    /** Plays moves given as from, to, text of the PGN it makes. */
    void moves(String... m) {
        for (int i = 0; i < m.length; i += 3) move(m[i], m[i + 1], m[i + 2]);
    }

    /** Plays the moves and checks the game ends with prompt p. */
    void ends(int p, String fen, String... m) {
        setUp(fen);
        moves(m);
        // Status bit 2 marks a game that has ended.
        waitFor(() -> (status() & 2) != 0);
        assertEquals(p, field("ifaceInfo_g_prompt"));
    }

    @Test public void castlingRightsAndNotThroughCheck() {
        setUp("r3k2r/8/b7/8/8/8/8/R3K2R w KQkq - 0 1");
        assertEquals(6, code("e1", "g1")); // f1 is attacked
        // Each rook leaves and returns, so both stand at home again without their castling rights.
        moves("a1", "b1", "1. Rb1", "h8", "h7", "Rh7", "b1", "a1", "2. Ra1", "h7", "h8", "2. Ra1 Rh8");
        assertEquals(6, code("e1", "c1")); // the a1 rook has moved
        moves("e1", "d2", "3. Kd2");
        // Black's short castling is refused because the h8 rook has moved.
        assertEquals(6, code("e8", "g8"));
        // Long castling puts the rook on d8, where it checks the king on d2.
        moves("e8", "c8", "3. Kd2 O-O-O+");
    }

    @Test public void enPassantRemovesThePawnAndGivesCheck() {
        setUp("8/3p4/8/k3P2R/8/8/8/4K3 b - - 0 1");
        // Taking en passant empties e5, so the h5 rook checks the king on a5.
        moves("d7", "d5", "1... d5", "e5", "d6", "2. exd6+");
    }

    @Test public void gameEndsAndTouchAfterTheEnd() {
        setUp(null); // a whole game by touches from the start
        moves("f2", "f3", "1. f3", "e7", "e5", "e5", "g2", "g4", "2. g4");
        int[] a = xy("d8"), b = xy("h4"); // the mate by dragging the queen
        // Actions 0, 2, 2 and 1 drag the queen through the midpoint to h4 and let go there.
        touch(0, a[0], a[1]);
        touch(2, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
        touch(2, b[0], b[1]);
        touch(1, b[0], b[1]);
        waitFor(() -> pgn().contains("2. g4 Qh4#"));
        // Prompt 1 follows the mate.
        ends(1, null);
        ShadowToast.reset();
        // A touch after the end gives the mate toast and the game-end sound instead of a move.
        tap("a8");
        idle();
        assertEquals(act.getString(R.string.go_mate), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((SoundPool) field("soundPool")).wasResourcePlayed(R.raw.snd_go));
        // Qb6 leaves Black no move and no check: stalemate, prompt 2.
        ends(2, "k7/2K5/8/8/8/8/8/1Q6 w - - 0 1", "b1", "b6", "1. Qb6");
        // The halfmove clock starts at 99, so one quiet move reaches 100 half moves: prompt 3.
        ends(3, "k7/8/8/8/8/8/8/K6R w - - 99 60", "h1", "h2", "60. Rh2");
        // The knight goes out and back twice, so the start position stands a third time: prompt 4.
        ends(4, "k7/8/8/8/8/8/8/K5NR w - - 0 1", "g1", "f3", "1. Nf3", "a8", "b8", "1. Nf3 Kb8", "f3", "g1", "2. Ng1",
                "b8", "a8", "2. Ng1 Ka8", "g1", "f3", "3. Nf3", "a8", "b8", "3. Nf3 Kb8", "f3", "g1", "4. Ng1",
                "b8", "a8", "4. Ng1 Ka8");
        // Kxb2 leaves two bare kings: prompt 5.
        ends(5, "k7/8/8/8/8/8/1p6/K7 w - - 0 1", "a1", "b2", "1. Kxb2");
    }

    @Test public void notationDisambiguatesAndMarksCheckAndPromotion() throws Exception {
        setUp("7k/1P6/8/R7/2Q1Q3/8/4Q3/RN3N1K w - - 0 1");
        // Both knights reach d2 and both rooks reach a3, so each move must name a file or a rank.
        moves("b1", "d2", "1. Nbd2", "h8", "g7", "Kg7", "a1", "a3", "2. R1a3", "g7", "h8", "Kh8");
        tap("b7");
        tap("b8");
        ((AlertDialog) dialog("alert", 2)).getListView().performItemClick(null, 0, 0);
        // The promotion is chosen with list item 0 and gives b8=Q+. The queens on c4, e4 and e2
        // all reach d3, sharing file e and rank 4 in pairs, so only the full square e4 names the
        // mover.
        moves("h8", "g7", "3. b8=Q+ Kg7", "e4", "d3", "4. Qe4d3");
        // the move record of the display list, printed as CgView prints it
        int[] d = view.ifaceGetDisplayInfo(-1, 0);
        // Skips to the board entry of type 5, then past its words to the one whose low half is
        // 0xffff, as disp does.
        int i = 1;
        while (d[i] != 5) i++;
        while ((d[++i] & 0xffff) != 0xffff);
        Method m = CgView.cgThread.class.getDeclaredMethod("addMoveToStringBuilder", StringBuilder.class, int.class, int.class);
        m.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        // Entries of type 4 and 18 to 21 follow the board, and only types 19 and 20 are printed,
        // each with argument 3.
        for (int tag; (tag = d[++i] & 0xff) == 4 || tag > 17 && tag < 22; )
            if (tag == 19 || tag == 20) m.invoke(t(), sb, d[i], 3);
        assertEquals(" Nbd2 Kg7 R1a3 Kh8 b8=Q+ Kg7 Qe4d3", sb.toString());
    }
}
