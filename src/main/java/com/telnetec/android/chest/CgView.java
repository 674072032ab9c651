/*
 * Hosts a chess board on a SurfaceView and drives it from a native engine reached through JNI.
 * Touch, gesture and key input go to the engine or are queued for the inner cgThread as menu or
 * dialog ids. cgThread loops: it polls or advances the engine, runs queued menu and dialog
 * results, and when the engine reports new display info it decodes an int display list into an
 * off-screen bitmap, then copies that bitmap to the surface under the holder lock. The UI thread
 * and the loop share pause bits, pending menu and dialog ids, and a relayout level,
 * display_reinitialize. Dialogs, alerts and toasts are shown by calling back into CgActivity.
 */
package com.telnetec.android.chest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A view containing the main chess graphics */
public class CgView extends SurfaceView implements SurfaceHolder.Callback {

    static { System.loadLibrary("cgenius-jni"); }

    /**
     * Native engine interface. Each call takes a command code from the IFC, IFCD, IFCDD, IFSCM or
     * IFgSCDM tables in cgThread. Several calls return bit-packed words that callers split with
     * shifts and masks.
     */
    public native int ifaceBookToEngine(AssetManager am);
    public native int ifaceCommand(int icCommand);
    public native int ifaceCommandData(int icCommand, int iData);
    /**
     * onTouchEvent also uses this call, passing the pen state as the command and the x and y pixel
     * positions as the two data values; elsewhere the third argument is a mask or packed value.
     */
    public native int ifaceCommandDataD(int icCommand, int iData, int retMask);
    public native int ifaceStringCM(byte[] data, int icCommand, int iMask);
    public native byte[] ifaceGetStringCDM(int icCommand, int iData, int iMask);
    /**
     * Returns the display list read by doOffScreenDraw: a status word first, then entries whose
     * low byte is an IFDISP type, ended by an entry whose low byte is 0. Some entries take extra
     * words after them.
     */
    public native int[] ifaceGetDisplayInfo(int getDisplayMask, int mSecs);
    public native int ifaceFileNameStringCM(String name,int icCommand,int iMask);
    /**
     * Returns two packed ints per rectangle for COUNT_OF_RECTS rectangles, then one int holding
     * the white and black move-record x positions, then one int with the square size in its upper
     * half.
     */
    public native int[] ifaceLayoutTheDisplay(int width, int height, int textHeight, int nWid, int clkWid, int analWid, int mrecWid);

    /**
     * Cursor codes that doKeyDown sends with IFCD_pad5way_handleKeyPress.
     */
    private final static int CUR_LFT  = 0;
    private final static int CUR_UP   = 1;
    private final static int CUR_RGT  = 2;
    private final static int CUR_DWN  = 3;
    private final static int CUR_ENT  = 4;

    /**
     * Pen states used as the command code in onTouchEvent; a pen move uses the literal 2.
     */
    private final static int IFCDD_PEN_DOWN = 1;
    private final static int IFCDD_PEN_UP   = 0;

    /**
     * Bits held in mPauseMode through pauseSetMode. While any bit other than
     * PAUSE_MODE_WINDOW_NO_FOCUS is set, the run loop only sleeps. With focus loss alone it keeps
     * polling the engine but stops continuing the search.
     */
    private final static int PAUSE_MODE_NO_SURFACE          = 1;
    public final static int PAUSE_MODE_ACTIVITY_NO_FOCUS    = 4;
    private final static int PAUSE_MODE_WINDOW_NO_FOCUS     = 8;
    private final static int PAUSE_MODE_TUTOR_UNPROM_DIALOG = 32;

    /** The thread that actually draws the animation */
    private final cgThread thread;
    /**
     * Gets every touch event before the engine; its listener turns swipes into back and forward
     * steps and marks long presses.
     */
    private final GestureDetector gdt;
    /**
     * Set by onLongPress and cleared by each onDown, so it holds only for the current touch;
     * onTouchEvent reads it on pen up.
     */
    private boolean longPressFlag;

    /**
     * Assigned in the cgThread constructor, not in the CgView constructor. Used for resources,
     * preferences and system services.
     */
    private Context mContext;

    /**
     * The callback is registered before the thread exists, but the thread starts paused, because
     * mPauseMode begins as PAUSE_MODE_NO_SURFACE.
     */
    public CgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        thread = new cgThread(holder,context);
        gdt = new GestureDetector(context,new GestureListener());
        setFocusableInTouchMode(true);
        // Starting here is allowed because the loop stays in its pause branch until surfaceChanged
        // clears the no-surface bit.
        thread.start();
    }

    public cgThread getThread() {
        return thread;
    }

    @Override   /** called back when the surface is created. */
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override   /** called back when the surface changed. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size is set before the pause bit is cleared. That way the first loop after unpausing
        // already sees display_reinitialize at 3 and lays out for the new size.
        thread.setSurfaceSize(width, height);
        thread.pauseSetMode(false,PAUSE_MODE_NO_SURFACE);
    }

    @Override   /** called back when the surface is destroyed. */
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Setting the bit stops new canvas locks. The loop below then waits, up to 15 polls of 2
        // ms, for a draw in progress to finish, since the surface is invalid once this callback
        // returns.
        thread.pauseSetMode(true, PAUSE_MODE_NO_SURFACE);

        int cnt = 15;
        while (thread.doingDraw && cnt!= 0) {
            try {Thread.sleep(2); } catch (InterruptedException e) {}
            --cnt;
        }
    }

    @Override   /** callback when we lose or regain window focus */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // When the activity reports that it is handling a back/forward dialog, losing focus does
        // not pause the loop; regaining focus always clears the bit.
        if (!((CgActivity)getContext()).doingBackForDlg || hasWindowFocus)
            thread.pauseSetMode(!hasWindowFocus,PAUSE_MODE_WINDOW_NO_FOCUS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Handling is delegated to the thread, which holds the surface holder lock while it
        // decodes the key.
        return thread.doKeyDown(keyCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector runs first, so menuItemId and longPressFlag are already updated
        // when the engine gets this event.
        gdt.onTouchEvent(ev);
        int touchFlag;
        // Only down, move and up reach the engine. Any other action is consumed and returns at
        // once.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchFlag = IFCDD_PEN_DOWN;
            break;
        case MotionEvent.ACTION_MOVE:
            touchFlag = 2; // pen move
            break;
        case MotionEvent.ACTION_UP:
            touchFlag = IFCDD_PEN_UP;
            break;
        default:
            return true;
        }
        // Pixel coordinates are truncated to int. The result holds a message code in its low five
        // bits and a repeat count from bit 8 up, which handleAnyMoveError decodes.
        int errCode = ifaceCommandDataD(touchFlag,(int)ev.getX(),(int)ev.getY());
        thread.handleAnyMoveError(errCode);
        // A long press that the engine answers with a pen-up in another window opens the database
        // dialog on the next loop pass.
        if (errCode == cgThread.MOVEI_OTHERWIN_PEN_UP && longPressFlag)
            thread.menuItemSelected(cgThread.MENU_DBASE);
        return true;
    }

    /**
     * Turns gestures made outside the board, and not in setup mode, into commands: horizontal
     * flings step back or forward, a single tap opens the back/forward dialog, and a long press is
     * flagged for onTouchEvent.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        /**
         * Gestures count only when the game did not start as a setup and the point lies outside
         * BOARD_RECT, which layoutScreen_getAllBitmaps must already have filled.
         */
        private boolean isEventValid(MotionEvent e) {
            return (thread.ifaceInfo_g_status & cgThread.G_STATUS_SETUP)==0 && !thread.displayRects[cgThread.BOARD_RECT].contains((int)e.getX(),(int)e.getY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
            int xDist;
            // process left and right swipes
            if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && isEventValid(e1)) {
                // Required distance, for example: a vertical drift of 40 px needs 120 px across;
                // on a 720 px canvas the floor is 90, so 120 applies. A 150 px move to the right
                // then sets MENU_FORW.
                int minX = Math.abs((int)(e1.getY()-e2.getY())) * 3; // at least 3 times the vertical distance
                minX = Math.max(minX, thread.mCanvasWidth>>3); // and at least cwidth / 8
                xDist = (int)(e2.getX()-e1.getX());
                if (xDist>0) {
                    if (xDist > minX) {
                        thread.menuItemId = cgThread.MENU_FORW;
                        return true; // 'handled'
                    }
                }
                else if (-xDist > minX) {
                    thread.menuItemId = cgThread.MENU_BACK;
                    return true; // 'handled'
                }
            }
            return false; // 'not handled'
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isEventValid(e)) {
                // The dialog id goes to the activity with ACT_DIALOG and no extra info.
                thread.showDialog2016(cgThread.DLG_BACKFORW,0);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e)  {
            longPressFlag = false; // reset longpress detection
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Only the flag is set here; the database dialog opens later if the engine's pen-up
            // result matches.
            if (isEventValid(e)) {
                longPressFlag = true; // longpress detected
            }
        }

    }

    /**
     * Background loop that owns all engine polling and drawing. It also keeps the display
     * preferences, the database path and queued UI requests. Public fields and methods are read or
     * called from the activity and its dialogs.
     */
    class cgThread extends Thread {

        /**
         * Request codes sent through CgActivity.commandFromView.
         */
        public static final int ACT_MENU_BUT = 3;
        public static final int ACT_SAVECLIP = 4;
        public static final int ACT_BF_DLG   = 5;
        public static final int ACT_ALERT    = 6;
        public static final int ACT_DIALOG   = 7;

        /**
         * Alert ids sent with ACT_ALERT. The answers come back through setDlgItemId.
         */
        public static final int ALRT_TUTOR         = 1;
        public static final int ALRT_PROMOTE       = 2;
        public static final int ALRT_NEWG_PLAYWQ   = 3;
        public static final int ALRT_ABOUT         = 4;
        public static final int ALRT_LKEY_NOTVALID = 5;
        public static final int ALRT_TO_INSTANT    = 6;
        public static final int ALRT_BACKFOR_HLP   = 7;
        public static final int ALRT_DB_CORRUPTQ   = 8;
        public static final int ALRT_DB_DELETEQ    = 9;
        public static final int ALRT_DB_OWRITEQ    = 10;
        public static final int ALRT_DB_DEL_GAMQ   = 11;

        public static final boolean AMAZON = false;
        public static final boolean DEBUG  = false;

        /**
         * Indices into soundLookup; playSound plays nothing for ids of 3 or more.
         */
        public static final int SOUND_ERROR = 0;
        public static final int SOUND_MOVE  = 1;
        public static final int SOUND_MATE  = 2;

        /**
         * Indices into displayRects for the rectangles this class draws into directly. Lower
         * indices are reached only through the index bytes in display list entries.
         */
        private static final int ANALY_RECT     = 7;
        private static final int MOVEREC_RECT   = 8;
        private static final int BOARD_RECT     = 9;
        private static final int SETUP_RECT     = 10;
        private static final int COUNT_OF_RECTS = 11;

        /**
         * Bits in the dtoFlags argument of drawTextOffScreen. Bit 0 of the same argument skips
         * clearing the rectangle.
         */
        private static final int TEXT_SPLIT_2LINES       = 64;
        private static final int CHAMPIONSHIP_AFTER_TEXT = 128;

        /**
         * Mode passed to ifaceGetDisplayInfo: everything after a relayout, changed items normally,
         * with GET_DISP_BD_AND_CHANGED ORed in when square or piece bitmaps are rebuilt so that
         * the board is resent.
         */
        private final static int GET_DISP_ALL = -1;
        private final static int GET_DISP_CHANGED = 0xffff;
        private final static int GET_DISP_BD_AND_CHANGED = 0x4000ffff;

        /** status flag showing black has the move    */ public final static int G_STATUS_BLACK_2MV          = 0x0001;
        /** status flag showing that a game is over   */ public final static int G_STATUS_GAME_OVER_ILG      = 0x0002;
        /** status flag showing game started as setup */ public final static int G_STATUS_SETUP             = 0x0004;
        /** flag show cg moves (used for best text)   */ private final static int G_STATUS_CG_2MOVE          = 0x0010;
        /** status flag for unreg no ana save         */ private final static int G_STATUS_UNREG_NO_ANALSAVE  = 0x0020;
        /** status flag for unreg level too high      */ private final static int G_STATUS_UNREG_LEVELTOOHIGH = 0x0080;
        /** flag showing that step forward allowed    */ public final static int G_STATUS_STEP_FORW_OK       = 0x0100;
        /** flag showing that step back allowed       */ public final static int G_STATUS_STEP_BACK_OK       = 0x0200;
        /** flag showing that next best allowed       */ public final static int G_STATUS_NEXTBEST_OK        = 0x0400;
        /** status flag for engine version full       */ public final static int G_STATUS_VERSION_FULL       = 0x1000;
        /** status flag for version - key request     */ public final static int G_STATUS_VERSION_KEY_REQ    = 0x2000;
        /** status value for licensing version        */ public final static int G_STATUS_VERSION_LICENSING  = 0x3000;
        /** status flag for lite version              */ public final static int G_STATUS_VERSION_LITE       = 0x0000;
        /** status flag mask for the version          */ public final static int G_STATUS_VERSION_MASK       = 0x3000;
        /** status flag for lite/no_key version       */ public final static int G_STATUS_UNREG              = 0x4000;

        /**
         * Commands with two data values, sent through ifaceCommandDataD.
         */
        private final static int IFCDD_setMvnCastEp      = 3;
        private final static int IFCDD_layoutIconRequired = 5;

        /**
         * Commands with one data value, sent through ifaceCommandData.
         */
        private final static int IFCD_setHashSize            = 0;
        private final static int IFCD_setPlayLevelFromIndex  = 2;
        private final static int IFCD_setPlayMode            = 3;
        private final static int IFCD_setOptionFlags         = 4;
        private final static int IFCD_stepMove               = 5;
        private final static int IFCD_setRandomSeed          = 7;
        private final static int IFCD_makeHumansMove         = 8;
        private final static int IFCD_timerTick              = 9;
        private final static int IFCD_pad5way_handleKeyPress = 10;
        private final static int IFCD_testLicenseKeyBad      = 11;
        private final static int IFCD_pgnLoadDbaseGame       = 12;
        private final static int IFCD_pgnDeleteDbaseGame     = 13;
        private final static int IFCD_pgnSaveGameToDbase     = 14;

        /**
         * Commands with no data, sent through ifaceCommand; many return a value read here.
         */
        private final static int IFC_getHashSize           = 0;
        private final static int IFC_getPlayLevelIndex     = 2;
        private final static int IFC_getPlayMode           = 3;
        private final static int IFC_getInfoFlags          = 5;
        private final static int IFC_showHintMove          = 6;
        private final static int IFC_newGame               = 7;
        private final static int IFC_startSearching        = 8;
        private final static int IFC_moveNow               = 9;
        private final static int IFC_nextBest              = 11;
        private final static int IFC_setupModeEnter        = 13;
        private final static int IFC_setupModeClrBd        = 14;
        private final static int IFC_setupModeNewBd        = 15;
        private final static int IFC_setupModeCol2M        = 16; // ctm
        private final static int IFC_setupModeEnd          = 17;
        private final static int IFC_setupModeAbort        = 18;
        private final static int IFC_setupGetMvnCastEp     = 19;
        private final static int IFC_acknowledgeTutor      = 20;
        private final static int IFC_makeMoveGotByEng      = 21;
        private final static int IFC_continueSearch        = 24;
        private final static int IFC_requestRedraw         = 25;
        private final static int IFC_pgnCloseDbase         = 26;
        public final static int IFC_pgnGetDbFileSize       = 28;
        private final static int IFC_pgnIsHeaderRequired   = 30;
        private final static int IFC_pgnGetDbFileFlags     = 32;
        public final static int IFC_pgnGetDbFileLastLSV    = 33;
        public final static int IFC_pgnGetDbFileGCount     = 34;

        /**
         * Entry types in the low byte of display list words.
         */
        private final static int IFDISP_clock              = 1;
        private final static int IFDISP_prompt             = 2;
        private final static int IFDISP_analysis           = 3;
        private final static int IFDISP_mrecMoveNum        = 4;
        private final static int IFDISP_chessBoard         = 5;
        private final static int IFDISP_spritePos          = 6;
        private final static int IFDISP_bigCursorSq        = 7;
        private final static int IFDISP_analMove           = 16;
        private final static int IFDISP_bookName           = 17;
        private final static int IFDISP_mrecMoveInLine     = 18;
        private final static int IFDISP_mrecWhiteMoveInLine = 19;
        private final static int IFDISP_mrecBlackMoveInLine = 20;
        private final static int IFDISP_mrecPromptInLine   = 21;
        private final static int IFDISP_analysis2          = 22;
        private final static int IFDISP_captured           = 23;

        /**
         * Commands that send a byte string through ifaceStringCM or ifaceFileNameStringCM.
         */
        private final static int IFSCM_initialize           = 0;
        private final static int IFSCM_setStrForLicTest     = 1;
        public final static int IFSCM_pgnSetHeaderTagVals   = 2;
        private final static int IFSCM_pgnLoadGame          = 3;
        private final static int IFSCM_pgnLoadGameTest      = 4;
        private final static int IFSCM_pgnOpenDbase         = 5;

        /**
         * Bits in the word returned by IFC_getInfoFlags, IFC_continueSearch and
         * IFCD_makeHumansMove, checked in run.
         */
        private final static int IF_FLAG_engTutor           = 0x0001;
        private final static int IF_FLAG_engGotMove         = 0x0002;
        private final static int IF_FLAG_humanLegalMove     = 0x0004;
        private final static int IF_FLAG_newDisplayInfo     = 0x0008;
        private final static int IF_FLAG_animationTicksReq  = 0x0010;
        private final static int IF_FLAG_thinking           = 0x0040;

        /**
         * Commands that fetch a byte string through ifaceGetStringCDM.
         */
        private final static int IFgSCDM_getGameData          = 0;
        private final static int IFgSCDM_pgnGetCurrentGame    = 1;
        public final static int IFgSCDM_pgnGetHeaderTagVals   = 2;
        public final static int IFgSCDM_pgnGetDbGame          = 3;
        public final static int IFgSCDM_pgnGetDbHeaderTagVals = 4;

        /**
         * Added to the upper bits of the current level index when an unregistered level is too
         * high.
         */
        public final static int INSTANT_LEVEL_INDEX = 13;

        /**
         * Menu ids. They are queued in menuItemId and run by handleMenuItemInRun on the loop
         * thread.
         */
        public final static int MENU_HINT       = 1;
        public final static int MENU_SWAPSIDES  = 2;
        public final static int MENU_DISP_PREFS = 3;
        public final static int MENU_BACKFOR    = 4;
        public final static int MENU_BACK       = 5;
        public final static int MENU_FORW       = 6;
        public final static int MENU_NEXTB      = 7;
        public final static int MENU_BACKALL    = 8;
        public final static int MENU_FORWALL    = 9;
        public final static int MENU_NEWG       = 10;
        public final static int MENU_PREFS      = 11;
        public final static int MENU_SETUP      = 12;
        public final static int MENU_ABOUT      = 13;
        public final static int MENU_HELP       = 14;
        public final static int MENU_BSIZE      = 15;
        public final static int MENU_BTURN      = 16;
        public final static int MENU_COPY       = 17;
        public final static int MENU_PASTE      = 18;
        public final static int MENU_DBASE      = 19;
        public final static int MENU_DBSELCT    = 20;
        public final static int MENU_LOAD       = 21;
        public final static int MENU_LOADNEXT   = 22;
        public final static int MENU_SAVE       = 23;
        public final static int MENU_GDETAILS   = 24;
        public final static int MENU_DBNEW      = 25;
        public final static int MENU_DBDELETE   = 26;
        public final static int MENU_DBRENAME   = 27;
        public final static int MENU_SU_DONE    = 31;
        public final static int MENU_SU_ABORT   = 32;
        public final static int MENU_SU_WTM     = 33;
        public final static int MENU_SU_CLRB    = 34;
        public final static int MENU_SU_NEWB    = 35;

        /**
         * Dialog ids sent with ACT_DIALOG. Results not handled in setDlgItemId are queued for
         * handleDlgResultInRun.
         */
        public final static int DLG_SU_OPTS     = 12;
        public final static int DLG_NEWG        = 13;
        public final static int DLG_DISP_PREFS  = 14;
        public final static int DLG_BACKFORW    = 15;
        public final static int DLG_LKEY_ENTER  = 16;
        public final static int DLG_PGN_PREVIEW_CLIP = 17;
        public final static int DLG_PGN_PREVIEW_LOAD = 18;
        public final static int DLG_LITE_NAG    = 19;
        public final static int DLG_GAME_DETAILS = 20;
        public final static int DLG_GAME_DETAILS_SAV = 21;
        public final static int DLG_DATABASE    = 22;
        public final static int DLG_DB_LOAD     = 23;
        public final static int DLG_DB_FILE_CHOOSE  = 24;
        public final static int DLG_DB_NEW      = 25;
        public final static int DLG_DB_RENAME   = 26;

        /**
         * Codes in the low five bits of a move result, decoded by handleAnyMoveError.
         */
        private static final int MOVEI_MATE_OR_STM          = 3;
        private static final int MOVEI_BERR_OTHER_STM       = 4;
        private static final int MOVEI_BERR_NO_LEGAL_MOVES  = 5;
        private static final int MOVEI_BERR_NO_MOVE_TO_HERE = 6;
        private static final int MOVEI_OTHERWIN_PEN_UP      = 0x10;
        private static final int MOVEI_MESSAGE_BITS         = 0x1f;

        /**
         * Bits of optionFlags, which mirrors the engine's option word. The low four bits hold an
         * analysis mode from Index2AnalLookup.
         */
        public final static int OPT_ANALYMODE_MASK  = 15;
        private final static int OPT_ANALY_CAPS_LS  = 11;
        public final static int OPT_INVERT          = 0x0010;
        public final static int OPT_LEGAL_MOVES     = 0x0020;
        public final static int OPT_SHOW_LAST       = 0x0040;
        public final static int OPT_TUTOR           = 0x0100;
        public final static int OPT_PBRAIN          = 0x0200;
        public final static int OPT_IO_SOUNDS       = 0x1000;
        private final static int OPT_IO_BRD_COORDS  = 0x2000;
        public final static int OPT_IO_FULL_SCREEN  = 0x4000;
        public final static int OPT_BIG_BOARD       = 0x10000;
        public final static int OPT_DEFAULTS_SET    = 0x20000;

        /**
         * Bits returned by IFC_pgnGetDbFileFlags.
         */
        private final static int DB_IS_OPEN_RW          = 0x0010;
        private final static int DB_SAVEOVERWRITE_IS_OK = 0x0020;
        private final static int DB_LOADNEXTGAME_IS_OK  = 0x0040;

        /**
         * The one open result that leads to the corrupt-database alert; other negative results
         * fall back to the default path.
         */
        private final static int PGNOPEN_PGN_ERROR = -2;
        public final static int PGN_ALL     = 32;
        public final static int PGN_SUMMARY = 33;

        /**
         * Hash index used when a stored index or engine value is not in hash_size_table; index 3
         * selects 19.
         */
        private static final int DEFAULT_HASH_INDEX = 3;
        /**
         * pieceSetIndex>>1 chooses one of these sets, and its bit 0 chooses inset pieces.
         */
        private static final int pieceSetCount = 5;

        /**
         * True when screenBackgroundIndex selects one of the two light backgrounds.
         */
        public boolean abLight;
        /**
         * Packed cursor and label word from the display list, drawn over the board by doDraw.
         */
        private int bigCursorSq;
        private int boardPatternIndex;
        private int boardPresetColorIndex;
        private Bitmap champBm;
        /**
         * Working values for the new-game dialog. chessPrefs0 packs play mode << 16, hash index <<
         * 8 and a new-game bit 0; chessPrefs1 is the level index; chessPrefs2 is the option word.
         * They are filled before DLG_NEWG opens and read back in handleDlgResultInRun.
         */
        public int chessPrefs0;
        public int chessPrefs1;
        public int chessPrefs2;
        public CharSequence clipBdText;
        /**
         * Relayout level. 0 means nothing to do, 1 rebuilds colours and bitmaps, and more than 1
         * also recomputes the layout and the off-screen bitmap size.
         */
        private int display_reinitialize;
        /**
         * A queued dialog result, id and value, for the run loop; an id of 0 means none is
         * pending.
         */
        private int dlgItemId;
        private int dlgItemValue;
        /**
         * True between the start of an off-screen pass and the end of the surface post;
         * surfaceDestroyed polls it.
         */
        private boolean doingDraw;
        /**
         * 0 until the first status change has run the registration checks in doOffScreenDraw.
         */
        private int haveTestedRegistered;
        /**
         * Top byte of the first display list word; its low six bits index promptLookupTable and
         * resultLookupTable.
         */
        private int ifaceInfo_g_prompt;
        public int ifaceInfo_g_status;
        public boolean landscape;
        /**
         * Code of the last opening looked up, so getOpeningName runs only when the code changes.
         */
        private int lastEcoCode;
        private String lastEcoText;
        /**
         * These last* values are compared in layoutScreen_getAllBitmaps so that only changed
         * bitmaps are rebuilt.
         */
        private int lastSquareSize;
        public int licenseKey;
        private int mCanvasHeight;
        public int mCanvasWidth;
        /**
         * Twelve piece bitmaps scaled to the square size, filled by layoutScreen_getAllBitmaps.
         */
        private Bitmap [] mPieceBm;
        public int menuButSize;
        /**
         * Pending menu id for the loop; 0 means none.
         */
        private int menuItemId;
        /**
         * Left positions of the two move-record columns, taken from the layout result.
         */
        private int mrec_black_xpos;
        private int mrec_white_xpos;
        /**
         * Time of the last engine timer tick, kept near a 333 ms step.
         */
        private long msLastTick;
        private Bitmap offScreenBm;
        private Canvas offScreenCanvas;
        public String pgnToDelete;
        private int pieceSetIndex;
        private int screenBackgroundIndex;
        /**
         * Created on the first playSound call made while sounds are enabled.
         */
        private int[] soundLookup;
        private SoundPool soundPool;
        /**
         * Piece dragged across the board; doDraw draws it over the off-screen copy when
         * sprite_type is not 0.
         */
        private int sprite_pos_x;
        private int sprite_pos_y;
        private int sprite_type;
        /**
         * Inset of a piece inside its square, non-zero only for odd pieceSetIndex values.
         */
        private int sqBmOffset;
        private int squareSize;
        public String szDatabaseFile;
        /**
         * Font ascent, which is negative, so subtracting it moves the text baseline down from a
         * rectangle top.
         */
        private int textAscent;
        private int textHeight;
        /**
         * Text lines that fit in the gap between the long and short screen sides; used to pick
         * first-run defaults.
         */
        private int textLinesInPortrait;

        /**
         * Seven pairs of square colours indexed by (boardPresetColorIndex<<1)+i, where i is 0 for
         * emptySquareBm[0] and 1 for emptySquareBm[1].
         */
        private final int[] sqColorSetLookupTable = {
                0xFFBBE8F5,0xFF85BEE4,0xFF93A386,0xFF385335,0xFFAABB9B,0xFF90A482,
                0xFFE6D3E2,0xFFE67E90,0xFFC9C9C9,0xFF909090,0xFFF6F6D0,0xFFD0D050,
                0xFFF3E9D3,0xFFC9A065,
        };

        /**
         * Five sets of twelve piece drawables, indexed by (pieceSetIndex>>1)*12 plus the piece
         * slot.
         */
        private final int[] pieceSetLookupTable = { R.drawable.royal00h,R.drawable.royal01h,R.drawable.royal02h,R.drawable.royal03h,R.drawable.royal04h,R.drawable.royal05h,R.drawable.royal06h,R.drawable.royal07h,R.drawable.royal08h,R.drawable.royal09h,R.drawable.royal10h,R.drawable.royal11h
                                                   ,R.drawable.modern00h,R.drawable.modern01h,R.drawable.modern02h,R.drawable.modern03h,R.drawable.modern04h,R.drawable.modern05h,R.drawable.modern06h,R.drawable.modern07h,R.drawable.modern08h,R.drawable.modern09h,R.drawable.modern10h,R.drawable.modern11h
                                                   ,R.drawable.classic00,R.drawable.classic01,R.drawable.classic02,R.drawable.classic03,R.drawable.classic04,R.drawable.classic05,R.drawable.classic06,R.drawable.classic07,R.drawable.classic08,R.drawable.classic09,R.drawable.classic10,R.drawable.classic11
                                                   ,R.drawable.alpha00h,R.drawable.alpha01h,R.drawable.alpha02h,R.drawable.alpha03h,R.drawable.alpha04h,R.drawable.alpha05h,R.drawable.alpha06h,R.drawable.alpha07h,R.drawable.alpha08h,R.drawable.alpha09h,R.drawable.alpha10h,R.drawable.alpha11h
                                                   ,R.drawable.merida00h,R.drawable.merida01h,R.drawable.merida02h,R.drawable.merida03h,R.drawable.merida04h,R.drawable.merida05h,R.drawable.merida06h,R.drawable.merida07h,R.drawable.merida08h,R.drawable.merida09h,R.drawable.merida10h,R.drawable.merida11h,
                                                   };

        /**
         * Prompt strings indexed by a six-bit prompt code; entry 0 is never looked up, because
         * getPromptString returns a space for 0.
         */
        private final int[] promptLookupTable = {0,R.string.go_mate,R.string.go_stale,R.string.go_50m,R.string.go_3rep,R.string.go_mat
                                                ,R.string.go_long,R.string.su_pieces,R.string.su_kings,R.string.su_pawns,R.string.su_kcap_wtm,R.string.su_wtm
                                                ,R.string.su_pieces,R.string.su_kings,R.string.su_pawns,R.string.su_kcap_btm,R.string.su_btm
                                                ,R.string.pr_think,R.string.pr_you,R.string.pr_genius,R.string.pr_yourm};

        /**
         * Same indexing as promptLookupTable; 0 marks prompts that show no game-over toast.
         */
        private final int[] resultLookupTable = {0,R.string.go_mate,R.string.go_stale,R.string.go_50m,R.string.go_3rep,R.string.go_mat
                                                ,R.string.go_long,R.string.su_pieces,R.string.su_kings,R.string.su_pawns,R.string.su_kcap_wtm,0
                                                ,R.string.su_pieces,R.string.su_kings,R.string.su_pawns,R.string.su_kcap_btm,0
                                                ,0,0,0,0,0};

        /**
         * Piece letters indexed by the three-bit piece type of a move; type 2 is the pawn, which
         * addMoveToStringBuilder leaves out.
         */
        private final CharSequence pieceLookupUK = ".KPNBRQ.";
        /**
         * Starts paused for lack of a surface until surfaceChanged runs.
         */
        private int mPauseMode = PAUSE_MODE_NO_SURFACE;
        private int lastPieceSetIndex = -1;
        private int lastBoardPatternIndex = -1;
        private int lastBoardPresetColorIndex = -1;
        private int lastScreenBackgroundIndex = -1;
        /**
         * Engine hash settings. Only the index into this table is kept in the new-game dialog
         * values.
         */
        private final int[] hash_size_table = {16,17,18,19,20,21,22,23,24,25};
        /**
         * Maps the analysis spinner index to the analysis bits of optionFlags; anal2Index maps
         * back.
         */
        private final int[] Index2AnalLookup = {3,0,1,7,8,9,0xb,0};
        /**
         * Background colours indexed by screenBackgroundIndex&3; indices 2 and 3 count as light.
         */
        private final int [] backgroundColLookupTable = {0xFF202020,Color.BLACK,0xFFE8E8E8,Color.WHITE};
        private final SurfaceHolder mSurfaceHolder;
        /**
         * Audio stream for sounds, chosen by phone type and screen size.
         */
        private int streamType;
        /**
         * Localized piece letters, indexed like pieceLookupUK.
         */
        private final CharSequence pieceLookupLocal;
        private final Paint generalPaint;
        private final Paint backgroundPaint;
        public  final Paint textPaint;
        public final Paint bmScalePaint;
        /**
         * Rectangles are created on the first full layout and reused after that.
         */
        private final Rect [] displayRects;
        private final Bitmap [] emptySquareBm;
        private final boolean displayMenuBut;
        /**
         * Kept in step with the engine by sending IFCD_setOptionFlags after every change.
         */
        public int optionFlags;

        /**
         * calcTextHeight must run before saveLoadLastGameData, because first-run defaults there
         * depend on textLinesInPortrait. The option word returned by engine setup becomes
         * optionFlags.
         */
        public cgThread(SurfaceHolder surfaceHolder, Context context) {

            mSurfaceHolder = surfaceHolder;
            mContext = context;
            // Devices without telephony use the music stream; calcTextHeight may still switch a
            // large screen to it.
            streamType = (((TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE))).getPhoneType()==TelephonyManager.PHONE_TYPE_NONE)?AudioManager.STREAM_MUSIC:AudioManager.STREAM_NOTIFICATION;

            pieceLookupLocal = mContext.getString(R.string.move_ptype);
            generalPaint = new Paint();
            backgroundPaint = new Paint();
            backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            calcTextHeight();
            bmScalePaint = new Paint();
            bmScalePaint.setFilterBitmap(true);

            displayRects = new Rect[COUNT_OF_RECTS];
            emptySquareBm = new Bitmap[2];
            displayMenuBut = true;
            // Loads preferences and the last game and initializes the engine. This is done last
            // because the engine is then ready before the loop thread starts.
            optionFlags = saveLoadLastGameData(false);
        }

        /**
         * Picks a text size and line metrics from the screen size. The gap between the long and
         * short sides, in text lines, must end above 5 and at most 13, and the short side must
         * hold no more than 33 lines.
         */
        private void calcTextHeight() {
            float portLines;
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            int minScreen = dm.widthPixels;
            int maxScreen = dm.heightPixels;
            if (minScreen>maxScreen) {
                minScreen = dm.heightPixels;
                maxScreen = dm.widthPixels;
            }

            // Dividing by density*160 gives the short side in inches; above 3.5 the music stream
            // is used.
            if (minScreen / (dm.density*160) > 3.5f)
                streamType = AudioManager.STREAM_MUSIC;

            // The TextView is created only to read the platform default text size.
            TextView tw = new TextView(mContext);
            float defaultTextSize = tw.getTextSize();
            float ts = defaultTextSize;
            // Worked example: with a side gap of 560 px and a text height of 40, portLines is 14,
            // so the size grows; at a height of 44 it is about 12.7, and the loop ends. Shrinking
            // stops once the size falls below three quarters of the default.
            for (;;) {
                textPaint.setTextSize(ts);
                textHeight = (int)(0.5f+textPaint.getFontMetrics().descent-textPaint.getFontMetrics().ascent);
                portLines = (maxScreen-minScreen) / (float)textHeight;
                if (portLines <= 5.0f) {
                    --ts;
                    if (ts< 0.75f*defaultTextSize)
                        break;
                }
                else if (portLines > 13.0f || minScreen/textHeight > 33) {
                    ++ts;
                }
                else
                    break;
            }
            // Truncates the last line count, for example 12.7 becomes 12.
            textLinesInPortrait = (int)portLines;
            textAscent = (int)textPaint.getFontMetrics().ascent;
        }

        /**
         * Default database file in a Chess folder on external storage; it is also the fallback
         * after open errors and deletions.
         */
        private String getDefaultDbString() {

            return Environment.getExternalStorageDirectory().getPath()+"/Chess/"+"TelneTec.pgn";
        }

        /**
         * The first call with sounds enabled only creates the pool and starts loading; that call's
         * sound is not played. The mate sound plays only while the game-over status bit is set.
         */
        private void playSound(int soundId) {
            if ((optionFlags & OPT_IO_SOUNDS)!=0) {
                if (soundPool == null) { // first call only loads the sounds
                    soundPool = new SoundPool(4,streamType,0);
                    soundLookup = new int[3];
                    soundLookup[SOUND_ERROR] = soundPool.load(getContext(),R.raw.snd_er,1);
                    soundLookup[SOUND_MOVE] = soundPool.load(getContext(),R.raw.snd_mv,1);
                    soundLookup[SOUND_MATE] = soundPool.load(getContext(),R.raw.snd_go,1);
                }
                else if (soundId < soundLookup.length && (soundId != SOUND_MATE || (ifaceInfo_g_status & G_STATUS_GAME_OVER_ILG)!=0)) {
                    // Playback volume is the stream's current level as a fraction of its maximum,
                    // for example 5 of 15 gives about 0.33.
                    AudioManager mgr = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
                    float volume = (float)mgr.getStreamVolume(streamType)/mgr.getStreamMaxVolume(streamType);
                    soundPool.play(soundLookup[soundId],volume,volume,1,0,1.0f);
                }
            }
        }

        /**
         * An index outside the table falls back to DEFAULT_HASH_INDEX.
         */
        int get_hashBset_fromHashIndex(int nHashIndex) {
            if (nHashIndex < 0 || nHashIndex >= hash_size_table.length)
                nHashIndex = DEFAULT_HASH_INDEX;
            return hash_size_table[nHashIndex];
        }

        /**
         * A linear search; a value not in the table maps to DEFAULT_HASH_INDEX.
         */
        int get_hashIndex_fromHashBset(int hashBset) {
            for (int i=0; i<hash_size_table.length; ++i)
                if (hashBset==hash_size_table[i])
                    return i;
            return DEFAULT_HASH_INDEX;
        }

        /**
         * ISO-8859-1 gives one byte per character, so the byte count the engine sees equals the
         * string length.
         */
        public int ifaceCommandAsciiString(int icCommand, String str, int iMask) {
            byte[] buff;
            try {
                buff = str.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) { // should never occur
                buff = str.getBytes();
            }

            return ifaceStringCM(buff, icCommand, iMask);
        }

        /**
         * Gives callers outside the view the outer native ifaceCommand.
         */
        public int ifaceCommandPublic(int icCommand) { return CgView.this.ifaceCommand(icCommand); }

        /**
         * Decodes the engine's bytes one byte per character, matching ifaceCommandAsciiString.
         */
        public String ifaceGetAsciiStringCDM(int icCommand, int iData, int iMask) {
            byte[] b = ifaceGetStringCDM(icCommand, iData, iMask);
            String retv;
            try {
                retv = new String(b,"ISO-8859-1");
            } catch (UnsupportedEncodingException e) // should never occur
            {
                retv = new String(b);
            }
            return retv;
        }

        /**
         * Any version bit in the 0x3000 mask selects the unreg string; only the lite value 0
         * selects cgLite. The optional second string is appended directly.
         */
        public String getLiteFreeNag(int idAnimText) {
            int id0 = (ifaceInfo_g_status & G_STATUS_VERSION_LICENSING) != 0 ? R.string.unreg : R.string.cgLite;
            if(idAnimText != 0) {
                return mContext.getString(id0) + mContext.getString(idAnimText);
            }
            return mContext.getString(id0);
        }

        /**
         * Same name means no change and a result of true. Otherwise the old database is closed
         * first and the new one is test-opened read-only; pgn_open_test may put szDatabaseFile
         * back to the default path.
         */
        public boolean setNewPgnDatabase(String name) {
            if (!szDatabaseFile.equals(name)) {
                ifaceCommand(IFC_pgnCloseDbase);
                szDatabaseFile = name;
                if (!pgn_open_test(false))
                    return false;
            }
            return true;
        }

        /**
         * Switches to the default database. When the deleted file was the default itself, the
         * names match and nothing is reopened.
         */
        public void dbDelete() {
            new File(szDatabaseFile).delete();
            setNewPgnDatabase(getDefaultDbString());
        }

        /**
         * Either creates an empty file or renames the current database file, under the Chess
         * folder with a .pgn suffix. An existing target is refused with a toast. Switching to the
         * new name closes the engine's handle to the old name first.
         */
        public boolean dbRenameOrNew(String name, boolean newDb) {
            boolean retv = false;
            if (sdcard_test(true)) {
                String fname = Environment.getExternalStorageDirectory().getPath() + "/Chess/" + name + ".pgn";
                File file = new File(fname);
                if (file.exists())
                    showToast2016(null, R.string.db_exists, true);
                else {
                    retv = true;
                    if (newDb) {
                        try {
                            if (!file.createNewFile())
                                retv = false;
                        } catch (IOException e) {
                            retv = false;
                        }
                    } else if (!new File(szDatabaseFile).renameTo(file))
                        retv = false;
                    if (retv) setNewPgnDatabase(fname);
                    else showToast2016(null, R.string.db_err, true);
                }
            }
            return retv;
        }

        private boolean sdcard_test(boolean writeReq) {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                // Read-only storage passes only when writing is not required; any other unmounted
                // state fails with a toast.
                if (!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || writeReq) {
                    showToast2016(null, (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))?R.string.extMemRo:R.string.extMemErr, true);
                    return false;
                }
            }
            return true;
        }

        /**
         * Opens szDatabaseFile in the engine and returns true only on success, and, when writing
         * is needed, only if the engine reports it open for read and write.
         */
        private boolean pgn_open_test(boolean writeReq) {
            if (sdcard_test(writeReq)) {
                // Creates the Chess folder so that the engine can open or create the file there.
                new File(szDatabaseFile).getParentFile().mkdirs(); // ensures chess dir will exist
                pgnToDelete = szDatabaseFile; // the file alert 8 offers to delete
                // A result of 0 or more is the game count; negative values are errors.
                int db_game_count = ifaceFileNameStringCM(szDatabaseFile, IFSCM_pgnOpenDbase, 0);
                if (db_game_count >= 0) {
                    // A successful open that lacks write access still falls through to false.
                    if (!writeReq || (ifaceCommand(IFC_pgnGetDbFileFlags)&DB_IS_OPEN_RW)!= 0)
                        return true;
                }
                else if (db_game_count == PGNOPEN_PGN_ERROR)
                    showAlert2016(ALRT_DB_CORRUPTQ);
                else {
                    // Other open errors report the error and select the default path for the next
                    // attempt, without reopening it.
                    showToast2016(null, R.string.db_err, true);
                    szDatabaseFile = getDefaultDbString();
                }
            }
            return false;
        }

        /**
         * With load_immediate false this only reports whether a next game exists. Otherwise it
         * loads the game after the last one loaded or saved.
         */
        public boolean load_next_game(boolean load_immediate) {
            int dbFileFlags = ifaceCommand(IFC_pgnGetDbFileFlags);
            boolean retv = false;
            if((dbFileFlags&DB_LOADNEXTGAME_IS_OK)!=0) {
                if(!load_immediate)
                    retv = true;
                else {
                    int lastLoaded = ifaceCommand(IFC_pgnGetDbFileLastLSV);
                    ifaceCommandData(IFCD_pgnLoadDbaseGame, lastLoaded+1);
                    retv = true;
                }
            }
            return retv;
        }

        /**
         * Only when the engine asks for a header, sends NUL-separated tag values with mask
         * PGN_ALL: time, an empty value, date, another empty value, the white and black player
         * names, a result character, then two terminators.
         */
        private void pgnFillHeader() {

            if (ifaceCommand(IFC_pgnIsHeaderRequired)!=0) {
                StringBuilder sb = new StringBuilder();
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
                Date currentTime = new Date();
                sb.append(formatter.format(currentTime)).append((char)0).append((char)0); // time followed by null terminator and blank result string

                formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
                sb.append(formatter.format(currentTime)).append((char)0); // date followed by null terminator
                sb.append((char)0);

                // now do who engine is playing
                int playMode = ifaceCommand(IFC_getPlayMode);
                int col = 0;
                int cgBlack = 0;
                // The engine is taken as black when the status shows neither black to move nor
                // engine to move, or both. For example, a status of only 0x0001 gives cgBlack 0.
                int temp = ifaceInfo_g_status&(G_STATUS_BLACK_2MV|G_STATUS_CG_2MOVE);
                if (temp == 0 || temp == (G_STATUS_BLACK_2MV|G_STATUS_CG_2MOVE))
                    cgBlack = 1;
                // Runs twice: col 0 appends the white name and col 1 the black name, then finishes
                // the string.
                do {
                    temp = R.string.pr_you;
                    // Play mode 2 names the engine for both sides; play mode 0 names it only for
                    // the cgBlack side; any other mode names the player for both.
                    if (playMode==2||(playMode==0&&(col==cgBlack)))
                        temp = R.string.pr_genius;
                    sb.append(mContext.getResources().getText(temp)).append((char)0);
                    if (col != 0) {
                        // The result character is a space while play goes on, '"' when the game is
                        // over without prompt 1, and '#' or '!' for prompt 1 depending on the side
                        // to move.
                        temp = ' ';
                        if ((ifaceInfo_g_status & G_STATUS_GAME_OVER_ILG)!=0) {
                            temp='"';
                            if (ifaceInfo_g_prompt==1) {
                                temp = '#';
                                if ((ifaceInfo_g_status&G_STATUS_BLACK_2MV)!=0)
                                    temp = '!';
                            }
                        }
                        sb.append((char)temp).append((char)0).append((char)0);
                        ifaceCommandAsciiString(IFSCM_pgnSetHeaderTagVals,sb.toString(),PGN_ALL);
                        break;
                    }
                    ++col;
                } while (true);
            }
        }

        /**
         * These helpers require the view's context to be a CgActivity; each one forwards an id and
         * data to it.
         */
        private void callActivity(int id) {
            ((CgActivity)getContext()).commandFromView(id,0,0);
        }

        private void backForDialogAdjust(int changeId) {
            ((CgActivity)getContext()).commandFromView(ACT_BF_DLG,changeId,0);
        }

        private void showToast2016(String text, int msgId, boolean longToast) {
            ((CgActivity)getContext()).showToastMessage(text, msgId, longToast);
        }

        private void showAlert2016(int alertId) {
            ((CgActivity)getContext()).commandFromView(ACT_ALERT,alertId,0);
        }

        private void showDialog2016(int dlgId, int infoId) {
            ((CgActivity)getContext()).commandFromView(ACT_DIALOG,dlgId,infoId);
        }

        /**
         * The id is cleared before the switch, so a case that queues a new result through
         * setDlgItemId is not overwritten afterwards.
         */
        private void handleDlgResultInRun()  {
            int dlgItem = dlgItemId;
            dlgItemId = 0;
            int value = dlgItemValue;
            switch (dlgItem) {
            case ALRT_NEWG_PLAYWQ:
                // Sends the current flags first, so the engine matches optionFlags even when the
                // board is not flipped.
                ifaceCommandData(IFCD_setOptionFlags,optionFlags);
                // BUTTON_NEGATIVE leaves the board inverted and makes the engine move now; any other
                // value leaves it upright and starts the search.
                if (((optionFlags&OPT_INVERT)==0) == (value==DialogInterface.BUTTON_NEGATIVE)) { // turn the board to the side the player takes
                    optionFlags ^= OPT_INVERT;
                    display_reinitialize = 3;
                    ifaceCommandData(IFCD_setOptionFlags,optionFlags);
                }
                if (value==DialogInterface.BUTTON_NEGATIVE)
                    ifaceCommand(IFC_moveNow);
                else
                    ifaceCommand(IFC_startSearching);
                break;
            case DLG_GAME_DETAILS_SAV:
                // If the current game may overwrite a stored one, the user is asked first.
                // Otherwise BUTTON_NEGATIVE falls through and the game is appended.
                if ((ifaceCommand(IFC_pgnGetDbFileFlags) & DB_SAVEOVERWRITE_IS_OK)!=0) {
                    showAlert2016(ALRT_DB_OWRITEQ);
                    break;
                }
                // Forcing NEGATIVE makes the shared save code below use the game count as the
                // slot.
                value = DialogInterface.BUTTON_NEGATIVE;
            case ALRT_DB_OWRITEQ: // fall through
                if (pgn_open_test(true)) {
                    // BUTTON_POSITIVE saves over the last loaded or saved game; any other value saves at
                    // the game count.
                    int gamToSave = ifaceCommand((value==DialogInterface.BUTTON_POSITIVE)?IFC_pgnGetDbFileLastLSV:IFC_pgnGetDbFileGCount);
                    // A result below 1 is treated as a failed save. The database is closed after
                    // every attempt.
                    int retv = ifaceCommandData(IFCD_pgnSaveGameToDbase,gamToSave);
                    ifaceCommand(IFC_pgnCloseDbase);
                    if (retv<1)
                        showToast2016(null,R.string.db_err,true);
                    else {
                        // A saved game is reported with the lite/unreg notice when the status says
                        // analysis is not saved.
                        if ((ifaceInfo_g_status & G_STATUS_UNREG_NO_ANALSAVE)!=0)
                            showToast2016(getLiteFreeNag(R.string.only10Mv),0,true);
                        else
                            showToast2016(null,R.string.gsaved,true);
                    }
                }
                break;
            // A negative value returns to the database dialog; otherwise the value is the game
            // index to preview.
            case DLG_DB_LOAD:
                if (value<0)
                    showDialog2016(DLG_DATABASE, 0);
                else
                    showDialog2016(DLG_PGN_PREVIEW_LOAD,value);
                break;
            case DLG_BACKFORW:
                backForDialogAdjust(-1);
                break;
            // POSITIVE loads the game whose index the engine reports as last loaded or saved;
            // NEGATIVE asks before deleting it; anything else returns to the game list.
            case DLG_PGN_PREVIEW_LOAD:
                if (value==DialogInterface.BUTTON_POSITIVE)
                    ifaceCommandData(IFCD_pgnLoadDbaseGame,ifaceCommand(IFC_pgnGetDbFileLastLSV));
                else if (value==DialogInterface.BUTTON_NEGATIVE)
                    showAlert2016(ALRT_DB_DEL_GAMQ);
                else
                    showDialog2016(DLG_DB_LOAD, 0);
                break;
            // After a confirmed delete, a negative result shows an error and a result of 0 opens
            // the database dialog. Every other path reopens the game list.
            case ALRT_DB_DEL_GAMQ:
                if (value==DialogInterface.BUTTON_POSITIVE) {
                    int retv = ifaceCommandData(IFCD_pgnDeleteDbaseGame,ifaceCommand(IFC_pgnGetDbFileLastLSV));
                    if (retv<0)
                        showToast2016(null,R.string.db_err,true);
                    else if (retv == 0) {
                        showDialog2016(DLG_DATABASE,0);
                        break;
                    }
                }
                showDialog2016(DLG_DB_LOAD, 0);
                break;
            // The clipboard text is loaded only on POSITIVE and cleared either way.
            case DLG_PGN_PREVIEW_CLIP:
                if (value==DialogInterface.BUTTON_POSITIVE)
                    ifaceCommandAsciiString(IFSCM_pgnLoadGame,clipBdText.toString(),0);
                clipBdText = "";
                break;
            // A negative value, as queued by the back key in setup, skips sending the move number
            // and castling data but still ends setup.
            case DLG_SU_OPTS:
                if (value>=0)
                    ifaceCommandDataD(IFCDD_setMvnCastEp, value, -1);
                ifaceCommand(IFC_setupModeEnd);
                display_reinitialize = 3;
                break;
            // Decodes chessPrefs0. For example 0x00010301 gives play mode 1, hash index 3 (sent as
            // 19) and new-game bit set.
            case DLG_NEWG:
                if (chessPrefs1 != ifaceCommand(IFC_getPlayLevelIndex))
                    ifaceCommandData(IFCD_setPlayLevelFromIndex, chessPrefs1);
                value = chessPrefs0;
                // Only bits 16 and 17 are used as the play mode, and bits 8 to 11 as the hash
                // index.
                ifaceCommandData(IFCD_setPlayMode, (value>>16)&3);
                ifaceCommandData(IFCD_setHashSize, get_hashBset_fromHashIndex((value >>8)&0x0f));
                display_reinitialize = 3;
                if ((value&1) == 1) {
                    ifaceCommand(IFC_newGame);
                    if (((value>>16)&3) == 0) { // ask which side the player takes
                        showAlert2016(ALRT_NEWG_PLAYWQ);
                        break;
                    }
                }
                ifaceCommand(IFC_startSearching);
                break;
            default:
                break;
            }
        }

        /**
         * The database dialog opens only after both the storage check and a read-only open
         * succeed.
         */
        private void showDatabaseDialogPermOk() {
            if (sdcard_test(false)&&pgn_open_test(false))
                showDialog2016(DLG_DATABASE, 0);
        }

        /**
         * Step commands only set playStart, which is sent as one IFCD_stepMove after the switch. A
         * step result of 0 plays the error sound.
         */
        private void handleMenuItemInRun() {
            int menuItem = menuItemId;
            int retv;
            menuItemId = 0;
            int playStart = 0;
            switch (menuItem) {
            // After an immediate load it asks the activity for dialog id -1.
            case MENU_LOADNEXT:
                if (load_next_game(true))
                    showDialog2016(-1, 0);
                break;
            case MENU_SU_ABORT:
                ifaceCommand(IFC_setupModeAbort);
                display_reinitialize = 3;
                break;
            // While the game-over bit is set, leaving setup shows the message instead; otherwise
            // the options dialog gets the engine's packed move number and castling data.
            case MENU_SU_DONE:
                if ((ifaceInfo_g_status & G_STATUS_GAME_OVER_ILG)!=0) {
                    showGameOverMessage();
                    break;
                }
                else {
                    showDialog2016(DLG_SU_OPTS, ifaceCommand(IFC_setupGetMvnCastEp));
                    break;
                }
            case MENU_SU_NEWB:
                ifaceCommand(IFC_setupModeNewBd);
                break;
            case MENU_SU_WTM:
                ifaceCommand(IFC_setupModeCol2M);
                break;
            case MENU_SU_CLRB:
                ifaceCommand(IFC_setupModeClrBd);
                break;
            // Entering setup needs a full relayout, since the setup area gets its own rectangle.
            case MENU_SETUP:
                display_reinitialize = 3;
                ifaceCommand(IFC_setupModeEnter);
                showToast2016(null, R.string.su_menuhint, true);
                break;
            case MENU_NEXTB:
                ifaceCommand(IFC_nextBest);
                break;
            case MENU_BACKALL:
                // Steps of 999 and -999 are sent as one command in place of single steps.
                playStart = -999;
                break;
            case MENU_BACK:
                playStart = -1;
                break;
            case MENU_FORWALL:
                playStart = 999;
                break;
            case MENU_FORW:
                playStart = 1;
                break;
            case MENU_GDETAILS:
                pgnFillHeader();
                showDialog2016(DLG_GAME_DETAILS,0);
                break;
            case MENU_LOAD:
                if (pgn_open_test(false))
                    showDialog2016(DLG_DB_LOAD,0);
                break;
            case MENU_SAVE:
                if (sdcard_test(true)) {
                    pgnFillHeader();
                    showDialog2016(DLG_GAME_DETAILS_SAV, 0);
                }
                break;
            case MENU_DBNEW:
                showDialog2016(DLG_DB_NEW,0);
                break;
            case MENU_DBDELETE:
                showAlert2016(ALRT_DB_DELETEQ);
                break;
            case MENU_DBRENAME:
                showDialog2016(DLG_DB_RENAME,0);
                break;
            case MENU_DBSELCT:
                showDialog2016(DLG_DB_FILE_CHOOSE, 0);
                break;
            // The header is filled first so the copied game text includes current tags; the
            // activity is then asked to save clipBdText.
            case MENU_COPY:
                pgnFillHeader();
                clipBdText = ifaceGetAsciiStringCDM(IFgSCDM_pgnGetCurrentGame, 0, 0);
                callActivity(ACT_SAVECLIP);
                showToast2016(null,R.string.gsavedClip,true);
                break;
            case MENU_PASTE:
                // clipBdText must already hold the text. A test result of 0 means no game was
                // found, and the text is cleared.
                retv = ifaceCommandAsciiString(IFSCM_pgnLoadGameTest, clipBdText.toString(), 0);
                if (retv!=0)
                    showDialog2016(DLG_PGN_PREVIEW_CLIP,0);
                else {
                    showToast2016(null,R.string.noclipbgam,true);
                    clipBdText = "";
                }
                break;

            case MENU_BSIZE:
                optionFlags ^= OPT_BIG_BOARD;
                display_reinitialize = 3;
                ifaceCommandData(IFCD_setOptionFlags, optionFlags);
                break;
            case MENU_BTURN:
                optionFlags ^= OPT_INVERT;
                display_reinitialize = 3;
                ifaceCommandData(IFCD_setOptionFlags, optionFlags);
                break;
            case MENU_DBASE: {
                showDatabaseDialogPermOk();
                break;
            }
            // Packs four indices, one per byte. For example colour 2, set 1, pattern 0 and
            // background 3 give 0x02010003.
            case MENU_DISP_PREFS:
                showDialog2016(DLG_DISP_PREFS,
                        (boardPresetColorIndex<<24)+(pieceSetIndex<<16)+(boardPatternIndex<<8)+screenBackgroundIndex);
                break;
            // Both items fill the same dialog values; they differ only in bit 0 of chessPrefs0,
            // which DLG_NEWG reads as start a new game.
            case MENU_PREFS: // fall through
            case MENU_NEWG:
                retv = (ifaceCommand(IFC_getPlayMode)<<16);
                retv += (get_hashIndex_fromHashBset(ifaceCommand(IFC_getHashSize)) << 8);
                if (MENU_NEWG == menuItem)
                    retv ++;
                chessPrefs0 = retv;
                chessPrefs1 = ifaceCommand(IFC_getPlayLevelIndex);
                chessPrefs2 = optionFlags;
                showDialog2016(DLG_NEWG, 0);
                break;
            // A result of 2 from the hint command shows the no-hint notice; any game-over message
            // follows.
            case MENU_HINT:
                if (ifaceCommand(IFC_showHintMove)==2)
                    showToast2016(getLiteFreeNag(R.string.no_hint),0,false);
                showGameOverMessage();
                break;
            // Makes the engine move now for the side to move.
            case MENU_SWAPSIDES:
                showGameOverMessage();
                ifaceCommand(IFC_moveNow);
                break;
            default:
                break;
            }
            // Step results of 0 sound an error; retv is reused only as scratch here.
            if (playStart != 0) {
                if ((retv = ifaceCommandData(IFCD_stepMove,playStart))==0)
                    playSound(SOUND_ERROR);
            }
        }

        /**
         * Acts only when the version bits equal the key-request value: it stores the key and asks
         * the engine, where a non-zero answer means the key is bad. In every other state it
         * returns false.
         */
        public boolean isUnregisteredQ(int lkey) {
            if ((ifaceInfo_g_status & G_STATUS_VERSION_LICENSING)==G_STATUS_VERSION_KEY_REQ) {
                licenseKey = lkey;
                return ifaceCommandData(IFCD_testLicenseKeyBad,lkey)!=0;
            }
            return false;
        }

        /**
         * Reverse lookup of the analysis bits. For example, bits 7 give index 3; bits 0 match
         * index 1 first; an unlisted value gives 6.
         */
        public int anal2Index() {
            int analBits = optionFlags&OPT_ANALYMODE_MASK;
            int i;
            for (i=0; i<Index2AnalLookup.length; ++i) {
                if (analBits == Index2AnalLookup[i])
                    break;
            }
            if (i>=Index2AnalLookup.length)
                i = 6;
            return i;
        }

        /**
         * Flips the given bits and sends the word to the engine. Changing size, coordinate,
         * inversion or analysis bits forces a full relayout and redraw.
         */
        public void toggleOptionFlags(int flagsMask) {
            if (flagsMask != 0) {
                optionFlags ^= flagsMask;
                ifaceCommandData(IFCD_setOptionFlags,optionFlags);
                // OPT_ANALYMODE_MASK counts as layout-changing because any analysis-mode bit in
                // the mask triggers relayout.
                if ((flagsMask&(OPT_BIG_BOARD|OPT_IO_BRD_COORDS|OPT_INVERT|OPT_ANALYMODE_MASK))!=0) {
                    display_reinitialize = 3;
                    ifaceCommand(IFC_requestRedraw);
                }
            }
    	}

        /**
         * Applies one display spinner value. A piece set change asks for a full relayout; colour,
         * pattern and background ask only for rebuilt bitmaps. For the analysis spinner the XOR
         * turns the target into the bits to flip, so current bits 3 and index 3 give (7^3)&15 = 4,
         * and toggling 4 yields 7.
         */
        public void newDisplayIndexValue(int id, int value) {
            if (id==R.id.spin_bcol) {
                if (value != boardPresetColorIndex) {
                    boardPresetColorIndex = value;
                    ifaceCommand(IFC_requestRedraw);
                    display_reinitialize = 1;
                }
            }
            else if (id==R.id.spin_pset) {
                if (value != pieceSetIndex) {
                    pieceSetIndex = value;
                    ifaceCommand(IFC_requestRedraw);
                    display_reinitialize = 3;
                }
            }
            else if (id==R.id.spin_bstyle) {
                if (value != boardPatternIndex) {
                    boardPatternIndex = value;
                    ifaceCommand(IFC_requestRedraw);
                    display_reinitialize = 1;
                }
            }
            else if (id==R.id.spin_backg) {
                if (value != screenBackgroundIndex) {
                    screenBackgroundIndex = value;
                    ifaceCommand(IFC_requestRedraw);
                    display_reinitialize = 1;
                }
            }
            else if (id==R.id.spin_atype)
                toggleOptionFlags((Index2AnalLookup[value&7]^optionFlags)&OPT_ANALYMODE_MASK);
        }

        /**
         * Exposes the view's touch-mode state to callers holding the thread.
         */
        public boolean isInTouchModeRl() { return isInTouchMode(); }

        /**
         * Taken under the holder lock; a second call before the loop runs replaces the first id.
         */
        public void menuItemSelected(int itemId) {
            synchronized (mSurfaceHolder) {
                menuItemId = itemId;
            }
        }

        public void setDlgItemId(int itemId, int data) {
            switch (itemId) {
            // Tutor and promotion answers act at once and lift their pause; other results are
            // queued for the run loop. For the tutor, BUTTON_POSITIVE steps one move back.
            case ALRT_TUTOR:
                if (data==DialogInterface.BUTTON_POSITIVE)
                    ifaceCommandData(IFCD_stepMove, -1);
                else
                    ifaceCommand(IFC_acknowledgeTutor);
                pauseSetMode(false,PAUSE_MODE_TUTOR_UNPROM_DIALOG);
                break;
            // The answer value is sent as the chosen promotion piece.
            case ALRT_PROMOTE:
                ifaceCommandData(IFCD_makeHumansMove,data);
                pauseSetMode(false,PAUSE_MODE_TUTOR_UNPROM_DIALOG);
                break;
            // POSITIVE deletes the file recorded by the last pgn_open_test, not necessarily the
            // current szDatabaseFile.
            case ALRT_DB_CORRUPTQ:
                if (data==DialogInterface.BUTTON_POSITIVE)
                    new File(pgnToDelete).delete();
                // After a corrupt-file answer the default database is selected and the run loop
                // opens the database dialog.
                if (!szDatabaseFile.equals(getDefaultDbString())) {
                    szDatabaseFile = getDefaultDbString();
                    menuItemSelected(MENU_DBASE);
                }
                break;
            default:
                dlgItemId = itemId;
                dlgItemValue = data;
                break;
            }
        }

        /**
         * Loops without end, each pass gathering engine flags, running queued requests, acting on
         * moves, then either sleeping or drawing.
         */
        @Override
        public void run() {
            int ifaceInfoF;
            long msNow;
            do {
                // Any pause bit except window focus means sleep 70 ms and skip the whole pass.
                if (mPauseMode!=0) {
                    if ((mPauseMode&~PAUSE_MODE_WINDOW_NO_FOCUS)!=0) {
                        try { sleep(70); } catch (InterruptedException e) {}
                        continue; // sleep and check for mode & pause again
                    }
                    // With only window focus lost, flags are read without advancing the search and
                    // the thinking bit is masked, so the idle path below sleeps.
                    ifaceInfoF = ifaceCommand(IFC_getInfoFlags)&~IF_FLAG_thinking;
                }
                else
                    ifaceInfoF = ifaceCommand(IFC_continueSearch);
                // Queued menu and dialog requests run before flags are acted on, so their commands
                // affect this pass.
                if ((menuItemId|dlgItemId)!=0) {
                    handleMenuItemInRun();
                    handleDlgResultInRun();
                }
				if ((ifaceInfoF & (IF_FLAG_engTutor|IF_FLAG_engGotMove|IF_FLAG_humanLegalMove))!=0) {

				    if ((ifaceInfoF & IF_FLAG_humanLegalMove)!=0) {
				        // 127 is sent as the promotion data. When the flag is still set
				        // afterwards, the move needs a piece choice, and the loop pauses until
				        // ALRT_PROMOTE is answered.
				        ifaceInfoF = ifaceCommandData(IFCD_makeHumansMove,127);
                        if ((ifaceInfoF & IF_FLAG_humanLegalMove)!=0) { // promotion piece must be chosen
                            pauseSetMode(true,PAUSE_MODE_TUTOR_UNPROM_DIALOG);
                            showAlert2016(ALRT_PROMOTE);
                        }
				    }

                    // The tutor alert waits until no animation ticks are requested.
                    if ((ifaceInfoF & (IF_FLAG_animationTicksReq|IF_FLAG_engTutor)) == IF_FLAG_engTutor) {
                        pauseSetMode(true,PAUSE_MODE_TUTOR_UNPROM_DIALOG);
                        showAlert2016(ALRT_TUTOR);
                    }

                    // An engine move is made only when the tutor flag is clear and animation has
                    // finished.
                    if ((ifaceInfoF & (IF_FLAG_engTutor|IF_FLAG_engGotMove|IF_FLAG_animationTicksReq))==IF_FLAG_engGotMove) {
                        if ((ifaceInfo_g_status & G_STATUS_UNREG_LEVELTOOHIGH)!=0) {
                            showAlert2016(ALRT_TO_INSTANT);
                            // Keeps bits above the low byte and replaces the low byte with the
                            // instant level, for example 0x0105 becomes 0x010D.
                            int temp = ifaceCommand(IFC_getPlayLevelIndex)&~0xff;
                            ifaceCommandData(IFCD_setPlayLevelFromIndex,temp+INSTANT_LEVEL_INDEX);
                        }
                        playSound(SOUND_MOVE);
                        ifaceCommand(IFC_makeMoveGotByEng);
                        // Skips drawing and idling so that the next pass picks up the engine's
                        // state after the move.
                        continue; // return to top of function with new modifications
                    }
                }

                // With nothing to animate or display, the loop sends timer ticks and idles.
                if ((ifaceInfoF & (IF_FLAG_animationTicksReq|IF_FLAG_newDisplayInfo))==0) { // sleep
                    if (mPauseMode==0) {
                        msNow = System.currentTimeMillis();
                        // Ticks are spaced 333 ms apart; after a gap over 550 ms the clock
                        // resyncs. For example, last 1000 and now 1400 give 1333, while now 1700
                        // gives 1700.
                        if (msNow > msLastTick+333 ) {
                            if (msNow > msLastTick + 550)
                                msLastTick = msNow;
                            else
                                msLastTick += 333;
                            ifaceCommandData(IFCD_timerTick,(int)msNow);
                        }
                    }
                    // No sleep while the engine is thinking, so the search keeps running.
                    if ((ifaceInfoF&IF_FLAG_thinking)==0) {
                        try { sleep(20); } catch (InterruptedException e) {}
                    }
                    continue;
                }

                // The off-screen bitmap is updated even without a surface; only the copy to screen
                // below is skipped.
                doOffScreenDraw();

                Canvas c = null;
                // Set before the surface check so that surfaceDestroyed also waits while
                // doOffScreenDraw runs.
                doingDraw = true;
                if ((mPauseMode & PAUSE_MODE_NO_SURFACE)==0) {

                    try {

                        c = mSurfaceHolder.lockCanvas(null);
                        // The holder lock keeps size changes, key handling and menu selection from
                        // running during the copy.
                        synchronized (mSurfaceHolder) {
                            doDraw(c);
                        }
                    } finally {
                        if (c != null)
                            mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
                doingDraw = false;
            } while(true);
        }

        /**
         * Saves or restores the last game and display preferences. Saving writes the engine's game
         * data to a private file and stores prefs, then returns 0. Loading reads and deletes that
         * file, sets up the engine and returns the option word.
         */
        public int saveLoadLastGameData(boolean doingSave) {
        	final String fname = "cgLastGame";
            byte[] gameData = null;
            int gameDataLen = 0;
            if (doingSave) {
                FileOutputStream fos = null;
            	// A missing or unopenable file is skipped without error on both paths.
            	try {fos = mContext.openFileOutput(fname,Context.MODE_PRIVATE);} catch (FileNotFoundException e) {}
       			if (fos!=null) {
                    try {fos.write(ifaceGetStringCDM(IFgSCDM_getGameData,0,0));} catch (IOException e ) {}
          			try {fos.close();} catch (IOException e) {}
       			}
            }
            else {
                FileInputStream fis = null;
                try {fis = mContext.openFileInput(fname);} catch (FileNotFoundException e) {}
                if (fis != null) {
                    // The full available byte count is used as the file length; with no file the
                    // buffer stays null and the length 0.
                    try {gameDataLen = fis.available();} catch (IOException e) {}
                    gameData = new byte[gameDataLen];
                    try {fis.read(gameData);} catch (IOException e) {}
                    try {fis.close();} catch (IOException e) {}
                }
                // The file is removed after reading so the same game is not restored twice.
                mContext.deleteFile(fname);
            }

            SharedPreferences settings = mContext.getSharedPreferences("cg_prefs", Context.MODE_PRIVATE);
            int retv;
            if (doingSave) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("lkey",licenseKey);
                editor.putInt("pset",pieceSetIndex);
                editor.putInt("bpat",boardPatternIndex);
                editor.putInt("bcol",boardPresetColorIndex);
                editor.putInt("sbkg",screenBackgroundIndex);
                editor.putString("dbfi", szDatabaseFile);
                editor.apply();
                retv = 0;
            }
            else { // read game data
                // Each stored value has a default for a first run; the license key defaults to
                // 99999, the value doOffScreenDraw also uses after a bad key.
                licenseKey = settings.getInt("lkey",99999);
                pieceSetIndex = settings.getInt("pset",0);
                boardPatternIndex = settings.getInt("bpat",0);
                boardPresetColorIndex = settings.getInt("bcol",2);
                screenBackgroundIndex = settings.getInt("sbkg",0);
                szDatabaseFile = settings.getString("dbfi", getDefaultDbString());

                // The opening book is handed to the engine before initialization, which gets the
                // saved game bytes and their length.
                AssetManager mgr = getResources().getAssets();
                ifaceBookToEngine(mgr);
                retv = ifaceStringCM(gameData,IFSCM_initialize,gameDataLen);
                ifaceCommandData(IFCD_setRandomSeed,(int)System.currentTimeMillis());
                // On a first run the engine sets OPT_DEFAULTS_SET. More than 8 portrait lines
                // turns on the analysis mode, fewer than 4 turns on full screen, and the engine
                // returns the option word it applied.
                if ((OPT_DEFAULTS_SET & retv)!=0) { // first time - do selections based on profile
                    if (textLinesInPortrait > 8)
                        retv |= OPT_ANALY_CAPS_LS; // analysis mode
                    if (textLinesInPortrait < 4)
                        retv |= OPT_IO_FULL_SCREEN;
                    retv = ifaceCommandData(IFCD_setOptionFlags,retv);
                }
            }
            return retv;
        }

        /**
         * Sets or clears only the given bits, so independent pause reasons do not cancel each
         * other.
         */
        public void pauseSetMode(boolean pause, int mode) {
            if (pause)
                mPauseMode |= mode;
            else
                mPauseMode &= ~mode;
        }

        /**
         * Full relayout is requested so the next draw pass rebuilds the off-screen bitmap at the
         * new size.
         */
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically
            synchronized (mSurfaceHolder) {
                mCanvasWidth = width;
                mCanvasHeight = height;
                landscape = (width > height);
                display_reinitialize = 3;
                ifaceCommand(IFC_requestRedraw);
            }
        }

        /**
         * Low five bits select the message, and bits from 8 up count repeats. For example 0x0306
         * plays the error sound and, with a count of 3, shows the not-to-here toast. Mate or
         * stalemate shows the game-over message only.
         */
        void handleAnyMoveError(int err) {
            int res = 0;
            switch (err & MOVEI_MESSAGE_BITS) {
            case MOVEI_MATE_OR_STM: showGameOverMessage(); return;
            case MOVEI_BERR_OTHER_STM: res=R.string.m_other2m; break;
            case MOVEI_BERR_NO_LEGAL_MOVES: res=R.string.m_nolegalm; break;
            case MOVEI_BERR_NO_MOVE_TO_HERE: res=R.string.m_not2here; break;
            default: return; // NOMSG_OK
            }
            playSound(SOUND_ERROR);
            // Counts of 2 or less give the sound alone.
            if (err>>8 > 2) // only show the message after repeated errors
                showToast2016(null,res,false);
        }

        // handles d-pad cursor keys and number key shortcuts
        boolean doKeyDown(int keyCode) {
            // Held for the whole method, so key handling does not interleave with drawing or menu
            // queueing.
            synchronized (mSurfaceHolder) {
                int keyDown = -1;
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:   keyDown = CUR_LFT; break;
                case KeyEvent.KEYCODE_DPAD_UP:     keyDown = CUR_UP; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:  keyDown = CUR_RGT; break;
                case KeyEvent.KEYCODE_DPAD_DOWN:   keyDown = CUR_DWN; break;
                case KeyEvent.KEYCODE_DPAD_CENTER: keyDown = CUR_ENT; break;
                }
                if (keyDown!=-1) {
                    keyDown = ifaceCommandData(IFCD_pad5way_handleKeyPress,keyDown);
                    handleAnyMoveError(keyDown);
                    return true;
                }
                else if ((ifaceInfo_g_status & G_STATUS_SETUP)!=0) {
                    // In setup the back key queues the options result with -1, which ends setup
                    // without sending setup data; other keys are not consumed in setup.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dlgItemId = DLG_SU_OPTS;
                        dlgItemValue = -1;
                        return true;
                    }
                    return false;
                }
                // Shortcuts outside setup are queued as menu items for the loop.
                int keyCodeMenu = 0;
                switch (keyCode) {
                // Digit keys 1, 3, 4, 5 and 6 are shortcuts, and 0, 2, 7, 8 and 9 show the shortcut
                // help.
                case KeyEvent.KEYCODE_1: keyCodeMenu = MENU_BACK; break;
                case KeyEvent.KEYCODE_3: keyCodeMenu = MENU_FORW; break;
                case KeyEvent.KEYCODE_4: keyCodeMenu = MENU_HINT; break;
                case KeyEvent.KEYCODE_5: keyCodeMenu = MENU_BTURN; break;
                case KeyEvent.KEYCODE_6: keyCodeMenu = MENU_BSIZE; break;
                case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_9: case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_0: {
                    showToast2016(null,R.string.shortcuts,true);
                    return true;
                }
                }
                if (keyCodeMenu!=0) {
                    menuItemId = keyCodeMenu;
                    return true;
                }
            }
            return false;
        }

        /**
         * Draws a rectangle outline as four filled bars curwidth thick; a height of 0 gives a
         * square.
         */
        private void drawCursor(int ccx,int ccy,int width,int height,int curwidth) {
              if (height==0)
                  height=width;
              offScreenCanvas.drawRect(ccx,ccy,ccx+width,ccy+curwidth,generalPaint);
              offScreenCanvas.drawRect(ccx,ccy+height-curwidth,ccx+width,ccy+height,generalPaint);
              offScreenCanvas.drawRect(ccx,ccy,ccx+curwidth,ccy+height,generalPaint);
              offScreenCanvas.drawRect(ccx+width-curwidth,ccy,ccx+width,ccy+height,generalPaint);
        }

        /**
         * A square word packs the column in bits 8 to 10, the row in bits 11 to 13, the setup-area
         * flag in bit 14, the colour in bit 15, the piece code in the low four bits and marks in
         * bits 4 to 7.
         */
        private void drawSquareOffScCanvas(int squ) {
            // 0x4000 marks a square of the setup area, bit 15 a dark square
            int rectIndex = BOARD_RECT;
            if ((squ&0x4000)!=0)
                rectIndex = SETUP_RECT;
            // Square positions are offsets from the chosen rectangle's corner in whole squares.
            int ccx = displayRects[rectIndex].left+((squ>>8)&7)*squareSize;
            int ccy = displayRects[rectIndex].top+((squ>>11)&7)*squareSize;
            offScreenCanvas.drawBitmap(emptySquareBm[(squ>>15)&1],ccx,ccy,null);
            // Piece codes 1 to 6 map to bitmaps 0 to 5 and 9 to 14 to 6 to 11. For example code 10
            // subtracts ((10>>2)&2)|1 = 3, giving 7.
            if ((squ&15)!=0)
                offScreenCanvas.drawBitmap(mPieceBm[(squ&15)-((squ>>2)&2|1)],ccx+sqBmOffset,ccy+sqBmOffset,null);
            if ((squ&0xf0)!=0) { // any square marking
               int typewithcur = squ&0x00ff;
               // Mark thickness is a sixteenth of a square, at least 1 pixel.
               int curwidth = squareSize/16;
               if (curwidth==0)
                   curwidth=1;
               generalPaint.setColor(Color.BLACK);
               // 0x10 draws an outer outline and 0x20 an inset one.
               if ((typewithcur&0x10)!=0)
                   drawCursor(ccx,ccy,squareSize,0,curwidth);
               if ((typewithcur&0x20)!=0) {
                   int inset = curwidth>>1;
                   if (inset==0)
                       inset = 1;
                   drawCursor(ccx+inset,ccy+inset,squareSize-(inset<<1),0,curwidth);
               }
               // These thresholds compare the whole low byte, piece code included. From 0xC0 a
               // translucent outline is drawn, with colour set by preset 3; from 0x40 a green dot
               // of radius squareSize/5 with a black rim.
               if (typewithcur>=0xc0) {
                   generalPaint.setColor((boardPresetColorIndex==3)?0x6000FF00:0x60FF0000);
                   drawCursor(ccx,ccy,squareSize,0,curwidth);
               }
               else if (typewithcur>=0x40) {
                  generalPaint.setColor(0xFF00FF00);
                  offScreenCanvas.drawCircle(ccx+(squareSize>>1),ccy+(squareSize>>1),squareSize/5,generalPaint);
                  generalPaint.setColor(Color.BLACK);
                  generalPaint.setStyle(Paint.Style.STROKE);
                  generalPaint.setStrokeWidth(0);
                  offScreenCanvas.drawCircle(ccx+(squareSize>>1),ccy+(squareSize>>1),squareSize/5,generalPaint);
                  generalPaint.setStyle(Paint.Style.FILL);
               }
            }
        }

        /**
         * Takes a one-based opening code and builds lastEcoText from the ecoNames array. Each
         * array entry starts with a letter and two digits, valued letter*100 plus digits, and the
         * array is searched in that order.
         */
        private void getOpeningName(int ecoCode) {
            --ecoCode;
            lastEcoCode = ecoCode+1;
            CharSequence[] ecoNames = mContext.getResources().getStringArray(R.array.ecoNames);
            int min = 0;
            // Binary search that ends on the first entry whose value is at least ecoCode, or on
            // the last entry if all are smaller.
            int max = ecoNames.length-1;
            do {
                int mid = (min+max)>>1;
                // For example an entry starting "B20" is valued 1*100+20 = 120, matched by an
                // argument of 121.
                int val = (ecoNames[mid].charAt(0)-'A')*100+(ecoNames[mid].charAt(1)-'0')*10+(ecoNames[mid].charAt(2)-'0');
                if (ecoCode > val)
                    min = mid+1;
                else if (ecoCode < val)
                    max = mid;
                else
                    max = min = mid;
            } while (min!=max);

            String ecoTemp = ecoNames[min].toString();
            // The letter and number come from the requested code, and only the text comes from the
            // found entry. For example code 120 gives "B20 " and the entry text after its first
            // three characters.
            lastEcoText = String.format("%c%02d %s",(char)('A'+ecoCode/100), ecoCode%100,ecoTemp.subSequence(3,ecoTemp.length()));
        }

        /**
         * Uses the upper 16 bits: minutes in the high byte, bit 7 choosing ':' over ';', and
         * seconds in the low six bits. For example 0x0A9E gives "10:30". A value of 0 gives "",
         * and 0xFFFF gives "--:--".
         */
        private CharSequence timeMmss2Buff(int mmss) {
            int bb = (mmss>>16)&0xffff;
            if (bb == 0)
                return "";
            if (bb == 0xffff)
                return "--:--";
            StringBuilder sb = new StringBuilder();
            if ((bb>>8) < 10)
                sb.append('0');
            // Minutes and seconds under 10 get a leading zero.
            sb.append(bb>>8).append((bb&0x80)!=0?':':';');
            if ((bb&0x3f) < 10)
                sb.append('0');
            return sb.append(bb&0x3f);
        }

        /**
         * Appends one move in algebraic form. mv holds the from-square in bits 24 to 31, the
         * to-square in bits 16 to 23 and flags in bits 8 to 15. Mode bit 0 picks UK letters, bit 1
         * a leading space, and bit 2 a full from-square with '-' for non-captures.
         */
        private void addMoveToStringBuilder(StringBuilder sb, int mv, int movStringMode) {
            if ((movStringMode&2)!=0)
                sb.append(' ');

            int f = ((mv>>8)&0xFF);
            // Flag values 8 and 9 are castling: 8 writes "O-O-O" and 9 "O-O".
            if ((f&0x0E)==8) {
                sb.append("O-O");
                if ((f&0x0F)==8)
                    sb.append("-O");
            }
            else {
                // The piece letter is also reused as the promotion piece below.
                char pch = ((movStringMode&1)==1?pieceLookupUK:pieceLookupLocal).charAt(f&7);
                // No letter for flag bit 3 or for pawns (type 2).
                if ((0==(f&8)) && (f&7)!=2)
                    sb.append(pch);
                // Bits 5 and 4 of the flags ask for the origin file and rank, as needed to
                // disambiguate; mode bit 2 forces both.
                int c = (mv>>24);
                if ((movStringMode&4)!=0)
                   f |= 0x30;

                if ((f&0x20)!=0)
            	   sb.append((char)((c&7)+'a'));

                if ((f&0x10)!=0)
            	   sb.append((char)(((~c>>3)&7)+'1'));

                if ((f&0x40)!=0)
            	   sb.append('x');
                else if ((movStringMode&4)!=0)
           	       sb.append('-');

            	// The destination square follows; bit 6 of the flags has already added 'x'.
            	c = (mv>>16)&255;
            	addSqToStringBuilder(sb,c);

            	// A low flag nibble above 10 marks a promotion, written as '=' and the piece
            	// letter.
            	if ((f&0x0F)>10) // promotion
            	   sb.append('=').append(pch);
            }

            // Flag values of 0x80 and above mark check.
            if (f>=0x80)
      		  sb.append('+');
        }

        /**
         * Does nothing unless the game-over bit is set; a toast appears only for prompts with a
         * result string.
         */
        private void showGameOverMessage() {
            if ((ifaceInfo_g_status & G_STATUS_GAME_OVER_ILG)!=0) { // noise and mate string
                int res = resultLookupTable[ifaceInfo_g_prompt&0x3f];
                // In setup the error sound is used in place of the mate sound.
                if((ifaceInfo_g_status & G_STATUS_SETUP)==0) // in setup mode dont play any game over sound
                    playSound(SOUND_MATE);
                else
                    playSound(SOUND_ERROR);
                if (res!=0)
                    showToast2016(null,res,false);
            }
        }

        /**
         * Uses the low six bits of the top byte; 0 gives a single space so that the drawn text is
         * never empty.
         */
        private CharSequence getPromptString(int rInfo) {
            int temp = (rInfo>>24)&0x3f;
            return (temp==0)?" ":mContext.getResources().getText(promptLookupTable[temp]);
        }

        /**
         * Clears the rectangle unless bit 0 is set, draws the text at its top, optionally split
         * over two lines, and optionally adds the medal bitmap after the text.
         */
        private void drawTextOffScreen(CharSequence szText, Rect r, int dtoFlags) {
            if ((dtoFlags&1)==0)
                offScreenCanvas.drawRect(r,backgroundPaint);
            int len = szText.length();
            if(len > 0) {
                // Splits at the last space before the width limit, provided the rest still fits on
                // the second line; otherwise it breaks mid-word at the limit.
                if ((dtoFlags&TEXT_SPLIT_2LINES)!=0) { // split 2
                    int brk = textPaint.breakText(szText, 0, len, true, r.right-r.left, null);
                    if(brk < len) {
                        int temp = brk+1;
                        int l2start = brk;
                        // Walks back from the limit: a space ends the search, and while the
                        // remaining tail still fits it keeps going back.
                        for(;;) {
                            --temp;
                            if(szText.charAt(temp)==' ') {
                                brk = temp;
                                l2start = temp+1; // skip space
                            }
                            else if( textPaint.breakText(szText, temp, len, true, r.right-r.left, null)==len-temp)
                                continue;
                            offScreenCanvas.drawText(szText,l2start,len,r.left, r.top+textHeight-textAscent, textPaint);
                            break;
                        }
                    }
                    len = brk;
                }
                offScreenCanvas.drawText(szText,0,len,r.left, r.top-textAscent, textPaint);
            }

            // The medal is half a text line wide and placed after the text's right edge, clamped
            // to the rectangle.
            if ((dtoFlags&CHAMPIONSHIP_AFTER_TEXT)!=0) {
                Rect r2 = new Rect();
                textPaint.getTextBounds(szText.toString(), 0, szText.length(), r2);
                int x = r.left+r2.right+(textHeight>>1)+(textHeight>>2);
                if (x > r.right)
                    x = r.right;
                r2.set(x-(textHeight>>1),r.bottom-textHeight,x,r.bottom);
                offScreenCanvas.drawBitmap(champBm, null, r2, bmScalePaint);
            }

        }

        /**
         * Builds the device id string the engine uses for the license test and returns it for
         * display. It prefers the telephony device id, then a stored or read WiFi MAC, then a mix
         * of system values reduced to hex digits.
         */
        public String gid() {
            final String mac = "maca";
            final String imei = "imei";
            int poss = 1;
            // poss bit 0 stays set while only zeros are seen and bit 1 marks a non-hex character;
            // a null id or one of 12 characters or fewer keeps poss at 1.
            String s = ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            SharedPreferences settings = mContext.getSharedPreferences("cg_prefs", Context.MODE_PRIVATE);
            if (s != null) {
                int i = s.length();
                if (i > 12) {
                    while (--i >= 0) {
                        char ch = s.charAt(i);
                        if (ch != '0')
                            poss &= ~1;
                        if (Character.digit(ch, 16) == -1)
                            poss |= 2;
                    }
                }
            }

            // A usable id is saved on first use; a later id that differs from the saved one is
            // rejected, setting poss to 3.
            if(poss == 0) { // reg num may be ok
                String s1 = settings.getString(imei, null);
                if (!s.equals(s1)) {
                    if (s1==null) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(imei, s);
                        editor.apply();
                    }
                    else
                        poss = 3; // regnum failed
                }
            }
            // The stored MAC is used unless none is stored or registration has not yet been
            // tested; a freshly read MAC replaces it.
            if (poss != 0) {
                s = settings.getString(mac, null);
                if (s==null||haveTestedRegistered==0) {
                    String ss = ((WifiManager)mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                    if (ss!=null) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(mac, ss);
                        editor.apply();
                        s=ss;
                    }
                }
                // Without any MAC, the system values are filtered to their first ten hex digits,
                // lowercased.
                if (s==null) {
                    s = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.DISPLAY + "9a46f0";
                    StringBuilder sb = new StringBuilder();
                    int j = 0;
                    do {
                        char ch = s.charAt(j);
                        if (Character.digit(ch, 16)!=-1)
                            sb.append(ch);
                    } while(++j<s.length()&&sb.length()<10);
                    s = sb.toString().toLowerCase(Locale.US);

                }
            }
            // The engine gets the id before any license key test.
            ifaceCommandAsciiString(IFSCM_setStrForLicTest, s, 0);
            return s; // for dialog only
        }

        /**
         * Refreshes the off-screen bitmap from one display list. The layout is updated first, the
         * first word updates prompt and status, then each entry draws its part until an entry of
         * type 0.
         */
        private void doOffScreenDraw() {

            int pptr=0;
            int mode;
            int r;

            mode = layoutScreen_getAllBitmaps();
            if (offScreenCanvas!=null) {
                int [] intarray = ifaceGetDisplayInfo(mode,(int)System.currentTimeMillis());
                // The first word holds the prompt in its top byte and the status in its low 24
                // bits.
                r = intarray[pptr++];
                ifaceInfo_g_prompt = ((r>>24)&0xFF);
                // Only a status change updates the back/forward dialog and the sound pool and runs
                // the checks below.
                if (ifaceInfo_g_status != (r&0xFFFFFF)) {
                    int changed = ifaceInfo_g_status ^ r;
                    ifaceInfo_g_status = r&0xFFFFFF;
                    backForDialogAdjust(0);
                    playSound(10); // no such sound: only prepares the sound pool
                    // The first status change shows the lite notice or tests the stored license
                    // key; later changes only react to a game newly ending.
                    if (haveTestedRegistered==0) {
                        if ((ifaceInfo_g_status&G_STATUS_UNREG)!=0) {
                            switch (ifaceInfo_g_status&G_STATUS_VERSION_MASK) {
                            case G_STATUS_VERSION_LITE:
                                showDialog2016(DLG_LITE_NAG,0);
                                break;
                            case G_STATUS_VERSION_KEY_REQ:
                                gid();
                                // A bad stored key is reset to 99999 and the key entry dialog
                                // opens.
                                if (ifaceCommandData(IFCD_testLicenseKeyBad,licenseKey)!=0) {
                                    licenseKey = 99999;
                                    showDialog2016(DLG_LKEY_ENTER,0);
                                }
                                break;
                            default: break;
                            }

                        }
                        haveTestedRegistered = 1;
                    }
                    else if ((r & changed & G_STATUS_GAME_OVER_ILG)!=0)
                        showGameOverMessage();
                }
                // A full redraw first paints the background and a one-pixel border around the
                // board and, in setup, around the setup area.
                if (mode==GET_DISP_ALL) {
                    offScreenCanvas.drawPaint(backgroundPaint);
                    generalPaint.setColor(textPaint.getColor());
                    drawCursor(displayRects[BOARD_RECT].left-1,displayRects[BOARD_RECT].top-1,displayRects[BOARD_RECT].width()+2,0,1); // the board border
                    if ((ifaceInfo_g_status & G_STATUS_SETUP)!=0)
                        drawCursor(displayRects[SETUP_RECT].left-1,displayRects[SETUP_RECT].top-1,displayRects[SETUP_RECT].width()+2,displayRects[SETUP_RECT].height()+2,1); // the setup area border
                }
                for (boolean done=false; !done; ) {
                    r = intarray[pptr++];
                    switch (r&0xff) {
                    case 0: // end of display info
                        done = true;
                        break;
                    // The rectangle index is in the second byte.
                    case IFDISP_clock:
                        drawTextOffScreen(timeMmss2Buff(r),displayRects[(r>>8)&0xFF],0);
                        break;
                    // Rectangle index comes from bits 8 to 14, and the split and medal flags from
                    // the top two bits.
                    case IFDISP_prompt:
                        drawTextOffScreen(getPromptString(r),displayRects[(r>>8)&0x7F],((r>>24)&0xC0));
                        break;
                    // The next word packs a signed x in its upper half and a signed y in its lower
                    // half. For example 0x0050FFF0 gives x 80 and y -16.
                    case IFDISP_spritePos:
                        sprite_type = ((r>>8)&0x3F);
                        r = intarray[pptr++];
                        sprite_pos_x = (r>>16);
                        sprite_pos_y = (r<<16)>>16;
                        break;
                    // Consumes a run of move-record entries, building one line in sb and drawing
                    // each piece of text as its column or line changes.
                    case IFDISP_mrecMoveNum: {
                        StringBuilder sb = new StringBuilder(32);
                        Rect rt = new Rect(displayRects[MOVEREC_RECT]);
                        int dtoFlags = 0;
                        int mrecLinesDisplayed = 0;
                        --pptr; // handle this move number entry inside the loop
                        do {
                            int move = intarray[pptr++];
                            switch (move&0xff) {
                            case IFDISP_mrecMoveNum:
                                // Each move number after the first flushes the current line and
                                // moves down one text line.
                                if (mrecLinesDisplayed != 0) {
                                    drawTextOffScreen(sb,rt,dtoFlags);
                                    dtoFlags = 1;
                                    sb.setLength(0);
                                    rt.top += textHeight;
                                    rt.left = displayRects[MOVEREC_RECT].left;
                                }
                                ++mrecLinesDisplayed;
                                r = move>>16; // moveNum etc
                                dtoFlags = ((dtoFlags&1)+(move>>8))&0xC0;
                                // The number is padded with a space under 10, and bit 15 adds "
                                // ..." after it.
                                if ((r&0x3ff)!=0) {
                                    if ((r&0x3ff) < 10)
                                        sb.append(' ');
                                    sb.append(r&0x3ff);
                                }
                                if ((r & 0x8000)!=0)
                                    sb.append(" ...");
                                break;
                            case IFDISP_mrecMoveInLine:
                                addMoveToStringBuilder(sb,move,2);
                                break;
                            // A white or black move flushes pending text, starts new text at that
                            // column, and skips clearing for later pieces of the line.
                            case IFDISP_mrecWhiteMoveInLine:
                            case IFDISP_mrecBlackMoveInLine:
                                drawTextOffScreen(sb,rt,dtoFlags);
                                sb.setLength(0);
                                addMoveToStringBuilder(sb,move,0);
                                dtoFlags = 1;
                                rt.left = mrec_black_xpos;
                                if(IFDISP_mrecWhiteMoveInLine == (move&0xff))
                                    rt.left = mrec_white_xpos;
                                break;
                            // With bit 8 or 9 set the prompt goes in its own column; otherwise it
                            // follows the line text after two spaces.
                            case IFDISP_mrecPromptInLine:
                                if ((move&0x300)!=0) {
                                    drawTextOffScreen(sb,rt,dtoFlags);
                                    sb.setLength(0);
                                    if ((move&0x100)!=0)
                                        rt.left = mrec_white_xpos;
                                    else
                                        rt.left = mrec_black_xpos;
                                }
                                else
                                    sb.append("  ");
                                sb.append(getPromptString(move));
                                break;
                            default: // not part of the move record
                                --pptr;
                                mrecLinesDisplayed = -1;
                                break;
                            }
                        } while (mrecLinesDisplayed != -1);
                        // Draws whatever text is still pending once the run ends.
                        drawTextOffScreen(sb,rt,dtoFlags);
                    } break;
                    case IFDISP_bigCursorSq:
                        bigCursorSq = r;
                        break;
                    // The header word holds the split flag in bit 23, hundredths in bits 16 to 22
                    // and the score or a special code in the top byte. The next word sets how the
                    // area divides.
                    case IFDISP_analysis: {
                        Rect rAnaly1 = new Rect(displayRects[ANALY_RECT]);
                        Rect rAnaly2 = new Rect(displayRects[ANALY_RECT]);
                        // Split mode 1 halves the area into top and bottom; any other non-zero
                        // mode takes the low 16 bits as the width of the right part.
                        int temp = intarray[pptr++];
                        int bb = (temp>>16)&7;
                        if(bb!=0) {
                            if (bb==1)
                                rAnaly1.bottom = rAnaly2.top = (rAnaly1.top+rAnaly1.bottom)>>1;
                            else
                                rAnaly2.left = (rAnaly1.right -= temp&0xffff);
                        }

                        // Analysis text uses a blue or light cyan colour depending on the
                        // background and is reset to the normal text colour at the end.
                        textPaint.setColor(((screenBackgroundIndex&2)==2)?Color.rgb(0,0,205):Color.rgb(224,255,255));
                        int dtoFlags = ((r&0x00800000)!=0)?TEXT_SPLIT_2LINES:0;
                        StringBuilder sb = new StringBuilder(64);
                        // bb is reused here as the fractional score part.
                        bb = (r>>16)&0x7f;
                        int aa = (r>>24)&0xff;
                        boolean suppressTAM = false;
                        // Codes 0xFB to 0xFF are special: the lite notice, nothing, the book
                        // string, negative mate and mate. Other values are a signed score, for
                        // example 0x83 with hundredths 5 gives "-3.05".
                        switch (aa) {
                        case 0xfb:
                            sb.append(getLiteFreeNag(R.string.no_anal));
                            suppressTAM = true;
                            break;
                        case 0xfc:
                            suppressTAM = true;
                            break;
                        case 0xfd:
                            sb.append(mContext.getResources().getText(R.string.str_book));
                            suppressTAM = true;
                            break;
                        case 0xfe:
                            sb.append('-');
                        case 0xff: // fall through
                            sb.append(mContext.getResources().getText(R.string.str_mate));
                            break;
                        default:
                            // The high bit marks a negative score.
                            if((aa&0x80)!=0) { // neg
                                sb.append('-');
                                aa &= 0x7f;
                            }
                            sb.append(aa&0x7f).append('.');
                            if (bb < 10)
                                sb.append('0');
                            break;
                        }
                        // Unless a special code suppressed it, appends bb, a marker ('!' from 128,
                        // '_' from 64, else space) and the low six bits of byte 1.
                        if(!suppressTAM) {
                            temp = (r>>8)&0xff;
                            char chr = ' ';
                            if (temp >= 64)
                                chr = '_';
                            if (temp >= 128)
                                chr = '!';
                            sb.append(bb).append(chr).append(' ').append(temp&0x3f);
                        }
                        // Appends the following analysis moves and opening names and stops at the
                        // first other entry without consuming it.
                        for(;;) {
                            r = intarray[pptr];
                            if ((r&0xff) == IFDISP_analMove)
                                addMoveToStringBuilder(sb,r,2);
                            else if ((r&0xff) == IFDISP_bookName) {
                                // The opening name is looked up again only when the code changes.
                                if (lastEcoCode != r>>16)
                                    getOpeningName(r>>16);
                                if (lastEcoText!=null) {
                                    if(sb.length()!=0)
                                        sb.append(' ');
                                    sb.append(lastEcoText);
                                }
                            }
                            else
                                break;
                            ++pptr;
                        }
                        drawTextOffScreen(sb,rAnaly1,dtoFlags);
                        // A bare IFDISP_analysis2 word clears the second part. Otherwise two more
                        // words follow, and the entry's own upper half is formatted as a time.
                        if ((intarray[pptr]&0x00FF) == IFDISP_analysis2) {
                            r = intarray[pptr++];
                            if(r==IFDISP_analysis2)
                                offScreenCanvas.drawRect(rAnaly2,backgroundPaint);
                            else {
                                temp = intarray[pptr++];
                                int npSec = intarray[pptr++];
                                drawTextOffScreen(mContext.getString(R.string.posPerSec,temp,timeMmss2Buff(r),npSec),rAnaly2,dtoFlags);
                            }
                        }
                        // Width is in the upper half and the piece count in bits 8 to 15. A
                        // narrower width clears the whole part and shrinks the rectangle first.
                        if ((intarray[pptr]&0xff)==IFDISP_captured) {
                            r = intarray[pptr++];
                            int width = r>>16;
                            int pCount = (r>>8)&0x00ff;
                            if (width < rAnaly2.right-rAnaly2.left) {
                                offScreenCanvas.drawRect(rAnaly2,backgroundPaint);
                                rAnaly2.right = rAnaly2.left+width;
                            }

                            generalPaint.setColor(0xff707070);
                            offScreenCanvas.drawRect(rAnaly2,generalPaint);
                            int ptype = -1;
                            rAnaly2.right = rAnaly2.left+textHeight;
                            rAnaly2.bottom = rAnaly2.top+textHeight;
                            Resources res = mContext.getResources();
                            Bitmap bm = null;
                            // Each piece word holds the piece code in bits 28 to 31, an x offset
                            // in bits 0 to 15 and a y offset in bits 16 to 27.
                            for(int i=0; i < pCount; ++i) {
                                r = intarray [pptr++];
                                int newPtype = (r>>28)&0xf;
                                if (ptype!=newPtype) {
                                    ptype = newPtype;
                                    // A bitmap is reloaded only when the piece code differs from
                                    // the previous one, using the same code-to-slot mapping as the
                                    // board.
                                    bm = loadUnscaledBitmap(res,pieceSetLookupTable[((pieceSetIndex>>1)*12)+ptype-((ptype>>2)|1)]);
                                }
                                rAnaly1.set(rAnaly2);
                                // Each piece is drawn as a text-height square offset from the grey
                                // area's corner.
                                rAnaly1.offset(r&0xffff,(r>>16)&0xfff);
                                if (bm!=null)
                                    offScreenCanvas.drawBitmap(bm, null, rAnaly1, bmScalePaint);
                            }
                        }
                        // Puts back the normal text colour after the analysis colour.
                        textPaint.setColor(((screenBackgroundIndex&2)==2)?Color.BLACK:Color.WHITE);
                    } break;
                    // Each word carries two squares, upper half first; 0xFFFF in either half ends
                    // the board.
                    case IFDISP_chessBoard: {
                        for (;;) {
                            r = intarray[pptr++];
                            int squ = (r>>16)&0xffff;
                            if (squ==0xffff) break; // end of board squares
                            drawSquareOffScCanvas(squ);
                            squ = r&0xffff;
                            if (squ==0xffff) break;
                            drawSquareOffScCanvas(squ);
                        }
                    } break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Square numbering runs from a8 at 0 to h1 at 63; for example 52 gives file 4 ('e') and
         * rank 8-6, writing "e2".
         */
        private void addSqToStringBuilder(StringBuilder sb, int sq) {
            sb.append((char)((sq&7)+'a'))
              .append((char)(((~sq>>3)&7)+'1'));
        }

        /**
         * Copies the off-screen bitmap, then draws the dragged piece and the big cursor marks
         * straight onto the surface canvas, so they move without the off-screen bitmap being
         * redrawn.
         */
        private void doDraw(Canvas canvas) {
            if (offScreenCanvas!=null) {
                canvas.drawBitmap(offScreenBm, 0, 0, null);
                // The sprite uses the same piece code mapping and inset as board squares.
                if (sprite_type!=0) {
                    canvas.drawBitmap(mPieceBm[(sprite_type&15)-((sprite_type>>2)&2|1)],sprite_pos_x+sqBmOffset,sprite_pos_y+sqBmOffset,null);
                }
                // Bit 31 asks for a circle and bit 23 for a label.
                if ((bigCursorSq&0x80800000)!=0) {
                    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                    // Radius is half the screen dpi, capped at 1.7 squares.
                    int circleRad = dm.densityDpi>>1;
                    int x=(int)(squareSize*1.7);
                    if(circleRad > x)
                        circleRad = x;

                    int y;
                    // The top byte gives the circle square: bit 6 chooses the setup area and the
                    // low six bits the square.
                    int aa = ((bigCursorSq>>24)&0xff);
                    if ((aa&0x80)!=0) {
                        int rectIndex = ((aa&0x40)==0)?BOARD_RECT:SETUP_RECT;
                        x = displayRects[rectIndex].left+(aa&7)*squareSize+(squareSize>>1);
                        y = displayRects[rectIndex].top+((aa>>3)&7)*squareSize+(squareSize>>1);
                        generalPaint.setStyle(Paint.Style.STROKE);
                        generalPaint.setStrokeWidth(circleRad/15);
                        generalPaint.setColor(0x8000FF00);
                        canvas.drawCircle(x,y,circleRad,generalPaint);
                        generalPaint.setStyle(Paint.Style.FILL);
                    }
                    // The label gives the origin square, or the piece letter for a setup-area
                    // piece, plus a destination if byte 1 has bit 7 set.
                    int bb = ((bigCursorSq>>16)&0xff);
                    if((bb&0x80)!=0) {
                        generalPaint.setColor(backgroundPaint.getColor());
                        int temp = (bigCursorSq>>8)&0xff;
                        int invrt;
                        StringBuilder sb = new StringBuilder();
                        // On an inverted board XOR with 63 turns display squares into board
                        // notation, for example 0 (a8) becomes 63 (h1).
                        if ((optionFlags & OPT_INVERT)==0)
                            invrt = 0;
                        else
                            invrt = 63;
                        if ((bb&0x40)!=0) // piece from the setup area
                            sb.append(pieceLookupLocal.charAt(bb&7));
                        else
                            addSqToStringBuilder(sb,bb^invrt);
                        // Without a destination, the label is placed at the origin square.
                        if ((temp & 0x80)!=0) {
                            sb.append('-');
                            addSqToStringBuilder(sb,temp^invrt);
                        }
                        else
                            temp = bb;
                        // '?' is appended when the top byte is 0, meaning no circle is shown.
                        if(aa==0)
                            sb.append(' ').append('?');
                        int rectIndex = ((temp&0x40)==0)?BOARD_RECT:SETUP_RECT;
                        x = displayRects[rectIndex].left+(temp&7)*squareSize+(squareSize>>1);
                        y = displayRects[rectIndex].top+((temp>>3)&7)*squareSize+(squareSize>>1);
                        int width = getTextWidth(sb.toString())+(textHeight>>1);
                        int ht = (int)(textHeight*1.2);
                        // The label sits above the circle, and moves below it if it would leave
                        // the top edge.
                        y -= ((ht>>1)+circleRad);
                        if (y < 0)
                            y += (circleRad<<1);
                        // Slides the label horizontally to stay within the screen width.
                        if ((temp = x - (width>>1)) < 0)// too far left
                        	x -= temp; // slide right
                        if ((temp = x + (width>>1) - dm.widthPixels) > 0) // too far right - slide left
                        	x -= temp;
                        RectF rt = new RectF(x-(width>>1),y,x+(width>>1),y+ht);
                        canvas.drawRoundRect(rt,ht>>2,ht>>2,generalPaint);
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(sb,0,sb.length(),x, (ht>>1)+y-(textAscent+(textHeight>>1)), textPaint);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                    }
                }
            }

        }

        /**
         * Adds a 1/32 margin to the measured bounds, for example 64 becomes 66.
         */
        private int getTextWidth(String ts) {
            Rect rc = new Rect();
            textPaint.getTextBounds(ts, 0, ts.length(), rc);
            return rc.width()+(rc.width()>>5);
        }

        /**
         * Density scaling is turned off, so bitmaps are decoded at their resource pixel size and
         * callers scale them.
         */
        private Bitmap loadUnscaledBitmap(Resources res, int id) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeResource(res, id, options);
        }
        /**
         * Applies the pending relayout level and returns the mode for ifaceGetDisplayInfo. Only
         * changed parts are rebuilt: layout, colours and menu button, piece bitmaps, square
         * bitmaps.
         */
        private int layoutScreen_getAllBitmaps() {
            int retv = GET_DISP_CHANGED;
            // With no pending relayout, nothing is rebuilt and only changes are requested.
            if (display_reinitialize != 0) {
                if (display_reinitialize > 1) {
                    retv = GET_DISP_ALL;
                    // The off-screen bitmap is recreated only when the canvas size differs.
                    if (offScreenCanvas == null || offScreenBm.getHeight() != mCanvasHeight
                            || offScreenBm.getWidth() != mCanvasWidth) {
                        if (offScreenBm != null)
                            offScreenBm.recycle();
                        offScreenCanvas = new Canvas();
                        offScreenBm = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight,
                                Bitmap.Config.ARGB_8888);
                        offScreenCanvas.setBitmap(offScreenBm);
                    }
                    // Icon size is two text lines, sent as equal width and height in the two
                    // halves.
                    int iconSize = textHeight<<1;
                    ifaceCommandDataD(IFCDD_layoutIconRequired,0,(iconSize<<16)+(iconSize));
                    // Column widths are measured from sample strings: the wider of the player
                    // prompt or a fixed name, clock text with both separators, a score and a long
                    // move.
                    int nWid = getTextWidth(mContext.getString(R.string.pr_you))
                            +(textHeight>>1)+((textHeight+4)>>3);
                    int temp = getTextWidth("Genius") + 1;
                    if (temp > nWid)
                        nWid = temp;
                    int clkW = getTextWidth("44;44");
                    temp = getTextWidth("22:22");
                    if (temp > clkW)
                        clkW = temp;
                    int j=0;
                    // The engine computes every rectangle from the canvas size and the measured
                    // widths.
                    int[]intarray = ifaceLayoutTheDisplay(mCanvasWidth, mCanvasHeight, textHeight, nWid, clkW, getTextWidth("188.")+2, getTextWidth("cxd8=Q+")+2);
                    for(temp=0;temp<COUNT_OF_RECTS;temp++) {
                        if (displayRects[temp] ==null) {
                            displayRects[temp] = new Rect();
                        }
                        // Each rectangle comes as left<<16|top then right<<16|bottom.
                        displayRects[temp].set(intarray[j]>>16
                                ,intarray[j]&0xffff
                                ,intarray[j+1]>>16
                                ,intarray[j+1]&0xffff
                                );
                        j += 2;
                    }
                    mrec_white_xpos = intarray[j]>>16;
                    mrec_black_xpos = intarray[j]&0xffff;
                    squareSize = intarray[j+1]>>16;
                }
                display_reinitialize = 0;
                // Stored indices out of range are reset to 0: piece sets up to index 9, patterns 0
                // to 2, colour pairs 0 to 6.
                if ((pieceSetIndex<0)||((pieceSetIndex>>1)>=pieceSetCount))
                    pieceSetIndex = 0;
                if ((boardPatternIndex<0)||((boardPatternIndex)>=3))
                    boardPatternIndex = 0;
                if ((boardPresetColorIndex<0)||((boardPresetColorIndex)>=sqColorSetLookupTable.length>>1))
                    boardPresetColorIndex = 0;

                screenBackgroundIndex&=3;
                Resources res = mContext.getResources();

                // Background-related resources are refreshed on a full layout or a background
                // change, which also forces a full display list.
                if (retv==GET_DISP_ALL||lastScreenBackgroundIndex != screenBackgroundIndex) {
                    abLight = ((screenBackgroundIndex&2)==2);
                    retv = GET_DISP_ALL;
                    backgroundPaint.setColor(backgroundColLookupTable[screenBackgroundIndex]);
                    textPaint.setColor(((screenBackgroundIndex&2)==0)?Color.WHITE:Color.BLACK);
                    champBm = loadUnscaledBitmap(res, ((screenBackgroundIndex&2)==2)?R.drawable.medal:R.drawable.medalrev);
                    // Menu button size is two text lines; the activity is asked to place it.
                    if(displayMenuBut) {
                        menuButSize = textHeight<<1;
                        callActivity(ACT_MENU_BUT);
                    }
                }
                // Pieces are rescaled when the set or the square size changes.
                if (lastPieceSetIndex != pieceSetIndex || squareSize!= lastSquareSize) {
                    retv |= GET_DISP_BD_AND_CHANGED;
                    sqBmOffset = 0;
                    // Odd set indices inset pieces by a sixteenth of a square, at least 1 pixel.
                    // For example squares of 80 give an inset of 5 and 70-pixel pieces.
                    if((pieceSetIndex&1)!=0) {
                        sqBmOffset = squareSize>>4;
                        if (sqBmOffset==0)
                            sqBmOffset = 1;
                    }

                    if (mPieceBm ==null) {
                        mPieceBm = new Bitmap[12];
                    }
                    // bmInSqSize is the square size minus the inset on both sides.
                    int bmInSqSize = squareSize-(sqBmOffset<<1);
                    Canvas c = new Canvas();
                    Rect rDest = new Rect(0,0,bmInSqSize,bmInSqSize);
                    // Each of the twelve source bitmaps is scaled with filtering into a new
                    // bitmap.
                    for (int i=0; i<12; ++i) {
                        Bitmap tempBm = loadUnscaledBitmap(res,pieceSetLookupTable[((pieceSetIndex>>1)*12)+i]);
                        mPieceBm[i] = Bitmap.createBitmap(bmInSqSize, bmInSqSize,Bitmap.Config.ARGB_8888);
                        c.setBitmap(mPieceBm[i]);
                        c.drawBitmap(tempBm,null,rDest,bmScalePaint);
                    }
                }
                // Square bitmaps are rebuilt for a size, pattern or colour change, but only once
                // the layout has given a square size.
                if (lastSquareSize != squareSize || lastBoardPatternIndex != boardPatternIndex
                        || lastBoardPresetColorIndex != boardPresetColorIndex) {
                    retv |= GET_DISP_BD_AND_CHANGED;
                    if (squareSize!=0) {
                        Canvas c = new Canvas();
                        Paint p = new Paint();
                        p.setFilterBitmap(true);
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                        Rect rt = new Rect(0,0,squareSize,squareSize);
                        int resId = R.drawable.stony;

                        // Builds square bitmap 1 first, then 0, each from its colour in the
                        // current pair.
                        for (int i=1; i>=0;--i) {
                            emptySquareBm[i] = Bitmap.createBitmap(squareSize, squareSize,Bitmap.Config.ARGB_8888);
                            c.setBitmap(emptySquareBm[i]);
                            int color = sqColorSetLookupTable[(boardPresetColorIndex<<1)+i];
                            // Pattern 2 is a flat colour; pattern 1 tints the stony texture, and
                            // pattern 0 tints shaded light and dark textures.
                            if (boardPatternIndex == 2)
                                c.drawColor(color, PorterDuff.Mode.SRC);
                            else {
                                if (boardPatternIndex != 1) {
                                    resId = R.drawable.shaded_light;
                                    if (i!=0)
                                        resId = R.drawable.shaded_dark;
                                }
                                // Worked tint: for a channel target of 200 the scale is
                                // 56*1.5/256, about 0.33, and the offset 200-42 = 158, so a
                                // texture red of 128 gives 200. Lighter or darker texture pixels
                                // vary around the target.
                                int r = (color>>16)&255;
                                int g = (color>>8)&255;
                                int b = color&255;
                                // every output channel is tinted from the texture's red channel
                                float [] a = new float [] {
                                        (float)(256-r)*1.5f/256,0,0,0,r-(float)(256-r)*1.5f/2,
                                        (float)(256-g)*1.5f/256,0,0,0,g-(float)(256-g)*1.5f/2,
                                        (float)(256-b)*1.5f/256,0,0,0,b-(float)(256-b)*1.5f/2,
                                        0,0,0,0,255};
                                p.setColorFilter(new ColorMatrixColorFilter(a));
                                c.drawBitmap(loadUnscaledBitmap(res,resId),null,rt,p);
                            }
                        }
                    }
                }
                // Recording the current values means the next call rebuilds only what changed
                // after this one.
                lastPieceSetIndex = pieceSetIndex;
                lastBoardPatternIndex = boardPatternIndex;
                lastBoardPresetColorIndex = boardPresetColorIndex;
                lastScreenBackgroundIndex = screenBackgroundIndex;
                lastSquareSize = squareSize;
            }
            return retv;
        }
    }
}
