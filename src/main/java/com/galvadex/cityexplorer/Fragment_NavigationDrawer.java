/*
 * Builds the drawer list with a header row, and sends every row tap to selectItem. selectItem
 * records the position, highlights the row through SubMenuAdapter's static field, closes the
 * drawer and tells the hosting activity through NavigationDrawerCallbacks. The activity must
 * implement that interface and call setUp after this fragment's view exists, because setUp ends in
 * selectItem, which uses the adapter made in onCreateView. The header shows the points saved in
 * SettingsStore, which are redrawn on setUserPoints and each time the drawer opens.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.cex.adapter.SubMenuAdapter;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.QuantityItem;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The drawer: a header row with the user's picture and points that opens the account screen,
 * then the R.array.drawer_menu rows. Its state is static, so any screen can select a row or close
 * the drawer without holding the fragment.
 */
public class Fragment_NavigationDrawer extends Fragment {

	/**
	 * Implemented by the hosting activity, which receives positions with the same meaning as
	 * selectedPosition.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Top-level screens turn its indicator on to show the drawer icon. Screens that turn it off
	 * get a back arrow, whose taps setUp routes to onBackPressed.
	 */
	public static ActionBarDrawerToggle drawerToggle;
	/**
	 * -2 Home, -1 the account screen, 0 and up the drawer rows. The splash sets it before
	 * Activity_Base starts, and setUp opens the screen it names.
	 */
	public static int selectedPosition = -2;
	/**
	 * The picture shown in the header and on the dashboard; null shows the default picture.
	 */
	static Uri profilePicture;

	/**
	 * The static fields below are filled by onAttach, onCreateView and setUp. The static methods
	 * use them without null checks, so those three must run first.
	 */
	private static NavigationDrawerCallbacks callbacks;
	private static DrawerLayout drawerLayout;
	private static View fragmentContainerView;
	private static SubMenuAdapter menuAdapter;
	private static ImageView pictureView;
	private static TextView pointsView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the hosting activity does not implement
		// NavigationDrawerCallbacks.
		callbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		// The header is inflated against the list for its layout params but not attached, since
		// addHeaderView adds it. It is added before setAdapter, which older Android versions
		// require for header views.
		View header = inflater.inflate(R.layout.navigation_drawer_header, listView, false);
		pictureView = (ImageView) header.findViewById(R.id.navigation_drawer_picture);
		pointsView = (TextView) header.findViewById(R.id.navigation_drawer_points);
		listView.addHeaderView(header);

		String[] names = getResources().getStringArray(R.array.drawer_menu);
		TypedArray icons = getResources().obtainTypedArray(R.array.drawer_menu_icon);
		List<QuantityItem> items = new ArrayList<QuantityItem>();
		for (int i = 0; i < names.length; i++) {
			QuantityItem item = new QuantityItem();
			item.setName(names[i]);
			item.setLimit(icons.getResourceId(i, 0));
			item.setQuantity(icons.getResourceId(i, 0));
			items.add(item);
		}
		icons.recycle();

		menuAdapter = new SubMenuAdapter(getActivity(), R.layout.list_navigation_drawer, R.id.list_navigation_drawer_label, items);
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header is list row 0, so it selects -1 (the account) and drawer row n is
				// list row n + 1.
				selectItem(position - 1);
			}
		});
		return listView;
	}

	/**
	 * Binds the drawer to the activity's layout and toolbar, then opens the screen that
	 * selectedPosition names.
	 */
	public void setUp(int fragmentId, DrawerLayout layout, Toolbar toolbar) {
		// The drawer fragment's own view in the activity layout, the one that isDrawerOpen and
		// closeDrawer act on.
		fragmentContainerView = getActivity().findViewById(fragmentId);
		drawerLayout = layout;

		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// The points are read again on every opening, so a balance changed on another
				// screen shows up.
				showUserPoints(drawerView.getContext());
			}
		};
		// With the indicator off, the toolbar's arrow comes here instead of opening the drawer.
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		drawerLayout.addDrawerListener(drawerToggle);

		File pictureFile = ImageUtils.getFile(getActivity(), 2, null, null, null);
		// A picture file that does not exist yet makes the header show the default picture.
		setProfilePicture(Uri.fromFile(pictureFile), !pictureFile.exists());
		showUserPoints(getActivity());

		// With the default -2, the app opens on Home.
		selectItem(selectedPosition);
	}

	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}

	public static void selectItem(int position) {
		selectedPosition = position;
		SubMenuAdapter.selectedPosition = position;
		// Redraws the rows so the highlight moves to the new position.
		menuAdapter.notifyDataSetChanged();
		closeDrawer();
		// The callback comes last, after the highlight and drawer state are already updated.
		callbacks.onNavigationDrawerItemSelected(position);
	}

	public static boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	public static void closeDrawer() {
		drawerLayout.closeDrawer(fragmentContainerView);
	}

	public static void setProfilePicture(Uri picture, boolean isDefault) {
		profilePicture = isDefault ? null : picture;
		showProfilePicture(pictureView);
	}

	/**
	 * The default picture is set first, so the same Uri is read again after its file changed.
	 */
	static void showProfilePicture(ImageView imageView) {
		imageView.setImageResource(R.drawable.default_pic);
		if (profilePicture != null) {
			imageView.setImageURI(profilePicture);
		}
	}

	public static void setUserPoints(Context context, String points) {
		// The points are stored first, and the header then reads them back from the store.
		SettingsStore.setUserPoint(context, points);
		showUserPoints(context);
	}

	private static void showUserPoints(Context context) {
		// With no stored user the header says "Login", and tapping it selects -1, the account
		// screen.
		if (new LoginDao(Activity_Base.getDatabase(context)).hasUser()) {
			pointsView.setText(SettingsStore.getUserPoint(context) + " Points");
		} else {
			pointsView.setText("Login");
		}
	}
}
