/*
 * Robolectric tests that drive the browsing screens: the home tabs and menu, the wall and its
 * location handling, discover, category, profile, recently viewed, image zoom, the drawer and
 * logout. Each test begins with freshApp and a new place from newPlace. It then sets up people,
 * posts and the device's position through the static TestSupport helpers, builds the activity, and
 * waits on its lists with waitFor. A page of the wall, category and profile lists holds ten posts,
 * and the tests check that the next page is loaded when the end is reached.
 */
package com.callavik;

import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callavik.activities.AboutActivity;
import com.callavik.activities.AddPostActivity;
import com.callavik.activities.CategoryActivity;
import com.callavik.activities.RecentVisitActivity;
import com.callavik.activities.SettingsActivity;
import com.callavik.activities.TourActivity;
import com.callavik.activities.UserSearchActivity;
import com.callavik.activities.HomeActivity;
import com.callavik.activities.ImageDetailActivity;
import com.callavik.activities.LogoutActivity;
import com.callavik.activities.NavigationDrawerActivity;
import com.callavik.activities.PostDetailActivity;
import com.callavik.activities.ProfileActivity;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;
import com.callavik.views.TouchImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.callavik.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Browsing jobs: home, wall, discover, category, profile, recent, image, drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseJobsTest {

    /**
     * The test's place as latitude at [0] and longitude at [1]. Other places are made by
     * offsetting the latitude.
     */
    private double[] place;

    @Before
    public void setUp() throws Exception {
        freshApp();
        place = newPlace();
    }

    /**
     * Stores a signed-in user whose email includes this test's latitude, puts the device at the
     * place with the area "Old Town" in "Testcity", and builds the home screen.
     */
    private HomeActivity openHome() throws Exception {
        storeUser("home" + place[0] + "@mail.example", "Hana");
        putDeviceAt(place, "Old Town", "Testcity");
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void wallShowsNearestPostsFirstAndLoadsTheNextPageAtTheEnd() throws Exception {
        createUser("far@mail.example", "Far");
        // Post i lies 0.001·i degrees north of the place. Posts are created from 12 down to 1, so
        // post 1 is both the nearest and the last one created.
        for (int i = 12; i >= 1; i--)
            createPost("far@mail.example", new double[]{place[0] + 0.001 * i, place[1]}, "post " + i, 1);
        HomeActivity home = openHome();
        final RecyclerView wall = list(home.getWindow().getDecorView(), R.id.my_recycler_view);
        // The first page holds ten of the twelve posts.
        waitFor(() -> wall.getAdapter().getItemCount() == 10);

        assertEquals("post 1", textAt(wall, 0, R.id.tv_post));
        assertEquals("post 10", textAt(wall, 9, R.id.tv_post));
        assertEquals("Old Town", home.getSupportActionBar().getSubtitle());
        assertEquals("Testcity", GlobalData.getInstance().city);
        assertEquals(1, GlobalData.getInstance().isImageFeature);

        // Reaching the end loads the second page, which brings the list to all 12 posts.
        scrollToEnd(wall);
        waitFor(() -> wall.getAdapter().getItemCount() == 12);
        assertEquals("post 12", textAt(wall, 11, R.id.tv_post));
    }

    /** The action row of the row at position, after its holder has been bound anew to post. */
    @SuppressWarnings("unchecked")
    private static View actionRowRebound(RecyclerView list, int position, int post) {
        // Reads the row's text first. The holder at this position is then fetched and rebound.
        textAt(list, position, R.id.tv_post);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // The row must start with its action row hidden, so that the check after the rebind shows
        // whether binding shows it again.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rl_action).getVisibility());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, post);
        return holder.itemView.findViewById(R.id.rl_action);
    }

    @Test
    public void aPostWithNoPlaceHidesItsActionRowOnlyUntilItsCardShowsAnother() throws Exception {
        createUser("near@mail.example", "Near");
        // A post made with a raw call, geo_title "null" and no offset, so it sorts first on the
        // wall at distance 0.
        call("POST", "create_post/", new JSONObject().put("demail", "near@mail.example").put("lat", "" + place[0])
                .put("lng", "" + place[1]).put("message", "somewhere").put("geo_title", "null")
                .put("cats", new org.json.JSONArray().put("2")));
        // 0.001 degrees north, so it sorts second and carries the area name.
        createPost("near@mail.example", new double[]{place[0] + 0.001, place[1]}, "in town", 2);
        HomeActivity home = openHome();
        final RecyclerView wall = list(home.getWindow().getDecorView(), R.id.my_recycler_view);
        waitFor(() -> wall.getAdapter().getItemCount() == 2);
        assertEquals("Old Town", textAt(wall, 1, R.id.tv_geotitle));
        // Rebinding position 0's holder to post 1 must show the action row that the place-less
        // post hid.
        assertEquals(View.VISIBLE, actionRowRebound(wall, 0, 1).getVisibility());

        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app(), CategoryActivity.class).putExtra(Constants.EXTRA_CATID, 2)).setup().get();
        final RecyclerView posts = list(category.getWindow().getDecorView(), R.id.my_recycler_view);
        // One header row and the two posts in category 2.
        waitFor(() -> posts.getAdapter().getItemCount() == 3);
        // In the category list, position 1 is the place-less post, because position 0 is the
        // header. Rebinding it to position 2 must show the row again.
        assertEquals(View.VISIBLE, actionRowRebound(posts, 1, 2).getVisibility());
    }

    @Test
    public void discoverListsCategoriesAndOpensOne() throws Exception {
        HomeActivity home = openHome();
        final RecyclerView categories = list(home.getWindow().getDecorView(), R.id.rv_categories);
        // Discover lists five categories. The adapter is set only once they arrive.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 5);
        assertEquals("Food", textAt(categories, 1, R.id.tv_categoryname));

        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        // Category "Food" at position 1 opens with id 2.
        assertEquals(2, category.getIntExtra(Constants.EXTRA_CATID, -1));
    }

    @Test
    public void homeMenuReachesEveryScreenAndTheButtonShowsOnTheWallOnly() throws Exception {
        HomeActivity home = openHome();
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) home.findViewById(R.id.tabanim_tabs);
        View fab = home.findViewById(R.id.myFAB);
        assertTrue(tabs.getTabAt(0).isSelected());
        // The wall tab's icon state while the tab is selected. It is compared again after the tab
        // is left.
        android.graphics.drawable.Drawable wallIconSelected = tabs.getTabAt(0).getIcon().getCurrent();
        fab.performClick();
        assertEquals(AddPostActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tabs.getTabAt(1).select();
        waitFor(() -> fab.getVisibility() != View.VISIBLE);
        // Leaving the wall must switch the wall tab's icon to another state drawable.
        assertNotSame(wallIconSelected, tabs.getTabAt(0).getIcon().getCurrent());
        tabs.getTabAt(0).select();
        waitFor(() -> fab.getVisibility() == View.VISIBLE);

        // items[i] must open screens[i]. The two arrays are walked in step.
        int[] items = {R.id.action_settings, R.id.action_search, R.id.action_recent_visits, R.id.action_myProfile,
                R.id.action_take_tour, R.id.action_about};
        Class<?>[] screens = {SettingsActivity.class, UserSearchActivity.class, RecentVisitActivity.class,
                ProfileActivity.class, TourActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Feedback goes through a chooser instead of a fixed screen, and invite opens a dialog.
        shadowOf(home).clickMenuItem(R.id.action_feedback);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(home).clickMenuItem(R.id.action_invite_friends);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        // The first back press does not leave. Only the second one finishes the screen.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void wallShowsTheEmptyImageWhenNothingIsNearAndAsksNoSecondPageBelowTen() throws Exception {
        HomeActivity home = openHome();
        View empty = home.findViewById(R.id.iv_error);
        // With nothing posted near the place, the wall shows its empty image.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        createUser("nine@mail.example", "Nine");
        // Nine posts, one fewer than a page.
        for (int i = 1; i <= 9; i++)
            createPost("nine@mail.example", place, "near " + i, 1);
        pullToRefresh(home.findViewById(R.id.swipeRefreshLayout));
        final RecyclerView wall = list(home.getWindow().getDecorView(), R.id.my_recycler_view);
        waitFor(() -> wall.getAdapter().getItemCount() == 9);
        assertEquals(View.GONE, empty.getVisibility());

        // Three more posts exist after the refresh. Only a second page request would bring them
        // in.
        for (int i = 1; i <= 3; i++)
            createPost("nine@mail.example", new double[]{place[0] + 0.1, place[1]}, "farther " + i, 1);
        scrollToEnd(wall);
        // Gives the network time to answer any request, and idle then delivers such an answer. The
        // count must stay at nine, because a first page shorter than ten asks for no more.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(9, wall.getAdapter().getItemCount());
    }

    /**
     * A pull on the list: the layout starts refreshing, and calls its listener when the spinner's
     * animation has been drawn to its end, which this host draws no frames for.
     */
    static void pullToRefresh(View view) throws Exception {
        android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) view;
        long t = android.os.SystemClock.uptimeMillis();
        // A press at y 100, then fourteen moves from y 120 to y 900 in steps of 60, then a release
        // at y 900, which is far enough down to start a refresh.
        swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int y = 120; y <= 900; y += 60)
            swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 300, y, 0));
        swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 300, 900, 0));
        assertTrue(swipe.isRefreshing());
        // Reads the layout's private listener by reflection and calls it directly, because without
        // drawn frames the spinner's animation never ends and so never calls it.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** A signed-in person on a device whose network location is on but knows no last location. */
    private LocationManager deviceWithoutLastLocation(String who) throws Exception {
        storeUser(who + place[0] + "@mail.example", who);
        putDeviceAt(place, "Old Town", "Testcity");
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        // A null last location for the network provider, so the screen must wait for a fresh fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        return manager;
    }

    /** The network's fix at this test's place, as the device reports it. */
    private void simulateFix(LocationManager manager) {
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        // Delivers the fix to the listeners registered with the location manager.
        shadowOf(manager).simulateLocation(fix);
    }

    @Test
    public void wallWithoutLocationWaitsForOneUpdateAndAsksAgainAfterTheTimeout() throws Exception {
        LocationManager manager = deviceWithoutLastLocation("wait");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Sixteen seconds pass on the main looper with no fix. The area is still unset.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertNull(home.getSupportActionBar().getSubtitle());

        // A fix that comes after that wait still fills the area and GlobalData's latitude.
        simulateFix(manager);
        waitFor(() -> "Old Town".equals(home.getSupportActionBar().getSubtitle()));
        assertEquals(String.valueOf(place[0]), GlobalData.getInstance().lat);
    }

    @Test
    public void aWallLeftBeforeItsLocationComesTakesNoLateFix() throws Exception {
        LocationManager manager = deviceWithoutLastLocation("left");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The screen is destroyed before any fix arrives.
        controller.pause().stop().destroy();

        simulateFix(manager);
        // A fix after the screen is gone, followed by sixteen seconds, must leave GlobalData's
        // latitude unset.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertNull(GlobalData.getInstance().lat);
    }

    @Test
    public void wallWithLocationOffSendsToTheSettingsAndRecreatesOnReturn() throws Exception {
        storeUser("off" + place[0] + "@mail.example", "Off");
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With the network provider off, the home screen asks to open the location settings.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's positive button must open the system's location source settings.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // A post and a position that only a newly started wall can show.
        createPost("off" + place[0] + "@mail.example", place, "back on the wall", 1);
        putDeviceAt(place, "Old Town", "Testcity");
        // Coming back from settings runs restart and resume. The activity must be recreated as a
        // new instance, and the isFromSettings flag must be cleared.
        controller.pause().stop().restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotSame(home, controller.get());
        assertFalse(GlobalData.getInstance().isFromSettings);

        View screen = controller.get().getWindow().getDecorView();
        final RecyclerView wall = list(screen, R.id.my_recycler_view);
        waitFor(() -> wall.getAdapter() != null && wall.getAdapter().getItemCount() == 1);
        assertEquals("back on the wall", textAt(wall, 0, R.id.tv_post));
        ((android.support.design.widget.TabLayout) screen.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        final RecyclerView categories = list(screen, R.id.rv_categories);
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 5);
    }

    @Test
    public void categoryShowsItsHeaderThenItsPostsPaged() throws Exception {
        storeUser("cat" + place[0] + "@mail.example", "Cato");
        // Twelve posts in category 3, with post i lying 0.001·i degrees north.
        for (int i = 1; i <= 12; i++)
            createPost("cat" + place[0] + "@mail.example", new double[]{place[0] + 0.001 * i, place[1]}, "event " + i, 3);
        // A nearby post in another category, which must not appear in this list.
        createPost("cat" + place[0] + "@mail.example", place, "food nearby", 2);
        // The location is set straight in GlobalData as strings, so the category screen can run
        // without the home screen.
        GlobalData.getInstance().lat = "" + place[0];
        GlobalData.getInstance().lng = "" + place[1];
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app(), CategoryActivity.class).putExtra(Constants.EXTRA_CATID, 3)).setup().get();
        final RecyclerView posts = list(category.getWindow().getDecorView(), R.id.my_recycler_view);
        // One header and a first page of ten posts.
        waitFor(() -> posts.getAdapter().getItemCount() == 11);
        assertEquals("Events", textAt(posts, 0, R.id.catName));
        assertEquals("event 1", textAt(posts, 1, R.id.tv_post));

        scrollToEnd(posts);
        // The second page adds the last two posts: one header and twelve posts.
        waitFor(() -> posts.getAdapter().getItemCount() == 13);
        assertEquals("event 12", textAt(posts, 12, R.id.tv_post));
    }

    /**
     * Native graphics draw real pixels, so the letter tile's colour can be read back with
     * getPixel.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void profileShowsTheAuthorThenTheirPostsPaged() throws Exception {
        JSONObject pia = storeUser("pia" + place[0] + "@mail.example", "Pia");
        for (int i = 1; i <= 11; i++)
            createPost("pia" + place[0] + "@mail.example", place, "mine " + i, 2);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra(Constants.EXTRA_USERID, pia.getString("id"))).setup().get();
        final RecyclerView posts = list(profile.getWindow().getDecorView(), R.id.my_recycler_view);
        waitFor(() -> posts.getAdapter().getItemCount() == 11);
        assertEquals("Pia", textAt(posts, 0, R.id.authorName));
        // The header shows the total of eleven, even though the first page holds only ten of those
        // posts.
        assertEquals("11\nposts", textAt(posts, 0, R.id.tv_postCount));
        assertTrue(textAt(posts, 0, R.id.tv_timeStamp).startsWith("joined "));
        View header = posts.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, header.findViewById(R.id.ll_ErrorView).getVisibility());
        android.graphics.Bitmap tile = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) header.findViewById(R.id.authorImage)).getDrawable()).getBitmap();
        // The pixel at (1, 1) lies in the tile's corner, away from the letter, so it shows the
        // background colour picked for the key "Pia".
        assertEquals(GlobalData.getInstance().pickColor("Pia"), tile.getPixel(1, 1));
        // Position 1 holds the newest post, because position 0 is the header.
        assertEquals("mine 11", textAt(posts, 1, R.id.tv_post));

        View first = posts.findViewHolderForAdapterPosition(1).itemView;
        first.performClick();
        assertEquals(PostDetailActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Tapping a row's category label opens that category, here id 2.
        first.findViewById(R.id.tv_category).performClick();
        assertEquals(2, shadowOf(profile).getNextStartedActivity().getIntExtra(Constants.EXTRA_CATID, -1));

        // The next page adds the oldest post: one header and eleven posts.
        scrollToEnd(posts);
        waitFor(() -> posts.getAdapter().getItemCount() == 12);
        assertEquals("mine 1", textAt(posts, 11, R.id.tv_post));
    }

    @Test
    public void profileWithoutPostsShowsTheEmptyView() throws Exception {
        JSONObject quiet = createUser("quiet" + place[0] + "@mail.example", "Quiet");
        storeUser("me" + place[0] + "@mail.example", "Me");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra(Constants.EXTRA_USERID, quiet.getString("id"))).setup().get();
        final RecyclerView posts = list(profile.getWindow().getDecorView(), R.id.my_recycler_view);
        // Someone else's profile with no posts has only the header row, and that header shows its
        // empty view.
        waitFor(() -> posts.getAdapter().getItemCount() == 1);
        assertEquals("Quiet", textAt(posts, 0, R.id.authorName));
        assertEquals(View.VISIBLE, posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_ErrorView).getVisibility());
    }

    @Test
    public void recentlyViewedListsTheVisitsNewestFirstAndClearsThem() throws Exception {
        String me = "rec" + place[0] + "@mail.example";
        storeUser(me, "Rec");
        JSONObject first = createPost(me, place, "seen first", 1);
        JSONObject second = createPost(me, place, "seen second", 2);
        LocalBuzzPreferences preferences = LocalBuzzPreferences.getInstance(app());
        // Visits are recorded first, then second.
        preferences.addToRecentHistoryList(first.getString("id"));
        preferences.addToRecentHistoryList(second.getString("id"));
        RecentVisitActivity recent = Robolectric.buildActivity(RecentVisitActivity.class).setup().get();
        final RecyclerView visits = list(recent.getWindow().getDecorView(), R.id.rv_recent_visit);
        waitFor(() -> visits.getAdapter().getItemCount() == 2);
        // The most recent visit comes first.
        assertEquals("seen second", textAt(visits, 0, R.id.tv_post));
        assertEquals("seen first", textAt(visits, 1, R.id.tv_post));

        // Clearing empties the list at once and removes the stored history, so that
        // getRecentHistoryList then gives null.
        shadowOf(recent).clickMenuItem(R.id.action_clear_history);
        assertEquals(0, visits.getAdapter().getItemCount());
        assertNull(preferences.getRecentHistoryList());
    }

    @Test
    public void recentlyViewedWithoutHistoryShowsTheEmptyImage() throws Exception {
        storeUser("none" + place[0] + "@mail.example", "None");
        RecentVisitActivity recent = Robolectric.buildActivity(RecentVisitActivity.class).setup().get();
        assertEquals(View.VISIBLE, recent.findViewById(R.id.iv_no_visits).getVisibility());
        assertEquals(View.GONE, recent.findViewById(R.id.rv_recent_visit).getVisibility());
    }

    @Test
    public void imageDetailShowsThePictureAndPinchZoomsIt() throws Exception {
        String picture = uploadPicture("src/main/res/drawable-xhdpi/page2.png");
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class,
                new Intent(app(), ImageDetailActivity.class).putExtra(Constants.EXTRA_IMGPATH, picture)).setup().get();
        final TouchImageView image = (TouchImageView) detail.findViewById(R.id.tiv_selecetdimage);
        waitFor(() -> image.getDrawable() != null);
        float[] before = new float[9];
        image.getImageMatrix().getValues(before);

        pinch(image);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        // The pinch must raise the horizontal scale to more than one and a half times the fitted
        // scale.
        assertTrue(after[android.graphics.Matrix.MSCALE_X] > before[android.graphics.Matrix.MSCALE_X] * 1.5f);
    }

    /** Two fingers moving apart across the view. */
    static void pinch(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        android.view.MotionEvent.PointerProperties[] fingers = new android.view.MotionEvent.PointerProperties[2];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new android.view.MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new android.view.MotionEvent.PointerCoords();
            // The fingers start 40 px apart, centred on the view.
            at[i].x = cx + (i == 0 ? -20 : 20);
            at[i].y = cy;
        }
        // The pointer index 1 shifted into the action marks the second finger going down.
        int secondDown = android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(touch(t, t, android.view.MotionEvent.ACTION_DOWN, 1, fingers, at));
        view.dispatchTouchEvent(touch(t, t + 10, secondDown, 2, fingers, at));
        // Each step moves both fingers 15 px further out, so after ten steps they are 340 px
        // apart.
        for (int step = 1; step <= 10; step++) {
            at[0].x = cx - 20 - step * 15;
            at[1].x = cx + 20 + step * 15;
            view.dispatchTouchEvent(touch(t, t + 10 + step * 20, android.view.MotionEvent.ACTION_MOVE, 2, fingers, at));
        }
        // The second finger lifts first, then the first finger, which ends the gesture.
        view.dispatchTouchEvent(touch(t, t + 300, secondUp, 2, fingers, at));
        view.dispatchTouchEvent(touch(t, t + 310, android.view.MotionEvent.ACTION_UP, 1, fingers, at));
    }

    /**
     * Builds a multi-finger touchscreen event. The arguments after the coordinates are meta state
     * 0, button state 0, precision 1 by 1, device 0, edge flags 0, the touchscreen source and
     * flags 0.
     */
    static android.view.MotionEvent touch(long down, long time, int action, int count,
                                          android.view.MotionEvent.PointerProperties[] fingers, android.view.MotionEvent.PointerCoords[] at) {
        return android.view.MotionEvent.obtain(down, time, action, count, fingers, at, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void drawerShowsThePersonOpensTheirProfileAndHoldsHome() throws Exception {
        JSONObject me = storeUser("dora" + place[0] + "@mail.example", "Dora");
        putDeviceAt(place, "Old Town", "Testcity");
        NavigationDrawerActivity drawer = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        assertEquals("Dora", ((TextView) drawer.findViewById(R.id.username)).getText().toString());
        assertEquals("dora" + place[0] + "@mail.example", ((TextView) drawer.findViewById(R.id.email)).getText().toString());
        assertNotNull(((android.widget.ImageView) drawer.findViewById(R.id.profile_image)).getDrawable());
        // The drawer's frame starts with the home content.
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof com.callavik.fragments.HomeFragment);

        drawer.findViewById(R.id.navigation_header).performClick();
        Intent profile = shadowOf(drawer).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me.getString("id"), profile.getStringExtra(Constants.EXTRA_USERID));

        android.view.Menu menu = ((android.support.design.widget.NavigationView) drawer.findViewById(R.id.navigation_view)).getMenu();
        // Badges, settings and feedback must sit at menu positions 2, 3 and 4.
        assertEquals(R.id.badges, menu.getItem(2).getItemId());
        assertEquals(R.id.settings, menu.getItem(3).getItemId());
        assertEquals(R.id.feedback, menu.getItem(4).getItemId());
        // Choosing settings shows a "Settings" toast and leaves that item checked.
        menu.performIdentifierAction(R.id.settings, 0);
        assertEquals("Settings", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(menu.getItem(3).isChecked());

        // Like home, the first back press keeps the screen and the second one finishes it.
        drawer.onBackPressed();
        assertFalse(drawer.isFinishing());
        drawer.onBackPressed();
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void logoutFinishesOnlyWhenAsked() {
        // The screen finishes only when the "logout" extra is true. Opening it without the extra
        // leaves it running.
        assertTrue(Robolectric.buildActivity(LogoutActivity.class,
                new Intent(app(), LogoutActivity.class).putExtra("logout", true)).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(LogoutActivity.class).setup().get().isFinishing());
    }
}
