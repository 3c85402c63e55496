package com.ixlator.android.vizmangalib.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.adapters.SettingsAdapter;
import com.ixlator.android.vizmangalib.activities.FeedbackActivity;
import com.ixlator.android.vizmangalib.activities.LoginActivity;
import com.ixlator.android.vizmangalib.activities.ManageMangaActivity;
import com.ixlator.android.vizmangalib.activities.WebviewActivity;
import com.ixlator.android.vizmangalib.datastore.StorageUtils;

public class SettingsListFragment extends Fragment {
	
	private static final String TAG = SettingsListFragment.class.getName();
	
	private View rootView;
	private ListView settingsList;
	private SettingsAdapter adapter;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.settings_list, container, false);
        
        settingsList = (ListView) rootView.findViewById(AppResources.IdRes.settings_listview);
        
        adapter = new SettingsAdapter(getActivity());
        settingsList.setAdapter(adapter);
        settingsList.setTextFilterEnabled(true);
        
        final boolean tablet = AppHelper.isTablet(getActivity());
        
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int pos, long id){
        		
        		// Actions follow list position alone, so reordering the adapter's rows changes
        		// which action each row triggers.
        		switch (pos) {
				case 0:
					// i is declared in this first case; because every case shares the switch
					// block's scope, later cases assign and reuse it instead of declaring their
					// own.
					Intent i = new Intent(getActivity(), LoginActivity.class);
					startActivity(i);
					break;
				case 1:
					boolean storageAvailable = StorageUtils.isExternalStorageAvailable(true);
		        	// The manage screen starts only when the storage check passes; otherwise a
		        	// dialog shows the storage message and no screen is started.
		        	if (storageAvailable) {
						i = new Intent(getActivity(), ManageMangaActivity.class);
						startActivity(i);
					} else {
						AppHelper.showMessageDialog(getActivity(), getString(AppResources.Strings.external_storage_not_available_message));
					}
					break;
				case 2:
					i = new Intent(getActivity(), FeedbackActivity.class);
					startActivity(i);
					break;
				case 3:
					i = new Intent(getActivity(), WebviewActivity.class);
					FragmentActivity context = getActivity();
					// Built from the configured base URL, giving
					// "<base>/manga_copyright?device_id=<device type>&viz_app_id=<app id>", with
					// both values appended without encoding.
					StringBuilder strBuilder = new StringBuilder(AppConfig.getBaseUrl(context));
					strBuilder.append("/manga_copyright").append("?");
					strBuilder.append("device_id").append("=").append(ApiClient.getDeviceType(tablet)).append("&");
					strBuilder.append("viz_app_id").append("=").append(AppConfig.vizAppId);
					String url = strBuilder.toString();
					i.putExtra("url", url);
					i.putExtra("title", "Copyrights");
					i.putExtra("icon", AppResources.DrawableRes.ic_copyright);
					startActivity(i);
					break;
				case 4:
					i = new Intent(getActivity(), WebviewActivity.class);
					i.putExtra("url", "file:///android_asset/settings_ratings.html");
					i.putExtra("title", "Ratings");
					i.putExtra("icon", AppResources.DrawableRes.ic_ratings);
					startActivity(i);
					break;
				case 5:
					i = new Intent(getActivity(), WebviewActivity.class);
					i.putExtra("url", "file:///android_asset/privacy_policy.html");
					i.putExtra("title", "Privacy Policy");
					i.putExtra("icon", AppResources.DrawableRes.lock);
					startActivity(i);
					break;
				case 6:
					
					// Assembled as one HTML string: a shared head with the logo, a welcome
					// paragraph picked by app id, then a shared footer.
					String aboutPageHtml = 
						"<html>" +
						"<head>" +
						"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
						"<script type=\"text/javascript\">document.documentElement.style.webkitTapHighlightColor = \"rgba(0,0,0,0)\";" +
						"document.documentElement.style.webkitTouchCallout = \"none\";</script>" +
						"</head>" +
						"<body style=\"background-color:transparent;color:#fff;font-family:Helvetica,Arial,sans-serif;\">" +
						"<img align=\"center\" src=\"file:///android_asset/vizlogo_light.png\" style=\"width:100%;margin:0 10px 5px 0;\" />" +
						"<p style=\"font-size:0.85em;\">";
					
					// Only app ids "1", "3" and "5" have their own welcome text; any other id gets
					// the generic line in the final else.
					if (AppConfig.vizAppId == "1") aboutPageHtml += 
						"Welcome to the Android app for Acme Publishing, bringing you the best in manga!</p><p style=\"font-size:0.85em;\">With hundreds of titles across a wide range of genres, we've got something for everyone, whether you're an action addict or a romantic at heart, a fantasy fanatic or a sci-fi aficionado, a comics geek or an art lover.</p><p style=\"font-size:0.85em;\">We are updating our catalog constantly with everything from much-loved classics to the hottest new series, so make sure and check back with us regularly to get the latest releases.</p>";
					else if (AppConfig.vizAppId == "3") aboutPageHtml += 
						"Welcome to Shonen Jump, a weekly digital manga magazine published in North America, featuring the most popular manga in the world! You can read heavy-hitters like Naruto, One Piece, Bleach and more on the SAME DAY they come out in Japan!</p><p style=\"font-size:0.85em;\">Shonen Jump is a unique magazine, because it is always evolving. New series come, and old series go. There are some that have been in the magazine for a long time but will eventually be replaced by something new. Recent additions to Weekly Shonen Jump include Nisekoi, Cross Manage and One-Punch Man!</p>";
					else if (AppConfig.vizAppId == "5") aboutPageHtml += 
						"Welcome to NARUTO Manga, an app dedicated to reading Masashi Kishimoto's classic and worldwide sensation.</p><p style=\"font-size:0.85em;\">The NARUTO Manga app offers new chapters to read for free each day for a limited period, allowing fans to follow along and read the entire catalogue of Naruto's 700 chapters for free.</p>";
					else aboutPageHtml += "Default about page. Fix this.";
					
					// Appended whatever the app id: the closing paragraph, the version from
					// SettingsAdapter.appVersion, the publisher paragraph and trailing spacing
					// divs.
					aboutPageHtml +=
						"<p style=\"font-size:0.85em;\">" + 
						"Enjoy!" + 
						"</p><p style=\"font-size:0.9em;font-style:italic;\">" + 
						"Version " + SettingsAdapter.appVersion + 
						"</p>" + 
						"<br /><p style=\"font-size:0.8em;\">" + 
						"<b>" + "About Acme Publishing" + "</b><br />" + 
						"Headquartered in San Francisco, CA, Acme Publishing Inc. is a leader in the production and distribution of Japanese manga and animation for English-language audiences. The company offers integrated product lines including manga, trade books, digital print content, digital video content, DVDs, and merchandise for audiences of all ages." + 
						"</p>" +
						"<div style=\"position:relative;width:100%;\">" +
						"<div style=\"float:left;font-size:12px;\"><br /><br /></div>" +
						"<div style=\"clear:both;\"></div></div>" +
						"<body></html>";
					
					i = new Intent(getActivity(), WebviewActivity.class);
					// Unlike the other web pages, the markup itself goes in the data extra and no
					// url extra is set.
					i.putExtra("data", aboutPageHtml);
					i.putExtra("title", "About");
					i.putExtra("icon", AppResources.DrawableRes.ic_about);
					startActivity(i);
					break;
				// Positions past 6 do nothing.
				default:
					break;
				}
        	}
		});
	
        return rootView;
    }
	
}
