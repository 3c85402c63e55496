/*
 * Shows the device's Settings.Secure.ANDROID_ID string in a text view of an inflated layout, and
 * keeps the inflated root in a field.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppResources;

public class AdminInfoFragment extends Fragment
{
	private static final String TAG = AdminInfoFragment.class.getSimpleName();

	private View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passing false for attachToRoot returns the layout unattached; the fragment manager adds
		// the returned view to the container.
		mRootView = inflater.inflate(AppResources.LayoutRes.admin_info, container, false);

		TextView tvId = (TextView) mRootView.findViewById(AppResources.IdRes.android_id);
		// getActivity() is non-null here because onCreateView runs only while the fragment is
		// attached.
		tvId.setText(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));

		return mRootView;
	}
}
