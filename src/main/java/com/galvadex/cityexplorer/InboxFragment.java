/*
 * Loads the signed-in user's inbox from the server into a list and opens a message dialog for a
 * tapped row. onCreateView reads the stored user, builds a request with tag and user id, and
 * starts InboxLoadTask. The task shows a loading dialog, posts the request off the main thread and
 * sorts the reply by its "code" field. On success it fills itemList with a PushInboxAdapter over
 * the parsed messages; otherwise it shows an error dialog. A row tap passes its FeedMessage to
 * showPushDialog, which can open a PromotionDetailsFragment over this screen.
 */
package com.galvadex.cityexplorer;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.cex.adapter.PushInboxAdapter;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.model.FeedMessage;
import com.galvadex.cex.model.RegistrationForm;
import com.galvadex.cex.utils.ApiClient;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment {
	

	private static InboxFragment instance;
	private LoginDao session;
	private Context context;
	private ListView itemList;

	
    /**
     * Stores the title in the arguments bundle rather than a field, so it survives fragment
     * recreation; onCreateOptionsMenu reads it back for the action bar.
     */
    public static InboxFragment newInstance(String title) {
        
		instance = new InboxFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        instance.setArguments(args);

        return instance;
    }

    
    /**
     * The Android framework calls onPreExecute, then doInBackground on a worker thread, then
     * onPostExecute on the main thread. The dialog fields set in the first step are therefore in
     * place when the last step runs.
     */
    private class InboxLoadTask extends AsyncTask<Void, Void, Integer> {
        
        /**
         * Result codes are passed only from doInBackground to the switch in onPostExecute, so
         * their values just need to be distinct.
         */
        private final int NO_CONNECTION = 0;
        private final int SERVER_ERROR = 1;
        private final int INVALID_RESPONSE = 2;
        private final int SUCCESS = 3;
        
        private Context context;
        private ApiClient api;
        private FragmentManager fragmentManager;
        private LoadingDialog loadingDialog;
        private MessageDialogFragment errorDialog;
        
        private JSONObject request;
        /**
         * Written on the worker thread and read in onPostExecute only for SUCCESS, where it is
         * re-parsed by Gson.
         */
        JSONObject response;
        private String errorMessage;
        
        public InboxLoadTask(Context context, JSONObject request) {
            this.context = context;
            this.request = request;
            // Calls getActivity, so the task must be built while the fragment is attached; the
            // captured manager is later used for both dialogs.
            fragmentManager = getActivity().getSupportFragmentManager();
        }
        
        /**
         * Sorts the reply. An empty JSON object gives NO_CONNECTION, code 100 gives SUCCESS, and
         * any code of 200 or more gives SERVER_ERROR. Any other code, e.g. 150, gives
         * INVALID_RESPONSE. A missing "code" or "msg" key throws JSONException, which also ends as
         * INVALID_RESPONSE.
         */
        protected Integer doInBackground(Void... params) {
           
        	api = new ApiClient(context);
            
            try {
                response = api.post(request);
                if (response.length() == 0) return NO_CONNECTION;
                if (response.getInt("code") == 100) return SUCCESS;
                if (response.getInt("code") >= 200) {
                    // The server's own text becomes the error dialog message.
                    errorMessage = response.getString("msg");
                    return SERVER_ERROR;
                }
                return INVALID_RESPONSE;
                
            } catch (IOException e) {
                return NO_CONNECTION;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSONException, which is logged above.
            return INVALID_RESPONSE;
        }
        
       
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (!isAdded()) return; // the screen went with its activity (recreated); nothing here to update
            // The state-loss variant lets the dismissal go through even if the activity has
            // already saved its state.
            loadingDialog.dismissAllowingStateLoss();
            
            String message = "";
            
            switch (result) {
                case NO_CONNECTION:
                    message = "No Connection";
                    break;
                case SERVER_ERROR:
                    message = errorMessage;
                    break;
                case INVALID_RESPONSE:
                    message = "Invalid Response";
                    break;
                case SUCCESS:
                    
                    GsonBuilder b=new GsonBuilder();
           		 	Gson gson=b.create();
            		// Only the "inbox_list" array is mapped (via the SerializedName on
            		// InboxResponse.items); other reply fields are ignored.
            		InboxResponse res=gson.fromJson(response.toString(), InboxResponse.class);
            		
            		PushInboxAdapter adapter = new PushInboxAdapter(getActivity(), res.getItems());
            		itemList.setAdapter(adapter);
                    // Returns early so the error dialog below is shown only for the three failure
                    // codes.
                    return;
            }
            
            errorDialog = MessageDialogFragment.newInstance("ERROR", message);
            // Added as a tagged fragment with commitAllowingStateLoss, so it cannot throw if state
            // was saved while the request ran.
            fragmentManager.beginTransaction().add(errorDialog, "error").commitAllowingStateLoss();
        }
        
       
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the worker thread starts; every path through onPostExecute that passes
            // the isAdded check dismisses it.
            loadingDialog = LoadingDialog.newInstance(null, "Retrieving...");
            loadingDialog.show(fragmentManager, "loading");
        }
    }
    
    /**
     * Gson target for the success reply. It must stay a plain class whose field name matches the
     * SerializedName key.
     */
    class InboxResponse
    {
    	@SerializedName("inbox_list")
    	ArrayList<FeedMessage> items;

		public ArrayList<FeedMessage> getItems() {
			return items;
		}
    }
    
     
    /**
     * Builds a non-cancelable dialog for one inbox message. With both pid and pushCDTId present it
     * offers Dismiss and Show; otherwise it offers a single Ok.
     */
    private void showPushDialog(FeedMessage item)
    {
    	String title = item.getTitle();
    	String msg = item.getMessage();
    	msg += "\n\n"+item.getDate();
    	
    	final String pid = item.getPid();
    	final String pushCDTId = item.getPushCDTId();
    	
    	final String imgUrl = item.getImageUrl();
    	// Because the date is appended above, msg holds at least the two newline characters at
    	// this point.
    	if(msg.length()>0)
    	{
    		final Dialog dialog = new Dialog(getActivity());
    		dialog.setContentView(R.layout.custom_push_dialog);
    		// Not cancelable, so the dialog closes only through one of its buttons.
    		dialog.setCancelable(false);
    		dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
    		TextView tv_title = (TextView) dialog
    				.findViewById(R.id.push_dialog_title);
    		TextView tv_msg = (TextView) dialog.findViewById(R.id.push_dialog_msg);
    		// An empty title falls back to the app_name string.
    		tv_title.setText(title.equals("") ? getResources().getString(
    				R.string.app_name) : title);
    		tv_msg.setText(msg);

    		Button btn_left = (Button) dialog.findViewById(R.id.push_dialog_btn1);
    		Button btn_right = (Button) dialog.findViewById(R.id.push_dialog_btn2);
    		
    		// The image is loaded only for a non-empty URL; Picasso fetches it asynchronously into
    		// the ImageView.
    		if(!imgUrl.equals(""))
    		{
    			ImageView img = (ImageView) dialog.findViewById(R.id.push_dialog_img);
    			
    			Picasso.with(getActivity()).load(imgUrl).into(img);
    			
    		}
    		// Both ids are needed to build PromotionDetailsFragment.newInstanceForItem, so Show is
    		// offered only when both are non-empty.
    		if(pid.length()>0 && pushCDTId.length()>0)
    		{
    			btn_left.setText("Dismiss");
    			btn_left.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});

    			btn_right.setText("Show");
    			btn_right.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    				    	
    				    	PromotionDetailsFragment promoFrag = PromotionDetailsFragment
    				    			.newInstanceForItem("Detail", pushCDTId, pid);

    				    	// Hides this fragment instead of replacing it and adds the step to the
    				    	// back stack. Back then returns to this list with its loaded adapter
    				    	// intact, without a new request.
    				    	getActivity().getSupportFragmentManager().beginTransaction().hide(InboxFragment.this)
    				    			.addToBackStack("Home")
    				    			.add(R.id.container, promoFrag, "Mobile Voucher")
    				    			.commit();
    						
    						Log.i("test1", "success id : " + pid);
    				}
    			});
    	
    			
    		}
    		else
    		{
    			// The left button is removed, leaving the right one as the only way to close the
    			// dialog.
    			btn_left.setVisibility(View.GONE);
    			btn_right.setText("Ok");
    			btn_right.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});

    		}
    	
    		dialog.show();
    	}
    }
    
	/**
	 * Runs after onCreateView, so getView is non-null for the keyboard call below.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//set the drawer indicator to arrow type
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
		setHasOptionsMenu(true);
		
		//hide the keyboard when this screen is presented
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(this.getView().getWindowToken(),0);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Drops any items left by earlier screens, so only the title set below remains.
		menu.clear();
		(((AppCompatActivity) this.getActivity()).getSupportActionBar())
				.setDisplayShowTitleEnabled(true);
		(((AppCompatActivity) getActivity()).getSupportActionBar())
				.setTitle(getArguments().getString("title"));
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container,
                false);
        // Kept for LoginDao's database lookup just below.
        context = inflater.getContext();
        itemList = (ListView) rootView
				.findViewById(R.id.fragment_inbox_itemlist);
        
        session = new LoginDao(Activity_Base.getDatabase(context));
		RegistrationForm profile = session.getUser();
		
		
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The cast relies on the adapter set in onPostExecute holding FeedMessage items.
				Adapter adapter = parent.getAdapter();

		
				FeedMessage item = (FeedMessage) adapter.getItem(position);

				showPushDialog(item);

			}
		});
		
		
        // The request is built and sent each time the view is created. Returning from
        // PromotionDetailsFragment does not trigger it, because that path only hides this
        // fragment.
        JSONObject inbox_request = new JSONObject();
		
        
		try {
		
			// The "inbox_list" tag selects the list request; the reply carries the same name as
			// its array key.
			inbox_request.put("tag", "inbox_list");
			inbox_request.put("user_id", profile.getUserId());
			
			InboxLoadTask task = new InboxLoadTask(getActivity(), inbox_request);
			task.execute();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return rootView;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// hide the keyboard when user presses a menu item using touch
		InputMethodManager manager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

		// The home (up) button acts as Back. Returning true marks the item as handled; any other
		// item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			
			getActivity().onBackPressed();

		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;

	}
	    
}
