/*
 * Shows a gallery's images as a two-column RecyclerView grid and opens Activity_Gallery at the
 * tapped image. newInstance packs the title and three arrays into the fragment arguments.
 * onCreateView reads them back, gives only the URLs to GalleryAdapter and passes all three on in
 * the click intent.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.galvadex.cex.adapter.GalleryAdapter;
import com.galvadex.cex.utils.ItemClickListener;

public class GalleryGridFragment extends Fragment {

    /**
     * Holds the fragment most recently built by newInstance and is replaced on every call.
     */
    private static GalleryGridFragment instance;

    private String[] imageUrls;
    private String[] imageIds;
    private boolean[] image360Flags;

    public GalleryGridFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title The title of the gallery.
     * @return A new instance of fragment GalleryGridFragment.
     */
    public static GalleryGridFragment newInstance(String title, String[] imageUrls, String[] imageIds, boolean[] image360Flags) {
        instance = new GalleryGridFragment();

        Bundle args = new Bundle();
        // The title is stored under 'param1', the key that both onCreateOptionsMenu and the click
        // handler read back.
        args.putString("param1", title);
        args.putStringArray("image_url", imageUrls);
        args.putStringArray("image_id", imageIds);
        args.putBooleanArray("image_360", image360Flags);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Disables the drawer indicator through the static toggle on Fragment_NavigationDrawer and
        // hides any open keyboard using this fragment's window token.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // After the menu is cleared no items are added, so only the title from 'param1' changes.
        actionBar.setTitle(getArguments().getString("param1"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gallery_grid, container, false);
        // The arrays are reread from the arguments on every view creation, so they survive the
        // system recreating the fragment.
        imageUrls = getArguments().getStringArray("image_url");
        imageIds = getArguments().getStringArray("image_id");
        image360Flags = getArguments().getBooleanArray("image_360");

        RecyclerView recList = (RecyclerView) view.findViewById(R.id.gallery_list);
        // A fixed size lets RecyclerView skip relaying out the grid itself when the adapter's
        // content changes.
        recList.setHasFixedSize(true);
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
        recList.setLayoutManager(llm);

        // The adapter receives only the URLs, so grid positions index imageUrls.
        GalleryAdapter adapter = new GalleryAdapter(getActivity(),imageUrls);
        recList.setAdapter(adapter);

        adapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Mode 1 and the tapped position tell Activity_Gallery where to start. imageIds
                // and image360Flags are passed unchanged and line up with that position only if
                // the caller ordered them like imageUrls. A title of 'Museum' is shown as
                // 'Museum's Gallery'.
                Intent intent = new Intent(getActivity(), Activity_Gallery.class);
                intent.putExtra("mode", 1);
                intent.putExtra("position", position);
                intent.putExtra("title",getArguments().getString("param1")+"'s Gallery");
                intent.putExtra("image_url", imageUrls);
                intent.putExtra("image_id", imageIds);
                intent.putExtra("image_360", image360Flags);
                startActivity(intent);
            }
        });

        return view;
    }
}
