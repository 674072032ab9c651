/*
 * Gives every Robolectric test a running CgActivity, plus helpers that drive it the way a user and
 * the UI thread would. start builds and sets up the activity. surface then fetches the CgView and
 * its shadow holder and sizes the surface to the display, and settle waits until the engine thread
 * has drawn and gone quiet. The input helpers (tap, move, key, menu, click) act on the view or
 * activity and then poll with waitFor, which idles the main looper so that work the engine thread
 * posted gets run. ctl, act, view and holder are shared by all helpers, and surface must refresh
 * them after any configuration change.
 */
package com.telnetec.android.chest;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/** Base of every test: one sandbox configuration (robolectric.properties), CgActivity on a phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class CgTest {
    /**
     * Null before start and after pause; pause checks it to know whether an activity is running.
     */
    protected ActivityController<CgActivity> ctl;
    protected CgActivity act;
    protected CgView view;
    /**
     * Shadow surface holder of view; settle and the timeout message of waitFor read its posts()
     * count, and settle returns its frame().
     */
    protected ShadowCgSurfaceView.Holder holder;

    /** Starts CgActivity with external storage mounted, shows its surface, waits for the drawing. */
    protected CgActivity start() {
        // Set before the activity is built, so that it sees external storage as mounted from its
        // first step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup drives the new activity through create, start and resume in one call.
        ctl = Robolectric.buildActivity(CgActivity.class).setup();
        surface();
        settle();
        return act;
    }

    /** Turns the device at run time, e.g. turn("+land") or turn("+port"), and resizes the surface. */
    protected void turn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // The configuration change may give a new activity, so surface must read act, view and
        // holder again afterwards.
        ctl.configurationChange();
        surface();
    }

    /** (Re)reads the activity's view and gives its surface the screen size. */
    protected void surface() {
        act = ctl.get();
        view = act.findViewById(R.id.cg);
        // The view's shadow owns the holder, which lets tests show the surface and read drawn
        // frames without a real display.
        holder = ((ShadowCgSurfaceView) Shadow.extract(view)).holder;
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // The width and height come from the current resources, so after turn the surface size
        // follows the new orientation.
        holder.show(dm.widthPixels, dm.heightPixels);
    }

    /** Runs what the engine thread posted to the UI thread (runOnUiThread: dialogs, toasts). */
    protected void idle() { shadowOf(getMainLooper()).idle(); }

    /** Idles the UI thread until cond holds; fails after 30 s. */
    protected void waitFor(BooleanSupplier cond) {
        // Polls every 10 ms. idle runs first on each pass, so a condition that needs posted UI
        // work can become true. The deadline is checked only after the condition, so a condition
        // met on the last pass still passes.
        for (long end = System.currentTimeMillis() + 30000; ; sleep(10)) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after 30 s; frames shown: " + holder.posts());
        }
    }

    /** Waits until a frame was shown and none followed for 300 ms (the engine is idle); returns it. */
    protected Bitmap settle() {
        // last[0] is the last post count seen and last[1] the time it changed; they sit in an
        // array because the lambda can only capture effectively final locals.
        long[] last = {-1, 0};
        waitFor(() -> {
            long p = holder.posts(), t = System.currentTimeMillis();
            // Each new post restarts the 300 ms quiet window; with posts at 0 and 250 ms, settle
            // returns no earlier than 550 ms.
            if (p != last[0]) { last[0] = p; last[1] = t; }
            // p > 0 keeps settle from returning before any frame has been shown.
            return p > 0 && t - last[1] >= 300;
        });
        return holder.frame();
    }

    /** Pauses the activity after each test: the engine thread never ends, but stops calling the engine. */
    @After public void pause() {
        if (ctl == null) return;
        ctl.pause();
        // Clearing ctl makes a second call, such as the @After after a test's own pause, return at
        // once.
        ctl = null;
        sleep(200); // lets the thread finish its step and reach its paused wait
    }

    /** The engine thread of the view. */
    protected CgView.cgThread t() { return view.getThread(); }

    /** A private field of the engine thread. */
    protected Object field(String name) {
        try {
            // Looks only at fields declared in cgThread itself; a wrong name ends in a
            // RuntimeException wrapping the reflection error.
            Field f = CgView.cgThread.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(t());
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** The screen centre of a square such as "e2", as the board stands (turned or not). */
    protected int[] xy(String sq) {
        // Rectangle 9 of displayRects is taken as the board and split into 8 equal columns and
        // rows.
        Rect b = ((Rect[]) field("displayRects"))[9];
        // c is the file index from a, and r is the row from the top, where rank 8 is row 0; e2
        // gives c = 4, r = 6.
        int s = b.width() / 8, c = sq.charAt(0) - 'a', r = '8' - sq.charAt(1);
        // With option bit 0x10 set the board is drawn turned, so both indices mirror; e2 then
        // gives c = 3, r = 1.
        if ((t().optionFlags & 0x10) != 0) { c = 7 - c; r = 7 - r; }
        // For a board at left 0, top 0 and width 800, s = 100, and e2 unturned maps to (450, 650).
        return new int[] {b.left + c * s + s / 2, b.top + r * s + s / 2};
    }

    /** One touch event at x, y through CgView.onTouchEvent. */
    protected void touch(int action, int x, int y) {
        // Down time, event time and meta state are all 0; the event is recycled after use because
        // obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    /** Touches a square (pen down and up). */
    protected void tap(String sq) {
        int[] p = xy(sq);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
    }

    /** Plays a move by touching its piece and its target; waits until the game's PGN shows san. */
    protected void move(String from, String to, String san) {
        tap(from);
        tap(to);
        // Only the PGN containing san ends the wait, so san must be text that is not already in
        // the game.
        waitFor(() -> pgn().contains(san));
    }

    /** The current game as PGN, as menu 17 copies it. */
    protected String pgn() { return new String(view.ifaceGetStringCDM(1, 0, 0), StandardCharsets.ISO_8859_1); }

    /** Loads a PGN game (e.g. with a FEN tag) into the engine, as a pasted game is loaded. */
    protected void load(String pgnText) {
        t().ifaceCommandAsciiString(3, pgnText, 0);
        // The always-true condition just idles the main looper once to run what was posted; it
        // does not wait for the engine to finish the load.
        waitFor(() -> true);
    }

    /** The status word of the last display list. */
    protected int status() { return t().ifaceInfo_g_status; }

    /** Selects a menu item as the options menu does. */
    protected void menu(int id) {
        // The RoboMenuItem carries only the id; idle then runs what the selection posted.
        act.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** A key press through CgView.onKeyDown. */
    protected void key(int code) { view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    /** The dialog shown under tag "alert" or "dialog" with the given id; waits for it. */
    protected Dialog dialog(String tag, int id) {
        // An array, so the lambda can hand back the fragment it found.
        DialogFragment[] f = {null};
        waitFor(() -> {
            f[0] = (DialogFragment) act.getFragmentManager().findFragmentByTag(tag);
            // Keeps waiting while the tag holds another dialog's fragment, or the right one has
            // not yet created its dialog.
            return f[0] != null && f[0].getArguments().getInt("id") == id && f[0].getDialog() != null;
        });
        return f[0].getDialog();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of an alert dialog. */
    protected void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        // Runs what the button's handler posted.
        idle();
    }

    /**
     * Turns an interruption into an unchecked exception, so the helpers need no throws clause.
     */
    protected static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
