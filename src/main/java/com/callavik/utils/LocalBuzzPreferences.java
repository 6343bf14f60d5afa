/*
 * Stores the app's per-user settings in the default SharedPreferences: a first-launch flag, a
 * comma-joined list of recently visited post ids, and profile fields such as uid, username,
 * emails, profile image and author id. getInstance creates one shared instance lazily and reuses
 * it. Every setter opens an editor, writes one key and commits before returning, so a getter
 * called right afterwards sees the new value. Getters fall back to a default when their key is
 * absent.
 */
package com.callavik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalBuzzPreferences {

    /**
     * Shared instance built by the first getInstance call; later calls return it and ignore their
     * context argument.
     */
    public static LocalBuzzPreferences mPreference;
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public LocalBuzzPreferences(Context context) {
        this.mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static LocalBuzzPreferences getInstance(Context context){
        if(mPreference == null){
            mPreference = new LocalBuzzPreferences(context);
        }
        return mPreference;
    }

    public boolean isFirstLaunch(){
        // Defaults to true while the key has never been written, so a fresh install or a cleared
        // store reports a first launch.
        boolean isLaunched =  mSharedPreferences.getBoolean(Constants.LAUNCH, true);
        return isLaunched;
    }

    public void setFirstLaunched(boolean isLaunched){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putBoolean(Constants.LAUNCH,isLaunched);
        e.commit();
    }

    public String getRecentHistoryList(){
        // Returns null when nothing is stored, including after clearRecentHistory;
        // addToRecentHistoryList relies on that to start from an empty list.
        return mSharedPreferences.getString(Constants.PREF_RECENT_VISITS, null);
    }

    // Keeps the most recently visited post first, holding at most 20 ids.
    public void addToRecentHistoryList(String postId){
        List<String> stringList = null;
        if(getRecentHistoryList() == null){
            stringList = new ArrayList<>();
        } else {
            String[] list = getRecentHistoryList().split(",");
            stringList = new ArrayList<>(Arrays.asList(list));
        }
        // An id already present is moved rather than duplicated: with stored "a,b,c", adding "b"
        // removes it here and the insert below puts it first, giving "b,a,c" with the size
        // unchanged.
        if(stringList.contains(postId)){
            int index = stringList.indexOf(postId);
            stringList.remove(index);
        }else if(stringList.size() == Constants.RECENT_HISTORY_COUNTER){
            stringList.remove(stringList.size() - 1);
        }
        stringList.add(0, postId);
        // Joined with commas to match the split above, so an id must not contain a comma or it
        // reads back as two entries.
        String values = TextUtils.join( ",", stringList);
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(Constants.PREF_RECENT_VISITS,values);
        e.commit();
    }

    public void clearRecentHistory(){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        // Putting null for a key removes it in SharedPreferences, so getRecentHistoryList returns
        // null afterwards.
        e.putString(Constants.PREF_RECENT_VISITS,null);
        e.commit();
    }

    public void setUID(String uid){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(Constants.UID,uid);
        e.commit();
    }

    public String getUID(){
        return mSharedPreferences.getString(Constants.UID, Constants.DEFAULT);
    }

    public String getGCMRegId(){
        return mSharedPreferences.getString(Constants.PREF_GCM_REGID, "");
    }

    public void setGCMRegId(String regID){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(Constants.PREF_GCM_REGID,regID);
        e.commit();
    }

    public void setUsername(String name){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(Constants.PREF_USERNAME,name);
        e.commit();
    }

    public String getUsername(){
        return mSharedPreferences.getString(Constants.PREF_USERNAME, Constants.DEFAULT);
    }

    public void setProfileImage(String url){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(Constants.PREF_PP_URL,url);
        e.commit();
    }

    public String getProfileImage(){
        return mSharedPreferences.getString(Constants.PREF_PP_URL, Constants.DEFAULT);
    }

    public void setEmail(String email){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(Constants.PREF_EMAIL,email);
        e.commit();
    }

    public void setDemail(String email){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(Constants.PREF_DEMAIL,email);
        e.commit();
    }

    public String getAuthorId(){
        return mSharedPreferences.getString(Constants.PREF_ID, Constants.DEFAULT);
    }

    public void setAuthorId(String id){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(Constants.PREF_ID,id);
        e.commit();
    }

    public String getEmail(){
        return mSharedPreferences.getString(Constants.PREF_EMAIL, null);
    }

    public String getDemail(){
        return mSharedPreferences.getString(Constants.PREF_DEMAIL, null);
    }

    /**
     * Removes every key, so afterwards isFirstLaunch returns true again and each string getter
     * returns its default.
     */
    public void clearPrefernces(){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.clear();
        e.commit();
    }

    /**
     * Writes fixed sample values for email, username and profile image through the normal setters,
     * each committed separately.
     */
    public void putTestData(){
        setEmail("test.user@example.com");
        setUsername("Test User");
        setProfileImage(Constants.DEFAULT_PROFILE_PIC);
    }

}
