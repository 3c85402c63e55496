package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

/**
 * Admin screen: the device id (AdminInfoFragment) and the load of unpublished metadata, which
 * RefreshIxlaTorMetadata runs only in an admin build.
 */
public class AdminActivity extends BaseActivity {

    // RefreshIxlaTorMetadata's request code for the unpublished metadata.
    private static final int UNPUBLISHED_METADATA = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_view);
        AppHelper.setTitleWithIcon(getLayoutInflater(), getSupportActionBar(), R.drawable.ic_settings, "Admin");
    }

    /**
     * Public and taking one View, the shape a layout onClick handler must have.
     */
    public void loadUnpublishedMetadata(View view) {
        Intent intent = new Intent(this, RefreshIxlaTorMetadata.class);
        intent.putExtra(RefreshIxlaTorMetadata.METADATA_TAG, UNPUBLISHED_METADATA);
        startService(intent);
        // The toast appears as soon as the service is started, not when the load ends.
        Toast.makeText(this, R.string.loading_unpublished, Toast.LENGTH_SHORT).show();
    }
}
