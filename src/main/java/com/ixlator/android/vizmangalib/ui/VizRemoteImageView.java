package com.ixlator.android.vizmangalib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.cydavio.lib.loader.ImageLoader;
import com.cydavio.lib.view.RemoteImageView;
import com.ixlator.android.vizmangalib.AppConfig;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Image view which can get its image remotely
 *
 */
public class VizRemoteImageView extends RemoteImageView {

    @SuppressWarnings("FieldCanBeLocal")
    private final String TAG = VizRemoteImageView.class.getSimpleName();
    private View parentView;

    private String imageId;
    private String imageUrl;

    private double widthRatio = 0.25;
    private int screenWidth = -1;
    private boolean scaleToFit = false;
    private boolean topPaddingEnabled = false;
    private double topPaddingRatio = 1.5;
    private double imageHeightRatio = 1.5;

    private boolean loaded = false;

    /**
     * Interface for handling image load callbacks
     */
    public interface ImageLoadListener{
        void onImageLoaded(View view, String url,  Bitmap bm);
    }

    public VizRemoteImageView(Context context) {
        super(context);
    }
    public VizRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public VizRemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Apply a width ratio to the image
     *
     * @param parentView parent view
     * @param ratio the ratio to apply
     * @param scaleToFit if set to true the bitmap will be scaled to match the view width
     */
    public void  applyWidthRatio(View parentView, double ratio, boolean scaleToFit){
        this.parentView = parentView;
        this.widthRatio = ratio;
        this.scaleToFit = scaleToFit;

        // The screen width is read once and cached for later calls.
        if (screenWidth < 0){
            DisplayMetrics metrics = this.parentView.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
        }

        // set the width
        int w = (int) Math.floor(this.widthRatio * screenWidth);
        // Requires layout params to be already assigned, or this throws.
        getLayoutParams().width = w;
    }

    /**
     * Load the image asynchronously and call the listener upon completion
     *
     * @param listener the load listener
     */
    public void loadImage(final ImageLoadListener listener){

        if (!isLoaded()){
            URL url = null;
            try {
                if (getImageURL() != null) {
                    url = new URL(getImageURL());
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "invalid url =>" + getImageURL());
            }

            if(url !=  null){
                // The id is captured so that a late callback for a view that was recycled to
                // another image is ignored.
                final String id = getID();
                ImageLoader iml = ImageLoader.getInstance(getContext());
                // Debug builds load with RGB_565 to use half the memory per pixel of ARGB_8888.
                iml.setBitmapConfig(AppConfig.debugMode ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
                iml.loadImage(getImageURL(), new ImageLoader.ImageCallback() {

                    @Override
                    public void onBitmapLoaded(String s, Bitmap bm) {
                        if (TextUtils.equals(id, getID()) && bm != null) {
                            VizRemoteImageView.this.setImageBitmap(bm);
                            loaded = true;
                            if (listener != null) listener.onImageLoaded(parentView, s, bm);
                        }
                    }

                });
            }
        }
    }

    /**
     * Set image to given resource if the id's differ
     *
     * @param id the id to check against
     * @param imageUrl the image url to check against
     * @param resource the resource id to apply on set
     */
    public void setImageIfChanged(String id, String imageUrl, int resource){

        // The image is replaced when either key is null or differs, so a null id always resets the
        // view to the placeholder.
        boolean set = (id == null || imageUrl == null || getID() == null || getImageURL() == null ||
                !id.equals(getID()) || !imageUrl.equals(getImageURL()));
        if (set){
            if(topPaddingEnabled){
                // Padding is based on the current width, which is 0 before layout.
                setPadding(0, (int) ((topPaddingRatio - imageHeightRatio) * getWidth()), 0, 0);
            }
            setImageResource(resource);
            loaded = false;
            imageId = id; // needed to avoid asynch loading issues
            this.imageUrl = imageUrl; // needed to avoid asynch loading issues
        }
    }

    /**
     * Whether this image view has been loaded
     *
     * @return true if it has been loaded, otherwise false
     */
    public boolean isLoaded(){
        return loaded;
    }

    /**
     * Get the id associated with this view
     *
     * @return the id of this view
     */
    public String getID(){
        return this.imageId;
    }

    /**
     * Get the image url used for this view
     *
     * @return the image url
     */
    public String getImageURL(){
        return this.imageUrl;
    }

    @Override
    public void setImageBitmap(Bitmap bm){
        int width = (int) Math.floor(this.widthRatio * screenWidth);
        // Only upscales: when the bitmap is narrower than the target width it is scaled
        // proportionally to that width.
        if(scaleToFit && width > bm.getWidth()) {
            float scale = width / (float) bm.getWidth();
            bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), true);
        }
        if(topPaddingEnabled){
            // Top padding equals target width times (topPaddingRatio minus the height-to-width
            // ratio); e.g. width 200, bitmap 100x120 and ratio 1.5 give 2*(150-120)=60.
            setPadding(0, (int) ((float) width / (float) bm.getWidth() * ((topPaddingRatio * bm.getWidth()) - bm.getHeight())), 0, 0);
        }
        super.setImageBitmap(bm);
    }

    /**
     * Enable a top image padding computed from the given ratio
     *
     * @param topPaddingRatio top padding ratio
     */
    public void setTopPadding(double topPaddingRatio) {
        topPaddingEnabled = true;
        this.topPaddingRatio = topPaddingRatio;
    }
}
