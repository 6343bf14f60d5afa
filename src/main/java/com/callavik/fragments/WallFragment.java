/*
 * Shows a paged list of posts near the user's location in a RecyclerView. On view creation it
 * opens a blocking progress dialog and builds a Google Play services client, which onStart
 * connects. onConnected uses the cached fused location or asks the network provider for one fix,
 * guarded by a timeout. onLocationReceived saves the area and coordinates in GlobalData and then
 * either opens AddPostActivity or starts loading posts. fetchPosts, scroll-to-bottom and
 * pull-to-refresh share the page counter and the page_loading flag, which the server callbacks
 * clear again.
 */
package com.callavik.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.callavik.CallaVik;
import com.callavik.R;
import com.callavik.activities.AddPostActivity;
import com.callavik.adapter.WallListAdapter;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.BaseModel;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;
import com.callavik.utils.Utility;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallFragment extends Fragment implements ResponseListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Timeout for the single network-provider fix requested in onConnected; when it expires the
	 * request is removed and the Google API client reconnects, running onConnected again.
	 */
	private static long MY_TIMEOUT_IN_MS = 15000;
	private WallListAdapter adapter;
	/**
	 * Set by fetchPosts before a server request and cleared only in onResponse or onFailure, so
	 * scroll, refresh or resume loads in between are ignored.
	 */
	private boolean page_loading;
	private FloatingActionButton myFab;
	
	/**
	 * One-based number of the page last requested: fetchPosts(n) sets it to n + 1, so
	 * fetchPosts(0) asks for page 1 and a scroll-triggered fetchPosts(page) asks for the page
	 * after it.
	 */
	public int page;
	private GoogleApiClient mGoogleApiClient;
	private Location mLastLocation;
	public ProgressDialog progressDialog;
	private CommunicationManager mCommManger;
	private LocalBuzzPreferences mPrefernces;
	private Tracker mTracker;
	private LocationManager mLocationManager;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private View mListTouchInterceptor;
	private View coverView;
	private FrameLayout mDetailsLayout;
	private TextView mTv;
	private SmoothProgressBar mProgressBar;
	private Runnable mRunnable;
	private Handler myHandler;
	private ImageView mIvError;
	/**
	 * Time in milliseconds of the last scroll-triggered load, used to allow at most one such load
	 * per second.
	 */
	private long time;

	public static WallFragment newInstance() {
		WallFragment fragment = new WallFragment();

		return fragment;
	}

	private List<BaseModel> pList;
	private RecyclerView recList;
	


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_wall,
				container, false);

		page_loading = false;
		time = 0;
		// The scroll listener and onResponse check this list's size, and fetchPosts clears it when
		// page 1 is requested.
		pList = new ArrayList<BaseModel>();

		// view initial
		mCommManger = CommunicationManager.getInstance(getActivity());
		mIvError = (ImageView) rootView.findViewById(R.id.iv_error);

		recList = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
		recList.setHasFixedSize(true);
		final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recList.setLayoutManager(llm);
		mProgressBar = (SmoothProgressBar) rootView.findViewById(R.id.spb_wall);
		

		adapter = new WallListAdapter(getActivity(), pList);
		recList.setAdapter(adapter);
		
		mPrefernces = LocalBuzzPreferences.getInstance(getActivity());
		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Stays up until onLocationReceived or a server callback hides it; the client built next
		// is connected in onStart, not here.
		showProgress("Fetching your location");
		buildGoogleApiClient();
		recList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				visibleItemCount = llm.getChildCount();
				totalItemCount = llm.getItemCount();
				pastVisiblesItems = llm.findFirstVisibleItemPosition();
				
				// The bottom is reached when the first visible position plus the visible count
				// covers every item, e.g. 3 children shown from position 7 of 10 items gives 3 + 7
				// >= 10; a pending load or a load less than 1000 ms ago blocks it.
				if (!page_loading
						&& (visibleItemCount + pastVisiblesItems) >= totalItemCount && 
						System.currentTimeMillis()-time>1000) {
					time= System.currentTimeMillis();
					// Paging only starts once at least 10 posts are listed; with fewer, reaching
					// the bottom requests nothing.
					if (pList.size()>=10) {
						// You have reached to the bottom of your RecyclerView
						fetchPosts(page);
						}
				}

				
			}
		});
		
		
		
		
		// refresher 
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.PrimaryColor, R.color.PrimaryDarkColor);
		// Setup refresh listener which triggers new data loading
				mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				    @Override
				    public void onRefresh() {
				    	// Shows the thin progress bar and restarts from page 1, which empties the
				    	// list inside fetchPosts before the new page arrives.
				    	mProgressBar.setVisibility(View.VISIBLE);	
				    	fetchPosts(0);
				        			    }
				});
		mTracker = ((CallaVik)getActivity().getApplicationContext()).getDefaultTracker();
		return rootView;
	}

	protected synchronized void buildGoogleApiClient() {
        // Registers this fragment for both connection and failure callbacks with only the location
        // services API; connecting is left to onStart and fetchPosts.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
	
	/**
	 * Does nothing while a load is pending. Page 1 empties the list first, so a refresh replaces
	 * rather than appends. Without a location yet, it connects the client instead of asking the
	 * server.
	 */
	private void fetchPosts(int pageNumber) {
		if (!page_loading) {
			mIvError.setVisibility(View.GONE);	
			page_loading = true;
			page = pageNumber + 1;
			
			if (page == 1){
				pList.clear();
				adapter.notifyDataSetChanged();
			}
			if(mLastLocation == null) {
				showProgress("Fetching your location");
				mGoogleApiClient.connect();
			} else {
				showProgress("Fetching messages for you");
				// Latitude and longitude are sent as decimal strings together with the stored
				// email and the one-based page number.
				mCommManger.getPosts(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, 
						mLastLocation.getLatitude() + "", mLastLocation.getLongitude() + "", mPrefernces.getDemail(), page, -1);
			}
		}
	}

	@Override
	public void onResponse(int requestCode, JSONObject jsonObject) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				final JSONArray array = jsonObject.getJSONObject("message").getJSONArray("posts");
					if (array.length() > 0) {
						mIvError.setVisibility(View.GONE);
						adapter.mContext.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								List<BaseModel> modelList = GlobalData.getInstance().getPostsBaseWithCategoryInit(array, null);
								adapter.addCardsLast((ArrayList<BaseModel>) modelList);
							}
						});
						
					} else {
						if (pList.size() == 0){
							mIvError.setVisibility(View.VISIBLE);
						}
					}
					// Kept globally for other screens; set back to 0 when the response cannot be
					// parsed.
					GlobalData.getInstance().isImageFeature =  jsonObject.getJSONObject("message").getInt("image_feature");
					mProgressBar.setVisibility(View.GONE);
			} else {
				// Nothing came for this page, so the next scroll asks for it again.
				page--;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed response shows the error image even when earlier pages are already
			// listed.
			mIvError.setVisibility(View.VISIBLE);
			GlobalData.getInstance().isImageFeature = 0;
		}
		hideProgress();
		// After each posts response, the discover screen, if one exists, reloads its categories
		// without a retry dialog.
		if (GlobalData.getInstance().discoverFragment != null) {
			GlobalData.getInstance().discoverFragment.loadCategories(CommunicationManager.RequestType.NO_DIALOG_ON_FAIL);
		}
		
		mSwipeRefreshLayout.setRefreshing(false);
		page_loading = false;
	}
	
	@Override
	public void onResponse(JSONObject jsonObject) {
	
		
	}

	@Override
	public void onFailure(int req_code, VolleyError volleyError) {
		// Resets the indicators and the flag so a later scroll or refresh can start a new load;
		// the list keeps what it already shows.
		mSwipeRefreshLayout.setRefreshing(false);
		hideProgress();
		mProgressBar.setVisibility(View.GONE);
		page_loading = false;
		
	}
	
	

	/**
	 * Written on every scroll event by the listener in onCreateView and read only there.
	 */
	int totalItemCount;
	int visibleItemCount;
	int pastVisiblesItems;
	@Override
	public void onStart() {
		super.onStart();
		// Connecting triggers onConnected, which begins the location flow that leads to the first
		// load.
		mGoogleApiClient.connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A location update or timeout still pending would reach a fragment that is gone.
		mGoogleApiClient.disconnect();
		mLocationManager.removeUpdates(mLocationListener);
		if (myHandler != null)
			myHandler.removeCallbacks(mRunnable);
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation can return null when no fix is cached. Then, if the network provider is
		// off, a dialog sends the user to location settings and sets isFromSettings; otherwise one
		// network update is requested.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null) {
			onLocationReceived(mLastLocation);
		} else {
			if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				GlobalData.getInstance().showAlertDialog(getActivity(), getString(R.string.title_gps), getString(R.string.msg_gps), 
						new String[]{getString(R.string.button_gps)}, false, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GlobalData.getInstance().isFromSettings = true;
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
			} else {
				// The single update and its timeout both use the current thread's looper, so the
				// listener and the timeout runnable run on the same thread.
				Looper looper = Looper.myLooper();
				mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, 
						mLocationListener, looper);
				myHandler = new Handler(looper);
				mRunnable = new Runnable() {
					
					@Override
					public void run() {
						mLocationManager.removeUpdates(mLocationListener);
						// If no fix arrived within the timeout, the pending request is cancelled
						// and reconnecting runs onConnected again, trying the cached location
						// first.
						mGoogleApiClient.reconnect();
					}
				};
				myHandler.postDelayed(mRunnable, MY_TIMEOUT_IN_MS);
			}
		}
		
	}


	@Override
	public void onConnectionSuspended(int cause) {
		
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mCommManger = CommunicationManager.getInstance(getActivity());
		// The flag is cleared here, so the wall reloads from page 1 only on the first resume after
		// it was set.
		if (GlobalData.getInstance().isFromSuccessPost) {
			GlobalData.getInstance().isFromSuccessPost = false;
			fetchPosts(0);
		}
	}
	
	/**
	 * Only onLocationChanged acts: it passes the fix on and cancels the pending timeout so the
	 * client is not reconnected.
	 */
	LocationListener mLocationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			onLocationReceived(location);
			myHandler.removeCallbacks(mRunnable);
		}
	};
	
	private void onLocationReceived(Location location) {
		mLastLocation = location;
		String areaName = Utility.areaName(getActivity(), mLastLocation);
		if (areaName != null) {
			// The area name is split on ", ": the first part becomes geo_title and the second
			// city, e.g. "Downtown, Springfield" gives "Downtown" and "Springfield".
			String[] temp = areaName.split(", ");
			GlobalData.getInstance().geo_title = temp[0];
			GlobalData.getInstance().city = temp[1];
		}
		// geo_title may come from this fix or an earlier one and becomes the action bar subtitle
		// when known.
		if(GlobalData.getInstance().geo_title != null)
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(GlobalData.getInstance().geo_title);
		GlobalData.getInstance().lat = String.valueOf(mLastLocation.getLatitude());
		GlobalData.getInstance().lng = String.valueOf(mLastLocation.getLongitude());
		
		hideProgress();
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(getString(R.string.ga_cat_home))
		.setAction(getString(R.string.ga_action_wall))
		.setLabel(GlobalData.getInstance().geo_title)
		.build());
		// A pending third-party intent skips the wall: AddPostActivity opens and this activity
		// finishes, so no posts are fetched.
		if (GlobalData.getInstance().thirdPartyintent != null) {
			Intent intent = new Intent(getActivity(), AddPostActivity.class);
			startActivity(intent);
			getActivity().finish();
		} else {
			fetchPosts(0);
		}
	}

	// progress
	public void initProgress() {

		// The earlier dialog is dismissed before the field is replaced, so repeated showProgress
		// calls never leave a dialog open behind the new one.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		// Not cancelable by the user; only hideProgress or the next initProgress closes it.
		progressDialog.setCancelable(false);
	}

	public void showProgress(final String msg) {

		initProgress();
		String temp = "Loading";
		// A null message shows "Loading".
		if (msg != null) {
			temp = msg;
		}
		progressDialog.setMessage(temp);
		progressDialog.show();
	}

	public void hideProgress() {

		// Dismisses the dialog most recently created by showProgress, so showProgress must have
		// run at least once before.
		progressDialog.dismiss();
	}


}
