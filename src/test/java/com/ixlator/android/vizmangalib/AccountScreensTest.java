/*
 * Drives the settings, sign-in, sign-up and feedback screens under Robolectric. Each test opens a
 * screen, types into fields and clicks, then checks the visible text joined into one string, the
 * activities and services started, and rows read through the content resolver. Some tests post
 * straight to the server with HttpURLConnection to create accounts or confirm that a change took
 * effect. Logins are random so runs do not collide with accounts made earlier. A @Before step
 * resets a static AppHelper flag by reflection before every test.
 */
package com.ixlator.android.vizmangalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.activities.FeedbackActivity;
import com.ixlator.android.vizmangalib.activities.LoginActivity;
import com.ixlator.android.vizmangalib.activities.ManageMangaActivity;
import com.ixlator.android.vizmangalib.activities.RegisterActivity;
import com.ixlator.android.vizmangalib.activities.SettingsListActivity;
import com.ixlator.android.vizmangalib.activities.WebviewActivity;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/** Settings, sign-in, sign-up and feedback, run against the store server replacement. */
@RunWith(Device.Runner.class)
public class AccountScreensTest {
    /**
     * Used for the content resolver, shared preferences, assets and the started-service queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test is a fresh install: the first screen's start loads the store again. */
    @Before
    public void freshProcess() throws Exception {
        // Passing a null target to setBoolean works only because the field is static. If the field
        // is renamed, every test here fails with NoSuchFieldException.
        java.lang.reflect.Field due = AppHelper.class.getDeclaredField("refreshDue");
        due.setAccessible(true);
        due.setBoolean(null, true);
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume before the settle step runs.
        T activity = Robolectric.buildActivity(type).setup().get();
        Device.settle(20000);
        return activity;
    }

    private static String shown(Activity activity) {
        // Joined with newlines so that a contains check can match the text of any single view.
        return String.join("\n", Device.visibleText(activity));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks, lets the started services answer, and returns the screen's text. */
    private String click(Activity activity, View view) {
        // Clears the dialogs recorded by earlier clicks, so only what this click opens remains.
        ShadowDialog.reset();
        view.performClick();
        Device.settle(20000);
        return shown(activity);
    }

    private String click(Activity activity, int id) {
        return click(activity, activity.findViewById(id));
    }

    /**
     * Params alternate key and value, and an odd count throws ArrayIndexOutOfBoundsException. For
     * example, ("a", "b c") becomes the body a=b+c. With no params the output stream is never
     * enabled, so the request stays a GET. Otherwise, enabling output turns it into a POST.
     */
    private static String post(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.mangastore.example" + path).openConnection();
        connection.setDoOutput(params.length > 0);
        if (params.length > 0) {
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole body as UTF-8. An error status makes getInputStream throw, which fails
        // the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads one int column for the row whose idColumn equals id, asserting that such a row exists.
     */
    private int intColumn(android.net.Uri uri, String column, String idColumn, String id) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, idColumn + " = ?", new String[] {id}, null)) {
            assertTrue(id + " in " + uri, c.moveToFirst());
            return c.getInt(0);
        }
    }

    /**
     * Inserts a local bookmark row directly through the provider. The callers pass markTime in
     * seconds.
     */
    private void bookmark(String mangaId, int page, long markTime) {
        ContentValues values = new ContentValues();
        values.put("manga_id", mangaId);
        values.put("pagenum", page);
        values.put("mark_time", markTime);
        app.getContentResolver().insert(IxlaTorMetadataProvider.bookmarkUri, values);
    }

    @Test
    public void settingsRowsOpenWhatTheySay() throws Exception {
        SettingsListActivity settings = open(SettingsListActivity.class);
        // The <fragment>'s id replaces its root view's (settings_listview).
        ListView list = settings.findViewById(R.id.settings_list_fragment);
        String[] titles = {"Sign In / Register", "Manage Volumes", "Feedback", "Copyrights", "Ratings", "Privacy Policy", "About"};
        // The list has exactly seven rows, in the order of titles, and each must show its title
        // and an icon.
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertTrue(titles[i], ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
            TextView sub = row.findViewById(R.id.subText);
            // Only the last row, About, shows its sub text, and that text is the version string.
            assertEquals(titles[i], i == 6, sub.getVisibility() == View.VISIBLE);
            if (i == 6) {
                assertEquals("(Version 1.0) ", sub.getText().toString());
            }
        }
        Class<?>[] opens = {LoginActivity.class, ManageMangaActivity.class, FeedbackActivity.class};
        for (int i = 0; i < 3; i++) {
            // Storage is set as mounted before each click, because Manage Volumes checks it before
            // opening.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertEquals(opens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // Without storage, Manage Volumes only says so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(shown(settings).contains(settings.getString(R.string.external_storage_not_available_message)));

        String[] urls = {"https://api.mangastore.example/manga_copyright?device_id=", "file:///android_asset/settings_ratings.html",
                "file:///android_asset/privacy_policy.html"};
        for (int i = 3; i < 7; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
            // The WebviewActivity is built from the exact intent the settings screen started, so
            // the title and URL come from its extras.
            WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
            assertTrue(shown(page).contains(titles[i]));
            WebView web = page.findViewById(R.id.webview);
            if (i < 6) {
                String url = shadowOf(web).getLastLoadedUrl();
                assertTrue(url, url.startsWith(urls[i - 3]));
                if (i == 3) {
                    assertTrue(post(url.substring("https://api.mangastore.example".length())).contains("<html"));
                } else {
                    // AssetManager.open throws if the file is missing, so the linked asset must be
                    // bundled.
                    app.getAssets().open(url.substring("file:///android_asset/".length())).close();
                }
            } else {
                String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
                assertTrue(html, html.contains("Version 1.0"));
            }
        }
    }

    @Test
    public void signInOutEmailRequestsAndBookmarkSync() throws Exception {
        // Two letters plus 8 characters of a UUID make a fresh 10-character login for each run.
        String login = "t6" + UUID.randomUUID().toString().substring(0, 8);
        String email = login + "@example.com";
        // The account is created directly on the server, so this test does not depend on
        // RegisterActivity.
        assertTrue(post("/manga/try_create_account", "login", login, "pass", "secret1", "pass2", "secret1", "email", email,
                "fname", "Tess", "lname", "Six", "terms", "yes").contains("\"created\":1"));
        long now = System.currentTimeMillis() / 1000;
        // A local bookmark for page 3, stamped now, which the first sign-in is expected to send
        // up.
        bookmark("1001", 3, now);
        LoginActivity screen = open(LoginActivity.class);

        type(screen, R.id.login_field, login);
        // With the password still empty, the screen must refuse to sign in without starting any
        // service.
        assertTrue(click(screen, R.id.sign_in_button).contains(screen.getString(R.string.login_empty_fields)));
        assertNull(shadowOf(app).peekNextStartedService());

        type(screen, R.id.password_field, "wrong1");
        // A wrong password must fail with the form still shown.
        assertTrue(click(screen, R.id.sign_in_button).contains(screen.getString(R.string.login_failed)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_form).getVisibility());

        type(screen, R.id.email_field, "nobody-" + email);
        // The message must name the email that was not found.
        assertTrue(click(screen, R.id.forgot_password_button).contains("No account was found for nobody-" + email + "."));
        type(screen, R.id.email_field, email);
        assertTrue(click(screen, R.id.resend_welcome_button).contains(screen.getString(R.string.email_sent)));

        click(screen, R.id.register_button);
        assertEquals(RegisterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        type(screen, R.id.password_field, "secret1");
        // The right password signs in and hides the form.
        assertTrue(click(screen, R.id.sign_in_button).contains("Signed in as " + login));
        assertEquals(View.GONE, screen.findViewById(R.id.login_form).getVisibility());

        click(screen, R.id.sign_out_button);
        // Signing out must remove the stored token and show the form again.
        assertNull(app.getSharedPreferences("AUTH_PREFRENCES", 0).getString("trust_user_id_token", null));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_form).getVisibility());

        // The bookmark went up with the first sign-in: an older local one is replaced by it on the next.
        bookmark("1001", 1, now - 1000);
        type(screen, R.id.password_field, "secret1");
        click(screen, R.id.sign_in_button);
        // The local bookmark for page 1 carries an older mark time than the page 3 one, so after
        // sign-in the row must read 3 again.
        assertEquals(3, intColumn(IxlaTorMetadataProvider.bookmarkUri, "pagenum", "manga_id", "1001"));
    }

    @Test
    public void signInMarksTheUsersPurchases() {
        LoginActivity screen = open(LoginActivity.class);
        // Before sign-in, item 1101 is not marked purchased. The demo account must mark it, and
        // must leave 1102 unmarked.
        assertEquals(0, intColumn(IxlaTorMetadataProvider.mangaUri, "purchased", "id", "1101"));
        type(screen, R.id.login_field, "demo");
        type(screen, R.id.password_field, "demo1234");
        assertTrue(click(screen, R.id.sign_in_button).contains("Signed in as demo"));
        assertEquals(1, intColumn(IxlaTorMetadataProvider.mangaUri, "purchased", "id", "1101"));
        assertEquals(0, intColumn(IxlaTorMetadataProvider.mangaUri, "purchased", "id", "1102"));
    }

    /**
     * Sets a birth date that many years before today, confirms it, and idles the main looper so
     * the dialog's callback runs.
     */
    private void pickBirthDate(RegisterActivity screen, int yearsAgo) {
        screen.findViewById(R.id.dob_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -yearsAgo);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(RegisterActivity screen, String[] values) {
        // Field order matches the values arrays: login, email, password, retype, first name, last
        // name.
        int[] fields = {R.id.new_login, R.id.new_email, R.id.new_pwd, R.id.new_pwd_retype, R.id.first_name, R.id.last_name};
        for (int i = 0; i < fields.length; i++) {
            type(screen, fields[i], values[i]);
        }
    }

    @Test
    public void signUpListsEveryBrokenRule() {
        RegisterActivity screen = open(RegisterActivity.class);
        String[] rules = {"Please enter a login name", "Please enter a valid email address.", "Please enter a password.",
                "Your password must be at least 6 characters long.", "Your passwords do not match.",
                "Please enter your first and last name.", "You must be at least 13 years old", "Please specify your gender.",
                "You must acknowledge the Privacy Policy"};
        String[][] rounds = {{"", "", "", "", "", ""}, {"x", "x@y", "12345", "12345", "Al", "B"},
                {"x", "x.y@example.co.uk", "123456", "123465", "Al", "Bo"}};
        // Row r gives, for each rule, whether round r must show it. Round 0 leaves everything
        // empty. Round 1 uses a 12-year-old, a short password and a one-letter last name. Round 2
        // keeps the gender and privacy choices from round 1 and breaks only the password match.
        boolean[][] broken = {{true, true, true, false, false, true, true, true, true},
                {false, true, false, true, false, true, true, false, true},
                {false, false, false, false, true, false, false, false, false}};
        for (int r = 0; r < rounds.length; r++) {
            fill(screen, rounds[r]);
            if (r == 1) {
                pickBirthDate(screen, 12);
                ArrayList<View> female = new ArrayList<>();
                screen.getWindow().getDecorView().findViewsWithText(female, screen.getString(R.string.gender_female), View.FIND_VIEWS_WITH_TEXT);
                female.get(0).performClick();
                screen.findViewById(R.id.privacy_toggle).performClick();
            }
            if (r == 2) {
                pickBirthDate(screen, 14);
                screen.findViewById(R.id.terms_toggle).performClick();
            }
            String text = click(screen, R.id.create_account_button);
            for (int i = 0; i < rules.length; i++) {
                assertEquals("round " + r + ": " + rules[i], broken[r][i], text.contains(rules[i]));
            }
            // No round may start a service, because every round breaks at least one rule.
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }

    /**
     * Returns a screen that meets every rule: a 20-year-old with a gender chosen and both toggles
     * on, ready to submit.
     */
    private RegisterActivity validSignUp(String login) {
        RegisterActivity screen = open(RegisterActivity.class);
        fill(screen, new String[] {login, login + "@example.com", "secret1", "secret1", "Tess", "Six"});
        pickBirthDate(screen, 20);
        ArrayList<View> male = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(male, screen.getString(R.string.gender_male), View.FIND_VIEWS_WITH_TEXT);
        male.get(0).performClick();
        screen.findViewById(R.id.privacy_toggle).performClick();
        screen.findViewById(R.id.terms_toggle).performClick();
        return screen;
    }

    @Test
    public void signUpCreatesTheAccountOnce() throws Exception {
        String login = "t6" + UUID.randomUUID().toString().substring(0, 8);
        RegisterActivity screen = validSignUp(login);
        assertTrue(click(screen, R.id.create_account_button).contains(screen.getString(R.string.register_success_msg)));
        // Confirms on the server that the new account accepts its password.
        assertTrue(post("/manga/try_manga_login", "login", login, "pass", "secret1").contains("\"ok\":1"));

        screen = validSignUp(login);
        type(screen, R.id.new_email, "other-" + login + "@example.com");
        // Reusing the login with a different email must be refused with the server's message.
        assertTrue(click(screen, R.id.create_account_button).contains(
                screen.getString(R.string.registration_err, "The login " + login + " is already taken.")));

        String[] pages = {"showPrivacyPolicy", "file:///android_asset/privacy_policy.html", "showTerms", "file:///android_asset/terms.html"};
        for (int i = 0; i < pages.length; i += 2) {
            // The methods are found by name and called with a null view, so each must be public,
            // take a View, and not use its argument.
            RegisterActivity.class.getMethod(pages[i], View.class).invoke(screen, (View) null);
            Intent next = shadowOf(screen).getNextStartedActivity();
            WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
            assertEquals(pages[i + 1], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
            app.getAssets().open(pages[i + 1].substring("file:///android_asset/".length())).close();
        }
    }

    @Test
    public void feedbackIsSentWithItsAnswerShown() {
        FeedbackActivity screen = open(FeedbackActivity.class);
        type(screen, R.id.feedback_email, "reader@example.com");
        // Whitespace-only comments count as empty and must not start a service.
        type(screen, R.id.feedback_comments, "  ");
        assertTrue(click(screen, R.id.feedback_send_button).contains(screen.getString(R.string.feedback_empty)));
        assertNull(shadowOf(app).peekNextStartedService());
        type(screen, R.id.feedback_comments, "Lovely pages");
        assertTrue(click(screen, R.id.feedback_send_button).contains(screen.getString(R.string.feedback_sent)));
        // After a successful send, the comments field is cleared.
        assertEquals("", ((EditText) screen.findViewById(R.id.feedback_comments)).getText().toString());
    }
}
