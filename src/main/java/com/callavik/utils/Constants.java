/*
 * Holds app-wide constants and a few changeable static settings: integer codes for requests, list
 * row kinds and push message types, names of intent extras and preference keys, server addresses
 * and the local storage folder. The fields that are static but not final are shared across the
 * process, and any class can reassign them, so a change made in one place is seen everywhere.
 */
package com.callavik.utils;

import android.os.Environment;

public class Constants {

    /**
     * Distinct request codes, 0 through 14, one per named server call.
     */
    public static final int REQUEST_GET_DISLIKES = 0;
    public static final int REQUEST_GET_LIKES = 1;
    public static final int REQUEST_CREATE_COMMENT = 2;
    public static final int REQUEST_LIKE = 3;
    public static final int REQUEST_DISLIKE = 4;
    public static final int REQUEST_GET_CATEGORIES = 5;
    public static final int REQUEST_REPORT_ABUSE = 6;
    public static final int REQUEST_CREATE_USER = 7;
    public static final int REQUEST_GET_COMMENTS = 8;
    public static final int REQUEST_GET_POSTS = 9;
    public static final int REQUEST_GET_USER = 10;
    public static final int REQUEST_CREATE_POST = 11;
    public static final int REQUEST_GET_RECENT_POSTS = 12;
    public static final int REQUEST_SEARCH_USERS = 13;
    public static final int REQUEST_CREATE_INVITE = 14;
    /**
     * These match BaseModel.modelType, and the adapters use them as view types.
     */
    public static final int BASEMODEL_COMMENT = 0;
    public static final int BASEMODEL_POST = 1;
    public static final int BASEMODEL_AUTHOR = 2;
    public static final int BASEMODEL_HEADING = 3;
    public static final int BASEMODEL_EDIT = 4;
    public static final int BASEMODEL_CAT = 5;
    public static final int BASEMODEL_USER = 6;
    public static final int BASEMODEL_POST_DETAIL = 7;
    /**
     * Select between the dislike and like lists; the values happen to equal REQUEST_GET_DISLIKES
     * and REQUEST_GET_LIKES.
     */
    public static final int TYPE_DISLIKES = 0;
    public static final int TYPE_LIKES = 1;
    /**
     * Push types 0 to 2 are ints, but GCM_NEARBY and GCM_ANNOUNCEMENT below are Strings, because
     * CpGcmListenerService compares them with contentEquals against the type string it receives;
     * types 0 to 2 fall into that service's default post branch.
     */
    public static final int GCM_NEW_COMMENT = 0;
    public static final int GCM_UP_VOTE = 1;
    public static final int GCM_UP_DOWNVOTE = 2;
    public static final int RECENT_HISTORY_COUNTER = 20;
    public static final String GCM_NEARBY = "3";
    public static final String GCM_ANNOUNCEMENT = "4";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * From here on the fields are static but not final: they are shared, changeable values rather
     * than compile-time constants, so code reading them sees whatever was last assigned.
     */
    public static String EXTRA_LOCATION = "e_geolocation";
    public static String EXTRA_USERID = "e_userid";
    public static String EXTRA_POSTID = "e_postid";
    public static String PREF_GCM_REGID = "gcm_regid";
    public static String EXTRA_CATID = "e_catid";
    public static String EXTRA_CATCOLOR = "e_cat_color";
    public static String EXTRA_IMGPATH = "e_image_path";
    public static String EXTRA_VOTES_TYPE = "e_image_path";
    public static String EXTRA_MESSAGE = "e_message";
    public static String EXTRA_DEMAIL = "e_demail";
    public static String PREF_USERNAME = "pref_username";
    public static String PREF_EMAIL = "pref_email";
    public static String PREF_ID = "pref_id";
    public static String PREF_DEMAIL = "pref_demail";
    public static String PREF_SETTINGS_NEARBY = "pref_settings_nearby";
    public static String PREF_SETTINGS_POST = "pref_settings_post";
    public static String PREF_RECENT_VISITS = "pref_recent_visits";
    public static String PREF_PP_URL = "pref_profilepic";
    public static String LAUNCH = "launch";
    public static String UID = "uid";
    public static String DEFAULT = "default";
    public static String URL = "http://api.example/";
    /**
     * The image host that takes a post's picture and answers with its address (read by
     * GlobalData.getImageUrl).
     */
    public static String IMAGE_UPLOAD_URL = "http://images.example/upload/";
    public static String DEFAULT_PROFILE_PIC = "http://google.com/test.png";
    public static int POST_SUCCESS_REQUEST_CODE = 200;
    /**
     * Being non-final, these start at the values shown and keep any later assignment for the life
     * of the process.
     */
    public static boolean isErrorShown = false;
    public static int TIMEOUT_FOR_NETWORK = 10;
    public static int NUMBER_OF_NETWORK_TRIES = 0;
    public static String LIKES_STRING = "";
    public static String DISLIKES_STRING = "";
    public static String COMMENTS_STRING = "";
    /**
     * Evaluated once when the class loads, as the external storage root plus "/CallaVik".
     */
    public static String DIRECTORY_PATH = Environment.getExternalStorageDirectory() + "/CallaVik";

    public static String KEY = "YOUR_KEY";

    public static String FEEDBACK_ID = "feedback@mail.example";

    /**
     * The prefix ends in a post_id query parameter, so appending a post id completes the link.
     */
    public static String DEEPLINK_POST = "http://app.example/?post_id=";
}
