package com.callavik;

import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.callavik.activities.HomeActivity;
import com.callavik.activities.SplashActivity;
import com.callavik.fragments.DiscoverFragment;
import com.callavik.fragments.WallFragment;
import com.callavik.utils.LocalBuzzPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.callavik.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch jobs: sign-in, returning user, links, sharing in, tour, push. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @Test
    public void returningUserGoesHomeAfterTheSplash() throws Exception {
        storeUser("back@mail.example", "Back");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        HomeActivity home = startNext(splash);
        assertTrue(splash.isFinishing());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabanim_tabs);
        assertEquals(2, tabs.getTabCount());
        assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof WallFragment);
        assertTrue(home.getSupportFragmentManager().getFragments().get(1) instanceof DiscoverFragment);
        assertNotNull(tabs.getTabAt(0).getIcon());
    }
}
