/*
 * Builds and sends HTTP requests to a fixed server for posts, users, comments, votes, categories,
 * user searches and invites, and hands each reply to a ResponseListener together with a request
 * code naming the call. GET calls put their parameters in the query string. POST calls send a JSON
 * body built from a string map. Calls add Constants.KEY and usually the app version, all use the
 * same retry policy, and all queue through RequestQueueManager. The singleton keeps whichever
 * context getInstance received last and uses it for queueing, alerts and progress dialogs. On
 * success the listener runs and then the shared progress dialog closes. On failure handleFailure
 * closes it and, depending on RequestType, shows nothing, an info alert, or a retry alert that
 * queues the failed request again, all before the listener's onFailure runs.
 */
package com.callavik.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.callavik.listener.ResponseListener;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationManager {

	private String TAG = "CommunicationManager";
	/**
	 * Created on the first getInstance call and reused by every later one.
	 */
	private static CommunicationManager mManager;
	/**
	 * Holds only the most recently built request, because each public method overwrites it. Once
	 * two requests are in flight it no longer refers to the earlier one.
	 */
	private JsonObjectRequest jsObjRequest;
	/**
	 * Replaced on every getInstance call. Queueing, alerts and the retry progress dialog all use
	 * the context passed last, including in callbacks of requests sent before that call.
	 */
	private static Context mCtx;
	/**
	 * Version name read from the context on each getInstance call and sent with requests as the
	 * version parameter.
	 */
	public static String mVersion;

	/***
	 * Creates the instance of CommunicationManager.
	 */
	private CommunicationManager() {

	}

	/***
	 * @param context
	 *            is the context used for requests and dialogs
	 * @return instance of CommunicationManager
	 */
	public static CommunicationManager getInstance(Context context) {
		// Only the first call constructs the instance. Later calls reuse it but still refresh the
		// context and version below.
		if (mManager == null)
			mManager = new CommunicationManager();
		mCtx = context;
		mVersion = Utility.getVersionName(context);
		return mManager;
	}

	/***
	 * Used to request the posts data within a defined area
	 * 
	 * @param listener
	 * @param reqType
	 * @param lat
	 *            : latitude
	 * @param lng
	 *            : longitude
	 * @param demail
	 *            : current user's email address
	 * @param page
	 *            : number of page being requested
	 * @param catId
	 *            : category id, -1 for all categories
	 */
	public void getPosts(final ResponseListener listener,
			final RequestType reqType, String lat, String lng, String demail,
			int page, int catId) {
		String url;
		// -1 means all categories, so the cat parameter is left out; catId 5 instead ends the base
		// query with &cat=5. lat and lng go in as given, while the email is escaped with
		// Uri.encode.
		if (catId == -1)
			url = Constants.URL + "get_posts/?lat=" + lat + "&lng=" + lng
					+ "&demail=" + Uri.encode(demail) + "&page=" + page;
		else
			url = Constants.URL + "get_posts/?lat=" + lat + "&lng=" + lng
					+ "&demail=" + Uri.encode(demail) + "&page=" + page + "&cat=" + catId;
		url = url + "&version=" + mVersion + "&key=" + Constants.KEY;
		String city = GlobalData.getInstance().city;
		// City and geo title come from the shared GlobalData, not from parameters. Each is added
		// only when non-null. If encoding throws, the assignment never runs, so that parameter is
		// skipped rather than appended raw.
		if (city != null)
			try {
				url = url + "&city=" + URLEncoder.encode(city, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		String geo_title = GlobalData.getInstance().geo_title;
		if (geo_title != null)
			try {
				url = url
						+ "&geo_title="
						+ URLEncoder.encode(geo_title,
								"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		// GET with no body; Volley parses the reply into a JSONObject before onResponse.
		jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The listener runs before the shared progress dialog is dismissed.
						listener.onResponse(Constants.REQUEST_GET_POSTS, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// this is the anonymous error listener, the handle handleFailure uses to
						// locate the failed request. The failure UI is handled before the caller's
						// onFailure runs.
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_GET_POSTS, error);

					}
				});
		// Each attempt waits TIMEOUT_FOR_NETWORK seconds (a value of 10 gives 10000 ms).
		// NUMBER_OF_NETWORK_TRIES is Volley's maximum retry count, and the 1.0 backoff multiplier
		// keeps every retry on the same timeout.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		// Queued with the stored context. The method returns at once, and results arrive only
		// through the two callbacks.
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);
	}

	/***
	 * Get the user details and posts (if requested)
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's email address
	 * @param userId
	 *            : user whom details requested
	 * @param showPost
	 *            : shows the post or not
	 * @param page
	 *            : page number requested
	 */
	public void getUser(final ResponseListener listener,
			final RequestType reqType, String demail, String userId,
			boolean showPost, int page) {
		// showPost becomes the text true or false in the query. userId and page are appended as
		// given, without encoding or checks.
		String url = Constants.URL + "get_user/?demail=" + Uri.encode(demail) + "&user_id="
				+ userId + "&show_posts=" + showPost + "&page=" + page;
		url = url + "&version=" + mVersion + "&key=" + Constants.KEY;
		jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_GET_USER, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_GET_USER, error);
					}
				});
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);
	}

	/***
	 * Get the comments for a post
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's email address
	 * @param postid
	 *            : post id
	 * @param page
	 *            : number of page
	 */
	public void getComments(final ResponseListener listener,
			final RequestType reqType, String demail, String postid, int page) {

		// postid is appended unencoded. page is not checked, so whatever the caller passes is
		// sent.
		String url = Constants.URL + "get_comments/?demail=" + Uri.encode(demail)
				+ "&post_id=" + postid + "&page=" + page;
		url = url + "&version=" + mVersion + "&key=" + Constants.KEY;
		jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_GET_COMMENTS, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_GET_COMMENTS, error);
					}
				});
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Sends the user's details to the server to create the user
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 * @param profileImage
	 * @param name
	 * @param token
	 */
	public void createUser(final ResponseListener listener,
			final RequestType reqType, String demail, String profileImage,
			String name, String token) {

		// POST: the parameters travel in the body as a JSON object, not in the URL.
		String url = Constants.URL + "create_user/";
		Map<String, String> params = new HashMap<String, String>();
		params.put("demail", demail);
		params.put("profile_image", profileImage);
		params.put("name", name);
		params.put("token", token);
		params.put("key", Constants.KEY);
		params.put("version", mVersion);
		jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
				new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_CREATE_USER, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_CREATE_USER, error);
					}
				}) {
			// Replaces Volley's default headers with a map holding only this Content-Type entry.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/x-www-form-urlencoded");
				return params;
			}
		};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);

	}

	/**
	 * Creates a new post
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mailId
	 * @param lat
	 *            : latitude
	 * @param lng
	 *            : longitude
	 * @param geoTitle
	 *            : title of the location
	 * @param city
	 *            : city of the post
	 * @param msg
	 *            : message for the post
	 * @param cat
	 *            : categories of the post
	 * @param mImageURL
	 *            : url of an already uploaded image, or null
	 */
	public void createPost(final ResponseListener listener,
			final RequestType reqType, String demail, String lat, String lng,
			final String geoTitle, String city, String msg, final String[] cat,
			String mImageURL) {
		// Same POST shape as createUser, plus a cats array added after the map is turned into
		// JSON.
		String url = Constants.URL + "create_post/";
		// define POST params
		Map<String, String> params = new HashMap<String, String>();
		params.put("demail", demail);
		params.put("lat", lat);
		params.put("lng", lng);
		params.put("geo_title", geoTitle);
		params.put("city", city);
		params.put("message", msg);
		// img_url is left out entirely when no image was uploaded, rather than sent empty.
		if (mImageURL != null)
			params.put("img_url", mImageURL);
		params.put("version", mVersion);
		params.put("key", Constants.KEY);
		// The string map becomes the body first. The categories are then added as a JSON array
		// under cats, since a Map<String, String> cannot hold an array.
		JSONObject paramsObject = new JSONObject(params);
		try {
			paramsObject.put("cats", new JSONArray(cat));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
				paramsObject, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_CREATE_POST, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_CREATE_POST, error);
					}
				}) {
			// Same header override as createUser: only the Content-Type entry is sent.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/x-www-form-urlencoded");
				return params;
			}
		};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);

	}

	/**
	 * Created a comment for a post corresponding to post_id
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mail Id
	 * @param msg
	 *            : message of the comment
	 * @param postId
	 *            : post Id
	 */
	public void createComment(final ResponseListener listener,
			final RequestType reqType, String demail, String msg, String postId) {

		String url = Constants.URL + "create_comment/";
		// define POST params
		Map<String, String> params = new HashMap<String, String>();
		params.put("demail", demail);
		params.put("post_id", postId);
		params.put("message", msg);
		params.put("key", Constants.KEY);
		params.put("version", mVersion);
		// The empty anonymous subclass overrides nothing, so unlike createUser and createPost this
		// request keeps Volley's default headers.
		jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
				new JSONObject(params), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_CREATE_COMMENT, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_CREATE_COMMENT, error);
					}
				}) {
		};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);

	}

	/**
	 * Performs UpVote on a post
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mail id
	 * @param postId
	 *            : post id
	 */
	public void upVote(final ResponseListener listener,
			final RequestType reqType, String demail, String postId) {

		// Same body as reportAbuse: user, post, key and version.
		String url = Constants.URL + "post_upvote/";
		// define POST params
		Map<String, String> params = new HashMap<String, String>();
		params.put("demail", demail);
		params.put("post_id", postId);
		params.put("key", Constants.KEY);
		params.put("version", mVersion);
		jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
				new JSONObject(params), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// REQUEST_LIKE lets a listener shared with downVote tell the two replies
						// apart by code alone.
						listener.onResponse(Constants.REQUEST_LIKE, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_LIKE, error);
					}
				});

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);

	}

	/**
	 * Perform down vote
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mail id
	 * @param postId
	 *            : post id
	 */
	public void downVote(final ResponseListener listener,
			final RequestType reqType, String demail, String postId) {

		String url = Constants.URL + "post_downvote/";
		// define POST params
		Map<String, String> params = new HashMap<String, String>();
		params.put("demail", demail);
		params.put("post_id", postId);
		params.put("key", Constants.KEY);
		// Body holds the user, post and key.
		jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
				new JSONObject(params), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// REQUEST_DISLIKE separates this reply from upVote's, which goes to a
						// different endpoint with similar fields.
						listener.onResponse(Constants.REQUEST_DISLIKE, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_DISLIKE, error);
					}
				});

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);

	}

	/**
	 * Get all categories in the system
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mail id
	 */
	public void getCategories(final ResponseListener listener,
			final RequestType reqType, String demail) {
		// No paging argument is taken; only the email, version and key go in the query.
		String url = Constants.URL + "get_categories/?";
		url = url + "&demail=" + Uri.encode(demail) + "&version=" + mVersion + "&key="
				+ Constants.KEY;
		jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_GET_CATEGORIES, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_GET_CATEGORIES, error);
					}
				});
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);
	}

	/***
	 * One can report a post as abuse. Use this method to report a post
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mail id
	 * @param postId
	 *            : post id
	 */
	public void reportAbuse(final ResponseListener listener,
			final RequestType reqType, String demail, String postId) {
		String url = Constants.URL + "post_reportAbuse/";
		// define POST params
		Map<String, String> params = new HashMap<String, String>();
		params.put("demail", demail);
		params.put("post_id", postId);
		params.put("key", Constants.KEY);
		params.put("version", mVersion);
		// Plain POST with a JSON body and Volley's default headers, reported back as
		// REQUEST_REPORT_ABUSE.
		jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
				new JSONObject(params), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_REPORT_ABUSE, response);
						hideProgress();

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_REPORT_ABUSE, error);
					}
				});

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Get list of authors for a post who have upvotes/downvotes
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mail id
	 * @param post_id
	 *            :post id
	 * @param type
	 *            : 1 for upvotes, any other value for downvotes
	 */
	public void getVoteList(final ResponseListener listener,
			final RequestType reqType, String demail, String post_id,
			final int type) {
		// type is sent as vote_type and also decides which request code comes back.
		String url = Constants.URL + "get_authors_for_vote/?demail=" + Uri.encode(demail)
				+ "&post_id=" + post_id + "&vote_type=" + type;
		url = url + "&version=" + mVersion + "&key=" + Constants.KEY;
		jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// type 1 reports REQUEST_GET_LIKES. Any other value, for example 0 or 2,
						// reports REQUEST_GET_DISLIKES.
						if (type == 1)
							listener.onResponse(Constants.REQUEST_GET_LIKES, response);
						else
							listener.onResponse(Constants.REQUEST_GET_DISLIKES, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						// On failure the code is chosen by comparing type with
						// Constants.TYPE_LIKES: equal gives REQUEST_GET_LIKES, anything else
						// REQUEST_GET_DISLIKES.
						listener.onFailure(type == Constants.TYPE_LIKES ? Constants.REQUEST_GET_LIKES : Constants.REQUEST_GET_DISLIKES, error);
					}
				});
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);
	}

	/***
	 * Get list of recent visit posts
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mail id
	 * @param postids
	 */
	public void getRecentVisitList(final ResponseListener listener,
			final RequestType reqType, String demail, String postids) {
		// Reuses the get_posts endpoint, but with post_ids in place of location and page. postids
		// is sent exactly as the caller formatted it, unencoded. The separate request code keeps
		// these results apart from getPosts replies.
		String url = Constants.URL + "get_posts/?demail=" + Uri.encode(demail)
				+ "&post_ids=" + postids;
		url = url + "&version=" + mVersion + "&key=" + Constants.KEY;
		jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_GET_RECENT_POSTS, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_GET_RECENT_POSTS, error);
					}
				});
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Search users
	 * 
	 * @param listener
	 * @param reqType
	 * @param demail
	 *            : current user's mail id
	 * @param userName
	 *            : search query
	 */
	public void searchUsers(final ResponseListener listener,
			final RequestType reqType, String demail, String userName) {
		// the query is user input, so it is encoded before going into the url
		String query = userName;
		// If encoding throws, the raw name is used. A null name stays null, and string
		// concatenation then writes the text null into the query.
		if (userName != null)
			try {
				query = URLEncoder.encode(userName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		String url = Constants.URL + "search_users/?demail=" + Uri.encode(demail)
				+ "&query=" + query;
		url = url + "&version=" + mVersion + "&key=" + Constants.KEY;
		jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_SEARCH_USERS, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_SEARCH_USERS, error);
					}
				});
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		// a new search cancels the one still running, so an older answer can't replace a newer one
		RequestQueueManager.getInstance(mCtx).cancelAll("search_users");
		jsObjRequest.setTag("search_users");
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Sends the invited people as one string under people; the method neither splits nor checks
	 * it. Like createComment, it keeps Volley's default headers.
	 */
	public void create_invite(final ResponseListener listener,
			final RequestType reqType, String demail, String peopleList) {

		String url = Constants.URL + "create_invite/";
		// define POST params
		Map<String, String> params = new HashMap<String, String>();
		params.put("demail", demail);
		params.put("people", peopleList);
		params.put("key", Constants.KEY);
		params.put("version", mVersion);
		jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
				new JSONObject(params), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(Constants.REQUEST_CREATE_INVITE, response);
						hideProgress();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleFailure(error, reqType, this);
						listener.onFailure(Constants.REQUEST_CREATE_INVITE, error);
					}
				}) {
		};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				Constants.TIMEOUT_FOR_NETWORK * 1000,
				Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
		RequestQueueManager.getInstance(mCtx).addToRequestQueue(jsObjRequest);

	}

	/**
	 * Chooses the timeout UI from RequestType: nothing, an alert with only Ok, or an alert whose
	 * single Retry? button queues the failed request again.
	 */
	private void handleTimeOut(RequestType reqType, final Request<?> failed) {
		switch (reqType) {
		case NO_DIALOG_ON_FAIL:
			break;
		case INFO_DIALOG_ON_FAIL:

			GlobalData.getInstance().showAlertDialog(mCtx, "Error",
					"Connection timed out! ",
					new String[] { "Ok" }, false, null);
			break;
		case RETRY_DIALOG_ON_FAIL:
			GlobalData.getInstance().showAlertDialog(mCtx, "Error",
					"Connection timed out! ",
					new String[] { "Retry?" }, false,
					new DialogInterface.OnClickListener() {

						// Retry closes the alert, shows a Retrying... progress dialog, resets the
						// retry policy and queues the same failed request. Its original callbacks
						// stay attached, so a later success calls the listener and hideProgress
						// closes that dialog. Another failure comes back through the same error
						// listener and this handling.
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							showProgress("Retrying...", mCtx);
							failed.setRetryPolicy(new DefaultRetryPolicy(
									Constants.TIMEOUT_FOR_NETWORK * 1000,
									Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
							RequestQueueManager.getInstance(mCtx)
									.addToRequestQueue(failed);
						}
					});
			break;
		}
	}

	/**
	 * Same three outcomes as handleTimeOut, with a generic message. It handles every error that is
	 * not exactly a TimeoutError.
	 */
	private void handleOtherError(RequestType reqType, final Request<?> failed) {
		switch (reqType) {
		case NO_DIALOG_ON_FAIL:
			break;
		case INFO_DIALOG_ON_FAIL:
			GlobalData.getInstance().showAlertDialog(mCtx, "Error",
					"Something went wrong! ",
					new String[] { "Ok" }, false, null);
			break;
		case RETRY_DIALOG_ON_FAIL:
			GlobalData.getInstance().showAlertDialog(mCtx, "Error",
					"Something went wrong! ",
					new String[] { "Retry?" }, false,
					new DialogInterface.OnClickListener() {

						// Identical retry path to the timeout case: progress dialog, fresh retry
						// policy, and the same request queued again with its original listeners.
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							showProgress("Retrying...", mCtx);
							failed.setRetryPolicy(new DefaultRetryPolicy(
									Constants.TIMEOUT_FOR_NETWORK * 1000,
									Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
							RequestQueueManager.getInstance(mCtx)
									.addToRequestQueue(failed);
						}
					});
			break;
		}
	}

	/**
	 * Retry resends the request that failed, found by its error listener: jsObjRequest may hold a
	 * later one by now.
	 */
	private void handleFailure(VolleyError volleyError, RequestType reqType, Response.ErrorListener errorListener) {
		// The progress dialog closes first, so only the alert, if any, stays on screen. For
		// NO_DIALOG_ON_FAIL this dismissal is the only visible effect.
		hideProgress();
		Request<?> failed = RequestQueueManager.getInstance(mCtx).findRequest(errorListener);
		// getClass().equals matches TimeoutError exactly, so a subclass of it would take the
		// generic branch instead.
		if (volleyError.getClass().equals(TimeoutError.class)) {
			handleTimeOut(reqType, failed);
		} else {
			handleOtherError(reqType, failed);
		}
	}

	/**
	 * One dialog shared by all requests. Success and failure callbacks both dismiss it, so a
	 * caller that calls showProgress before sending sees it closed when the reply or error
	 * arrives.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Does pre-initialization of progress dialog
	 */
	public void initProgress(Context context) {
		// The existing dialog is dismissed before the field is replaced. Without this, repeated
		// calls would leave older dialogs on screen with no reference left to close them.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss it. Only hideProgress or the next
		// initProgress closes it.
		progressDialog.setCancelable(false);
	}

	public void showProgress(String msg, Context context) {
		initProgress(context);
		// A null message becomes Loading. Each call builds a fresh dialog with the given context.
		msg = msg == null ? "Loading" : msg;
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	public void hideProgress() {
		// Does nothing before the first initProgress. Otherwise it dismisses the current dialog
		// but keeps the reference.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Chosen by the caller for each request and passed to handleFailure, where it decides what the
	 * user sees on failure. Success callbacks ignore it.
	 */
	public enum RequestType {
		RETRY_DIALOG_ON_FAIL, INFO_DIALOG_ON_FAIL, NO_DIALOG_ON_FAIL;
	}

}
