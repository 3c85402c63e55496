package com.ixlator.android.vizmangalib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixlator.android.vizmangalib.activities.StoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The start: Robolectric plays the device, launches StoreActivity (with -Dlink=<deep link>), lets
 * the app settle, prints the screen's visible text and writes a screenshot.
 * Run it with the README's start command.
 */
@RunWith(Device.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty value leaves a plain launcher start.
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            // An http link reaches the app as a notification's "apns_url"; the app's schemes as data.
            intent = link.startsWith("http") ? new Intent(Intent.ACTION_MAIN).putExtra("apns_url", link)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class, intent).setup();
        Activity shown = controller.get();
        Device.settle(20000);
        // The store may forward straight to another screen, as it does for a deep link. Only that
        // one hop is followed, and that screen is shown instead.
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Device.settle(20000);
        }
        System.out.println("=== " + shown.getClass().getSimpleName() + " ===");
        for (String text : Device.visibleText(shown)) {
            System.out.println(text);
        }
        // The path is relative to the working directory, and the file is named after the screen
        // shown.
        File png = new File("target/" + shown.getClass().getSimpleName() + ".png");
        Device.screenshot(shown, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
