/*
 * Lists the user's vouchers and opens VoucherDetailFragment for a tapped one. The list and its
 * adapter live in static fields, so setVouchers can replace the data without a reference to the
 * fragment; the balance refresh after a redemption calls it. onCreateView builds the adapter that
 * setVouchers later updates, so it must run first.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import galvadex.custom.loadmore.LoadMoreListView;

import com.galvadex.cex.adapter.VoucherAdapter;
import com.galvadex.cex.model.Voucher;

import java.util.ArrayList;
import java.util.List;

public class VoucherListFragment extends Fragment {

    private static VoucherListFragment instance;
    private static VoucherAdapter adapter;
    /**
     * Shared by the adapter and the item click handler, so a tapped position indexes the same list
     * the adapter shows.
     */
    private static List<Voucher> vouchers;
    private LoadMoreListView listView;
    public final String tag=this.getClass().toString();
    SwipeRefreshLayout swipeRefresh;


    public static Fragment newInstance(String title, List<Voucher> vouchers){
        instance=new VoucherListFragment();
        VoucherListFragment.vouchers=vouchers;

        Bundle args=new Bundle();
        args.putString("title", title);
        instance.setArguments(args);
        return instance;

    }

    public static VoucherListFragment getInstance(){
        return instance;
    }

    /**
     * Requires onCreateView to have run first, since it calls the adapter created there. Both the
     * static list and the adapter's data are replaced, which keeps clicks aligned with rows.
     */
    public static void setVouchers(List<Voucher> vouchers){
        VoucherListFragment.vouchers=vouchers;
        adapter.setVouchers(vouchers);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        ActionBar actionBar=((AppCompatActivity)this.getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString("title"));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_login_profile_voucher, container, false);
        swipeRefresh=(SwipeRefreshLayout)view.findViewById(R.id.fragment_login_profile_voucher_swipe);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
        // Pulling to refresh only stops the spinner; the list changes only through setVouchers.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
            }
        });


        final TextView noItem=(TextView)view.findViewById(R.id.menu_voucher_no_item);
        // A null or empty list shows the no-vouchers message above the list.
        if(vouchers==null || vouchers.size()<=0){
            noItem.setText("No vouchers available.");
            noItem.setVisibility(View.VISIBLE);
        }

        // an empty list gets its adapter too, which setVouchers refreshes
        adapter=new VoucherAdapter(inflater.getContext(),vouchers==null ? new ArrayList<Voucher>() : vouchers);
        listView=(LoadMoreListView)view.findViewById(R.id.menu_voucher_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Hides this list rather than replacing it, and adds the detail on the back stack,
                // so back shows the list again as it was. The fade animations play in both
                // directions.
                FragmentManager fm=getActivity().getSupportFragmentManager();
                fm.beginTransaction().setCustomAnimations(R.anim.fade_in,R.anim.fade_out,R.anim.fade_in,R.anim.fade_out).hide(VoucherListFragment.this).addToBackStack("My Deals / Voucher")
                        .add(R.id.container, VoucherDetailFragment.newInstance(vouchers.get(pos)),"Voucher Detail").commit();
            }
        });
        return view;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        switch(item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }


}
