/*
 * Checks the clipboard paste and copy, the game details dialog, the PGN database on external
 * storage, and the PGN reader and writer. The database test walks a chain of dialogs, each reached
 * through press or dialog by tag and id, and checks the file on disk with read after each change.
 * Several tests compare whole PGN texts, so the export's tag order and line layout are part of
 * what is tested.
 */
package com.telnetec.android.chest;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 5's jobs: clipboard (J17), game details (J18), the game database (J19); PGN rules. */
public class PgnTest extends CgTest {
    private ClipboardManager cb() { return (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE); }

    private String clip() {
        ClipData c = cb().getPrimaryClip();
        // Empty text when the clipboard holds nothing, so contains checks fail instead of
        // throwing.
        return c == null ? "" : String.valueOf(c.getItemAt(0).getText());
    }

    private static String read(File f) {
        // ISO-8859-1 matches how pgn decodes. Any read error gives an empty string, so a file not
        // yet written just keeps waitFor polling.
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1); }
        catch (Exception e) { return ""; }
    }

    private static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    /**
     * Clicks a control, then waits for the dialog that must follow under tag with id next.
     */
    private Dialog press(Dialog d, int id, String tag, int next) {
        d.findViewById(id).performClick();
        return dialog(tag, next);
    }

    /** Clicks the list item of d whose first line starts with s. */
    private void item(Dialog d, String s) {
        ListView l = ((AlertDialog) d).getListView();
        // Builds each row's view from the adapter to read its text1, until one starts with s.
        int i = 0;
        while (!((TextView) l.getAdapter().getView(i, null, l).findViewById(android.R.id.text1)).getText().toString().startsWith(s)) i++;
        shadowOf((AlertDialog) d).clickOnItem(i);
    }

    @Test public void clipboardPastesAndCopiesTheGame() {
        start();
        view.ifaceCommandData(3, 1);
        cb().setPrimaryClip(ClipData.newPlainText("", "[White \"Ann\"]\n1. f3 e5 2. g4 Qh4#"));
        // Menu 18 pastes; dialog 17 previews the clipboard text before it loads.
        menu(18);
        Dialog d = dialog("dialog", 17);
        assertTrue(text(d, R.id.pgnView).contains("g4 Qh4#"));
        click(d, BUTTON_POSITIVE);
        waitFor(() -> pgn().contains("2. g4 Qh4#"));
        menu(17);
        // The copy adds the result 0-1 after the mate.
        waitFor(() -> clip().contains("[White \"Ann\"]") && clip().contains("1. f3 e5 2. g4 Qh4# 0-1"));
        cb().setPrimaryClip(ClipData.newPlainText("", "no game here"));
        menu(18);
        // Text with no game must give a toast and leave the loaded game in place.
        waitFor(() -> "No game on the clipboard".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pgn().contains("Qh4#"));
    }

    @Test public void gameDetailsChangeTheHeader() {
        start();
        menu(24);
        Dialog d = dialog("dialog", 20);
        // The defaults name the human White and the computer Black.
        assertEquals("You", text(d, R.id.pgn_wht));
        assertEquals("Computer", text(d, R.id.pgn_blk));
        ((EditText) d.findViewById(R.id.pgn_evnt)).setText("Club");
        ((EditText) d.findViewById(R.id.pgn_wht)).setText("Ann");
        ((Spinner) d.findViewById(R.id.pgn_rslt)).setSelection(2);
        // Result choice 2 must become 1/2-1/2 in both the Result tag and the end of the movetext.
        click(d, BUTTON_POSITIVE);
        menu(17);
        waitFor(() -> clip().startsWith("[Event \"Club\"]") && clip().contains("[White \"Ann\"]\n[Black \"Computer\"]\n"
                + "[Result \"1/2-1/2\"]") && clip().endsWith("\n1/2-1/2\n"));
    }

    @Test public void databaseSavesListsLoadsAndDeletes() throws Exception {
        start();
        view.ifaceCommandData(3, 1);
        File dir = new File(Environment.getExternalStorageDirectory(), "Chess"), f = new File(dir, "t5.pgn");
        Rect r = ((Rect[]) field("displayRects"))[8]; // long press beside the board, pen up elsewhere
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        // Advancing the main looper's clock by 1 s makes the press a long one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, r.left + 1, r.bottom - 1);
        Dialog d = dialog("dialog", 22);
        // Before any file exists, the default database shows 0 games.
        assertTrue(text(d, R.id.db_detail).endsWith("/Chess/TelneTec.pgn\n0 games, 0 KB"));
        // dbNew asks for a name in dialog 25; t5 becomes Chess/t5.pgn, and the database dialog
        // comes back.
        d = press(d, R.id.but_dbNew, "dialog", 25);
        ((EditText) d.findViewById(R.id.db_name)).setText("t5");
        click(d, BUTTON_POSITIVE);
        d = dialog("dialog", 22);
        assertEquals(f.getPath(), t().szDatabaseFile);
        move("e2", "e4", "1. e4");
        // dbSave opens dialog 21, whose positive button writes the game.
        click(press(d, R.id.but_dbSave, "dialog", 21), BUTTON_POSITIVE);
        waitFor(() -> read(f).contains("1. e4 *"));
        move("e7", "e5", "e4 e5");
        menu(19);
        click(press(dialog("dialog", 22), R.id.but_dbSave, "dialog", 21), BUTTON_POSITIVE);
        click(dialog("alert", 10), BUTTON_NEGATIVE); // No: appended
        waitFor(() -> read(f).contains("1. e4 e5 *"));
        menu(19);
        d = dialog("dialog", 22);
        // Two games, with the size rounded to 1 KB.
        assertTrue(text(d, R.id.db_detail).endsWith("t5.pgn\n2 games, 1 KB"));
        d = press(d, R.id.but_dbLoad, "dialog", 23);
        // A list item starts with the game number, the players and the result.
        item(d, "1. You - You  *");
        d = dialog("dialog", 18);
        // Dialog 18 previews the chosen game before it loads.
        assertTrue(text(d, R.id.pgnView).endsWith("\n1. e4 *"));
        click(d, BUTTON_POSITIVE);
        waitFor(() -> pgn().endsWith("\n1. e4 *\n"));
        menu(22); // load next
        waitFor(() -> pgn().endsWith("\n1. e4 e5 *\n"));
        move("g1", "f3", "2. Nf3");
        menu(19);
        click(press(dialog("dialog", 22), R.id.but_dbSave, "dialog", 21), BUTTON_POSITIVE);
        click(dialog("alert", 10), BUTTON_POSITIVE); // Yes: overwritten
        waitFor(() -> read(f).contains("1. e4 e5 2. Nf3 *"));
        // Counting the Event tags shows that the overwrite kept two games, not three.
        assertEquals(2, read(f).split("\\[Event ").length - 1);
        menu(19);
        item(press(dialog("dialog", 22), R.id.but_dbLoad, "dialog", 23), "1.");
        // The preview's negative button, confirmed in alert 11, deletes the chosen game from the
        // file.
        click(dialog("dialog", 18), BUTTON_NEGATIVE);
        click(dialog("alert", 11), BUTTON_POSITIVE);
        waitFor(() -> !read(f).contains("1. e4 *"));
        assertEquals(1, read(f).split("\\[Event ").length - 1);
        menu(19);
        d = press(dialog("dialog", 22), R.id.but_dbRename, "dialog", 26);
        // Rename fills in the current name.
        assertEquals("t5", text(d, R.id.db_name));
        ((EditText) d.findViewById(R.id.db_name)).setText("t5b");
        click(d, BUTTON_POSITIVE);
        d = dialog("dialog", 22);
        // Renaming moves the file, so the old name is gone.
        assertTrue(!f.exists() && read(new File(dir, "t5b.pgn")).contains("2. Nf3"));
        click(press(d, R.id.but_dbDelete, "alert", 9), BUTTON_POSITIVE);
        d = dialog("dialog", 22);
        assertFalse(new File(dir, "t5b.pgn").exists());
        File bad = new File(dir, "bad.pgn");
        // Bytes that are not PGN text, to bring up the damaged-file alert.
        Files.write(bad.toPath(), new byte[] {0, (byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        item(press(d, R.id.but_dbSel, "dialog", 24), "bad.pgn");
        d = dialog("alert", 8);
        assertEquals(bad.getPath() + "\nThe file seems damaged. Delete it?", text(d, android.R.id.message));
        ctl.pause(); // the engine thread rests, and only it opens the database dialog
        sleep(200);
        click(d, BUTTON_POSITIVE);
        // With the engine paused, confirming the delete leaves the file list dialog 24 showing.
        assertEquals(24, act.getFragmentManager().findFragmentByTag("dialog").getArguments().getInt("id"));
        ctl.resume();
        // After resume, the database dialog 22 returns, and the damaged file has been deleted.
        dialog("dialog", 22);
        assertFalse(bad.exists());
    }

    @Test public void pgnRoundTripsCastlingEnPassantPromotionAndSetUp() {
        start();
        String fen = "[FEN \"r3k2r/1P1p4/8/4P3/8/8/8/R3K2R b KQkq - 0 20\"]\n";
        // The input holds a brace comment, an e.p. mark, a NAG, a variation, an annotation and a
        // rest-of-line comment.
        load("[Event \"Club\"]\n[SetUp \"1\"]\n" + fen + "\n20... d5 {two} 21. exd6 e.p. $1 (21. Kf2 O-O-O)"
                + " O-O 22. bxa8=N!? Rxa8\n; comment\n23. O-O-O Ra1+ 24. Kc2 *");
        // The expected export drops all of these, writes the seven standard tags first with their
        // unknown defaults, then SetUp and FEN.
        String out = "[Event \"Club\"]\n[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n[White \"?\"]\n"
                + "[Black \"?\"]\n[Result \"*\"]\n[SetUp \"1\"]\n" + fen
                + "\n20... d5 21. exd6 O-O 22. bxa8=N Rxa8 23. O-O-O Ra1+ 24. Kc2 *\n";
        assertEquals(out, pgn());
        load(out);
        // Reloading the export must give it back unchanged.
        assertEquals(out, pgn());
        load("1. e4 e5 2. Ke3 *"); // an illegal move: nothing loads
        load("just text");
        // Neither the illegal game nor plain text replaced the loaded game.
        assertEquals(out, pgn());
    }

    @Test public void sanNamesAFileOrARankWhenTwoPiecesCanMove() {
        start();
        // Both knights can reach d2, and both rooks can reach a3.
        String fen = "[FEN \"4k3/8/8/R7/1b6/8/3N4/RN2K1N1 w - - 0 1\"]\n";
        load(fen + "1. Nf3 Bxd2+ 2. Nxd2 *"); // ambiguous: refused
        // Only the tags and * are left.
        assertTrue(pgn().endsWith("\n*\n"));
        load(fen + "1. Nf3 Bxd2+ 2. Nbxd2 Kf7 3. R1a3 *");
        // Nbd2 names the file and R1a3 the rank.
        assertTrue(pgn().endsWith("\n1. Nf3 Bxd2+ 2. Nbxd2 Kf7 3. R1a3 *\n"));
    }

    @Test public void databaseEditedElsewhereListsAndLoads() throws Exception {
        start();
        File f = new File(Environment.getExternalStorageDirectory(), "Chess/TelneTec.pgn");
        f.getParentFile().mkdirs();
        String g3 = "[Event \"C\"]\r\n[Black \"X\"]\r\n\r\n1. c4 ; line\r\ne5 *";
        // A % escape line, a game with a comment, a NAG and a variation, a game with no tags, then
        // g3, all with CRLF line ends.
        Files.write(f.toPath(), ("% from elsewhere\r\n[Event \"A\"]\r\n[White \"Ann\"]\r\n[Black \"Bob\"]\r\n"
                + "[Result \"1-0\"]\r\n\r\n1. e4 {best} e5 2. Nf3 $2 (2. f4) Nc6 1-0\r\n\r\n\r\n1. d4 d5 2. c4 *\r\n\r\n"
                + g3 + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        menu(19);
        assertTrue(text(dialog("dialog", 22), R.id.db_detail).endsWith("\n3 games, 1 KB"));
        // Each summary is the players and result, a NUL, then the Event tag or, with no Event, the
        // moves.
        String[] sum = {"Ann - Bob  1-0\0A", "? - ?  *\0" + "1. d4 d5 2. c4 *", "? - X  *\0C"};
        String[] mv = {"\n1. e4 e5 2. Nf3 Nc6 1-0\n", "\n1. d4 d5 2. c4 *\n", "\n1. c4 e5 *\n"};
        for (int i = 0; i < 3; i++) {
            assertEquals(sum[i], t().ifaceGetAsciiStringCDM(4, i, 33));
            // Command 12 loads game i.
            view.ifaceCommandData(12, i);
            assertTrue(pgn(), pgn().endsWith(mv[i]));
            assertEquals(i < 2 ? 0x70 : 0x30, view.ifaceCommand(32)); // read-write, overwrite, load next
        }
        // Command 3 returns game 2's stored text exactly, CRLFs and comment included, without its
        // trailing line end.
        assertEquals(g3, t().ifaceGetAsciiStringCDM(3, 2, 0));
    }
}
