package com.ixlator.android.vizmangalib.ui;

import java.util.Set;

import android.content.Context;
import android.content.Intent;

import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.activities.SeriesViewActivity;
import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.activities.WebviewActivity;
import com.ixlator.android.vizmangalib.datastore.SeriesDataStore;

/**
 * Promo banner image that carries an action type and value, opened on tap through performAction.
 */
public class PromoItemView extends VizRemoteImageView {
	
	@SuppressWarnings("unused")
	private static final String TAG = PromoItemView.class.getSimpleName();
			
	private String actionType;
	private String actionValue;
	
	public PromoItemView(Context context) {
		super(context);
	}
	
	/**
	 * 
	 * Opens the action defined for this promotion.
	 * For (external) a web view is opened, for (manga) the manga detail activity,
	 * and for (series) either the series tab of the store or the series detail activity.
	 * 
	 */
    public void performAction() {
    	
    	if (actionType == null || actionType.equals("") || actionValue == null || actionValue.equals(""))
    		return; //because nothing is defined
    	
    	if (actionType.equals("external")) {
    		Intent intent = new Intent(getContext(),WebviewActivity.class);
			intent.putExtra("url", actionValue);
			getContext().startActivity(intent);
    	} else if (actionType.equals("manga")) {
    		
    		Intent intent = new Intent(getContext(),MangaDetailActivity.class);
			// The value must parse as a long here, or parseLong throws NumberFormatException and
			// the tap crashes.
			intent.putExtra("MANGA_ID", Long.parseLong(actionValue));
			getContext().startActivity(intent);
    		
    	} else if (actionType.equals("series") 
    			&& (com.ixlator.android.vizmangalib.AppConfig.vizAppId == "1" || com.ixlator.android.vizmangalib.AppConfig.vizAppId == "3")) {
    		
    		//check if case to switch tab
    		Set<String> seriesIds = SeriesDataStore.getSeriesIds(getContext());
    		// When the series id is already known to the store, switching tabs replaces opening a
    		// detail screen; the cast assumes this view lives inside a StoreActivity.
    		if (seriesIds.contains(actionValue)) {
    			((StoreActivity)getContext()).getTabSwitcher().switchTo(StoreActivity.StoreTab.WSJ_LIST.ordinal()-1); 
    		} else {
    			//else open detail activity
	    		Intent intent = new Intent(getContext(),SeriesViewActivity.class);
	    	 	intent.putExtra("SERIES_ID", Long.parseLong(actionValue));
	    	    getContext().startActivity(intent);
    		}
    	}
    }
    
    /**
     * Both values may be null or empty; performAction then does nothing.
     */
    public void setAction(String type, String value){
    	actionType = type;
    	actionValue = value;
    }
}
