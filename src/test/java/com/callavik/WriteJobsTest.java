package com.callavik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callavik.activities.AboutActivity;
import com.callavik.activities.AddPostActivity;
import com.callavik.activities.HomeActivity;
import com.callavik.activities.SettingsActivity;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.callavik.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Writing and device jobs: new post, invite, feedback, settings, about. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WriteJobsTest {

    /**
     * A latitude no other test uses, from TestSupport's counter: the first call gives -79, 10.
     * Posts made here are therefore never near another test's posts.
     */
    private double[] place;
    private String me;

    @Before
    public void setUp() throws Exception {
        freshApp();
        place = newPlace();
        me = "writer" + place[0] + "@mail.example";
        storeUser(me, "Wren");
    }

    /**
     * Page 1 of the server's posts at this test's place, read straight from the server to see what
     * the app actually sent.
     */
    private JSONArray postsHere() throws Exception {
        return call("GET", "get_posts/?page=1&lat=" + place[0] + "&lng=" + place[1], null)
                .getJSONObject("message").getJSONArray("posts");
    }

    /**
     * Waits for the five categories, which arrive in the background, before selecting; selecting
     * an index of an empty spinner would not take.
     */
    private static void write(AddPostActivity addPost, String message, int category) throws Exception {
        final Spinner categories = (Spinner) addPost.findViewById(R.id.sp_category);
        // Called off the main thread, so the lambda's spinner must be effectively final.
        waitFor(() -> categories.getCount() == 5);
        categories.setSelection(category);
        ((EditText) addPost.findViewById(R.id.et_post_message)).setText(message);
        addPost.findViewById(R.id.btn_post).performClick();
    }

    @Test
    public void aNewPostGoesUpAtTheWallsPlaceAndTheWallReloadsWithIt() throws Exception {
        // Put 0.01 of a degree away, so the wall shows exactly one row before the new post.
        createPost(me, new double[]{place[0] + 0.01, place[1]}, "older post", 1);
        putDeviceAt(place, "Old Town", "Testcity");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        final RecyclerView wall = list(home.get().getWindow().getDecorView(), R.id.my_recycler_view);
        waitFor(() -> wall.getAdapter().getItemCount() == 1);
        home.get().findViewById(R.id.myFAB).performClick();
        // Paused here so that the later resume is what makes the wall reload with the new post.
        home.pause();

        AddPostActivity addPost = startNext(home.get());
        // Index 2 of the spinner is the category the server titles "Events", as checked below.
        write(addPost, "Jazz in the park at eight", 2);
        waitFor(addPost::isFinishing);
        // The new post is expected first among the posts at this place.
        JSONObject post = postsHere().getJSONObject(0);
        assertEquals("Jazz in the park at eight", post.getString("msg"));
        assertEquals("Events", post.getJSONObject("cat").getString("title"));
        assertEquals("Old Town", post.getString("geo_title"));
        assertEquals("Testcity", post.getString("city"));

        home.resume();
        waitFor(() -> wall.getAdapter().getItemCount() == 2);
        assertEquals("Jazz in the park at eight", textAt(wall, 0, R.id.tv_post));
        // The flag is expected to be cleared once the reload after a successful post has run.
        assertFalse(GlobalData.getInstance().isFromSuccessPost);
    }

    @Test
    public void anEmptyMessageIsRefusedOnTheScreenAndNothingIsSent() throws Exception {
        // Set by hand because AddPostActivity is built on its own here, with no HomeActivity to
        // put the location in GlobalData.
        GlobalData.getInstance().lat = "" + place[0];
        GlobalData.getInstance().lng = "" + place[1];
        AddPostActivity addPost = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        write(addPost, "   ", 0);
        assertEquals("Please write a message", ((EditText) addPost.findViewById(R.id.et_post_message)).getError().toString());
        // Gives any background send time to finish and its answer time to run on the main looper,
        // so the two checks below can catch a post that slipped through.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(addPost.isFinishing());
        assertEquals(0, postsHere().length());
    }

    @Test
    public void aRefusedPostShowsTheServersMessage() throws Exception {
        // No location is set and freshApp cleared GlobalData, so the server refuses the post and
        // the dialog carries its reason.
        AddPostActivity addPost = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        write(addPost, "Somewhere", 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("A post needs a location", message.getText().toString());
        assertFalse(addPost.isFinishing());
    }

    @Test
    public void aPictureIsOfferedWithTheImageFeatureAndUploadedWithThePost() throws Exception {
        GlobalData.getInstance().lat = "" + place[0];
        GlobalData.getInstance().lng = "" + place[1];
        AddPostActivity without = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        assertEquals(View.GONE, without.findViewById(R.id.btn_add_image).getVisibility());

        // With the feature flag at 1 the add-image button shows; without it the button is GONE.
        GlobalData.getInstance().isImageFeature = 1;
        AddPostActivity addPost = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        View addImage = addPost.findViewById(R.id.btn_add_image);
        assertEquals(View.VISIBLE, addImage.getVisibility());
        addImage.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(addPost).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A real file from the app's resources, handed back as a file Uri the way a gallery pick
        // would be.
        Uri picture = Uri.fromFile(new File("src/main/res/drawable-xhdpi/page1.png").getAbsoluteFile());
        shadowOf(addPost).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(View.VISIBLE, addPost.findViewById(R.id.iv_post_image).getVisibility());

        write(addPost, "See the sunset", 0);
        waitFor(addPost::isFinishing);
        String address = postsHere().getJSONObject(0).getString("img_url");
        assertTrue(address.startsWith(server() + "images/"));
        java.net.HttpURLConnection image = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
        assertEquals(new File("src/main/res/drawable-xhdpi/page1.png").length(), image.getContentLengthLong());
    }

    @Test
    public void contactsAddressesAreReadOnceEachInTheAppsOrder() {
        addContact("Zoe", "zoe@mail.example");
        addContact("ann@mail.example", "ann@mail.example");
        addContact("Bob", "bob@mail.example");
        addContact("Bobby", "BOB@mail.example");
        addContact("Nobody", "");
        // Five contacts give three addresses: Bobby's upper-case address counts as Bob's, and the
        // empty one is dropped. The expected order, Bob, Zoe, then ann, puts capitalised names
        // ahead of the lower-case one. Each address is followed by ", ", the last one too.
        assertEquals("bob@mail.example, zoe@mail.example, ann@mail.example, ",
                GlobalData.getInstance().getNameEmailDetails(app()));
    }

    @Test
    public void inviteSendsTheContactsAndShowsTheServersMessage() throws Exception {
        addContact("Bob", "bob@mail.example");
        addContact("Bobby", "BOB@mail.example");
        addContact("Cy", "cy@mail.example");
        putDeviceAt(place, "Old Town", "Testcity");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the contacts are read in the background
        final java.lang.reflect.Field emails = HomeActivity.class.getDeclaredField("mEmailList");
        emails.setAccessible(true);
        waitFor(() -> !"".equals(emails.get(home)));
        shadowOf(home).clickMenuItem(R.id.action_invite_friends);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Three contacts but two friends: bob and BOB are one address once case is ignored.
        waitFor(() -> "2 friend(s) invited".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackOffersAnEmailWithTheDevicesDetails() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_feedback);
        // The mail intent arrives wrapped in a chooser, so it is taken out of EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{Constants.FEEDBACK_ID}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));
        // The body ends with the address stored in setUp.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Email: " + me));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsAreOnByDefaultAndTurnNotificationsOff() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.getActionBar().isShowing());
        assertEquals("Settings", settings.getActionBar().getTitle());
        CheckBoxPreference posts = (CheckBoxPreference) settings.findPreference("cb_post");
        CheckBoxPreference nearby = (CheckBoxPreference) settings.findPreference("cb_nearby");
        assertTrue(posts.isChecked());
        assertTrue(nearby.isChecked());

        ListView rows = settings.getListView();
        // Row 1 is the nearby checkbox; a click on it flips it and writes the new value to the
        // default shared preferences.
        rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
        assertFalse(nearby.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("cb_nearby", true));
        // A default of false here proves cb_post was written as true, not just left unset.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("cb_post", false));
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String text = ((TextView) about.findViewById(R.id.tv_text)).getText().toString();
        assertTrue(text.startsWith("CallaVik\nVersion 1.0"));
    }
}
