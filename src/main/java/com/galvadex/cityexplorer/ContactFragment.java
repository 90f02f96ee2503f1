/*
 * Inflates the contact layout and wires its call row so that a tap hands a fixed number to the
 * dialer, or shows a toast when no app can dial.
 */
package com.galvadex.cityexplorer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * The "Info" page of About Us: the app's contact details. Tapping the call-us number opens the
 * dialer with it.
 */
public class ContactFragment extends Fragment {

	public ContactFragment() {
	}

	public static ContactFragment newInstance(String title) {
		ContactFragment fragment = new ContactFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact, container, false);

		view.findViewById(R.id.fragment_contact_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in, so the user still
				// places the call and no call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:1700000000"));
				// resolveActivity returns null when no installed app handles dialing, and
				// startActivity would then throw ActivityNotFoundException.
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), "Your device does not support this feature", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}
}
