package com.quaravex.mmplaylistapp;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaravex.mmplaylistapp.fragments.FragmentDiscovery;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.DownloadSongService;
import com.quaravex.mmplaylistapp.multimedia.PlaylistMusicPlayerService;

import org.robolectric.Robolectric;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standins.BillingServiceStandIn;
import standins.LifecycleServer;
import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a device and its launcher would do it: starts the server stand-ins, puts the
 * billing stand-in in Google Play's place, launches SplashActivity and follows the activities that
 * the app starts (Robolectric only records startActivity). Everything else is the app's own code.
 */
public final class Host {

    private static boolean sServersStarted;

    public static BillingServiceStandIn sBilling;
    public static PlaylistMusicPlayerService sPlayerService;

    private Host() {
    }

    /** Starts the stand-ins once per run and registers the billing service for this test's application. */
    public static void prepare() throws IOException, GeneralSecurityException {
        if (!sServersStarted) {
            StandIns.startAll();
            sServersStarted = true;
        }
        Application app = RuntimeEnvironment.getApplication();
        // Android's runtime has Spongy Castle's random source ready; on the JDK its first use with the
        // provider in first place recurses into itself, so the host initialises it once beforehand.
        Security.addProvider(new BouncyCastleProvider());
        SecureRandom.getInstance("DEFAULT", "SC").nextInt();
        Security.removeProvider("SC");
        // Robolectric gives each test a new application, so the billing service is registered
        // every time.
        sBilling = BillingServiceStandIn.register(app);
        // A new process: no playlist page is remembered from an earlier test.
        try {
            Field lastPlaylistKey = FragmentDiscovery.class.getDeclaredField("sLastPlaylistKey");
            lastPlaylistKey.setAccessible(true);
            // The static field would otherwise carry the last opened playlist from one test into
            // the next in the same JVM.
            lastPlaylistKey.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The device announces its network with a sticky broadcast.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The system creates the player service when the app binds it.
        sPlayerService = Robolectric.buildService(PlaylistMusicPlayerService.class).create().get();
        // Binding to the player service hands out this instance's binder, and startService intents
        // reach the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaylistMusicPlayerService.class),
                sPlayerService.onBind(new Intent(app, PlaylistMusicPlayerService.class)));
        // A device with free storage (Robolectric's StatFs reports none) and a SIM.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // 26201 is matched by the operator entry that EntitlementTest writes into Queen's config.
        shadowOf(tm).setSimOperator("26201");
    }

    /** Runs the main looper and real background threads in turns until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Sixty seconds of real time at most. Each round delivers started services, advances the
        // main looper 100 ms of its clock, then sleeps 20 ms so real threads progress.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last change posted, so the caller sees a settled main thread, even
        // when the condition held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each startService intent to its service, as the system would. */
    private static void deliverStartedServices() {
        // Drains every recorded intent each round; intents for other components are dropped.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Bind intents (billing) are recorded here too; only the app's own services are started.
            String service = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (service.equals(PlaylistMusicPlayerService.class.getName())) {
                // Every start uses flags 0 and start id 1.
                sPlayerService.onStartCommand(intent, 0, 1);
            } else if (service.equals(DownloadSongService.class.getName())) {
                // Each download intent gets a new service instance and is handled right here on
                // the test thread.
                Robolectric.buildIntentService(DownloadSongService.class, intent).create().handleIntent();
            }
        }
    }

    /** Lets queued work run for a while, for things that should not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Returns no sooner than the given time, running the looper and services the whole while.
        waitUntil("settling", () -> System.currentTimeMillis() > end);
    }

    /** Follows the next activity that the given one starts, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        // Takes the first started activity. The lambda stores it in the array, since it cannot
        // assign a local.
        waitUntil(expected.getSimpleName() + " to be started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // A different activity fails the test instead of being skipped.
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent() + " instead of " + expected.getName());
        }
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** The launcher's start: SplashActivity, then the MainActivity that it opens. */
    public static MainActivity start() throws IOException, GeneralSecurityException {
        prepare();
        return launch(MainActivity.class).get();
    }

    /**
     * Launches SplashActivity on a prepared device and builds the MainActivity that it opens as the given
     * class (MainActivity or LicensedMainActivity).
     */
    public static <T extends MainActivity> ActivityController<T> launch(Class<T> mainClass) {
        return launch(mainClass, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** launch(mainClass) with the given intent that starts SplashActivity. */
    public static <T extends MainActivity> ActivityController<T> launch(Class<T> mainClass, Intent splashIntent) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        final Intent[] next = new Intent[1];
        // The splash must start MainActivity itself. Its intent is then reused to build mainClass,
        // which may be a subclass.
        waitUntil("MainActivity to be started", () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        if (!MainActivity.class.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent());
        }
        // The system destroys the splash that finished itself.
        splash.pause().stop().destroy();
        // setup() runs create, start, resume and visible.
        return Robolectric.buildActivity(mainClass, next[0]).setup();
    }

    /**
     * MainActivity whose resources carry the billing stand-in's licence key, so that the app verifies the
     * purchases that a test itself sets on the stand-in.
     */
    public static class LicensedMainActivity extends MainActivity {
        private Resources mResources;

        @Override
        public Resources getResources() {
            // Wrapped once; later calls return the same Resources.
            if (mResources == null) {
                mResources = BillingServiceStandIn.withLicenceKey(super.getResources(), R.string.google_billing_licence_key);
            }
            return mResources;
        }
    }

    /**
     * The user fills in the open LCM login dialog's form: the web view posts it and offers the redirect
     * (to lifecycle_redirect) to its client, as WebView does.
     */
    public static void submitLogin(Activity activity, String email) throws IOException {
        final WebView[] web = new WebView[1];
        waitUntil("the login page", () -> {
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LoginDialog");
            web[0] = dialog == null || dialog.getView() == null ? null : (WebView) dialog.getView().findViewById(R.id.fragment_lcm_dialog_webView);
            return web[0] != null && shadowOf(web[0]).getLastLoadedUrl() != null;
        });
        URI page = URI.create(shadowOf(web[0]).getLastLoadedUrl());
        // Posts to the port of the loaded page, carrying its query over unchanged.
        HttpURLConnection form = (HttpURLConnection) new URL("http://localhost:" + page.getPort()
                + LifecycleServer.LOGIN_SUBMIT_PATH + "?" + page.getRawQuery()).openConnection();
        // Redirects are not followed, so the Location header can be handed to the web view.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // The email is URL-encoded for the form; the password is always the same.
            out.write(("email=" + Uri.encode(email) + "&password=secret").getBytes(StandardCharsets.UTF_8));
        }
        String redirect = form.getHeaderField("Location");
        // As with WebView, the client may take the URL; otherwise the view loads it.
        if (!shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], redirect)) {
            web[0].loadUrl(redirect);
        }
    }

    /**
     * The user logs in from the Settings screen's login button with the LCM login form.
     */
    public static void logIn(MainActivity main, String email) throws IOException {
        openLogin(main);
        submitLogin(main, email);
        waitUntil("the login", MainApplication.getMainApplication().getSettingsManager().getAuthenticationManager()::isUserLoggedIn);
    }

    /** The user taps the Settings screen's login button, once the app has its client token. */
    public static void openLogin(MainActivity main) {
        AuthenticationManager auth = MainApplication.getMainApplication().getSettingsManager().getAuthenticationManager();
        // The login button needs the client token before it works.
        waitUntil("a client token", () -> auth.getAccessToken().isClientToken());
        main.findViewById(R.id.topmenu_settings_container).performClick();
        waitUntil("the login button", () -> main.findViewById(R.id.fragment_settings_login) != null
                && main.findViewById(R.id.fragment_settings_login).isShown());
        main.findViewById(R.id.fragment_settings_login).performClick();
    }

    /** Whether any window (toasts included) shows the text (SuperToast adds its view to the window manager). */
    public static boolean toastShown(String text) {
        // Toast windows are root views of their own, so activity screens and toasts are both
        // searched.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            if (texts(WindowManagerGlobal.getInstance().getRootView(name)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Every text in the view's tree, shown or not. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Unlike collect, hidden and empty texts are included.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The texts that a person sees on the activity's screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also covers ancestors, so a hidden subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs native graphics). */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
