package com.telnetec.android.chest;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/** Base of every test: one sandbox configuration (robolectric.properties), CgActivity on a phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class CgTest {
    protected ActivityController<CgActivity> ctl;
    protected CgActivity act;
    protected CgView view;
    protected ShadowCgSurfaceView.Holder holder;

    /** Starts CgActivity with external storage mounted, shows its surface, waits for the drawing. */
    protected CgActivity start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ctl = Robolectric.buildActivity(CgActivity.class).setup();
        surface();
        settle();
        return act;
    }

    /** Turns the device at run time, e.g. turn("+land") or turn("+port"), and resizes the surface. */
    protected void turn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ctl.configurationChange();
        surface();
    }

    /** (Re)reads the activity's view and gives its surface the screen size. */
    protected void surface() {
        act = ctl.get();
        view = act.findViewById(R.id.cg);
        holder = ((ShadowCgSurfaceView) Shadow.extract(view)).holder;
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        holder.show(dm.widthPixels, dm.heightPixels);
    }

    /** Runs what the engine thread posted to the UI thread (runOnUiThread: dialogs, toasts). */
    protected void idle() { shadowOf(getMainLooper()).idle(); }

    /** Idles the UI thread until cond holds; fails after 30 s. */
    protected void waitFor(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 30000; ; sleep(10)) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after 30 s; frames shown: " + holder.posts());
        }
    }

    /** Waits until a frame was shown and none followed for 300 ms (the engine is idle); returns it. */
    protected Bitmap settle() {
        long[] last = {-1, 0};
        waitFor(() -> {
            long p = holder.posts(), t = System.currentTimeMillis();
            if (p != last[0]) { last[0] = p; last[1] = t; }
            return p > 0 && t - last[1] >= 300;
        });
        return holder.frame();
    }

    /** Pauses the activity after each test: the engine thread never ends, but stops calling the engine. */
    @After public void pause() {
        if (ctl == null) return;
        ctl.pause();
        ctl = null;
        sleep(200); // lets the thread finish its step and reach its paused wait
    }

    protected static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
