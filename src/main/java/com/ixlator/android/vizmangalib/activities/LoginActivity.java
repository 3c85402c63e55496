/*
 * With no user id from AppHelper, shows the login form; otherwise shows a panel with the "login"
 * value from the "AUTH_PREFRENCES" preferences and a sign-out button. Sign-in, password reset and
 * welcome-email requests each go to an intent service with a Messenger in "CALLER"; the reply's
 * arg1 == 1 means success and is handled on the UI thread. Sign-out removes four keys from the
 * same preferences and redraws.
 */
package com.ixlator.android.vizmangalib.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.services.LoginIntentService;
import com.ixlator.android.vizmangalib.services.SubmitEmailIntentService;

/**
 * Sign-in screen. With no stored login it shows the login form, the forgot-password and
 * resend-welcome-email requests and the way to RegisterActivity; with a stored login it shows who is
 * signed in and a sign-out button. The services answer through a Messenger: arg1 == 1 is success.
 */
public class LoginActivity extends BaseActivity {

    private EditText loginField;
    private EditText passwordField;
    private EditText emailField;
    /**
     * Shared by signIn and its reply handler; the email requests do not use it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        AppHelper.setTitleWithIcon(getLayoutInflater(), getSupportActionBar(), R.drawable.ic_login, "Sign In");
        loginField = findViewById(R.id.login_field);
        passwordField = findViewById(R.id.password_field);
        emailField = findViewById(R.id.email_field);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume, so coming back from RegisterActivity or any other screen shows
        // the current sign-in state.
        showLoginState();
    }

    /** Shows the form, or who is signed in, from the login LoginIntentService stored. */
    private void showLoginState() {
        // The name "AUTH_PREFRENCES" is spelled as it stands; signOut uses the same name, and both
        // must match wherever the login is stored.
        SharedPreferences authPreferences = getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE);
        // Whether the user is signed in depends on AppHelper.getUserId, while the name shown comes
        // from the "login" key, which is "" when absent.
        boolean signedIn = AppHelper.getUserId(this) != null;
        findViewById(R.id.login_form).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.signed_in_panel).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.signed_in_text)).setText(
                getString(R.string.signed_in_as, authPreferences.getString("login", "")));
    }

    @SuppressLint("HandlerLeak")
    public void signIn(View view) {
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();
        // Unlike the feedback form, the text is not trimmed, so a login of spaces passes this
        // check.
        if (login.length() == 0 || password.length() == 0) {
            AppHelper.showMessageDialog(this, getString(R.string.login_empty_fields));
            return;
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.signing_in), true);
        Intent intent = new Intent(this, LoginIntentService.class);
        intent.putExtra("login", login);
        // The service reads the password under the key "pass".
        intent.putExtra("pass", password);
        intent.putExtra("CALLER", new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                // On success only the password is cleared; the login stays in its field.
                if (msg.arg1 == 1) {
                    passwordField.setText("");
                    showLoginState();
                } else {
                    AppHelper.showMessageDialog(LoginActivity.this, getString(R.string.login_failed));
                }
            }
        }));
        startService(intent);
    }

    public void forgotPassword(View view) {
        // Type 0 asks for a password reset.
        submitEmail(0);
    }

    public void resendWelcomeEmail(View view) {
        // Type 1 asks for the welcome email again.
        submitEmail(1);
    }

    /** Type 0 asks for a password reset, type 1 for the welcome email again (SubmitEmailIntentService). */
    @SuppressLint("HandlerLeak")
    private void submitEmail(int type) {
        String email = emailField.getText().toString();
        // No progress dialog is shown for these requests, so only an empty email is caught before
        // sending.
        if (email.length() == 0) {
            AppHelper.showMessageDialog(this, getString(R.string.email_empty));
            return;
        }
        Intent intent = new Intent(this, SubmitEmailIntentService.class);
        intent.putExtra("type", type);
        intent.putExtra("email", email);
        intent.putExtra("CALLER", new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On failure, an "errMsg" string from the reply's data is shown when present;
                // otherwise the generic failure text is used.
                String errMsg = msg.getData().getString("errMsg");
                AppHelper.showMessageDialog(LoginActivity.this, msg.arg1 == 1 ? getString(R.string.email_sent)
                        : errMsg != null ? errMsg : getString(R.string.email_failed));
            }
        }));
        startService(intent);
    }

    public void register(View view) {
        // Registration runs as its own screen; onResume redraws this one when the user comes back.
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void signOut(View view) {
        // commit writes the removals to disk before returning, so the signed-out state is stored
        // when showLoginState redraws the screen.
        getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE).edit()
                .remove("login").remove("trust_user_id_token").remove("user_id").remove("session_id")
                .commit();
        showLoginState();
    }
}
