package com.ixlator.android.vizmangalib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandInService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's part that Robolectric only records: runs each started IntentService, idles the main
 * looper and waits for background work, bounded in time. It is a phone with Google Play: Play
 * services report available, the billing stand-in is bound as the Play Store's service, and the
 * Play Store's buy screen runs when an activity starts a buy intent.
 */
public final class Device {
    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Activities alive in this run, tracked by the lifecycle callbacks. Copy-on-write because
     * handing back a buy result may create or destroy activities while this list is walked.
     */
    private static final List<Activity> activities = new CopyOnWriteArrayList<>();
    /**
     * getLastIntentSenderRequest keeps returning the same request. Without this record, every
     * settle pass would replay it.
     */
    private static final List<ShadowActivity.IntentSenderRequest> handledBuyIntents = new CopyOnWriteArrayList<>();

    private Device() { }

    /** Robolectric's runner on this device (the start and every test that runs the app use it). */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Class<? extends TestLifecycle> getTestLifecycleClass() {
            return PlayStore.class;
        }
    }

    /** Before each run, once the app is created: the Play Store, unpaid, and the activities it may answer. */
    public static class PlayStore extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            // Called first, so the application exists before it is used below.
            super.beforeTest(method);
            Application app = RuntimeEnvironment.getApplication();
            // A new process each run: the support library's singleton would keep an earlier run's receivers.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            BillingStandInService.reset();
            activities.clear();
            handledBuyIntents.clear();
            ComponentName cn = new ComponentName("com.android.vending", BillingStandInService.class.getName());
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
            shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(BILLING_BIND));
            Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
            // The shadow hands back the binder only for an intent equal to this one, with the same
            // action and package.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn,
                    Robolectric.setupService(BillingStandInService.class).onBind(bind));
            // Registered on each run's new application, which replaces the previous one.
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
                @Override public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            });
        }
    }

    /** Google Play services, present on this device (robolectric.properties names this shadow). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Runs started services and main-looper work until nothing is left for a while, or the time is up. */
    public static void settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        // Returns after 20 quiet passes in a row (about 50 ms each, so roughly one second idle),
        // or at the time limit even while busy.
        while (quiet < 20 && System.currentTimeMillis() < end) {
            // Non-short-circuit "|" runs every step each pass, even after an earlier one found
            // work.
            boolean busy = runStartedServices() | !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= runStartedServices() | runBuyScreens();
            quiet = busy ? 0 : quiet + 1;
            // Gives background threads time to post their results.
            sleep(50);
            // Runs what background threads posted during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bound service's intent (billing), which Robolectric records too
            }
            try {
                // Every explicitly started service is run as an IntentService on this thread:
                // create, handle, destroy.
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // A started service class that cannot be found fails the run.
                throw new IllegalStateException(e);
            }
            ran = true;
        }
        return ran;
    }

    /** Plays the Play Store's buy screen for each buy intent an activity started, and hands its result back. */
    private static boolean runBuyScreens() {
        boolean ran = false;
        for (Activity activity : activities) {
            // Only the latest request per activity is seen, so a buy intent replaced between
            // passes is never played.
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            if (request == null || handledBuyIntents.contains(request)) {
                continue;
            }
            handledBuyIntents.add(request);
            Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
            // The buy screen is only created. The result it has set by then is what goes back.
            Activity buyScreen = Robolectric.buildActivity(BillingStandInService.BuyActivity.class, buy).create().get();
            // The result is handed back under the request code the activity used.
            shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(buyScreen).getResultCode(), shadowOf(buyScreen).getResultIntent());
            ran = true;
        }
        return ran;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** The texts a person sees on the screen, and on a dialog shown over it. */
    public static List<String> visibleText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the latest dialog counts, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks ancestors, so hidden views and everything under them are skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs the native graphics mode). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not laid out yet has size 0. It is then drawn at 480x800.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // It is measured and laid out at exactly this size, so drawing has bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
