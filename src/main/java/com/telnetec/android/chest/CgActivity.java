/*
 * Hosts the chess board view and turns menu choices, button clicks and dialog answers into calls
 * on the view's background thread, mCgThread. That thread calls back through commandFromView and
 * showToastMessage, which post onto the UI thread to copy to the clipboard, show the menu button
 * or open dialogs. Every dialog is a fragment tagged "dialog" or "alert". showDialog_frag and
 * showAlert_frag put the dialog id in its arguments, createDialog builds a dialog from such an id
 * bundle, and doDialogClick reads the id back from the fragment to decide what the pressed button
 * means. Settings travel as packed bit fields in chessPrefs0, chessPrefs1, chessPrefs2 and
 * optionFlags, which the dialogs unpack into spinners and checkboxes and pack again on OK.
 */
package com.telnetec.android.chest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetec.android.chest.CgView.cgThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

// Main activity: dialogs and menus
public class CgActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	// option flags that are edited in the new-game dialog
	private static final int OPTS_IN_NEWGOPTS = cgThread.OPT_PBRAIN|cgThread.OPT_TUTOR|cgThread.OPT_IO_SOUNDS;

	/**
	 * Set once in onCreate and read throughout, including by the adapters and dialog listeners, so
	 * the methods here rely on onCreate having run first.
	 */
	private CgView.cgThread mCgThread; // all access to the engine goes through it
	/**
	 * Set when createDialog builds DLG_BACKFORW, and cleared by the menu-key listener, by
	 * backForDialogAdj(-1), by showAlert_frag and by a DLG_BACKFORW click in doDialogClick.
	 */
	public boolean doingBackForDlg; // back/forward dialog is showing

	/**
	 * Made once with empty text in onCreate and reused by showToastMessage.
	 */
	private Toast toast; // used for 'toast' messages (clipboard txt copy etc.)
	// pairs of (checkbox id, option bit), terminated by 0
	private final int[] CheckboxLookup_SuOpts = { R.id.cbox1, 32, R.id.cbox2, 16, R.id.cbox3, 128, R.id.cbox4, 64, 0 };
	/**
	 * Its option bits are those of OPTS_IN_NEWGOPTS; the two must stay equal.
	 */
	private final int[] CheckboxLookup_NewgOpts = { R.id.cb_pbrain, cgThread.OPT_PBRAIN, R.id.cb_tut, cgThread.OPT_TUTOR, R.id.cb_snds, cgThread.OPT_IO_SOUNDS, 0 };
	/**
	 * Pairs of (checkbox id, option bit), terminated by 0. onClick searches this table to find
	 * which bit a clicked checkbox of the display dialog toggles.
	 */
	private final int[] CheckboxLookup_DisplayOpts = { R.id.cb_bbig, cgThread.OPT_BIG_BOARD, R.id.cb_fullsc, cgThread.OPT_IO_FULL_SCREEN, R.id.cb_bturn, cgThread.OPT_INVERT,
			R.id.cb_showleg, cgThread.OPT_LEGAL_MOVES, R.id.cb_showlastm, cgThread.OPT_SHOW_LAST, R.id.cb_sounds, cgThread.OPT_IO_SOUNDS, 0 };
	/**
	 * Indexes 0 and 1 are the back buttons and 2 and 3 the forward ones; the enable rule in
	 * createDialog and backForDialogAdj depends on this order.
	 */
	private final int[] forBackButLookup = { R.id.bb_but, R.id.b_but, R.id.f_but, R.id.ff_but };
	// fields of the pgn-details dialog, terminated by 0
	private final int[] pgnHeadLookup = { R.id.pgn_evnt,R.id.pgn_site,R.id.pgn_date,R.id.pgn_rnd,R.id.pgn_wht,R.id.pgn_blk, 0 };


	@Override protected void onCreate( Bundle init ){
		super.onCreate(init);

		setContentView(R.layout.cg_layout);
		// background thread is initialized through the view
		CgView mCgView = (CgView) findViewById(R.id.cg);
		mCgThread=mCgView.getThread();
		// The full-screen window flag is set here from OPT_IO_FULL_SCREEN at start-up; later
		// changes go through the XOR in onClick.
		if ((mCgThread.optionFlags&cgThread.OPT_IO_FULL_SCREEN)!=0)
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// full-screen if intended
		toast = Toast.makeText( getApplicationContext(), "", Toast.LENGTH_SHORT);
	}

	/**
	 * Runs each time before the options menu opens, so the menu follows the current game status:
	 * set-board mode or play.
	 */
	@Override public boolean onPrepareOptionsMenu( Menu menu ) {
		prepareMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * mode: 0=read from controls, 1=write to controls, 2=write to controls and set click listener
	 */
	private int getSetCheckBoxVals(int mode,
			View v,final int [] cbLookup, int bits) {
		// ii walks the table two entries at a time. The id at ii is consumed by ii++, then
		// cbLookup[ii] is that box's bit, and the trailing ii++ skips it. For
		// CheckboxLookup_NewgOpts with only cb_tut checked, mode 0 returns OPT_TUTOR. Modes 1 and
		// 2 always return 0.
		int ii=0,retv=0;
		while (cbLookup[ii]!=0) {
			CheckBox cb = (CheckBox) v.findViewById(cbLookup[ii++]);
			if (mode==0) {                 // read status from controls;
				if (cb.isChecked()) retv|=cbLookup[ii];
			}
			else {
				// A box is checked when its bit is set in bits; bits not named in the table are
				// ignored.
				cb.setChecked((cbLookup[ii]&bits)!=0);
				if (mode==2) cb.setOnClickListener(this);
		    }
			ii++;
	    }
		return retv;
	}

	private void showPopupMenu(){
		// The popup is filled by the same prepareMenu as the options menu and routes clicks to
		// onOptionsItemSelected, so both menus behave alike.
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.menuButton));
		prepareMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
			    onOptionsItemSelected(item);
			    return true;
			}
		});
		popup.show(); // show the menu
	}

	@Override public void onClick( View v ) {

	    // Serves the back/forward dialog buttons, the menu button, the database dialog buttons,
	    // the store button of the lite dialog and the checkboxes of the display dialog. The
	    // checkboxes are matched last, through their table.
	    int id = v.getId();

	    if( id == R.id.bb_but ) mCgThread.menuItemSelected( cgThread.MENU_BACKALL );
	    else if( id == R.id.menuButton ) showPopupMenu(); // i.e. Rl menu button.
	    else if( id == R.id.b_but )      mCgThread.menuItemSelected( cgThread.MENU_BACK );
	    else if( id == R.id.f_but )      mCgThread.menuItemSelected( cgThread.MENU_FORW );
	    else if( id == R.id.ff_but )     mCgThread.menuItemSelected( cgThread.MENU_FORWALL );
		else if( id == R.id.but_dbSel )    mCgThread.menuItemSelected( cgThread.MENU_DBSELCT );
	    else if( id == R.id.but_dbLoad )   mCgThread.menuItemSelected( cgThread.MENU_LOAD );
	    else if( id == R.id.but_dbLoadNx ) mCgThread.menuItemSelected( cgThread.MENU_LOADNEXT );
	    else if( id == R.id.but_dbSave )   mCgThread.menuItemSelected( cgThread.MENU_SAVE );
	    else if( id == R.id.but_dbNew )    mCgThread.menuItemSelected( cgThread.MENU_DBNEW );
	    else if( id == R.id.but_dbDelete ) mCgThread.menuItemSelected( cgThread.MENU_DBDELETE );
	    else if( id == R.id.but_dbRename ) mCgThread.menuItemSelected( cgThread.MENU_DBRENAME );
	    else if (id == R.id.but_litMrk) {
		    String uriStr = "market://details?id=com.telnetec.android.chest";

		    // If no app can open the store link, startActivity throws and the exception is
		    // swallowed, so the click does nothing.
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
		    try{ startActivity(intent); }
		    catch(Exception e){}
	}
	    else { // checkbox of the display-options dialog
			// Same pair walk as getSetCheckBoxVals: after ii++ reads an id,
			// CheckboxLookup_DisplayOpts[ii] is that checkbox's bit. An id not in the table
			// reaches the 0 terminator and changes nothing.
			int ii=0;
			while (true) {
				int cbId = CheckboxLookup_DisplayOpts[ii++];
				if (cbId==0)
					break;
				if (cbId==id) {
					// Only the option bit is flipped in the thread; the checkbox already shows its
					// new state from the click.
					mCgThread.toggleOptionFlags(CheckboxLookup_DisplayOpts[ii]);
					if (id==R.id.cb_fullsc) {
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						// XOR keeps the window flag in step with option OPT_IO_FULL_SCREEN, the
						// same bit onCreate checks at start-up.
						attrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
						getWindow().setAttributes(attrs);
					}
					return;
				}
				ii++;
			}
		}
    }

	// --- these are called from the sub-thread ---
    public void commandFromView( int action, final int mode,final int info ) {
	    // Called from the sub-thread, so every UI change is posted with runOnUiThread. mode and
	    // info matter only to the back/forward, alert and dialog actions.
	    runOnUiThread(new Runnable() {
		    @Override public void run() {
			    switch (action) {
				    case cgThread.ACT_MENU_BUT: rlMenuButton(); break;
				    case cgThread.ACT_SAVECLIP:
					    ClipboardManager cbm = (ClipboardManager) CgActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
					    // The text is copied to the clipboard and then cleared, so clipBdText is
					    // empty again after each copy.
					    cbm.setPrimaryClip(ClipData.newPlainText("pgn text", mCgThread.clipBdText));
					    mCgThread.clipBdText = "";
					    break;
					case cgThread.ACT_BF_DLG:
					    // Mode -1 dismisses the back/forward dialog and mode 0 refreshes its
					    // buttons, as backForDialogAdj defines.
					    backForDialogAdj(mode);
					    break;
					case cgThread.ACT_ALERT: showAlert_frag(mode); break;
					case cgThread.ACT_DIALOG: showDialog_frag(mode,info); break;
					default: break;
			    }
	        }});
	}
	public void showToastMessage(final String string, final int msgId, final boolean longToast) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// A non-null string wins; msgId is used as a string resource only when string is
				// null.
				if (string!=null)
					toast.setText(string);
				else
					toast.setText(msgId);
				// The one toast is reused, so a new message replaces the one showing.
				toast.setDuration(longToast? Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}


	@Override protected void onPause() {
	    super.onPause();
	    // The pause flag is set before the game is saved; onResume clears the same flag.
	    mCgThread.pauseSetMode(true,CgView.PAUSE_MODE_ACTIVITY_NO_FOCUS);
	    // The game data is saved only after the pause mode has been set, keeping this order.
	    mCgThread.saveLoadLastGameData(true);
    }


	/**
	 * Back/forward, about and help are handled here; every other id, known or not, goes to
	 * menuItemSelected. The method returns true for every item.
	 */
	@Override public boolean onOptionsItemSelected( MenuItem item ) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case cgThread.MENU_BACKFOR:
				// In touch mode the back/forward dialog is not opened, and the backfor help alert
				// is shown instead.
				if (mCgThread.isInTouchModeRl()) showAlert_frag(cgThread.ALRT_BACKFOR_HLP);
				else showDialog_frag(cgThread.DLG_BACKFORW,0);
				break;
			case cgThread.MENU_ABOUT:
				showAlert_frag(cgThread.ALRT_ABOUT);
				break;
			case cgThread.MENU_HELP:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
				startActivity(intent);
			    break;
			case cgThread.MENU_PASTE:
				// paste: hand the clipboard text to the thread first
				ClipboardManager cbm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
				// clipBdText is emptied first, so an empty clipboard or a clip with no text leaves
				// "" rather than older text.
				mCgThread.clipBdText = "";
				ClipData clipData = cbm.getPrimaryClip();
				if (clipData != null) {
					CharSequence txt = clipData.getItemAt(0).getText();
					if (txt != null)
						mCgThread.clipBdText = txt.toString();
				}
			// Deliberate fall-through: paste first stores the clipboard's first item in
			// clipBdText, or "" when there is none, and then still passes MENU_PASTE to
			// menuItemSelected like every other item.
			default:
				mCgThread.menuItemSelected(itemId);
	    }
		return true;
	}

    @Override protected void onResume(){
        super.onResume();
        // Undoes the pauseSetMode call of onPause with the same mode value.
        mCgThread.pauseSetMode(false,CgView.PAUSE_MODE_ACTIVITY_NO_FOCUS);
    }

    @Override public void onItemSelected( AdapterView<?> parentView, View selectedItemView, int position, long id ){
		// Only spinners created with setListener true report here, and those are the ones in the
		// display dialog. The thread gets the spinner id and the new position.
		mCgThread.newDisplayIndexValue(parentView.getId(),position);
    }

    @Override public void onNothingSelected( AdapterView<?> parentView ) {
    }

    @Override public void onConfigurationChanged( Configuration newConfig ) {
	    // The back/forward dialog item is reset to 0. The thread is paused with mode 128 around
	    // the superclass call and released with the same mode afterwards.
	    mCgThread.setDlgItemId(cgThread.DLG_BACKFORW, 0);
	    mCgThread.pauseSetMode(true,128);
	    super.onConfigurationChanged(newConfig);
	    mCgThread.pauseSetMode(false,128);
    }


//---- Section for MAIN_DIALOGS  ------------------------------------------

private class FileAdapter extends BaseAdapter
{
	/**
	 * The .pgn files found by makePgnFileArray. The adapter only reads this list.
	 */
	private final ArrayList<File> mAl;
	private final LayoutInflater mInflater;

	public FileAdapter(Context context,ArrayList<File> al) {
		super();
		mAl=al;
		mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override public int getCount() {
		return mAl.size();
	}

	@Override public Object getItem(int position) {
		// Returns the position, not the File; the click listener of DLG_DB_FILE_CHOOSE reads the
		// list by index instead.
		return position;
	}

	@Override public long getItemId(int position) {
		return position;
	}

	// create a new View for each item referenced by the Adapter
	@Override public View getView( int position, View convertView, ViewGroup parent ){
		View v=convertView;
		if( v==null ){
			v=mInflater.inflate(android.R.layout.two_line_list_item,null);
			// Recycled rows keep the padding set when they were first inflated. The padding is the
			// canvas width divided by 128, e.g. 1080 px gives 8 px.
			v.setPadding(mCgThread.mCanvasWidth>>7,0,0,0);	// indentation
		}
		TextView t1 = (TextView) v.findViewById(android.R.id.text1);
		TextView t2 = (TextView) v.findViewById(android.R.id.text2);
		File f=mAl.get(position);
		// current database is shown in dark blue
		int color= f.getAbsolutePath().equalsIgnoreCase(mCgThread.szDatabaseFile)? 0xff000068:Color.BLACK;
		t1.setMaxLines(1);
		t1.setTextColor(color);
		t1.setText(f.getName());
		t2.setMaxLines(1);
		t2.setTextColor(color);
        // The second line is the parent directory, then f.length() in bytes formatted with the
        // db_fsize pattern.
        t2.setText(f.getParent()+" "+String.format(" "+getString(R.string.db_fsize),f.length()));

		return v;
	}
}

	private class GameListAdapter extends BaseAdapter
	{
	    private final LayoutInflater mInflater;

		public GameListAdapter(Context context) {
			super();
			mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		@Override public int getCount() {
			// The count is asked of the thread on every call, so the list follows the open
			// database without keeping its own copy.
			return mCgThread.ifaceCommandPublic(cgThread.IFC_pgnGetDbFileGCount);
		}

		@Override public Object getItem(int position) {
			return position;
		}

		@Override public long getItemId(int position) {
			return position;
		}

		// create a new View for each item referenced by the Adapter
		@Override public View getView( int position, View convertView, ViewGroup parent ){
			View v=convertView;
			if( v==null ){
				v=mInflater.inflate(android.R.layout.two_line_list_item,null);
				v.setPadding(mCgThread.mCanvasWidth>>7,0,0,0);	// indentation
			}
			TextView t1 = (TextView) v.findViewById(android.R.id.text1);
			TextView t2 = (TextView) v.findViewById(android.R.id.text2);

			// current game is shown in dark blue
			int color= mCgThread.ifaceCommandPublic(cgThread.IFC_pgnGetDbFileLastLSV)==position? 0xff000068:Color.BLACK;
			// The summary holds the first line, a '\0', then the second line, and lineEnd splits
			// it there. Rows are numbered from 1, so position 0 shows "1. ...".
			String buff = mCgThread.ifaceGetAsciiStringCDM(cgThread.IFgSCDM_pgnGetDbHeaderTagVals,position,cgThread.PGN_SUMMARY);
			int lineEnd = buff.indexOf('\0', 0);
			t1.setMaxLines(1);
			t1.setSingleLine();
			t1.setEllipsize(TextUtils.TruncateAt.END);
			t1.setTextColor(color);
			t1.setText((position + 1) + ". " + buff.substring(0,lineEnd));

			t2.setMaxLines(1);
			t2.setSingleLine();
			t2.setEllipsize(TextUtils.TruncateAt.END);
			t2.setTextColor(color);
            t2.setText(buff.substring(lineEnd+1,buff.length()));

			return v;
		}
	}


    /**
     * Packs the dialog into the preference words. chessPrefs2 gets the checkbox bits. chessPrefs0
     * keeps its bit 0 and gets players at bit 16 and hash size at bit 8, e.g. players 2 and hash 5
     * give 0x20500 plus bit 0.
     */
    private void readNewGameDlg(View v) {
        int value;
        mCgThread.chessPrefs2=getSetCheckBoxVals(0,v,CheckboxLookup_NewgOpts,0);
        value = mCgThread.chessPrefs0&1;
        value|=((Spinner) v.findViewById(R.id.spin_plyrs)).getSelectedItemPosition()<<16;
        value|=((Spinner) v.findViewById(R.id.spin_hash)).getSelectedItemPosition()<<8;
        mCgThread.chessPrefs0 = value;
        value = mCgThread.chessPrefs1;
        Spinner s = (Spinner) v.findViewById(R.id.spin_lev);
        // spin_lev exists only in the level layout, so its presence tells which layout is showing.
        // Level mode replaces the low 7 bits and keeps the 0x80 time-control bit and all higher
        // bits.
        if (s!=null) value=value&~0x7f | s.getSelectedItemPosition(); // level mode
        else { // time-control mode
            // Time-control mode keeps the low byte, which holds the level and 0x80, and rebuilds
            // the 4-bit fields from bit 8 up. tc1M 3 and tc1T 5 with the rest 0 give 0x5300 plus
            // the low byte. createDialog unpacks with the same shifts.
            value &= 0xff;
            value |= ((Spinner) v.findViewById(R.id.spin_tc1M)).getSelectedItemPosition() << 8;
            value |= ((Spinner) v.findViewById(R.id.spin_tc1T)).getSelectedItemPosition() << 12;
            value |= ((Spinner) v.findViewById(R.id.spin_tc2M)).getSelectedItemPosition() << 16;
            value |= ((Spinner) v.findViewById(R.id.spin_tc2T)).getSelectedItemPosition() << 20;
            value |= ((Spinner) v.findViewById(R.id.spin_tcInc)).getSelectedItemPosition() << 24;
        }
        mCgThread.chessPrefs1 = value;
    }


// OPEN THE DIALOG  / DIALOG FRAGMENT SECTION

    private void removeDialogs_frag() {
        // Dismisses only the fragment tagged "dialog"; alerts use the "alert" tag and stay open.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev!=null) {
            DialogFragment df=(DialogFragment) prev;
            df.dismiss();
        }
    }

	private void showDialog_frag(int dlgId , int dlgInfo) { // makes fragment-dialog, negative id removes it
		if (dlgId < 0) removeDialogs_frag();
        else {
            // The old "dialog" fragment is removed in the same transaction that adds the new one,
            // so the new dialog replaces it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
                ft.remove(prev);
            // Create and show the dialog.
            Bundle initVals = new Bundle();
            // createDialog reads these keys back, and so do doDialogClick and backForDialogAdj
            // through the fragment's arguments.
            initVals.putInt("id", dlgId);
            initVals.putInt("dlgInfo", dlgInfo);
            DialogFragment newFragment = MyAlertDialogFragment.newInstance(initVals);
            newFragment.show(ft, "dialog");
        }
	}

	/**
	 * Builds the dialog for the id in initVals. Most cases fill an AlertDialog.Builder and set
	 * butPositiveId and butNegativeId, which are wired to doDialogClick after the switch.
	 * DLG_DISP_PREFS and DLG_BACKFORW return a plain Dialog early. Unknown ids, or a file chooser
	 * with nothing to list, return null.
	 */
	public Dialog createDialog( final Bundle initVals) {
		final int id=initVals.getInt("id"), dlgInfo=initVals.getInt("dlgInfo");
        Dialog dlgBf;
        AlertDialog.Builder b = new AlertDialog.Builder(this);
		// Zero means that button is not added after the switch.
		int butPositiveId=0,butNegativeId=0;
		// A custom view set here gets the id dialog_view after the switch, which is how
		// doDialogClick finds it again.
		View viewRl=null;
		switch(id){
		case cgThread.ALRT_TUTOR:
			b.setTitle(R.string.dlg_tutor).setMessage(R.string.dlg_tutq);
			butPositiveId=R.string.dlg_yes;
			butNegativeId=R.string.dlg_no;
			break;
		case cgThread.ALRT_PROMOTE:
			// Taps in the promotion list go to doDialogClick with whichButton set to the chosen
			// index.
			b.setTitle(R.string.promote).setItems(R.array.promTyp, new DialogInterface.OnClickListener(){
				@Override public void onClick( DialogInterface dialog, int whichButton ){
					CgActivity.this.doDialogClick(dialog,whichButton);
				}
			});
			break;
		case cgThread.ALRT_NEWG_PLAYWQ:
            butNegativeId = R.string.dlg_no;
            butPositiveId = R.string.dlg_yes;
            b.setTitle(R.string.menu_newg).setMessage(R.string.dlg_playW);
			break;
		case 4: { // about
			boolean proUnreg=false;
			String ver="?";
			try {
				// If the package cannot be found, the version shows as "?".
				ver=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
			}
			catch( PackageManager.NameNotFoundException e ) {}
			String regOrUnreg="";
			int res=R.string.app_name_full;
			// Bits 0x3000 pick the title. 0 gives the lite name. 0x2000 gives the pro name, with a
			// registered or unregistered note taken from bit 0x4000. Any other value gives the
			// full name.
			switch (mCgThread.ifaceInfo_g_status&0x3000) {
				case 0:
					res=R.string.app_name_lite;
					break;
				case 0x2000:
					res=R.string.app_name_pro;
					if ((mCgThread.ifaceInfo_g_status&0x4000)!=0) proUnreg=true;
					regOrUnreg=getString(proUnreg? R.string.unreg:R.string.reg);
					break;
				default:
					break;
			}
			// Copied into a final so the OK listener can read it; OK opens key-entry dialog 16
			// only in the unregistered pro case.
			final boolean proUnregFlag=proUnreg;
			b.setTitle(res)
				.setMessage(String.format(getString(R.string.aboutText),ver,regOrUnreg,
						" 2016 Northwind Apps Inc.\nwww.northwind-apps.example"))
				.setPositiveButton(R.string.dlg_ok,new DialogInterface.OnClickListener(){
				@Override public void onClick( DialogInterface dialog, int whichButton ){
					if (proUnregFlag) CgActivity.this.showDialog_frag(16,0);
			}});
			break;
		}
		case 5: // license key not valid
			b.setTitle(R.string.lkey_not_v);
			// The help text is formatted with gid(), and OK always leads on to key-entry dialog
			// 16.
			b.setMessage(String.format(getString(R.string.lkey_not_v_hlp),mCgThread.gid())).setPositiveButton(R.string.dlg_ok,new DialogInterface.OnClickListener(){
				@Override public void onClick( DialogInterface dialog, int whichButton ){
					CgActivity.this.showDialog_frag(16,0);
			}});
			break;
		case 6:
            // The title comes from getLiteFreeNag(0); OK has no listener and just closes the
            // dialog.
            b.setTitle(mCgThread.getLiteFreeNag(0));
            b.setMessage(R.string.to_inst_lev).setPositiveButton(R.string.dlg_ok, null);
            break;
		case cgThread.ALRT_BACKFOR_HLP:
            b.setTitle(R.string.menu_backfor).setMessage(R.string.backfor_hlp);
            b.setPositiveButton(R.string.dlg_ok, null);
            break;
		case cgThread.ALRT_DB_CORRUPTQ:
			b.setTitle(R.string.db_err);
			// pgnToDelete is shown above the delete question; Yes and No both go to doDialogClick.
			b.setMessage(mCgThread.pgnToDelete+"\n"+getString(R.string.db_delq));
			butNegativeId=R.string.dlg_no;
			butPositiveId=R.string.dlg_yes;
			break;
		case cgThread.ALRT_DB_DELETEQ:
			b.setTitle(R.string.db_delqq).setMessage( mCgThread.szDatabaseFile )
				.setPositiveButton(R.string.dlg_ok,new DialogInterface.OnClickListener(){
				@Override public void onClick( DialogInterface dialog, int whichButton ){
					// OK deletes through the thread and returns to the database dialog. No is
					// routed by doDialogClick to the same database dialog.
					mCgThread.dbDelete();
					CgActivity.this.showDialog_frag(cgThread.DLG_DATABASE,0);
			}});
			butNegativeId=R.string.dlg_no;
			break;
		case cgThread.ALRT_DB_OWRITEQ:
			b.setTitle(R.string.db_repgam).setMessage(R.string.db_repgamq);
			butPositiveId=R.string.dlg_yes;
			butNegativeId=R.string.dlg_no;
			break;
		case cgThread.ALRT_DB_DEL_GAMQ:
			b.setTitle(R.string.db_deleteq);
			butPositiveId=R.string.dlg_yes;
			butNegativeId=R.string.dlg_no;
            break;
        case cgThread.DLG_SU_OPTS:
            // dlgInfo packs the move number from bit 16 up, the spinEpf index in the low 4 bits,
            // and checkbox bits 16, 32, 64 and 128. doDialogClick packs the same layout on OK.
            viewRl = View.inflate(this, R.layout.dlg_su_opts, null);
            ((EditText) viewRl.findViewById(R.id.moven_edit)).setText(Integer.toString(dlgInfo >> 16));
            createSpinner(viewRl, R.id.spinEpf, R.array.epFiles,dlgInfo & 15,false);
			getSetCheckBoxVals(1,viewRl,CheckboxLookup_SuOpts,dlgInfo);
			b.setTitle(R.string.menu_setup);
			butPositiveId=R.string.dlg_ok;
            break;
        case cgThread.DLG_NEWG: {
            int gamePrefs=mCgThread.chessPrefs0;
			b.setTitle((gamePrefs&1)==1?R.string.menu_newg:R.string.menu_prefs);
			int tcDlgVal=mCgThread.chessPrefs1;
            // Bit 0x80 of chessPrefs1 selects the time-control layout. createSpinner skips
            // spinners the chosen layout lacks, so every spinner below can be passed to either
            // layout.
            viewRl = View.inflate(this, ((tcDlgVal&0x80)==0)? R.layout.dlg_newg:R.layout.dlg_newg_tc, null);
			// Each time-control field is a 4-bit index, e.g. chessPrefs1 0x5380 shows tc1M 3 and
			// tc1T 5 in the time layout.
			createSpinner(viewRl,R.id.spin_tc1M,R.array.tcMoves,(tcDlgVal>>8)&0xf,false);
			createSpinner(viewRl,R.id.spin_tc1T,R.array.tcTime,(tcDlgVal>>12)&0xf,false);
			createSpinner(viewRl,R.id.spin_tc2M,R.array.tcMoves,(tcDlgVal>>16)&0xf,false);
			createSpinner(viewRl,R.id.spin_tc2T,R.array.tcTime,(tcDlgVal>>20)&0xf,false);
			createSpinner(viewRl,R.id.spin_tcInc,R.array.tcIncrement,(tcDlgVal>>24)&0xf,false);
			createSpinner(viewRl,R.id.spin_lev,R.array.levels,tcDlgVal&0x7f,false);
			createSpinner(viewRl,R.id.spin_plyrs,R.array.players,(gamePrefs>>16)&3,false);
			createSpinner(viewRl,R.id.spin_hash,R.array.hashSize,(gamePrefs>>8)&15,false);
			final CheckBox tCb =((CheckBox)(viewRl.findViewById(R.id.cb_timec)));
			tCb.setChecked((tcDlgVal&0x80)!=0);
			getSetCheckBoxVals(1,viewRl,CheckboxLookup_NewgOpts,mCgThread.chessPrefs2);
			// switching time control rebuilds the dialog with the other layout
            tCb.setOnClickListener( new View.OnClickListener() {@Override public void onClick( final View v ){
				// The flip survives the readNewGameDlg call below, because both of its branches
				// keep bit 0x80. That call still sees the old layout, so it reads the controls
				// that are actually showing.
				mCgThread.chessPrefs1^=0x80;
				// Reads the current values from the checkbox's parent, so every control read by
				// readNewGameDlg must be inside that parent. Reopening DLG_NEWG replaces the
				// showing "dialog" fragment, and the other layout is chosen from the flipped 0x80
				// bit.
				readNewGameDlg((View) v.getParent());
				showDialog_frag(cgThread.DLG_NEWG,0);
			}});
			butPositiveId=R.string.dlg_ok;
			butNegativeId=R.string.dlg_cancel;
        break;
        }
		case cgThread.DLG_DISP_PREFS: {
            dlgBf = new Dialog(this);
            // A plain, non-dimming Dialog with no buttons: each spinner reports through
            // onItemSelected and each checkbox through onClick as soon as it changes.
            dlgBf.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dlgBf.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dOptsView = View.inflate(this, R.layout.dlg_disp_opts, null);
            dlgBf.setContentView(dOptsView);
            dOptsView.setId(R.id.dialog_view);
            // dlgInfo packs the colors index from bit 24, pSet in bits 16-19, bstyle in bits 8-9
            // and backg in bits 0-1.
            createSpinner(dOptsView, R.id.spin_bcol, R.array.colors, dlgInfo >> 24, true);
            createSpinner(dOptsView, R.id.spin_pset, R.array.pSet, (dlgInfo >> 16) & 0xf, true);
            createSpinner(dOptsView, R.id.spin_bstyle, R.array.bstyle, (dlgInfo >> 8) & 3, true);
            createSpinner(dOptsView, R.id.spin_backg, R.array.backg, dlgInfo & 3, true);
            createSpinner(dOptsView, R.id.spin_atype, R.array.analTyp, mCgThread.anal2Index(), true);
            getSetCheckBoxVals(2, dOptsView, CheckboxLookup_DisplayOpts, mCgThread.optionFlags);
            dlgBf.setCanceledOnTouchOutside(true);
            return dlgBf;
		}
		case cgThread.DLG_BACKFORW: { // sized according to the display
            dlgBf = new Dialog(this);
            dlgBf.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dlgBf.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams wlp =dlgBf.getWindow().getAttributes();
            dlgBf.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = View.inflate(this,R.layout.dlg_back_forw, null);
			dlgBf.setContentView(v);
            v.setId(R.id.dialog_view);
            dlgBf.setCanceledOnTouchOutside(true);
			DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
			// The width basis is the shorter screen side minus two menu buttons, capped at 2.2
			// inches through xdpi. For example, 1080 px minus 2x100 gives 880; with xdpi 320 the
			// cap is 704, so mwid is 704.
			int mwid=Math.min(dm.heightPixels,dm.widthPixels);
            mwid-=mCgThread.menuButSize<<1;
			if (mwid>dm.xdpi*2.2) mwid=(int)(dm.xdpi*2.2);
			int lbrd=mwid/50; // button spacing in landscape
            LinearLayout c=(LinearLayout)v;
            // Landscape stacks the buttons vertically at the right edge with lbrd margins;
            // portrait lines them up along the bottom.
            c.setOrientation((mCgThread.landscape)? LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
            c.setGravity((mCgThread.landscape)? (Gravity.RIGHT|Gravity.CENTER_VERTICAL):Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            wlp.gravity=(mCgThread.landscape)? (Gravity.RIGHT|Gravity.CENTER_VERTICAL):Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			for(int ii=0; ii<4 ;ii++) {
				Button but = (Button) (v.findViewById(forBackButLookup[ii]));
				// Each button is a quarter of mwid wide and a sixth high, with text at least
				// mwid/9 px; mwid 704 gives 176 by 117 px and 78 px text.
				but.setWidth(mwid/4);
				but.setHeight(mwid/6);
				if (but.getTextSize()<(mwid/9))
					but.setTextSize(TypedValue.COMPLEX_UNIT_PX, mwid/9);
				but.setOnClickListener(this); // buttons refer to onClick()
                LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)but.getLayoutParams();
                lp.bottomMargin=(mCgThread.landscape)? lbrd:0;
                lp.topMargin=(mCgThread.landscape)? lbrd:0;
                but.setLayoutParams(lp);
				but.setTextColor(getResources().getColorStateList(mCgThread.abLight?(R.color.txt_bf_btn_b):(R.color.txt_bf_btn_w)));
				// The first two buttons (back) need G_STATUS_STEP_BACK_OK; the last two (forward)
				// need G_STATUS_STEP_FORW_OK. backForDialogAdj applies the same rule.
				but.setEnabled(ii < 2 && (mCgThread.ifaceInfo_g_status&cgThread.G_STATUS_STEP_BACK_OK) != 0 || ii >= 2 && ((mCgThread.ifaceInfo_g_status&cgThread.G_STATUS_STEP_FORW_OK) != 0));
			}
			doingBackForDlg=true;
			final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                // menu key closes the dialog
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean keyUsed = false;
                    // Other keys return false, so the dialog handles them as usual.
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        removeDialogs_frag();
                        doingBackForDlg=false;
                        keyUsed = true;
                    }
                    return keyUsed;
                }
            };
            dlgBf.setOnKeyListener(keyListener);
			return dlgBf;
		}
		case 16: { // license key entry
			viewRl = View.inflate(this,R.layout.dlg_getlkey, null);
			EditText et=(EditText)viewRl.findViewById(R.id.lic_key);
			// The field starts with the stored licenseKey; doDialogClick passes what is typed to
			// lkeyEnterTest.
			et.setText(Integer.toString(mCgThread.licenseKey));
            ((TextView)viewRl.findViewById(R.id.dev_id)).setText(String.format(getString(R.string.devId),mCgThread.gid()));
            b.setTitle(R.string.unreg);
			butPositiveId=R.string.dlg_ok;
			butNegativeId=R.string.dlg_cancel;
			break;
		}
        case cgThread.DLG_PGN_PREVIEW_CLIP:
        case cgThread.DLG_PGN_PREVIEW_LOAD:
            viewRl = View.inflate(this, R.layout.dlg_pgn_preview, null);
            // The clip preview shows clipBdText as filled by MENU_PASTE; the load preview fetches
            // game dlgInfo from the database. Only the load preview gets the delete button, and
            // Cancel is a neutral button that also goes to doDialogClick.
            if (id == cgThread.DLG_PGN_PREVIEW_CLIP) ((TextView) viewRl.findViewById(R.id.pgnView)).setText(mCgThread.clipBdText);
            else ((TextView) viewRl.findViewById(R.id.pgnView)).setText(mCgThread.ifaceGetAsciiStringCDM(cgThread.IFgSCDM_pgnGetDbGame, dlgInfo, 0));
            butPositiveId=R.string.dlg_loadg;
            if (id==cgThread.DLG_PGN_PREVIEW_LOAD)
                butNegativeId=R.string.dlg_delg;
            b.setNeutralButton(R.string.dlg_cancel,new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int whichButton) {
                    CgActivity.this.doDialogClick(dialog, whichButton);
                }});
            break;
		case 19: // lite version
			viewRl = View.inflate(this,R.layout.dlg_lite, null);
			// The store button is handled in onClick under but_litMrk.
			viewRl.findViewById(R.id.but_litMrk).setOnClickListener(this);
			b.setTitle(R.string.app_name_lite );
			b.setNegativeButton(R.string.dlg_cancel, null);
			break;
		case cgThread.DLG_GAME_DETAILS:
        case cgThread.DLG_GAME_DETAILS_SAV: { // before saving to database
            viewRl = View.inflate(this, R.layout.dlg_gdetails, null);
            // header fields are separated by '\0', the result code follows the last one
            String pgn=mCgThread.ifaceGetAsciiStringCDM(cgThread.IFgSCDM_pgnGetHeaderTagVals,0,cgThread.PGN_ALL);
            // Fields are taken in pgnHeadLookup order, each ending at a '\0'. nxtId finally points
            // just past the last consumed '\0', at the result character. If a terminator is
            // missing, the loop stops with nxtId -1 and the result spinner keeps its default.
            int ii=0, nxtId=0;
            while (true) {
                int fieldId=pgnHeadLookup[ii++];
                if (fieldId==0) break;
                int strt=nxtId;
                nxtId=pgn.indexOf(0,strt);
                if (nxtId<0) break;
                EditText text=(EditText)(viewRl.findViewById(fieldId));
                text.setText(pgn.substring(strt,nxtId));
                nxtId+=1;
            }
            // doDialogClick stores the result as a char of index+32, so &3 restores the index:
            // index 2 is saved as char 34, and 34&3 gives 2.
            if (nxtId>0)
                createSpinner(viewRl, R.id.pgn_rslt, R.array.pgnResult, pgn.charAt(nxtId)&3, false);
            // Only the save variant shows the target database in the title.
            b.setTitle(id==cgThread.DLG_GAME_DETAILS? getString(R.string.menu_details):String.format(getString(R.string.db_saveTo),mCgThread.szDatabaseFile));
            butPositiveId=R.string.dlg_ok; butNegativeId=R.string.dlg_cancel;
            break;
        }
		case cgThread.DLG_DATABASE: {
			viewRl = View.inflate(this,R.layout.dlg_dbase, null);

			viewRl.findViewById(R.id.but_dbSel).setOnClickListener(this);
			viewRl.findViewById(R.id.but_dbLoad).setOnClickListener(this);
			viewRl.findViewById(R.id.but_dbLoadNx).setOnClickListener(this);
			viewRl.findViewById(R.id.but_dbSave).setOnClickListener(this);
			viewRl.findViewById(R.id.but_dbNew).setOnClickListener(this);
			viewRl.findViewById(R.id.but_dbDelete).setOnClickListener(this);
			viewRl.findViewById(R.id.but_dbRename).setOnClickListener(this);
			// Load is enabled only when the database holds at least one game; Load next follows
			// load_next_game(false).
			int agames = mCgThread.ifaceCommandPublic(cgThread.IFC_pgnGetDbFileGCount);
			int fsizek = mCgThread.ifaceCommandPublic(cgThread.IFC_pgnGetDbFileSize);
			TextView tx=(TextView)viewRl.findViewById(R.id.db_detail);
			tx.setText(String.format(getString(R.string.db_detail),mCgThread.szDatabaseFile,agames,fsizek));
	        viewRl.findViewById(R.id.but_dbLoad).setEnabled(agames>0);
	        viewRl.findViewById(R.id.but_dbLoadNx).setEnabled(mCgThread.load_next_game(false));
			b.setTitle(R.string.menu_dbase);
			break;
		}
		case cgThread.DLG_DB_LOAD: { // game list of the database
			// current game is preselected
			int lp=mCgThread.ifaceCommandPublic(cgThread.IFC_pgnGetDbFileLastLSV);
			// A negative last index preselects the first game.
			if (lp<0) lp=0;
			b.setTitle(mCgThread.szDatabaseFile);
			b.setSingleChoiceItems(new GameListAdapter(this),lp,new DialogInterface.OnClickListener(){
				@Override public void onClick( DialogInterface dialog, int whichButton ){
					CgActivity.this.doDialogClick(dialog,whichButton);
				}
			});
			break;
		}
		case cgThread.DLG_DB_FILE_CHOOSE: {
			final File esd = Environment.getExternalStorageDirectory();
			// With no storage directory or no .pgn files, a toast is shown and null is returned,
			// so no dialog appears.
			if (esd==null) {
				Toast.makeText(getApplicationContext(),R.string.db_err,Toast.LENGTH_LONG).show();
				return null;
			}
			final ArrayList<File> al = new ArrayList<File>();
			makePgnFileArray(al, esd, 0);
			int indx=al.size();
			if (indx==0) {
				Toast.makeText(getApplicationContext(),R.string.db_noFiles,Toast.LENGTH_LONG).show();
				return null;
			}
			// Searches from the end for the current database, and the loop stops at 0 when none
			// matches. With three files and the current one at index 1, indx goes 2, then 1, and
			// breaks.
			for(;--indx>0;){
				if (al.get(indx).getAbsolutePath().equalsIgnoreCase(mCgThread.szDatabaseFile))
					break; // preselect the current database, else the first one
			}
			b.setTitle(R.string.db_selDb);
			b.setSingleChoiceItems(new FileAdapter(this,al),indx,new DialogInterface.OnClickListener(){
				@Override public void onClick( DialogInterface dialog, int whichButton ){
                    // Choosing a file reopens the database dialog only when setNewPgnDatabase
                    // reports success.
                    if (mCgThread.setNewPgnDatabase(al.get(whichButton).getAbsolutePath()))
					    showDialog_frag(cgThread.DLG_DATABASE,0);
			}});
			butNegativeId=R.string.dlg_cancel;
			break;
		}
        case cgThread.DLG_DB_NEW:
        case cgThread.DLG_DB_RENAME: {
            viewRl = View.inflate(this, R.layout.dlg_db_new, null);

            String fname = "newDataBase";
            if (id == cgThread.DLG_DB_RENAME) {
                // Rename starts from the current file name without its folder and last four
                // characters, e.g. "/sd/games.pgn" gives "games".
                int lastIndex = mCgThread.szDatabaseFile.length() - 4;
                int ii=mCgThread.szDatabaseFile.lastIndexOf("/");
                fname = mCgThread.szDatabaseFile.substring(ii+1, lastIndex);
            }
            ((EditText) viewRl.findViewById(R.id.db_name)).setText(fname);
            b.setTitle(id == cgThread.DLG_DB_NEW ? getString(R.string.db_new) :
                    getString(R.string.db_rename) + " " + mCgThread.szDatabaseFile);
            butPositiveId = R.string.dlg_ok;
            butNegativeId = R.string.dlg_cancel;
            break;
        }
		default:
			return null;
		} // dialogtype end
		// Both generic buttons route to doDialogClick, which tells dialogs apart by the id in the
		// fragment arguments.
		if( butPositiveId!=0 ) b.setPositiveButton( butPositiveId, new DialogInterface.OnClickListener(){
            @Override public void onClick( DialogInterface dialog, int whichButton ) {
			CgActivity.this.doDialogClick(dialog,whichButton);
		}});
		if( butNegativeId!=0 ) b.setNegativeButton( butNegativeId, new DialogInterface.OnClickListener(){
            @Override public void onClick( DialogInterface dialog, int whichButton ){
			CgActivity.this.doDialogClick(dialog,whichButton);
		}});
		if( viewRl!=null ) {
			viewRl.setId(R.id.dialog_view);
			b.setView(viewRl);
		}
		dlgBf=b.create();
		return dlgBf;
	}

	/**
	 * Create a view using an array of spinner-elements (held in the string resource file) as contents.
	 * @param v: the parent view
	 * @param id: R-id of the spinner
	 * @param resArray: R-id of the string-list
	 * @param initVal:	position that should be initially selected;
	 * @param setListener: register this activity as selection listener
	 */
    private void createSpinner( final View v, int id, int resArray, int initVal, boolean setListener ){
        Spinner s = (Spinner)(v.findViewById(id));
        // Returns quietly when the layout lacks the spinner.
        if( s==null ) return;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, resArray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setSelection(initVal);
		if (setListener) s.setOnItemSelectedListener(this);
    }

	private void lkeyEnterTest(TextView et, boolean okPressed ) {
		// Text that is not a number counts as key 99999. Only OK tests the key: an unregistered
		// result shows alert 5, and any other result shows a success toast.
		int key = 99999;
		try {
			key = Integer.parseInt( et.getText().toString() );
		}
		catch( NumberFormatException e ) {}
		if( okPressed ) {
			if( mCgThread.isUnregisteredQ( key ) ) showAlert_frag( 5 );
			else Toast.makeText( getApplicationContext(), R.string.lkey_ok, Toast.LENGTH_LONG ).show();
		}
	}

    public void doDialogClick(DialogInterface dialog, int whichButton) {
        // The custom view is found through the dialog_view id that createDialog gave it. It is
        // null for dialogs without one, and only the cases that read controls use it.
        View v=((Dialog) dialog).findViewById(R.id.dialog_view);
        // The "alert" fragment is looked up before "dialog", so while both exist the click is
        // taken as the alert's. With neither, dlgId is 0.
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev==null){
            prev = getFragmentManager().findFragmentByTag("dialog");
        }
        int dlgId= (prev==null)? 0:prev.getArguments().getInt("id");

        switch (dlgId) {
            case cgThread.DLG_SU_OPTS:
                if (whichButton==DialogInterface.BUTTON_POSITIVE){
                    EditText et=(EditText)v.findViewById(R.id.moven_edit);
                    int mvnCastEp=0;
                    // Packs the move number at bit 16, the spinEpf index in the low bits, and the
                    // checkbox bits. "40" with index 2 and bits 32 and 64 gives 0x280062. A
                    // non-number counts as 0.
                    try{ mvnCastEp = Integer.parseInt( et.getText().toString() )<<16; }catch(NumberFormatException e){ mvnCastEp=0; }
                    mvnCastEp|=((Spinner) v.findViewById(R.id.spinEpf)).getSelectedItemPosition();
                    mvnCastEp|=getSetCheckBoxVals(0,v,CheckboxLookup_SuOpts,0);
                    mCgThread.setDlgItemId(cgThread.DLG_SU_OPTS,mvnCastEp);
                    break;
                }
                // otherwise the button is passed on like below
            case cgThread.ALRT_TUTOR:
            case cgThread.ALRT_PROMOTE:
            case cgThread.ALRT_NEWG_PLAYWQ:
            case cgThread.ALRT_DB_CORRUPTQ:
            case cgThread.ALRT_DB_OWRITEQ:
            case cgThread.ALRT_DB_DEL_GAMQ:
            case cgThread.DLG_PGN_PREVIEW_CLIP:
            case cgThread.DLG_PGN_PREVIEW_LOAD:
            case cgThread.DLG_DB_LOAD:
            {
                // These dialogs just report the button, or the chosen index for list dialogs, to
                // the thread.
                mCgThread.setDlgItemId(dlgId, whichButton);
                break;
            }
            case cgThread.ALRT_DB_DELETEQ:
                // Reached from the No button; OK has its own listener in createDialog.
                showDialog_frag(cgThread.DLG_DATABASE,0);
                break;
            case cgThread.DLG_DB_NEW:
            case cgThread.DLG_DB_RENAME:
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    String fname=((EditText)(v.findViewById(R.id.db_name))).getText().toString();
                    // The name is passed as typed, and the flag tells the thread whether to create
                    // a new database or rename the current one.
                    mCgThread.dbRenameOrNew(fname,dlgId==cgThread.DLG_DB_NEW);
                    showDialog_frag(cgThread.DLG_DATABASE,0);
                    break;
                }
            // DLG_DB_NEW and DLG_DB_RENAME fall into this case on any button but the positive one, so a
            // non-positive button does nothing there.
            case cgThread.DLG_NEWG:
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    readNewGameDlg(v);
                    // Only bits that differ between the dialog's checkboxes and optionFlags,
                    // within OPTS_IN_NEWGOPTS, are toggled. For example, chessPrefs2 0x1200 with optionFlags
                    // holding only 0x0100 of those bits gives 0x1300, and all three are toggled.
    				mCgThread.toggleOptionFlags((mCgThread.chessPrefs2^mCgThread.optionFlags)&OPTS_IN_NEWGOPTS);
                    mCgThread.setDlgItemId(cgThread.DLG_NEWG, 0);
                }
                break;
            case cgThread.DLG_BACKFORW:
                doingBackForDlg=false;
                break;
            case 16: {
                EditText et=(EditText)v.findViewById(R.id.lic_key);
                // Cancel still calls lkeyEnterTest, which then does nothing because okPressed is
                // false.
                lkeyEnterTest(et,whichButton==DialogInterface.BUTTON_POSITIVE);
                break;
            }
            case cgThread.DLG_GAME_DETAILS:
            case cgThread.DLG_GAME_DETAILS_SAV:
                if (whichButton==DialogInterface.BUTTON_POSITIVE){
                    // Rebuilds the string in the layout read when the dialog opened: each field
                    // followed by '\0', then the result as a char of index+32, then two '\0'.
                    int ii=0;
                    StringBuilder sb=new StringBuilder();
                    while (true) {
                        int fieldId=pgnHeadLookup[ii++];
                        if (fieldId==0) break;
                        sb.append(((EditText)(v.findViewById(fieldId))).getText()).append('\0');
                    }
                    ii=((Spinner)(v.findViewById (R.id.pgn_rslt))).getSelectedItemPosition();
                    sb.append((char)(ii+32)).append('\0').append('\0');
                    mCgThread.ifaceCommandAsciiString(cgThread.IFSCM_pgnSetHeaderTagVals,sb.toString(),cgThread.PGN_ALL);
                    // Only the save variant reports back to the thread; the plain details dialog
                    // just stores the tags.
                    if (dlgId==cgThread.DLG_GAME_DETAILS_SAV)
                        mCgThread.setDlgItemId(dlgId,0);
                    break;
                }
                if (dlgId==cgThread.DLG_GAME_DETAILS_SAV) // cancelled saving: back to the database dialog
                    showDialog_frag(cgThread.DLG_DATABASE,0);
                break;
            case cgThread.DLG_DB_FILE_CHOOSE:
                // Reached from Cancel of the file chooser; a file tap is handled by its own
                // listener.
                showDialog_frag(cgThread.DLG_DATABASE,0);
                break;
            default:
                break;
        }
    }

    //---- Section for MAIN- MENUS  ------------------------------------------

    private void prepareMenu( Menu menu ) {
	    // Any open back/forward dialog is dismissed before a menu shows.
	    backForDialogAdj( -1 );
	    // G_STATUS_SETUP selects the set-board menu. Each menu is rebuilt only when MENU_SU_DONE or
	    // MENU_HINT shows that the other kind is in place.
	    if( (mCgThread.ifaceInfo_g_status&cgThread.G_STATUS_SETUP)!=0 ) {
		    if( menu.findItem( cgThread.MENU_SU_DONE )==null ) { // set-board menu, created only once
			    menu.clear();
			    menu.add( 0, cgThread.MENU_SU_DONE, 0, R.string.dlg_ok );
			    menu.add( 0, cgThread.MENU_SU_ABORT, 0, R.string.dlg_cancel );
			    menu.add( 0, cgThread.MENU_SU_WTM, 0, R.string.msu_wtm );
			    menu.add( 0, cgThread.MENU_SU_CLRB, 0, R.string.msu_clrb );
			    menu.add( 0, cgThread.MENU_SU_NEWB, 0, R.string.msu_newb );
			    menu.add( 0, cgThread.MENU_BTURN, 0, R.string.menu_bturn );
		    }
		    MenuItem mi = menu.findItem( cgThread.MENU_SU_WTM );
		    mi.setCheckable( true );
		    // MENU_SU_WTM is checked while white is to move.
		    mi.setChecked( (mCgThread.ifaceInfo_g_status&cgThread.G_STATUS_BLACK_2MV)==0 );
		    mi.setIcon((mCgThread.ifaceInfo_g_status&cgThread.G_STATUS_BLACK_2MV)==0? android.R.drawable.checkbox_on_background:android.R.drawable.checkbox_off_background);
	    }
        else {
            if (menu.findItem(cgThread.MENU_HINT) == null) {
			menu.clear();
			menu.add( 0, cgThread.MENU_HINT, 0, R.string.menu_hint );
			menu.add( 0, cgThread.MENU_SWAPSIDES, 0, R.string.menu_swapsides );
			menu.add( 0, cgThread.MENU_DISP_PREFS, 0, R.string.menu_display );
			menu.add( 0, cgThread.MENU_NEXTB, 0, R.string.menu_nextb );
			menu.add( 0, cgThread.MENU_NEWG, 0, R.string.menu_newg );
			menu.add( 0, cgThread.MENU_PREFS, 0, R.string.menu_prefs );
			menu.add( 0, cgThread.MENU_BACKFOR, 0, R.string.menu_backfor );
			menu.add( 0, cgThread.MENU_SETUP, 0, R.string.menu_setup );
			menu.add( 0, cgThread.MENU_DBASE, 0, R.string.menu_dbase );
            SubMenu subm = menu.addSubMenu( 0, 0, 0, R.string.menu_clipb );
			subm.add( 0, cgThread.MENU_COPY, 0, R.string.menu_copy );
			subm.add( 0, cgThread.MENU_PASTE, 0, R.string.menu_paste );
			menu.add( 0, cgThread.MENU_GDETAILS, 0, R.string.menu_details );
			menu.add( 0, cgThread.MENU_ABOUT, 0, R.string.menu_about );
                // The help entry is left out when Build.MODEL starts with "AFT".
                if (!Build.MODEL.startsWith("AFT"))
                menu.add( 0, cgThread.MENU_HELP, 0, R.string.menu_help );
            }
            MenuItem mi = menu.findItem( cgThread.MENU_NEXTB );
            // MENU_NEXTB is shown only while next best is allowed.
            mi.setVisible((mCgThread.ifaceInfo_g_status&cgThread.G_STATUS_NEXTBEST_OK)!=0);
        }
	}


	private void showAlert_frag( int alertId ) {
		// An alert first closes the back/forward dialog, then shows under the "alert" tag, so any
		// other "dialog" fragment stays open beneath it.
		if (doingBackForDlg) {
			removeDialogs_frag();
			doingBackForDlg=false;
		}
		Bundle initVals = new Bundle();
		initVals.putInt("id",alertId);
		DialogFragment newFragment = MyAlertDialogFragment.newInstance(initVals);
		newFragment.show(getFragmentManager(), "alert");
	}
	/**
	 * Updates the back/forward dialog if it is showing.
	 * @param mode -1: dismiss it, 0: update the enabled state of its buttons
	 */
	private void backForDialogAdj( int mode ) {
		Fragment frag = getFragmentManager().findFragmentByTag("dialog");
		if(frag!=null){
			// Only the back/forward dialog is touched. Mode -1 dismisses it, mode 0
			// refreshes its buttons, other modes do nothing.
			if (frag.getArguments().getInt("id")!=cgThread.DLG_BACKFORW) return;
			if (mode==-1) { ((DialogFragment)frag).dismiss(); doingBackForDlg=false; }
			if (mode!=0) return;
			DialogFragment df = (DialogFragment)frag;
			Dialog d=df.getDialog();
			Window w = d.getWindow();
			for(int ii=0; ii<4 ;ii++) {
				Button but = (Button) (w.findViewById(forBackButLookup[ii]));
				but.setEnabled(ii < 2 && (mCgThread.ifaceInfo_g_status&cgThread.G_STATUS_STEP_BACK_OK)!=0 || ii >= 2 && ((mCgThread.ifaceInfo_g_status&cgThread.G_STATUS_STEP_FORW_OK)!=0));
			}
		}
	}

	private void rlMenuButton(){
		// Reached from the thread through ACT_MENU_BUT. It makes the menu button a visible square
		// of menuButSize px, with no padding and no focus.
		ImageButton ibut = (ImageButton) (findViewById(R.id.menuButton));
		if (ibut==null) return;
		ibut.setAdjustViewBounds(true);
		ViewGroup.LayoutParams params = ibut.getLayoutParams();
		params.height=params.width=mCgThread.menuButSize;
		ibut.setLayoutParams(params);
		ibut.setPadding(0,0,0,0);
        ibut.setVisibility( View.VISIBLE );
        ibut.setFocusable(false);
    }

    // collects .pgn files; large directories deeper than 3 levels stop the search of their siblings
    private boolean makePgnFileArray(final ArrayList<File> al,final File dir, int depth){
        // abortFlg stops the search from descending into further subdirectories of this directory,
        // while its files are still collected. A directory deeper than depth 3 with more than 100
        // entries sets it. Callers at depth 0-2 reset a child's true result, and deeper callers
        // keep it. For example, a 200-entry folder at depth 4 makes its depth-3 parent skip its
        // remaining subfolders.
        boolean abortFlg=false;
        File fList[]=dir.listFiles();
        if (fList==null) return abortFlg; // unreadable directory
        if (depth>3 && fList.length>100)  abortFlg=true;
        try{
            // Any exception while scanning ends this level early and returns the flag as it
            // stands; files already added stay in al.
            for (File ff : fList) {
                if( ff.isDirectory() ){ if (!abortFlg) {
                    abortFlg=makePgnFileArray(al,ff,depth+1); if (depth<3) abortFlg=false;
                }
                }
                else {
                    String fname = ff.getName().toLowerCase(Locale.US);
                    if (fname.endsWith(".pgn")) al.add(ff);
                }
            }
        } catch (Exception e){}
        return abortFlg;
    }
}
