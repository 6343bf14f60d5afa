/*
 * Runs the app from its launcher activity as a device would, and follows it from screen to screen
 * for at most 12 steps. On each step the main looper settles, the current screen is saved, and
 * then exactly one of four things happens: the Google sign-in request is answered, the tour pages
 * are walked and DONE is pressed, the next activity inside the app's package is built in place of
 * the current one, or the run stops. The controller and current always refer to the same activity,
 * which is the only one being driven.
 */
package com.callavik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callavik.activities.SplashActivity;
import com.callavik.activities.TourActivity;
import com.callavik.service.RegistrationIntentService;
import com.callavik.utils.Constants;
import com.google.android.gms.common.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static com.callavik.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the host's part around the app. It puts a Google account, a last location
 * and the Geocoder's answer on the device, points the app at the server stand-in, starts the
 * launcher activity (with -Dlink or -Dshare when given) and each activity the app asks for, answers
 * the account choice with -Daccount (empty: dismissed), walks the tour, and saves every screen it
 * reaches under target/start/ with the texts on it. Settings: -Dserver, -Daccount, -Dlocation=lat,lng,
 * -Darea="area, city", -Dlink, -Dshare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    /**
     * Screens are written here as numbered PNG files, the numbers showing the order they were
     * reached.
     */
    private final File out = new File("target/start");
    /**
     * Counts the screens saved so far and gives each file its prefix, for example
     * "03-TourActivity".
     */
    private int screens;

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server");
        freshApp();
        if (server != null && !server.isEmpty()) {
            // A trailing slash is added when missing, so the relative paths the app appends land
            // under the base. The upload address is derived from the same base.
            Constants.URL = server.endsWith("/") ? server : server + "/";
            Constants.IMAGE_UPLOAD_URL = Constants.URL + "upload/";
        }
        String account = System.getProperty("account", "");
        if (!account.isEmpty())
            addGoogleAccount(account, System.getProperty("name", account.split("@")[0]), null);
        String[] location = System.getProperty("location", "52.52,13.40").split(",");
        // The area must contain ", ". Without it, area[1] does not exist and the run fails before
        // the app starts.
        String[] area = System.getProperty("area", "Mitte, Berlin").split(", ");
        putDeviceAt(new double[]{Double.parseDouble(location[0]), Double.parseDouble(location[1])}, area[0], area[1]);
        out.mkdirs();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("link") != null)
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        // Checked after -Dlink, so -Dshare wins when both are given.
        if (System.getProperty("share") != null)
            launch = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("share"));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Activity current = controller.get();

        // Limits the walk, so an app that keeps starting screens cannot loop forever.
        for (int step = 0; step < 12; step++) {
            settle();
            save(current);
            // The sign-in request is answered inside the same activity. continue makes the next
            // step settle and save that activity again with the result applied.
            if (shadowOf(current).peekNextStartedActivityForResult() != null
                    && SignInActivity.class.getName().equals(shadowOf(current).peekNextStartedActivityForResult().intent.getComponent().getClassName())) {
                System.out.println("account chooser answered with: " + (account.isEmpty() ? "(dismissed)" : account));
                answerSignIn(current, account.isEmpty() ? null : account);
                continue;
            }
            Intent next = shadowOf(current).peekNextStartedActivity();
            // The tour starts nothing by itself. Pages 1 to 3 are shown and saved, then DONE is
            // pressed on every page whose button reads "DONE".
            if (next == null && current instanceof TourActivity) {
                ViewPager pager = (ViewPager) current.findViewById(R.id.pager);
                for (int page = 1; page <= 3; page++) {
                    pager.setCurrentItem(page);
                    settle();
                    save(current);
                }
                for (int i = 0; i < pager.getChildCount(); i++) {
                    TextView done = (TextView) pager.getChildAt(i).findViewById(R.id.btn_done);
                    if (done.getText().toString().equals("DONE")) {
                        System.out.println("pressing DONE");
                        done.performClick();
                    }
                }
                continue;
            }
            // An implicit intent or a screen from another package is left to the device, so the
            // walk ends there.
            if (next == null || next.getComponent() == null || !next.getComponent().getPackageName().equals(current.getPackageName())) {
                System.out.println(next == null ? "no further screen" : "the app asks the device for: " + next);
                break;
            }
            // as the OS does: the screen left behind stops, or goes when it has finished
            controller.pause().stop();
            if (current.isFinishing())
                controller.destroy();
            // Takes the intent off the old activity's queue once it is followed.
            shadowOf(current).getNextStartedActivity();
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            current = controller.get();
        }
    }

    /** Runs the main looper for a few simulated seconds while the server answers. */
    private void settle() throws Exception {
        // 40 steps of 100 ms move the clock 4 simulated seconds. The 25 ms real sleeps give
        // background answers about 1 second of wall time to arrive.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service = shadowOf(app()).getNextStartedService();
            // Robolectric records started services without running them, so the registration
            // service is created and its intent handled here.
            if (service != null && RegistrationIntentService.class.getName().equals(service.getComponent().getClassName()))
                Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
            Thread.sleep(25);
        }
    }

    private void save(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
        System.out.println("== " + name + ".png");
        // A width of 0 means the screen has not been laid out. The PNG is then skipped, but the
        // texts are still printed.
        if (decor.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream file = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        }
        printTexts(decor, "  ");
        // The latest dialog may be an old one already closed, so it is printed only while it still
        // shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private void printTexts(View view, String indent) {
        // Hidden or gone views are skipped with their whole subtree, so only what a user could
        // read is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons and edit fields are TextViews too. Every non-empty one is printed, in
        // depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }
}
