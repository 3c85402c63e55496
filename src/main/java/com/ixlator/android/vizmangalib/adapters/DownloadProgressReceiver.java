/*
 * Shows download progress on a button: the broadcast's integer "progress" extra (0 if absent)
 * becomes the padded label, for example 42 gives "  42%  ", and the button stays unclickable while
 * updates arrive.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

public class DownloadProgressReceiver extends BroadcastReceiver {

	private static final String TAG = DownloadProgressReceiver.class.getName();
	
	private Button progressButton;
	
	public DownloadProgressReceiver(Button progressButton) {
		this.progressButton = progressButton;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final int progress = intent.getIntExtra("progress", 0);
		progressButton.setText("  " + progress + "%  ");
		progressButton.setClickable(false);
	}
}
