/*
 * Shows a non-cancelable alert with an optional title and message and one OK button that closes
 * it. The text travels in the fragment arguments, so it survives the fragment being recreated.
 */
package com.galvadex.cex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

	public static MessageDialogFragment newInstance(String title, String message) {
		MessageDialogFragment frag = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null title or message passed to newInstance leaves that part off the dialog.
		if (getArguments().get("title") != null) {
			String title = getArguments().getString("title");
			builder.setTitle(title);
		}

		if (getArguments().get("message") != null) {
			String message = getArguments().getString("message");
			builder.setMessage(message);
		}

		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Back presses and touches outside do not close it; only OK does.
		this.setCancelable(false);
		return builder.create();
	}
}
