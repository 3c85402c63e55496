/*
 * Collects registration details from a form, checks them on the device, and passes a valid form to
 * RegisterIntentService along with a Messenger for the reply. onCreate caches the form's views in
 * RegisterViews, and onResume attaches the click handlers for the date-of-birth and create-account
 * buttons. The birth date lives in dateOfBirth and is set from a DatePickerDialog opened through
 * managed dialog id 0; gender is set by onGenderSelected. Failed checks are gathered into one
 * alert, while a service reply dismisses the progress dialog and shows either a success alert that
 * closes the screen or an error alert.
 */
package com.ixlator.android.vizmangalib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.services.RegisterIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class RegisterActivity extends BaseActivity {

    protected static final String TAG = RegisterActivity.class.getName();

    /**
     * Filled once in onCreate; the handlers attached in onResume read the form through it.
     */
    private RegisterViews views;
    /**
     * Shown while the service works and dismissed by the reply handler.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts at the moment the activity is created, so unless a date is picked the age check sees
     * almost no elapsed time and fails.
     */
    private Calendar dateOfBirth = Calendar.getInstance();
    /**
     * Stays null until a gender button is chosen, and validation rejects null or empty.
     */
    private String gender = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_view);
        AppHelper.setTitleWithIcon(getLayoutInflater(), getSupportActionBar(), R.drawable.ic_login, "Register");
        views = new RegisterViews();
        views.createAccountButton = findViewById(R.id.create_account_button);
        views.loginField = findViewById(R.id.new_login);
        views.emailField = findViewById(R.id.new_email);
        views.passwordField = findViewById(R.id.new_pwd);
        views.retypePasswordField = findViewById(R.id.new_pwd_retype);
        views.firstNameField = findViewById(R.id.first_name);
        views.lastNameField = findViewById(R.id.last_name);
        views.dobDisplay = findViewById(R.id.dob_display);
        views.dobButton = findViewById(R.id.dob_button);
        views.privacyToggle = findViewById(R.id.privacy_toggle);
        views.termsToggle = findViewById(R.id.terms_toggle);
    }

    /**
     * Only id 0 is known: it builds a date picker seeded with the current dateOfBirth, and any
     * other id returns null. With managed dialogs the platform calls this the first time an id is
     * shown and reuses that dialog afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = new DatePickerDialog(this, dateSetListener,
                        dateOfBirth.get(Calendar.YEAR), dateOfBirth
                        .get(Calendar.MONTH), dateOfBirth
                        .get(Calendar.DAY_OF_MONTH));
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    public void onGenderSelected(View view) {
        // The view is cast, so it must be a RadioButton. Its text, lowercased with Locale.US,
        // becomes the value sent to the service; for example, a button reading "Female" gives
        // "female".
        gender = ((RadioButton) view).getText().toString().toLowerCase(Locale.US);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean doDefaultAction = true;

        if (item.getItemId() == R.id.store_menu_item) {
            Intent intent = new Intent(this, StoreActivity.class);
            this.startActivity(intent);
            doDefaultAction = false;
        }

        if (doDefaultAction) {
            doDefaultAction = !super.onOptionsItemSelected(item);
        }

        return !doDefaultAction;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are set again on each resume, and each call replaces the previous listener, so
        // a click is never handled twice.
        views.dobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 is the date-picker case in onCreateDialog.
                showDialog(0);
            }
        });

        // Kept because inside the listener, this refers to the listener and not to the activity.
        final Context context = this;

        views.createAccountButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("HandlerLeak")
            @Override
            public void onClick(View v) {
                final String login = views.loginField.getText().toString();
                final String email = views.emailField.getText().toString();
                final String password = views.passwordField.getText().toString();
                final String password2 = views.retypePasswordField.getText().toString();
                final String firstName = views.firstNameField.getText().toString();
                final String lastName = views.lastNameField.getText().toString();
                // Calendar months start at 0, hence the +1, and the parts are not zero-padded, so
                // 5 March 2001 gives "2001-3-5".
                final String dob = dateOfBirth.get(Calendar.YEAR) + "-"
                        + (dateOfBirth.get(Calendar.MONTH) + 1) + "-"
                        + dateOfBirth.get(Calendar.DAY_OF_MONTH);
                boolean passedValidation = true;
                // Every failed check adds its message, so the user sees all problems in one alert
                // instead of only the first.
                ArrayList<String> errors = new ArrayList();
                if (login == null || login.length() < 1) {
                    passedValidation = false;
                    errors.add("Please enter a login name");
                }
                // The email pattern needs one "@", then a domain, then a dot and a suffix of at
                // least 2 letters.
                if (email == null || !email.matches("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}")) {
                    passedValidation = false;
                    errors.add("Please enter a valid email address.");
                }
                // The password checks are chained, and the retyped copy is compared only when the
                // password has at least 6 characters; for example, "abc" reports only the length
                // error.
                if (password == null || password.length() < 1) {
                    passedValidation = false;
                    errors.add("Please enter a password.");
                } else if (password.length() < 6) {
                    passedValidation = false;
                    errors.add("Your password must be at least 6 characters long.");
                } else {
                    if (password2 == null || !password2.equals(password)) {
                        passedValidation = false;
                        errors.add("Your passwords do not match.");
                    }
                }
                // Each name needs at least 2 characters, and one message covers either name
                // failing.
                if (firstName == null || firstName.length() < 2
                        || lastName == null || lastName.length() < 2) {
                    passedValidation = false;
                    errors.add("Please enter your first and last name.");
                }
                // Age is measured as the milliseconds from dateOfBirth to now, so a birth date of
                // today gives about 0 and fails.
                long currentTimeInMillis = Calendar.getInstance()
                        .getTimeInMillis();
                // About 13 years in milliseconds
                if (currentTimeInMillis - dateOfBirth.getTimeInMillis() < 410240038000L) {
                    passedValidation = false;
                    errors.add("You must be at least 13 years old to create an account.");
                }
                if (gender == null || gender.length() == 0) {
                    passedValidation = false;
                    errors.add("Please specify your gender.");
                }
                if (!views.privacyToggle.isChecked() || !views.termsToggle.isChecked()) {
                    passedValidation = false;
                    errors.add("You must acknowledge the Privacy Policy and accept the Terms of Use before creating an account.");
                }
                if (passedValidation) {
                    // Made unclickable so that a second tap cannot start another registration
                    // while this one runs.
                    views.createAccountButton.setClickable(false);
                    progressDialog = ProgressDialog.show(RegisterActivity.this,
                            "", getString(R.string.registering, login), true);
                    // The intent carries every form field, plus the formatted birth date and
                    // gender, under fixed keys.
                    Intent intent = new Intent(context, RegisterIntentService.class);
                    intent.putExtra("login", login);
                    intent.putExtra("pass", password);
                    intent.putExtra("pass2", password2);
                    intent.putExtra("email", email);
                    intent.putExtra("fname", firstName);
                    intent.putExtra("lname", lastName);
                    intent.putExtra("created_date", dob);
                    intent.putExtra("gender", gender);
                    // The Handler is created on the thread running onClick, which is the main
                    // thread, so the service's reply is handled where dialogs can be shown.
                    intent.putExtra("CALLER", new Messenger(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    RegisterActivity.this);

                            // An arg1 of 1 means success; any other value is handled as an error
                            // whose text comes from the errMsg entry of the message data.
                            if (msg.arg1 == 1) { // Success!
                                alertDialogBuilder
                                        .setMessage(
                                                R.string.register_success_msg)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                                "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            final DialogInterface dialog,
                                                            final int id) {
                                                        dialog.cancel();
                                                        // After OK on success, the registration screen
                                                        // closes.
                                                        finish();
                                                    }
                                                });
                            } else { // Error
                                final Bundle err = msg.getData();
                                String errMsg = err.getString("errMsg");
                                String message = getString(R.string.registration_err, errMsg);

                                alertDialogBuilder
                                        .setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            final DialogInterface dialog,
                                                            final int id) {
                                                        dialog.cancel();
                                                        views.loginField.requestFocus();
                                                    }
                                                });
                            }
                            alertDialogBuilder.create().show();
                            // Calling onResume reattaches both listeners, and setOnClickListener
                            // also makes a view clickable, which undoes the setClickable(false)
                            // from the submit step.
                            onResume();
                        }
                    }));
                    startService(intent);
                } else {
                    // Builds a heading followed by one bullet line per error; for example, two
                    // failures give the heading plus two lines that start with "•".
                    StringBuffer messageBuffer = new StringBuffer("Please address these errors prior to submitting:");
                    Iterator<String> errorsIterator = errors.iterator();
                    while (errorsIterator.hasNext()) {
                        messageBuffer.append("\n\u2022 ");
                        messageBuffer.append(errorsIterator.next());
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            RegisterActivity.this);
                    alertDialogBuilder.setMessage(messageBuffer.toString())
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int id) {
                                            dialog.cancel();
                                            views.loginField.requestFocus();
                                        }
                                    });
                    alertDialogBuilder.create().show();
                }
            }
        });
    }

    /**
     * The picker's month is zero-based like Calendar's, so the values go into set unchanged, and
     * then the display is refreshed.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            dateOfBirth.set(year, month, day);
            showDateOfBirth();
        }
    };

    // Shows the chosen date of birth as month/day/year.
    private void showDateOfBirth() {
        // Shown month-first with month + 1, so 5 March 2001 reads "3/5/2001 " with a trailing
        // space, formatted into the dob string resource.
        views.dobDisplay.setText(getString(R.string.dob,
                (dateOfBirth.get(Calendar.MONTH) + 1) + "/"
                        + dateOfBirth.get(Calendar.DAY_OF_MONTH) + "/"
                        + dateOfBirth.get(Calendar.YEAR) + " "));
    }

    /**
     * Opens a page bundled in the app's assets in WebviewActivity, passing its address, title and
     * icon as extras; showTerms does the same for the terms page.
     */
    public void showPrivacyPolicy(View v) {
        Intent i = new Intent(this, WebviewActivity.class);
        i.putExtra("url",
                "file:///android_asset/privacy_policy.html");
        i.putExtra("title", "Privacy Policy");
        i.putExtra("icon", R.drawable.ic_lock);
        startActivity(i);
    }

    public void showTerms(View v) {
        Intent i = new Intent(this, WebviewActivity.class);
        i.putExtra("url",
                "file:///android_asset/terms.html");
        i.putExtra("title", "Terms of Use");
        i.putExtra("icon", R.drawable.ic_about);
        startActivity(i);
    }

    /**
     * A plain holder for the form's views, so that each one is looked up only once.
     */
    private static class RegisterViews {
        Button createAccountButton;
        Button dobButton;
        ToggleButton privacyToggle;
        ToggleButton termsToggle;
        EditText loginField;
        EditText emailField;
        EditText passwordField;
        EditText retypePasswordField;
        EditText firstNameField;
        EditText lastNameField;
        TextView dobDisplay;
    }
}
