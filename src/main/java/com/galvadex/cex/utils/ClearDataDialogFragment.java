/*
 * Asks the user to confirm clearing the app's data. On OK, a background task empties the branch,
 * promotion-location and promotion tables and deletes several ImageUtils image folders; the login
 * table is not touched. The context given to newInstance is kept in a static field and used for
 * the folders and the final toast, so newInstance must be called before the dialog is shown. A
 * LoadingDialog covers the work from onPreExecute until onPostExecute.
 */
package com.galvadex.cex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.galvadex.cityexplorer.Activity_Base;
import com.galvadex.cex.database.BranchDao;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.database.PromoGpsDao;

import java.io.File;

public class ClearDataDialogFragment extends DialogFragment {

	/**
	 * Static, so it is shared by every instance and the last newInstance call wins. A fragment the
	 * system recreates still sees the value from that last call.
	 */
	private static Context appContext;

	public static ClearDataDialogFragment newInstance(Context context) {
		ClearDataDialogFragment frag = new ClearDataDialogFragment();

		appContext = context;
		return frag;
	}

	@NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Are you sure you want to clear all the application data?");

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The AlertDialog closes itself after this click, so the loading dialog and the
                // toast are the only feedback while the task runs.
                new ClearDataTask().execute();
            }
        });

		// Back presses and touches outside the dialog do not close it; the user must pick a
		// button.
		this.setCancelable(false);
		return builder.create();
	}

	private class ClearDataTask extends AsyncTask<Void, Void, Void> {
		private LoadingDialog progressDialog;


        /**
         * Walks depth-first and deletes children before their parent, because File.delete fails on
         * a non-empty directory. The result reflects only the top-level delete; failures on
         * children are ignored.
         */
        private boolean deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory != null && fileOrDirectory.isDirectory())
                for (String child : fileOrDirectory.list())
                    deleteRecursive(new File(fileOrDirectory, child));

            return fileOrDirectory.delete();
        }

        /**
         * Runs on the background thread from doInBackground. Each DAO is built on the database
         * that Activity_Base.getDatabase returns for the fragment's activity.
         */
        protected Void clearAllData(Void... params) {

            BranchDao branchDao = new BranchDao(
                    Activity_Base.getDatabase(getActivity()));
            branchDao.deleteAll();

            PromoGpsDao promoGpsDao = new PromoGpsDao(
                    Activity_Base.getDatabase(getActivity()));
            promoGpsDao.deleteAll();

            PromoDao promoDao = new PromoDao(
                    Activity_Base.getDatabase(getActivity()));
            promoDao.deleteAll();

            // image folders are deleted; folder 2 is kept while a user is logged in
            if(!new LoginDao(Activity_Base.getDatabase(getActivity())).hasUser())
            {
                File galleryImageDir = ImageUtils.getDirectory(appContext, 2);

                deleteRecursive(galleryImageDir);
            }

            File itemImageDir = ImageUtils.getDirectory(appContext, 1);

            deleteRecursive(itemImageDir);

            File receiptImageDir = ImageUtils.getDirectory(appContext, 0);

            deleteRecursive(receiptImageDir);

            File nricImageDir = ImageUtils.getDirectory(appContext, 5);

            deleteRecursive(nricImageDir);

            return null;

        }

		/**
		 * Reached through onPostExecute, so it runs on the main thread, where dismissing the
		 * dialog and showing a Toast are allowed.
		 */
		protected void onClearFinished(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			Toast.makeText(appContext, "Successfully clear Data", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Void... params) {

            return clearAllData(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onClearFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created here, before doInBackground starts, so progressDialog is already set when
			// onClearFinished dismisses it.
			progressDialog = LoadingDialog.newInstance(null, "Loading...");
			progressDialog.show(getActivity().getSupportFragmentManager(), "loading");
		}
	}

}
