package com.cydavio.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cydavio.lib.loader.ImageLoader;

public class RemoteImageView extends ImageView {
	private ImageLoader imageLoader;
	
	private String imageUrl;
	

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLoader(context, attrs, defStyle);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLoader(context, attrs, 0);
	}

	public RemoteImageView(Context context) {
		super(context);
		initLoader(context, null, 0);
	}
	
	private void initLoader(Context context, AttributeSet attrs, int defStyle){
		imageLoader = ImageLoader.getInstance(context);
	}
	
	/**
	 * A null URL is ignored, leaving the current URL and image unchanged.
	 */
	public void setImageURL(String url){
		if(url != null){
			imageUrl = url;
			imageLoader.loadImage(loadCallback);
		}
	}
	
	/**
	 * The loader asks this callback for the URL and reports back with the URL it loaded, so a
	 * result for an older URL is ignored.
	 */
	private ImageLoader.ImageCallback loadCallback = new ImageLoader.ImageCallback(){
        // Supplies the URL to load and receives the bitmap once the loader has it.
        @Override
        public void onImageLoaded(String url, Bitmap bitmap) {
            // Set the image only if it belongs to the current URL and the bitmap is non-null
            if (imageUrl != null && imageUrl.equals(url) && bitmap != null) {
            	setImageBitmap(bitmap);
            }
        }

        @Override
        public String getUrl() {            
        	return imageUrl;
        }
	};

}
