/*
 * Shows an indeterminate progress dialog that the user cannot dismiss. The optional title and
 * message travel in the fragment arguments, so create it with newInstance, which also lets them
 * survive recreation.
 */
package com.galvadex.cex.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class LoadingDialog extends DialogFragment {
	 public static LoadingDialog newInstance(String title, String message) {
		LoadingDialog frag = new LoadingDialog();
	    Bundle args = new Bundle();
	    args.putString("title", title);
	    args.putString("message", message);
	    frag.setArguments(args);
	    return frag;
	  }
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A copy restored with its screen has no task left to close it, so it shows nothing.
	    if (savedInstanceState != null) {
	    	setShowsDialog(false);
	    }
	  }
	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    ProgressDialog dialog = new ProgressDialog(getActivity());
	    // A null title or message leaves the ProgressDialog's default in place.
	    if (getArguments().getString("title") != null) {
	    	dialog.setTitle(getArguments().getString("title"));
	    }
	    if (getArguments().getString("message") != null) {
	    	dialog.setMessage(getArguments().getString("message"));
	    }
	    dialog.setIndeterminate(true);
	    // Disable cancelling by back button or outside touches
	    setCancelable(false);
	    return dialog;
	  }
}
