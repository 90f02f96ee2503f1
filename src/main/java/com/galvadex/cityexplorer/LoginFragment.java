/*
 * Shows a login screen where the user signs in with a card number, IC number or other id plus a
 * password, or through an open Facebook session, and posts the resulting JSON to the server on a
 * background LoginTask. The static context, fragmentManager, dialog and loginTask fields are
 * shared by fragment instances, the Facebook callback and the task, so onCreateView must run
 * before either login path can start. The submit button and the Facebook path start a task only
 * when none is running. The task's result then saves the user and opens the dashboard, opens a
 * registration dialog that resubmits the same JSON with extra fields, or shows an error dialog.
 */
package com.galvadex.cityexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.cex.model.FilterOption;
import com.galvadex.cex.model.Product;
import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.utils.ApiClient;
import com.galvadex.cex.utils.AppUtils;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.LoadingDialog;
import com.galvadex.cex.utils.MessageDialogFragment;
import com.galvadex.cex.utils.SettingsStore;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.facebook.Request;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	/**
	 * Set by newInstance and returned by getInstance, so it always refers to the most recently
	 * created instance.
	 */
	private static LoginFragment currentInstance;
	
	/**
	 * Read once in onCreateView to show or hide the skip link, and reset to false in onStop, so a
	 * caller must set it again before each showing.
	 */
	public static Boolean showSkipButton = false;

	/**
	 * Replaced with the hosting activity in every onCreateView; kept static so the static callback
	 * and LoginTask can reach the current screen.
	 */
	private static Context context;
	private static FragmentManager fragmentManager;
	/**
	 * Holds the registration dialog so both of its button listeners can dismiss it.
	 */
	private static AlertDialog dialog;
	/**
	 * Shared guard for both login paths: null or FINISHED means a new task may be started.
	 */
	private static LoginTask loginTask = null;
	private static boolean pendingFlag = false;

    /**
     * Forwards session changes only once fragmentManager is set, because the login path ends in a
     * task that shows dialogs through that manager.
     */
    public static com.facebook.Session.StatusCallback sessionCallback = new com.facebook.Session.StatusCallback() {
        @Override
        public void call(com.facebook.Session session, com.facebook.SessionState state, Exception exception) {
			if (fragmentManager != null) {
            	onSessionStateChange(session, state, exception);
            }
        }
    };

	public static Fragment getInstance() {
		return currentInstance;
	}

	public static LoginFragment newInstance(String title) {
		currentInstance = new LoginFragment();

		Bundle args = new Bundle();
		args.putString("title", title);

		currentInstance.setArguments(args);
		return currentInstance;
	}

	/**
	 * Any text counts, so a field holding only spaces passes this check.
	 */
	private boolean isNotEmpty(EditText editText) {
		return !editText.getText().toString().equals("");
	}

	/**
	 * An opened session triggers an asynchronous request for the user's profile, which becomes the
	 * login request. A closed session only has its token cleared, and other states are ignored.
	 */
	private static void onSessionStateChange(final com.facebook.Session session, final com.facebook.SessionState state, Exception exception) {
        if (session.isOpened()) {
            Log.i("facebook", "Logged in...");
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(com.facebook.model.GraphUser user, com.facebook.Response response) {
					if (user != null) {
						Log.d("users", user.toString());
                        // A profile result that arrives while a login task is still running is
                        // dropped.
                        if(loginTask == null || loginTask.getStatus() == AsyncTask.Status.FINISHED) {
							String dob;
                            JSONObject userParams = new JSONObject();
                            try {
                                JSONObject object = user.getInnerJSONObject();
                                // A missing birthday stays an empty string and skips the
                                // reformatting below.
                                dob = (object.has("birthday")) ? object.get("birthday").toString() : "";
                                if (!dob.equalsIgnoreCase("")) {
                                    // MM/DD/YYYY -> YYYY-MM-DD
                                    String[] dobParts = dob.split("/");
                                    dob = dobParts[2] + "-" + dobParts[0] + "-" + dobParts[1];
                                }
                                // Each missing profile field is sent as an empty string, so the
                                // request always carries every key.
                                userParams.put("tag", "mph_facebook");
                                userParams.put("fbemail", object.has("email") ? object.get("email") : "");
                                userParams.put("fbname", object.has("name") ? object.get("name") : "");
                                userParams.put("gender", (object.has("gender") ? object.get("gender") : ""));
                                userParams.put("birthday", dob);
                                userParams.put("facebookid", object.has("id") ? object.get("id") : "");
                                // Location is a nested object, and its name is used only when both
                                // the object and its name exist.
                                userParams.put("location", (object.has("location") && object.getJSONObject("location").has("name") ? object.getJSONObject("location").getString("name") : ""));

                            } catch (JSONException e) {
                                // The params filled before the exception are still sent by the
                                // task below.
                                e.printStackTrace();
                            }

                            // The task keeps this same object, and a register result passes it to
                            // showRegisterDialog, which prefills the dialog from its fbemail and
                            // fbname.
                            loginTask = new LoginTask(userParams);
                            if (loginTask != null) {
                                loginTask.execute();
                            }
                        }
                    }
                }
            }).executeAsync();
        } else if (state.isClosed()) {
            Log.i("facebook", "Logged out...");
            session.closeAndClearTokenInformation();
        }
    }

	/**
	 * Casts the static context to Activity, so it needs onCreateView to have run. Submitting edits
	 * the given JSON in place, keeps the Facebook fields, changes the tag and adds the typed name,
	 * nric, phone_number and email before starting a new task.
	 */
	private static void showRegisterDialog(final JSONObject userParams) {
		Activity activity = ((Activity) (context));
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.custom_register_dialog, null);

		Button cancelButton = (Button) dialogView.findViewById(R.id.custom_reg_cancel);
		Button submitButton = (Button) dialogView.findViewById(R.id.custom_reg_create);
		final EditText regEmail = (EditText) dialogView.findViewById(R.id.custom_reg_email);
		final EditText regName = (EditText) dialogView.findViewById(R.id.custom_reg_name);
		final EditText regIc = (EditText) dialogView.findViewById(R.id.custom_reg_ic);
		final EditText regPhone = (EditText) dialogView.findViewById(R.id.custom_reg_phone);

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogSlideAnim);
		builder.setView(dialogView);

		try {
			// If either key is missing, the catch leaves the remaining fields blank and the dialog
			// still opens.
			regEmail.setText(userParams.getString("fbemail"));
			regName.setText(userParams.getString("fbname"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dialog = builder.create();

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Drops these keys, if the object holds them, so they are not sent with the
					// registration request.
					userParams.remove("android_id");
					userParams.remove("token_id");
					userParams.remove("platform");
					userParams.put("tag", "mph_facebook_register");
					userParams.put("name", regName.getText().toString());
					userParams.put("nric", regIc.getText().toString());
					userParams.put("phone_number", regPhone.getText().toString());
					userParams.put("email", regEmail.getText().toString());
					dialog.dismiss();
					// No status check is made here, because this dialog is opened from the
					// previous task's onPostExecute, after that task's work is done.
					loginTask = new LoginTask(userParams);
					loginTask.execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Cancel and submit close the dialog; back and outside touches do not.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Turns the drawer indicator back on. Enabling the options menu makes onCreateOptionsMenu
		// set the title, and the keyboard is hidden.
		Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(true);
		setHasOptionsMenu(true);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("LoginFragment: ", "onActivityResult Called");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears menu items added by other screens, then titles the action bar from the "title"
		// argument. getArguments is only set when the fragment comes from newInstance.
		menu.clear();
		ActionBar actionBar = ((AppCompatActivity) (getActivity())).getSupportActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getArguments().getString("title"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login_viewpager_login, container, false);
		// Refreshed on every view creation so the task and callback talk to the current activity
		// after a recreation.
		fragmentManager = getActivity().getSupportFragmentManager();
		context = getActivity();

		final EditText cardField = (EditText) view.findViewById(R.id.fragment_login_card);
		final EditText icField = (EditText) view.findViewById(R.id.fragment_login_ic);
		final EditText otherIdField = (EditText) view.findViewById(R.id.fragment_login_otherid);
		final EditText passwordField = (EditText) view.findViewById(R.id.fragment_login_pass);
		final TextView skipText = (TextView) view.findViewById(R.id.fragment_login_skip);

		final RadioGroup rdGrpLogin = (RadioGroup) view.findViewById(R.id.rdGrpLogin);
		// Hides all three id fields, then shows and focuses the one matching the checked button.
		// An unmatched id, such as -1 when nothing is checked, leaves all three hidden.
		rdGrpLogin.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				cardField.setVisibility(View.GONE);
				icField.setVisibility(View.GONE);
				otherIdField.setVisibility(View.GONE);

				EditText viewOnFocus = null;

				if (checkedId == R.id.rdCardNo) {
					cardField.setVisibility(View.VISIBLE);
					viewOnFocus = cardField;
				} else if (checkedId == R.id.rdIc) {
					icField.setVisibility(View.VISIBLE);
					viewOnFocus = icField;
				} else if (checkedId == R.id.rdOtherId) {
					otherIdField.setVisibility(View.VISIBLE);
					viewOnFocus = otherIdField;
				}

				if (viewOnFocus == null) {
					return;
				}

				viewOnFocus.requestFocus();
			}
		});

		view.findViewById(R.id.fragment_login_signup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Product theProduct = new Product();
				theProduct.setCode("");
				// Hides this screen instead of replacing it, under the back stack name "User
				// Login", which onPostExecute pops inclusively after a successful login.
				getActivity().getSupportFragmentManager().beginTransaction()
						.hide(LoginFragment.this)
						.addToBackStack("User Login")
						.add(R.id.container, MerchantCardRegisterFragment.newInstance("Member Register", theProduct, false, true), "Member Register")
						.commit();
			}
		});

		view.findViewById(R.id.fragment_login_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cardNumber = cardField.getText().toString();
				String ic = icField.getText().toString();
				String otherId = otherIdField.getText().toString();
				String password = passwordField.getText().toString();

				// A tap while a task is running does nothing and shows no message.
				if (loginTask == null || loginTask.getStatus() == AsyncTask.Status.FINISHED) {
					JSONObject loginParams = new JSONObject();
					try {
						// Validates only the field of the chosen mode. The IC field must hold
						// exactly 12 characters, so 11 digits shows the "not valid" toast.
						int selectedId = rdGrpLogin.getCheckedRadioButtonId();
						if (selectedId == R.id.rdCardNo) {
							if(!isNotEmpty(cardField)){
								Toast.makeText(getActivity(), "Card Number cannot be empty.", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else if (selectedId == R.id.rdIc) {
							if(!isNotEmpty(icField)||icField.length()!=12){
								Toast.makeText(getActivity(), "IC No. not valid. Please reenter.", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else if (selectedId == R.id.rdOtherId) {
							if(!isNotEmpty(otherIdField)){
								Toast.makeText(getActivity(), "Other Id cannot be empty.", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						// The password is checked in every mode: empty gives the first toast and 5
						// characters gives the second, so 6 is the minimum.
						if(!isNotEmpty(passwordField)){
							Toast.makeText(getActivity(), "Fields cannot be empty.", Toast.LENGTH_SHORT).show();
							return;
						}

						if (password.length() < 6) {
							Toast.makeText(getActivity(), "Your password should consist at least 6 characters.", Toast.LENGTH_SHORT).show();
							return;
						}

						// The else branch also covers no checked button (-1), which skipped the id
						// checks above and sends the other id field's text.
						if (selectedId == R.id.rdCardNo) {
							loginParams.put("tag", "cex_login");
							loginParams.put("card_number", cardNumber);
						} else if (selectedId == R.id.rdIc) {
							loginParams.put("tag", "cex_login_nric");
							loginParams.put("nric", ic);
						} else {
							loginParams.put("tag", "cex_login_otherid");
							loginParams.put("other_id", otherId);
						}
						loginParams.put("password", password);
						loginTask = new LoginTask(loginParams);
						loginTask.execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		TextView forgotPasswordText = (TextView) view.findViewById(R.id.fragment_login_forgotpass);
		forgotPasswordText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same "User Login" back stack name, so a later successful login also
				// removes this screen.
				getActivity().getSupportFragmentManager().beginTransaction()
						.hide(LoginFragment.this)
						.addToBackStack("User Login")
						.add(R.id.container, ForgotPasswordFragment.newInstance("Forgot Password"), "Forgot Password")
						.commit();
			}
		});

		TextView goToMerchantText = (TextView) view.findViewById(R.id.fragment_login_goto_merchant);
		goToMerchantText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A preselected filter at position 0 with an empty value and label is passed to
				// the merchant list.
				FilterOption cardMerchants = new FilterOption();
				cardMerchants.setName("Card Merchants");
				cardMerchants.setValue("");
				cardMerchants.setLabel("");
				cardMerchants.setPosition(0);
				cardMerchants.setSelected(true);

                // Replaces the container without adding to the back stack, handing this fragment
                // to the merchant list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.container, MerchantListFragment.newInstance(cardMerchants, "", LoginFragment.this), "Store Locators").commit();
			}
		});

		skipText.setVisibility((showSkipButton) ? View.VISIBLE : View.GONE);
		skipText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment_NavigationDrawer.selectItem(-2);
			}
		});

		TextView helpText = (TextView) view.findViewById(R.id.fragment_login_help);
		helpText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.showHelpDialog(getActivity());
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// loginTask is static and outlives this fragment, so it is cancelled here when the activity
		// finishes, to keep its result from reaching a destroyed screen; a recreated screen takes it.
		if (loginTask != null && getActivity().isFinishing()) {
			loginTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the flag so the skip link is hidden the next time unless a caller sets it again.
		showSkipButton = false;
	}

	/**
	 * Posts the request JSON on a background thread, maps the reply to a RESULT_ constant, and
	 * acts on it in onPostExecute on the UI thread. It is a static class, so it holds no fragment
	 * reference and uses the static context and fragmentManager.
	 */
	private static class LoginTask extends AsyncTask<Void, Integer, Integer> {
		private ApiClient apiClient;
		private JSONObject requestParams;
		JSONObject response;
		private LoginDao userSession;
		private com.galvadex.cex.utils.LoadingDialog loadingDialog;
		private com.galvadex.cex.utils.MessageDialogFragment errorDialog;
		private String errorMessage;
		private String profilePicUrl = "";

		private final int RESULT_NO_CONNECTION = 0;
		private final int RESULT_SERVER_ERROR = 1;
		private final int RESULT_INVALID = 2;
		private final int RESULT_INVALID_CONFIRM = 3;
		private final int RESULT_PROFILE_SUCCESS = 4;
		private final int RESULT_REGISTER = 5;

		public LoginTask(JSONObject params) {
			this.requestParams = params;
		}

		/**
		 * Downloads the image, saves it as a PNG in the file from ImageUtils.getFile, then updates
		 * the drawer and dashboard pictures. Failed or cancelled loads change nothing, so the
		 * existing picture stays.
		 */
		private void loadProfilePicture(String imageUrl, Context mContext) {
			final File mImageFile = ImageUtils.getFile(mContext, 2, null, null, null);
			Activity_Base.getImageLoader(mContext).loadImage(imageUrl, ImageUtils.createDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String s, View view) {

				}

				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					ImageUtils.saveBitmapAsPng(mImageFile, bitmap);
					Fragment_NavigationDrawer.setProfilePicture(Uri.fromFile(mImageFile), false);
					DashboardFragment.refreshProfileImage();
				}

				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {
					
				}

				@Override
				public void onLoadingCancelled(String s, View view) {

				}
			});

		}

		@Override
		protected Integer doInBackground(Void... params) {
			apiClient = new ApiClient(context);

			try {
				// An empty reply and an IOException both give RESULT_NO_CONNECTION.
				response = apiClient.post(requestParams);

				if (response.length() == 0) {
					return RESULT_NO_CONNECTION ;
				}
				// Codes "102" and "110" both save the parsed user and return success, but only
				// "102" also stores the session_token. "111" asks for registration, a numeric code
				// such as "205" gives a server error with its msg, and a code like "100" gives
				// RESULT_INVALID.
				if (response.getString("code").equals("102")) {
					userSession = new LoginDao(Activity_Base.getDatabase(context));
					userSession.saveUser(apiClient.parseUser(response));
					SettingsStore.setLoginSession(context, response.getString("session_token"));
					profilePicUrl = response.getString("profile_pic_ori");
					return RESULT_PROFILE_SUCCESS;
				} else if (response.getString("code").equals("110")) {
					userSession = new LoginDao(Activity_Base.getDatabase(context));
					userSession.saveUser(apiClient.parseUser(response));
					profilePicUrl = response.getString("profile_pic_ori");
					return RESULT_PROFILE_SUCCESS;
				} else if (response.getString("code").equals("111")) {
					return RESULT_REGISTER;
				}  else if (Integer.parseInt(response.getString("code")) >= 200) {
					errorMessage = response.getString("msg");
					return RESULT_SERVER_ERROR ;
				} else {
					return RESULT_INVALID;
				}
			} catch (IOException e) {
				return RESULT_NO_CONNECTION ;
			} catch (JSONException e) {
				// A missing key, such as "code" or "profile_pic_ori", falls through to
				// RESULT_INVALID below.
				e.printStackTrace();
			}
			return RESULT_INVALID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Tagged "loading" so onPostExecute can find it by tag in whichever manager is
			// current.
			loadingDialog = LoadingDialog.newInstance(null, "Loading...");
			loadingDialog.show(fragmentManager, "loading");
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The loading dialog shown in onPreExecute is dismissed first on every result, from the
			// current screen's manager, which holds it again after a recreation.
			((LoadingDialog) fragmentManager.findFragmentByTag("loading")).dismissAllowingStateLoss();

			// Any open Facebook session is closed on every result. requestParams keeps the
			// Facebook fields, so a register result can still use them.
			if (com.facebook.Session.getActiveSession() != null) {
				if (com.facebook.Session.getActiveSession().isOpened()) {
					com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
				}
			}

			String message;
			switch (result) {
				case RESULT_NO_CONNECTION:
					message = "No Connection";
					break;
				case RESULT_PROFILE_SUCCESS:
					// Records the verified state before navigating to the dashboard.
					SettingsStore.setUserVerify(context, true);
					// Removes the login screen and everything pushed from it, such as sign-up or
					// forgot password, before the dashboard replaces the container. Once the state
					// is saved (app in the background) the stack stays and only the replace lands.
					if (!fragmentManager.isStateSaved()) fragmentManager.popBackStack("User Login", FragmentManager.POP_BACK_STACK_INCLUSIVE);

					// An empty URL, the default, skips the download. Otherwise the picture loads
					// asynchronously after the dashboard is shown.
					if(!profilePicUrl.equals("")){
						loadProfilePicture(profilePicUrl, context);
					}

					// commitAllowingStateLoss lets the dashboard replace the container even when
					// the activity state is already saved.
					fragmentManager.beginTransaction().replace(R.id.container, DashboardFragment.newInstance("My Profile"), "My Profile").commitAllowingStateLoss();
					return;
				case RESULT_REGISTER:
					// Returns early, so no error dialog is shown alongside the registration
					// dialog.
					showRegisterDialog(requestParams);
					return;
				case RESULT_SERVER_ERROR :
					message = errorMessage;
					break;
				case RESULT_INVALID:
					message = "Invalid Response";
					break;
				// Any other value returns without showing a message.
				default:
					return;
			}
			// Shown for no-connection, server-error and invalid results. It is added with state
			// loss allowed, like the dashboard transaction.
			errorDialog = MessageDialogFragment.newInstance("ERROR", message);
			fragmentManager.beginTransaction().add(errorDialog, "error").commitAllowingStateLoss();
		}
	}
}
