/*
 * Robolectric tests drive the app's launch paths: the splash with and without a stored user, the
 * outcomes of signing in, view links routed by their query keys, text and pictures shared in, the
 * tour, push registration and push notifications. Before each test the app is reset through
 * freshApp and a new place is drawn. The helpers launch the splash, let its delayed work run, and
 * then read what it started from the shadow's queue of started activities. The push helper
 * delivers a receive intent to the listener service and polls the notification manager until the
 * notification whose id is the message type changes.
 */
package com.callavik;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callavik.activities.AddPostActivity;
import com.callavik.activities.AnnouncementsActivity;
import com.callavik.activities.CategoryActivity;
import com.callavik.activities.HomeActivity;
import com.callavik.activities.PostDetailActivity;
import com.callavik.activities.ProfileActivity;
import com.callavik.activities.SplashActivity;
import com.callavik.activities.TourActivity;
import com.callavik.fragments.DiscoverFragment;
import com.callavik.fragments.WallFragment;
import com.callavik.service.CpGcmListenerService;
import com.callavik.service.RegistrationIntentService;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static com.callavik.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch jobs: sign-in, returning user, links, sharing in, tour, push. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchJobsTest {

    /**
     * Coordinates drawn anew for each test; tests put place[0] into their user's e-mail, so the
     * address follows the place drawn for that test.
     */
    private double[] place;

    /**
     * Runs before every test: the app is reset first, then a place is drawn for tests that put the
     * device somewhere.
     */
    @Before
    public void setUp() throws Exception {
        freshApp();
        place = newPlace();
    }

    /**
     * Builds the splash with the given intent (tests pass null for a plain launch). setup() takes
     * it through create, start and resume. The main looper is then advanced by three seconds, so
     * work the splash posts with a delay of up to three seconds has run before the caller reads
     * what it started.
     */
    private SplashActivity launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so a second call on the same
     * activity sees the next start or null. The extra is read as an Object and turned into text
     * with String.valueOf, so an int extra 7 gives "7" and a missing extra gives "null". This lets
     * callers compare ids as strings whatever type the extra has.
     */
    private static String extraOf(Activity from, Class<?> expected, String key) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Object value = next.getExtras().get(key);
        return String.valueOf(value);
    }

    /**
     * A stored user skips sign-in, so the splash goes straight to the home screen.
     */
    @Test
    public void returningUserGoesHomeAfterTheSplash() throws Exception {
        storeUser("back@mail.example", "Back");
        SplashActivity splash = launch(null);

        HomeActivity home = startNext(splash);
        // The splash finishes once it has handed over to the home screen.
        assertTrue(splash.isFinishing());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabanim_tabs);
        // Two tabs, with the wall fragment at index 0 and the discover fragment at index 1.
        assertEquals(2, tabs.getTabCount());
        assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof WallFragment);
        assertTrue(home.getSupportFragmentManager().getFragments().get(1) instanceof DiscoverFragment);
        assertNotNull(tabs.getTabAt(0).getIcon());
    }

    /**
     * Sign-in is answered with the added account, and the test then waits until a start is queued.
     * peekNextStartedActivity leaves it in the queue for startNext.
     */
    @Test
    public void newPersonSignsInWithTheChosenAccountAndTakesTheTour() throws Exception {
        addGoogleAccount("newbie@mail.example", "New Bie", "http://pictures.example/newbie.png");
        SplashActivity splash = launch(null);
        answerSignIn(splash, "newbie@mail.example");
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        TourActivity tour = startNext(splash);
        // A first sign-in opens the tour with isFirstLaunch set to true.
        assertTrue(tour.getIntent().getBooleanExtra("isFirstLaunch", false));
        LocalBuzzPreferences preferences = LocalBuzzPreferences.getInstance(app());
        assertEquals("newbie@mail.example", preferences.getDemail());
        assertEquals("newbie@mail.example", preferences.getEmail());
        assertEquals("New Bie", preferences.getUsername());
        assertEquals("http://pictures.example/newbie.png", preferences.getProfileImage());
        // Checks the author record on the server through the stored author id, not only the local
        // preferences.
        JSONObject author = call("GET", "get_user/?user_id=" + preferences.getAuthorId(), null)
                .getJSONObject("message").getJSONObject("author");
        assertEquals("New Bie", author.getString("title"));
    }

    /**
     * When the account choice is dismissed (answered with null), the splash registers the account
     * on the device instead.
     */
    @Test
    public void dismissedAccountChoiceRegistersTheDeviceAccount() throws Exception {
        addGoogleAccount("device.owner@mail.example", "Device Owner", null);
        SplashActivity splash = launch(null);
        answerSignIn(splash, null);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(TourActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        LocalBuzzPreferences preferences = LocalBuzzPreferences.getInstance(app());
        assertEquals("device.owner@mail.example", preferences.getDemail());
        assertEquals("device.owner", preferences.getUsername());
        assertEquals(Constants.DEFAULT_PROFILE_PIC, preferences.getProfileImage());
    }

    /**
     * The only account, "nobody", has no '@', so a dismissed choice leads to no registration. A
     * plain idle is enough here because no start is expected to be waited for.
     */
    @Test
    public void aDismissedChoiceWithNoEmailAccountStaysOnTheSplash() throws Exception {
        addGoogleAccount("nobody", "Nobody", null);
        SplashActivity splash = launch(null);
        answerSignIn(splash, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(LocalBuzzPreferences.getInstance(app()).getDemail());
    }

    /**
     * No account is added, so the launch ends in the toast "Play Service error 4" and the splash
     * stays open.
     */
    @Test
    public void withoutAGoogleAccountSignInFailsWithAToast() {
        SplashActivity splash = launch(null);
        assertEquals("Play Service error 4", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    /**
     * Choosing "nobody" reaches the server, and the test waits for the AlertDialog that carries
     * its refusal.
     */
    @Test
    public void aRefusedSignUpShowsTheServersMessage() throws Exception {
        addGoogleAccount("nobody", "Nobody", null);
        SplashActivity splash = launch(null);
        answerSignIn(splash, "nobody");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("nobody is not an e-mail address", message.getText().toString());
        // No e-mail is stored after the refusal.
        assertNull(LocalBuzzPreferences.getInstance(app()).getDemail());
    }

    /**
     * Each link launches a new splash for a stored user, and each splash is asked only about its
     * own next start.
     */
    @Test
    public void linksOpenThePostTheCategoryOrThePerson() throws Exception {
        storeUser("linker@mail.example", "Linker");
        // post_id=7 opens the post screen with the post id "7", and the splash finishes.
        SplashActivity post = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/?post_id=7")));
        assertEquals("7", extraOf(post, PostDetailActivity.class, Constants.EXTRA_POSTID));
        assertTrue(post.isFinishing());
        SplashActivity category = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/?cat_id=3")));
        assertEquals("3", extraOf(category, CategoryActivity.class, Constants.EXTRA_CATID));
        SplashActivity person = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/?user_id=5")));
        assertEquals("5", extraOf(person, ProfileActivity.class, Constants.EXTRA_USERID));

        // the category key is looked at before the person's
        SplashActivity both = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/?user_id=5&cat_id=2")));
        // With both user_id=5 and cat_id=2, the category screen opens with "2".
        assertEquals("2", extraOf(both, CategoryActivity.class, Constants.EXTRA_CATID));
        // A query with none of the three keys starts nothing and leaves the splash open.
        SplashActivity none = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/?page=2")));
        assertNull(shadowOf(none).getNextStartedActivity());
        assertFalse(none.isFinishing());
    }

    /**
     * The splash is built directly and idled without moving the clock, so only work that is
     * already due runs before the sign-in answer.
     */
    @Test
    public void aLinkForANewPersonOpensAfterSigningIn() throws Exception {
        addGoogleAccount("linked@mail.example", "Linked", null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/?cat_id=4"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        answerSignIn(splash, "linked@mail.example");
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        // The link is followed after sign-in, to the category screen with "4".
        assertEquals("4", extraOf(splash, CategoryActivity.class, Constants.EXTRA_CATID));
        assertEquals("linked@mail.example", LocalBuzzPreferences.getInstance(app()).getDemail());
    }

    /**
     * The device is placed first so the wall gets a location. The shared text then passes from
     * splash to home to the new-post screen.
     */
    @Test
    public void sharedTextOpensANewPostOnceTheWallHasALocation() throws Exception {
        storeUser("sharer" + place[0] + "@mail.example", "Sharer");
        putDeviceAt(place, "Old Town", "Testcity");
        SplashActivity splash = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        HomeActivity home = startNext(splash);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Home finishes after it starts the new-post screen.
        assertTrue(home.isFinishing());

        AddPostActivity addPost = startNext(home);
        assertEquals("Look at this", ((EditText) addPost.findViewById(R.id.et_post_message)).getText().toString());
        // The stored shared intent is cleared to null once the new post has taken it.
        assertNull(GlobalData.getInstance().thirdPartyintent);
    }

    @Test
    public void sharedPictureComesWithTheNewPost() throws Exception {
        storeUser("pics" + place[0] + "@mail.example", "Pics");
        putDeviceAt(place, "Old Town", "Testcity");
        // The picture is a drawable file from the project, passed as a file Uri in EXTRA_STREAM.
        Uri picture = Uri.fromFile(new File("src/main/res/drawable-xhdpi/page3.png").getAbsoluteFile());
        SplashActivity splash = launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
        HomeActivity home = startNext(splash);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

        AddPostActivity addPost = startNext(home);
        // The image view of the new post becomes visible when a picture comes with the shared
        // intent.
        assertEquals(View.VISIBLE, addPost.findViewById(R.id.iv_post_image).getVisibility());
    }

    /**
     * Opens the tour with the given isFirstLaunch flag, checks that there are four pages and moves
     * to index 3, the last one. The idle lets the pager settle before the caller acts on it.
     */
    private TourActivity tourAtLastPage(boolean firstLaunch) {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class,
                new Intent(app(), TourActivity.class).putExtra("isFirstLaunch", firstLaunch)).setup().get();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return tour;
    }

    /**
     * The pager keeps several pages as children at once, so every child is searched and only the
     * button whose text reads "DONE" is clicked. Every child page must have a btn_done text view,
     * or the cast and getText fail.
     */
    private static void pressDone(TourActivity tour) {
        ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView button = (TextView) pager.getChildAt(i).findViewById(R.id.btn_done);
            if ("DONE".equals(button.getText().toString()))
                button.performClick();
        }
    }

    /** A quick horizontal swipe on the pager; dx below 0 runs right to left. */
    private static void fling(TourActivity tour, int dx) {
        View pager = tour.findViewById(R.id.pager);
        // The three events share one down time and span 20 ms. With dx = -250 the touch moves from
        // x 300 through 175 to 50, about 12.5 px per ms.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
    }

    /**
     * After DONE on a first launch, home is started with exactly NEW_TASK | CLEAR_TOP and no other
     * flags, and the tour finishes.
     */
    @Test
    public void tourEndsAtHomeOnFirstLaunchAndGoesBackOtherwise() {
        TourActivity first = tourAtLastPage(true);
        pressDone(first);
        Intent home = shadowOf(first).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(first.isFinishing());

        // Otherwise DONE only finishes the tour and starts nothing.
        TourActivity again = tourAtLastPage(false);
        pressDone(again);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    /**
     * A right-to-left fling on the first page keeps the tour open.
     */
    @Test
    public void aRightToLeftFlingLeavesTheTourOnlyFromTheLastPage() {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class,
                new Intent(app(), TourActivity.class).putExtra("isFirstLaunch", true)).setup().get();
        fling(tour, -250);
        assertFalse(tour.isFinishing());

        // The same fling on the last page finishes the tour and starts home.
        TourActivity last = tourAtLastPage(true);
        fling(last, -250);
        assertTrue(last.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationStoresOneTokenPerInstallAndTellsTheSplash() throws Exception {
        // A one-element array so the anonymous receiver can set a flag the test reads afterwards.
        final boolean[] told = {false};
        // Registered before the launch so the REGISTRATION_COMPLETE broadcast is not missed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter(Constants.REGISTRATION_COMPLETE));
        storeUser("push@mail.example", "Push");
        SplashActivity splash = launch(null);
        // The splash of a stored user starts the registration service, and its intent is taken
        // from the queue of started services.
        Intent service = shadowOf(splash).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        // handleIntent runs the service's work on the test thread, so the token and the sent flag
        // are set when it returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        String token = LocalBuzzPreferences.getInstance(app()).getGCMRegId();
        assertFalse(token.isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(Constants.SENT_TOKEN_TO_SERVER, false));
        assertTrue(told[0]);
        // A second run with the same intent must keep the token it stored first.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        assertEquals(token, LocalBuzzPreferences.getInstance(app()).getGCMRegId());
    }

    /**
     * Shorthand with post id "12" and a fixed text.
     */
    private Notification push(String type, String imageUrl) throws Exception {
        return push(type, "12", "Something new near you", imageUrl);
    }

    /**
     * Delivers a push message as the push service does, and answers the notification it posts
     * (null when it posts none).
     */
    private Notification push(String type, String postId, String text, String imageUrl) throws Exception {
        // Holds the extras the listener service reads; img_url is added only when an image URL is
        // given.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
                .putExtra("type", type).putExtra("message", text).putExtra("post_id", postId);
        if (imageUrl != null)
            message.putExtra("img_url", imageUrl);
        final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the type parsed as an int, so "-1" uses id -1 and a type that is
        // not a number throws. The current notification is taken before the service starts, so a
        // change can be told apart from an older one with that id.
        Notification shown = shadowOf(manager).getNotification(Integer.parseInt(type));
        Robolectric.buildService(CpGcmListenerService.class, message).create().startCommand(0, 1);
        // Polls for up to 3 seconds in 20 ms steps, comparing by identity. A silenced message
        // makes the caller wait the full 3 seconds before null is returned.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && shadowOf(manager).getNotification(Integer.parseInt(type)) == shown)
            Thread.sleep(20);
        Notification posted = shadowOf(manager).getNotification(Integer.parseInt(type));
        return posted == shown ? null : posted;
    }

    /**
     * The intent saved in the notification's pending intent, that is, what a tap would start.
     */
    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Type -1 opens the splash, type 4 opens announcements with the text, and types 3 and 0 open
     * the post with post id "12".
     */
    @Test
    public void pushMessagesAreRoutedByTheirType() throws Exception {
        assertEquals(SplashActivity.class.getName(), opens(push("-1", null)).getComponent().getClassName());
        Intent announcement = opens(push("4", null));
        assertEquals(AnnouncementsActivity.class.getName(), announcement.getComponent().getClassName());
        assertEquals("Something new near you", announcement.getStringExtra(Constants.EXTRA_MESSAGE));
        Intent nearby = opens(push("3", null));
        assertEquals(PostDetailActivity.class.getName(), nearby.getComponent().getClassName());
        assertEquals("12", nearby.getStringExtra(Constants.EXTRA_POSTID));
        assertEquals(PostDetailActivity.class.getName(), opens(push("0", null)).getComponent().getClassName());

        // A type 1 message with an uploaded picture gets the picture in EXTRA_PICTURE.
        Notification withPicture = push("1", uploadPicture("src/main/res/drawable-xhdpi/page4.png"));
        assertNotNull(withPicture.extras.get(Notification.EXTRA_PICTURE));
    }

    /**
     * The taps come in a different order from the pushes, so each pending intent must keep its own
     * extras.
     */
    @Test
    public void eachNotificationTapOpensTheMessageItShows() throws Exception {
        Notification nearby = push("3", "8", "A new post near you", null);
        Notification comment = push("0", "9", "A new comment on your post", null);
        push("4", null, "Welcome to the spring wall", null);
        // Both type 4 messages use id 4, so this one replaces the welcome message and its tap must
        // carry the maintenance text.
        Notification maintenance = push("4", null, "Maintenance tonight from 2 to 3", null);

        comment.contentIntent.send();
        assertEquals("9", shadowOf(app()).getNextStartedActivity().getStringExtra(Constants.EXTRA_POSTID));
        nearby.contentIntent.send();
        assertEquals("8", shadowOf(app()).getNextStartedActivity().getStringExtra(Constants.EXTRA_POSTID));
        maintenance.contentIntent.send();
        assertEquals("Maintenance tonight from 2 to 3",
                shadowOf(app()).getNextStartedActivity().getStringExtra(Constants.EXTRA_MESSAGE));
    }

    @Test
    public void pushSettingsSilenceNearbyAndPostMessages() throws Exception {
        // With cb_nearby and cb_post turned off, types 3 and 2 post nothing, while type 4 still
        // does.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("cb_nearby", false).putBoolean("cb_post", false).commit();
        assertNull(push("3", null));
        assertNull(push("2", null));
        assertNotNull(push("4", null));
    }

    /**
     * The announcement screen shows EXTRA_MESSAGE in tv_text.
     */
    @Test
    public void announcementShowsItsMessage() {
        AnnouncementsActivity announcement = Robolectric.buildActivity(AnnouncementsActivity.class,
                new Intent(app(), AnnouncementsActivity.class).putExtra(Constants.EXTRA_MESSAGE, "Welcome to the new wall")).setup().get();
        assertEquals("Welcome to the new wall", ((TextView) announcement.findViewById(R.id.tv_text)).getText().toString());
    }
}
