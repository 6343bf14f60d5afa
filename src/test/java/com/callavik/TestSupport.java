package com.callavik;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;
import com.callavik.fragments.DiscoverFragment;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;
import com.google.android.gms.common.SignInActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start example: the server stand-in on 127.0.0.1, the
 * device's accounts, location, Geocoder and contacts, and the OS's starting of activities.
 */
public final class TestSupport {

    private static String sBase;
    private static int sPlace;

    private TestSupport() {
    }

    /** Starts stubs/api_server.py once per JVM and answers its address. */
    public static synchronized String server() throws Exception {
        if (sBase == null) {
            final Process process = new ProcessBuilder("python3", new File("stubs/api_server.py").getAbsolutePath(), "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            sBase = line.substring(line.indexOf("http"));
        }
        return sBase;
    }

    /**
     * A fresh app on the device: the app's singletons dropped, its addresses pointed at the server
     * stand-in, the contacts stand-in registered.
     */
    public static void freshApp() throws Exception {
        LocalBuzzPreferences.mPreference = null;
        GlobalData.getInstance().clearGlobalData();
        Field discover = DiscoverFragment.class.getDeclaredField("fragment");
        discover.setAccessible(true);
        discover.set(null, null);
        Constants.URL = server();
        Constants.IMAGE_UPLOAD_URL = server() + "upload/";
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A place of its own for each test (up to 160), a degree of latitude from the others: their
     * walls never meet.
     */
    public static double[] newPlace() {
        sPlace++;
        return new double[]{-80 + sPlace, 10};
    }

    public static void addGoogleAccount(String name, String displayName, String picture) {
        Bundle data = new Bundle();
        data.putString("display_name", displayName);
        if (picture != null)
            data.putString("picture", picture);
        AccountManager.get(app()).addAccountExplicitly(new Account(name, SignInActivity.ACCOUNT_TYPE), null, data);
    }

    /** The device's network location on, its last known location, and the Geocoder's answer for it. */
    public static void putDeviceAt(double[] place, String area, String city) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(place[0]);
        location.setLongitude(place[1]);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Address address = new Address(Locale.US);
        address.setSubLocality(area);
        address.setLocality(city);
        DeviceGeocoder.sAddresses.clear();
        DeviceGeocoder.sAddresses.add(address);
    }

    public static void addContact(String name, String email) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Email.DATA, email);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
    }

    /** Signs a person in as SplashActivity would leave them: stored in the preferences. */
    public static JSONObject storeUser(String email, String name) throws Exception {
        JSONObject author = createUser(email, name);
        LocalBuzzPreferences preferences = LocalBuzzPreferences.getInstance(app());
        preferences.setAuthorId(author.getString("id"));
        preferences.setEmail(email);
        preferences.setDemail(email);
        preferences.setUsername(name);
        preferences.setProfileImage(Constants.DEFAULT_PROFILE_PIC);
        return author;
    }

    /**
     * A way to the server stand-in that a test can cut, as a dropped network would (it then answers
     * 503), or slow down for the calls whose address holds a given text.
     */
    public static final class Link {
        public final String url;
        public volatile boolean cut;
        public volatile String slow;
        public final java.util.concurrent.atomic.AtomicInteger refused = new java.util.concurrent.atomic.AtomicInteger();
        public final java.util.concurrent.atomic.AtomicInteger answered = new java.util.concurrent.atomic.AtomicInteger();

        public Link() throws Exception {
            com.sun.net.httpserver.HttpServer proxy = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            proxy.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            proxy.createContext("/", exchange -> {
                String path = exchange.getRequestURI().toString().substring(1);
                if (cut) {
                    refused.incrementAndGet();
                    exchange.sendResponseHeaders(503, -1);
                    exchange.close();
                    return;
                }
                try {
                    if (slow != null && path.contains(slow))
                        Thread.sleep(1000);
                    HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
                    connection.setRequestMethod(exchange.getRequestMethod());
                    byte[] body = bytes(exchange.getRequestBody());
                    if (body.length > 0) {
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(body);
                    }
                    int code = connection.getResponseCode();
                    byte[] reply = bytes(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(code, reply.length);
                    exchange.getResponseBody().write(reply);
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
                exchange.close();
                answered.incrementAndGet();
            });
            proxy.start();
            url = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
        }

        private static byte[] bytes(InputStream in) throws java.io.IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }

        /** Waits, without running the main looper, until the count reaches n (10 s at most). */
        public static void await(java.util.concurrent.atomic.AtomicInteger count, int n) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (count.get() < n) {
                if (System.currentTimeMillis() > end)
                    fail("timed out");
                Thread.sleep(10);
            }
        }
    }

    // ---- the server stand-in's API, for data made before the app runs ----

    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    public static JSONObject createUser(String email, String name) throws Exception {
        return call("POST", "create_user/", new JSONObject().put("demail", email).put("name", name))
                .getJSONObject("message").getJSONObject("author");
    }

    public static JSONObject createPost(String email, double[] place, String message, int category) throws Exception {
        return call("POST", "create_post/", new JSONObject().put("demail", email).put("lat", "" + place[0])
                .put("lng", "" + place[1]).put("message", message).put("geo_title", "Old Town").put("city", "Testcity")
                .put("cats", new org.json.JSONArray().put("" + category)))
                .getJSONObject("message").getJSONObject("post");
    }

    /** Puts a picture on the image host and answers its address. */
    public static String uploadPicture(String resourcePath) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + "upload/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(java.nio.file.Files.readAllBytes(new File(resourcePath).toPath()));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("data").getString("thumb_url");
        }
    }

    // ---- the screens ----

    public static android.support.v7.widget.RecyclerView list(android.view.View root, int id) {
        return (android.support.v7.widget.RecyclerView) root.findViewById(id);
    }

    /** Lays the list out on a phone's screen, so that the rows in view have their views. */
    private static void layOut(android.support.v7.widget.RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    /** The text of a view in the given row of a list, scrolled into view. */
    public static String textAt(android.support.v7.widget.RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        layOut(list);
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    public static void scrollToEnd(android.support.v7.widget.RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layOut(list);
    }

    // ---- the OS's part ----

    /**
     * Runs the main looper, waiting for background answers, until the condition holds (10 s at
     * most). The clock moves on with it, for what the app's threads have delayed.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Starts the next activity that the given one asked for, as the OS would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Answers the sign-in resolution that the activity started: the stand-in's SignInActivity runs,
     * the user picks the account in the device's chooser (or dismisses it when account is null),
     * and the result goes back to the activity.
     */
    public static void answerSignIn(Activity activity, String account) {
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no sign-in was started", resolution);
        shadowOf(activity).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, resolution.intent).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).getNextStartedActivity();
        Intent choice = account == null ? null : new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, SignInActivity.ACCOUNT_TYPE);
        shadowOf(signIn).receiveResult(chooser.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, choice);
        shadowOf(activity).receiveResult(resolution.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }
}
