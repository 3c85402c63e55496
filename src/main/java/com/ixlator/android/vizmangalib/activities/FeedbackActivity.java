/*
 * Sends the typed email and comments, together with SettingsAdapter.appVersion, to
 * FeedbackIntentService, and shows an indeterminate progress dialog meanwhile. The service replies
 * through a Messenger; arg1 == 1 means sent. The reply dismisses the dialog, clears the comments
 * only on success and then shows a sent or not-sent message.
 */
package com.ixlator.android.vizmangalib.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.adapters.SettingsAdapter;
import com.ixlator.android.vizmangalib.services.FeedbackIntentService;

/**
 * Feedback form: the email and comments go with the app's version to FeedbackIntentService, which
 * answers through a Messenger with arg1 == 1 when the server reports the feedback sent.
 */
public class FeedbackActivity extends BaseActivity {

    private EditText emailField;
    private EditText commentsField;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_view);
        AppHelper.setTitleWithIcon(getLayoutInflater(), getSupportActionBar(), R.drawable.ic_feedback, "Feedback");
        emailField = findViewById(R.id.feedback_email);
        commentsField = findViewById(R.id.feedback_comments);
    }

    @SuppressLint("HandlerLeak")
    public void sendFeedback(View view) {
        String comments = commentsField.getText().toString();
        // Comments that are empty or only whitespace are rejected before anything is sent; the
        // email field is not checked and may be empty.
        if (comments.trim().length() == 0) {
            AppHelper.showMessageDialog(this, getString(R.string.feedback_empty));
            return;
        }
        // Kept in a field so the reply handler can dismiss it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.feedback_sending), true);
        Intent intent = new Intent(this, FeedbackIntentService.class);
        intent.putExtra("email", emailField.getText().toString());
        intent.putExtra("comments", comments);
        // The static field is read at the moment of sending.
        intent.putExtra("app_version", SettingsAdapter.appVersion);
        // The Handler is made on the UI thread that runs this click method, so handleMessage can
        // touch the views. The Messenger sent in "CALLER" is how the service replies.
        intent.putExtra("CALLER", new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                // On failure the comments are kept so the user can send them again without
                // retyping.
                if (msg.arg1 == 1) {
                    commentsField.setText("");
                }
                AppHelper.showMessageDialog(FeedbackActivity.this,
                        getString(msg.arg1 == 1 ? R.string.feedback_sent : R.string.feedback_not_sent));
            }
        }));
        startService(intent);
    }
}
