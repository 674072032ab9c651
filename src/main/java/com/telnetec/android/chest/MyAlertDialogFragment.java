/*
 * Shows a dialog built by the hosting CgActivity from the fragment's arguments and reports its
 * cancellation back to that activity, so attaching it to any other activity makes the casts fail.
 */
package com.telnetec.android.chest;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MyAlertDialogFragment extends DialogFragment 
{

	public static MyAlertDialogFragment newInstance(Bundle initVals) 
	{
		MyAlertDialogFragment frag = new MyAlertDialogFragment();
		frag.setArguments(initVals);
		return frag;
	}
	
	/**
	 * Cancellation reaches the activity as a neutral-button click.
	 */
	public void onCancel(DialogInterface dialog) 
	{
    	((CgActivity) getActivity()).doDialogClick(dialog, DialogInterface.BUTTON_NEUTRAL);
    }
	
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		return ((CgActivity) getActivity()).createDialog(getArguments());
	}
}
