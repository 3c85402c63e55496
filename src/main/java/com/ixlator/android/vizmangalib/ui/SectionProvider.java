/*
 * Reports which StoreActivity tab the implementer treats as its current section.
 */
package com.ixlator.android.vizmangalib.ui;

import com.ixlator.android.vizmangalib.activities.StoreActivity;

public interface SectionProvider {    
	StoreActivity.StoreTab getCurrentSection();
}
