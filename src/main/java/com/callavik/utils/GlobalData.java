/*
 * Process-wide singleton that turns server JSON into the model classes and holds shared app state:
 * location, intent handling flags and the category list. Each single-object parser reads every key
 * in its own try block, so a missing or mistyped key leaves only that field at its default while
 * the rest still parse. The list parsers loop over a JSONArray and call those parsers, some
 * wrapping each result in a BaseModel row. getCategories fills mCategoryList, which the category
 * lookups then search, so it must run before them.
 */
package com.callavik.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.callavik.fragments.DiscoverFragment;
import com.callavik.models.Author;
import com.callavik.models.BaseModel;
import com.callavik.models.Category;
import com.callavik.models.Comment;
import com.callavik.models.Post;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalData {

    /**
     * Lazily created by getInstance and reset to null by clearGlobalData.
     */
    private static GlobalData instance = null;
    public AlertDialog mAlertDialog;
    // Start Intent Handling
    public Intent thirdPartyintent = null;
    public String thirdPartyAction = null;
    public String thirdPartyType = null;
    public DiscoverFragment discoverFragment = null;
    public boolean isFromSettings = false;
    public boolean isFromSuccessPost = false;
    // End Intent Handling
    public String geo_title;
    public String lat;
    public String lng;
    public String city;
    /**
     * Set by getCategories; it is null until then, and both category lookups dereference it
     * directly.
     */
    public List<Category> mCategoryList;
    public Context context;
    public int isImageFeature;
    /**
     * Palette for pickColor; its size of twelve is the modulus used there.
     */
    private List<Integer> colorList = new ArrayList<>();

    /**
     * The private constructor means only getInstance creates instances; it fills the palette once
     * per instance.
     */
    private GlobalData() {
        colorList.add(Color.parseColor("#f58559"));
        colorList.add(Color.parseColor("#673AB7"));
        colorList.add(Color.parseColor("#FF9800"));
        colorList.add(Color.parseColor("#e4c62e"));
        colorList.add(Color.parseColor("#67bf74"));
        colorList.add(Color.parseColor("#3F51B5"));
        colorList.add(Color.parseColor("#FF5252"));
        colorList.add(Color.parseColor("#F8BBD0"));
        colorList.add(Color.parseColor("#00BCD4"));
        colorList.add(Color.parseColor("#8BC34A"));
        colorList.add(Color.parseColor("#607D8B"));
        colorList.add(Color.parseColor("#E91E63"));
    }

    /**
     * Returns the one shared instance, building it on the first call or after clearGlobalData;
     * state set on a previous instance is not carried over.
     */
    public static GlobalData getInstance() {
        if (instance == null) {
            instance = new GlobalData();
        }
        return instance;
    }

    /**
     * Strings and the ids stay null when their key is missing or mistyped, while up_votes,
     * down_votes and comment_count fall back to 0. Example: {"msg":"hi","id":7} gives msg "hi", id
     * 7, all three counts 0, and null author, category and img_url.
     */
    public Post getPost(JSONObject jsonObject) {
        Post p = new Post();
        try {
            p.msg = jsonObject.getString("msg");
        } catch (JSONException ignored) {
        }
        try {
            p.geo_title = jsonObject.getString("geo_title");
        } catch (JSONException ignored) {
        }
        try {
            p.lat = jsonObject.getString("lat");
        } catch (JSONException ignored) {
        }
        try {
            p.lng = jsonObject.getString("lng");
        } catch (JSONException ignored) {
        }
        try {
            p.distance = jsonObject.getInt("distance");
        } catch (JSONException ignored) {
        }
        try {
            p.c_timestamp = jsonObject.getString("c_timestamp");
        } catch (JSONException ignored) {
        }
        try {
            // A nested author or category object is parsed by getAuthor or getCategory; if the key
            // is missing or not an object, the field stays null.
            p.author = getAuthor(jsonObject.getJSONObject("author"));
        } catch (JSONException ignored) {
        }
        try {
            p.category = getCategory(jsonObject.getJSONObject("cat"));
        } catch (JSONException ignored) {
        }
        try {
            p.id = jsonObject.getInt("id");
        } catch (JSONException ignored) {
        }
        try {
            p.up_votes = jsonObject.getInt("up_votes");
        } catch (JSONException ignored) {
            p.up_votes = 0;
        }
        try {
            p.down_votes = jsonObject.getInt("down_votes");
        } catch (JSONException ignored) {
            p.down_votes = 0;
        }
        try {
            p.comment_count = jsonObject.getInt("comment_count");
        } catch (JSONException ignored) {
            p.comment_count = 0;
        }
        try {
            p.img_url = jsonObject.getString("img_url");
        } catch (JSONException ignored) {
        }
        try {
            p.is_my_upvote = jsonObject.getInt("is_my_upvote");
        } catch (JSONException ignored) {
        }
        return p;
    }

    /**
     * Parses every element with getPost and skips elements that are not objects. A non-null author
     * replaces each post's parsed author, while null keeps the parsed ones.
     */
    public List<Post> getPosts(JSONArray jsonArray, Author author) {
        List<Post> pList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Post p = getPost(jsonArray.getJSONObject(i));
                if (author != null) {
                    p.author = author;
                }
                pList.add(p);
            } catch (JSONException ignored) {
            }
        }
        return pList;
    }

    /**
     * Same as getPosts but wraps each post in a BaseModel of type BASEMODEL_POST; elements that
     * are not objects add no row.
     */
    public List<BaseModel> getPostsBaseWithAuthorInit(JSONArray jsonArray, Author author) {
        List<BaseModel> mList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            BaseModel base = new BaseModel();
            base.modelType = Constants.BASEMODEL_POST;
            try {
                base.post = getPost(jsonArray.getJSONObject(i));
                if (author != null) {
                    base.post.author = author;
                }
                mList.add(base);
            } catch (JSONException ignored) {
            }
        }
        return mList;
    }

    /**
     * Like getPostsBaseWithAuthorInit, but a non-null category overrides each post's parsed
     * category instead of the author.
     */
    public List<BaseModel> getPostsBaseWithCategoryInit(JSONArray jsonArray, Category category) {
        List<BaseModel> mList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            BaseModel base = new BaseModel();
            base.modelType = Constants.BASEMODEL_POST;
            try {
                base.post = getPost(jsonArray.getJSONObject(i));
                if (category != null) {
                    base.post.category = category;
                }
                mList.add(base);
            } catch (JSONException ignored) {
            }
        }
        return mList;
    }

    /**
     * Parses a comment the same way as getPost: each key is independent, missing ones stay null,
     * and the nested author goes through getAuthor.
     */
    public Comment getComment(JSONObject jsonObject) {
        Comment c = new Comment();
        try {
            c.msg = jsonObject.getString("msg");
        } catch (JSONException ignored) {
        }
        try {
            c.id = jsonObject.getInt("id");
        } catch (JSONException ignored) {
        }
        try {
            c.c_timestamp = jsonObject.getString("c_timestamp");
        } catch (JSONException ignored) {
        }
        try {
            c.author = getAuthor(jsonObject.getJSONObject("author"));
        } catch (JSONException ignored) {
        }
        return c;
    }

    /**
     * Elements that are not objects are skipped, so the list can be shorter than the array.
     */
    public List<Comment> getComments(JSONArray jsonArray) {
        List<Comment> cList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                cList.add(getComment(jsonArray.getJSONObject(i)));
            } catch (JSONException ignored) {
            }
        }
        return cList;
    }

    /**
     * Missing strings and id stay null; up_votes, down_votes, comment_count and post_count default
     * to 0.
     */
    public Author getAuthor(JSONObject jsonObject) {
        Author a = new Author();
        try {
            a.title = jsonObject.getString("title");
        } catch (JSONException ignored) {
        }
        try {
            a.email = jsonObject.getString("email");
        } catch (JSONException ignored) {
        }
        try {
            a.demail = jsonObject.getString("demail");
        } catch (JSONException ignored) {
        }
        try {
            a.profile_pic = jsonObject.getString("profile_pic");
        } catch (JSONException ignored) {
        }
        try {
            a.id = jsonObject.getInt("id");
        } catch (JSONException ignored) {
        }
        try {
            a.up_votes = jsonObject.getInt("up_votes");
        } catch (JSONException ignored) {
            a.up_votes = 0;
        }
        try {
            a.down_votes = jsonObject.getInt("down_votes");
        } catch (JSONException ignored) {
            a.down_votes = 0;
        }
        try {
            a.comment_count = jsonObject.getInt("comment_count");
        } catch (JSONException ignored) {
            a.comment_count = 0;
        }
        try {
            a.c_timestamp = jsonObject.getString("c_timestamp");
        } catch (JSONException ignored) {
        }
        try {
            a.post_count = jsonObject.getInt("post_count");
        } catch (JSONException ignored) {
            a.post_count = 0;
        }
        return a;
    }

    /**
     * Unlike the post list builders, the row is added even when the element is not an object,
     * leaving a BASEMODEL_COMMENT row with a null comment, so the result always has one row per
     * array element.
     */
    public List<BaseModel> getCommentsBase(JSONArray jsonArray) {
        List<BaseModel> mList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            BaseModel baseModel = new BaseModel();
            baseModel.modelType = Constants.BASEMODEL_COMMENT;
            try {
                baseModel.comment = getComment(jsonArray.getJSONObject(i));
            } catch (JSONException ignored) {
            }
            mList.add(baseModel);
        }
        return mList;
    }

    /**
     * Same pattern for authors: one BASEMODEL_AUTHOR row per element, with a null author when the
     * element is not an object.
     */
    public List<BaseModel> getAuthorBase(JSONArray jsonArray) {
        List<BaseModel> mList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            BaseModel baseModel = new BaseModel();
            baseModel.modelType = Constants.BASEMODEL_AUTHOR;
            try {
                baseModel.author = getAuthor(jsonArray.getJSONObject(i));
            } catch (JSONException ignored) {
            }
            mList.add(baseModel);
        }
        return mList;
    }

    /**
     * id stays 0 when missing, since it is a primitive int; the string fields stay null.
     */
    public Category getCategory(JSONObject jsonObject) {
        Category c = new Category();
        try {
            c.id = jsonObject.getInt("id");
        } catch (JSONException ignored) {
        }
        try {
            c.color_code = jsonObject.getString("color_code");
        } catch (JSONException ignored) {
        }
        try {
            c.description = jsonObject.getString("description");
        } catch (JSONException ignored) {
        }
        try {
            c.title = jsonObject.getString("title");
        } catch (JSONException ignored) {
        }
        return c;
    }

    /**
     * Besides returning the list, this replaces mCategoryList with it, which is the list
     * getCategoryFromId and getCategoryFromTitle search; elements that are not objects are
     * skipped.
     */
    public List<Category> getCategories(JSONArray jsonArray) {
        List<Category> cList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                cList.add(getCategory(jsonArray.getJSONObject(i)));
            } catch (JSONException ignored) {
            }
        }
        mCategoryList = cList;
        return cList;
    }

    /**
     * hashCode % 12 lies in -11..11, and Math.abs folds it into 0..11, a valid index. Example: a
     * hash of -25 gives -25 % 12 = -1, abs 1, the second palette color. Equal keys always get the
     * same color.
     */
    public int pickColor(String key) {
        int color = Math.abs(key.hashCode() % colorList.size());
        return colorList.get(color);
    }

    /**
     * Linear search of mCategoryList by id; the first match wins, and the result is null when none
     * matches.
     */
    public Category getCategoryFromId(int id) {
        for (int i = 0; i < mCategoryList.size(); i++) {
            if (mCategoryList.get(i).id == id)
                return mCategoryList.get(i);
        }
        return null;
    }

    /**
     * Matches titles without regard to case by lowercasing both sides; returns the first match or
     * null.
     */
    public Category getCategoryFromTitle(String title) {
        for (int i = 0; i < mCategoryList.size(); i++) {
            if (mCategoryList.get(i).title.toLowerCase().equals(title.toLowerCase()))
                return mCategoryList.get(i);
        }
        return null;
    }

    /**
     * Parses the upload server's reply: returns data.thumb_url when status_code reads "200",
     * otherwise null. A reply that is not JSON, lacks status_code, or lacks data.thumb_url on
     * success throws JSONException to the caller.
     */
    public String getImageUrl(String result) throws JSONException {
        JSONObject obj = new JSONObject(result);
        return obj.getString("status_code").equals("200") ? obj.getJSONObject("data").getString("thumb_url") : null;

    }

    /**
     * btnText[0] labels the positive button; any array longer than one also adds a negative button
     * labelled btnText[1], and both buttons share the listener. Extra labels are ignored, and an
     * empty array fails on btnText[0].
     */
    public void showAlertDialog(Context context, String title, String msg, String[] btnText,
                                boolean isCancelable, DialogInterface.OnClickListener listener) {
        // With no listener given, both buttons just dismiss the dialog.
        if (listener == null)
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // set title
        alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder.setMessage(msg).setPositiveButton(btnText[0], listener);
        if (btnText.length != 1)
            alertDialogBuilder.setNegativeButton(btnText[1], listener);
        alertDialogBuilder.setCancelable(isCancelable);
        alertDialogBuilder.show();
    }

    /**
     * Returns every distinct contact email, each followed by ", " (a trailing separator included),
     * or an empty string when there are none.
     */
    public String getNameEmailDetails(Context context) {
        String names = "";
        HashSet<String> emlRecsHS = new HashSet<>();
        ContentResolver cr = context.getContentResolver();
        String[] PROJECTION = new String[]{ContactsContract.RawContacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Photo.CONTACT_ID};
        // The sort puts contacts whose display name has no '@' first, then orders by name and by
        // email ignoring case, so named contacts come before ones named only by an address.
        String order = "CASE WHEN "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.Contacts.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        // Excludes rows whose email value is empty.
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
        if (cur.moveToFirst()) {
            do {
                String name = cur.getString(1);
                String emlAddr = cur.getString(3);
                // keep unique only
                if (emlRecsHS.add(emlAddr.toLowerCase())) {
                    names = names + emlAddr + ", ";
                }
            } while (cur.moveToNext());
        }

        cur.close();
        return names;
    }

    /**
     * Collects emails only from raw contacts of the given account name and a fixed account type,
     * running one email query per raw contact; unlike the other overload, it keeps duplicates and
     * skips null emails.
     */
    public String getNameEmailDetails(Context context, String accountName) {
        String names = "";
        ContentResolver cr = context.getContentResolver();
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google").build();
        Cursor cur = cr.query(rawContactUri, null, null, null, null);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                // Each raw contact id selects its email rows through RAW_CONTACT_ID, and each
                // inner cursor is closed before the next raw contact.
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor cur1 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?", new String[]{id}, null);
                Log.d("Time", "Count::" + cur1.getCount());
                while (cur1.moveToNext()) {
                    //to get the contact names
                    String name = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                    Log.e("Name :", String.valueOf(name));
                    String email = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    Log.e("Email", String.valueOf(email));
                    if (email != null)
                        names = names + email + ", ";
                }
                cur1.close();
            }
        }
        cur.close();

        return names;
    }

    /**
     * Drops the shared reference, so the next getInstance builds a fresh object with default
     * fields; callers still holding the old instance keep using it.
     */
    public void clearGlobalData() {
        instance = null;
    }
}
