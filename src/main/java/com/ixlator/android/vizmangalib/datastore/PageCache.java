/*
 * Stores, loads and fetches manga page images and per-title metadata.json files, and turns them
 * into Bitmaps for display. Pages are written under the manga directory with names and cipher
 * tokens derived from the device id, manga id and page number, and page 0 is kept unencrypted.
 * loadPage is the main entry: it scales the requested size, then builds either one page or a
 * two-page spread through loadScaledPage. That method reads each page from the network or the
 * local file and falls back to a placeholder bitmap, so every shown path to loadPage yields a
 * non-null image when decoding fails. Metadata is fetched by first asking the API for a URL, then
 * downloading that URL.
 */
package com.ixlator.android.vizmangalib.datastore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.PbeCipher;
import com.ixlator.android.vizmangalib.R;

public class PageCache {

	/**
	 * Log tag shared by all the logging calls below.
	 */
	private static final String TAG = PageCache.class.getSimpleName();
	/**
	 * Process-wide cache of the device id; the first getDeviceId call fills it and every later
	 * file name, directory name and page token reuses it.
	 */
	private static String deviceId = null;
	
	/**
	 * Returns a power-free integer sample factor taken from only one side: the height ratio for
	 * landscape sources, the width ratio otherwise. For example, a 1200x1800 source with a 600x900
	 * request is portrait, so the result is round(1200/600) = 2.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// A source no larger than the request in both dimensions keeps factor 1.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			if ( width > height ) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}

		return inSampleSize;
	}

	/**
	 * Wraps a stream so that skip keeps going until the full count is skipped or the data ends,
	 * instead of returning early.
	 */
	static class SkipFullyInputStream extends FilterInputStream {

        public SkipFullyInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long byteCount) throws IOException {
            long skipped = 0;
            while (skipped < byteCount) {
                long skip = in.skip(byteCount - skipped);
                // When the underlying skip makes no progress, one byte is read and counted
                // instead, so the loop cannot spin forever without EOF.
                if (skip == 0) {
                    int oneByte = read(); // if we can't skip, try reading a byte instead
                    if (oneByte < 0) {
                        break; // EOF
                    }
                    skip = 1;
                }
                skipped += skip;
            }
            // May be less than byteCount only when end of stream was reached.
            return skipped;
        }
    };

	/**
	 * Copies the whole image stream into the page file and returns the file's length on disk, or 0
	 * if any exception occurs.
	 */
	public static long saveStreamAsPage(Context context, String mangaId, int page, InputStream imgStream) {
		File pageFile = getPageFile(context, mangaId, page);
		OutputStream out = null;
		try {
			out = new FileOutputStream(pageFile);
			// Page 0 is written as plain bytes; every other page goes through an encrypting stream
			// keyed by the page token, which openPageStream must rebuild the same way to read it
			// back.
			if (page != 0) {
				Cipher c = PbeCipher.createEncryptor(getPageToken(context, mangaId, page));
				out = new CipherOutputStream(out, c);
			}
			byte[] buf = new byte[1024];
	        int len;
	        while((len = imgStream.read(buf)) >= 0) {
	            out.write(buf, 0, len);
	        }
	        imgStream.close();
	        // Closing the cipher stream writes its final block, so the length is read only after
	        // this close.
	        out.close();
	        return pageFile.length();
		}
		catch (final Exception ignored) {

		}
		finally {
			// Both streams are closed here too, so the failure paths also release them; closing
			// again after success has no further effect on the file.
			closeQuietly(imgStream);
			closeQuietly(out);
		}
		return 0;
	}

	/**
	 * Mirrors saveStreamAsPage: plain stream for page 0, decrypting stream for other pages;
	 * returns null when the file cannot be opened.
	 */
	private static InputStream openPageStream(Context context, String mangaId, int page, File pageFile) {
		InputStream in;
		try {
			in = new  FileInputStream(pageFile);
			if (page != 0) {
				Cipher c = PbeCipher.createDecryptor(getPageToken(context, mangaId, page));
				in = new CipherInputStream(in, c);
			}
			return in;
		} catch (final FileNotFoundException ignored) {

		}
		return null;
	}

	/**
	 * Decodes a page from the local cache, returning null if the file is absent or anything fails
	 * during decoding.
	 */
	private static Bitmap readCachedPage(Context context, String mangaId, int page) {
		final File pageFile = getPageFile(context, mangaId, page);
		final boolean fileExists = pageFile.exists();
		InputStream in;
		BitmapFactory.Options bitmapOptions;
		Bitmap imgBitmap = null;

		try {
			if (fileExists) {
				in = openPageStream(context, mangaId, page, pageFile);
				in = new PageCache.SkipFullyInputStream(in);

				bitmapOptions = new BitmapFactory.Options();
				// Low-memory devices decode to RGB_565, which takes half the bytes per pixel of
				// ARGB_8888.
				bitmapOptions.inPreferredConfig = AppConfig.lowMemoryDevice ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
				imgBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
				in.close();
			}
		} catch (final Exception ignored) {

		}
		return imgBitmap;
	}

	/**
	 * The id feeds page file names, directory names and cipher tokens, so if it changes, pages
	 * saved earlier can no longer be found or decrypted.
	 */
	public static String getDeviceId(Context context) {
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
	                Settings.Secure.ANDROID_ID); 
			// Falls back to a fixed string when the platform returns no id.
			if (deviceId == null) {
				deviceId = "missing_device_id";
			}
		}
		return deviceId;
	}
	
	/**
	 * Concatenates the parts with no separator, e.g. manga "42", page 3 gives "viztoken" + id +
	 * "42" + "3".
	 */
	private static String getPageToken(Context context, String mangaId, int page) {
		return "viztoken" + getDeviceId(context) + mangaId + page;
	}

	public static String getDirectoryName(Context context, String mangaId) {
		// String hashCode can be negative, so names like ".d-1234" are possible.
		int id = ("manga" + mangaId + getDeviceId(context)).hashCode();
		return ".d" + id;
	}

	/**
	 * Builds the page file path and creates the manga directory if needed, so callers that only
	 * read still cause the directory to exist.
	 */
	private static File getPageFile(Context context, String mangaId, int page) {
		int fileId = (getDeviceId(context) + mangaId + page).hashCode();
		String fileName = ".page" + fileId + ".crypt";
		File dir = new File(StorageUtils.getMangaDirPath(context, mangaId));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir.getAbsolutePath(), fileName);
	}
	
	// Loads a page from the network or the local cache, falling back to a placeholder bitmap.
	private static Bitmap loadScaledPage(Context context, String mangaId, int page, int reqWidth, int reqHeight, boolean inlineMode, boolean requestImage) {
		Bitmap bitmap;
		if (requestImage) {
			bitmap = fetchPageImage(context, mangaId, page);
		} else {
			bitmap = readCachedPage(context, mangaId, page);
		}
		// Downscaling happens only on low-memory devices and only when the page is wider than
		// requested; the smaller ratio keeps the aspect ratio. For a 1600x2400 page and a 900x1200
		// request, scale = min(0.5625, 0.5) = 0.5, giving 800x1200.
		if (bitmap != null && reqWidth < bitmap.getWidth() && AppConfig.lowMemoryDevice) {
			float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
					(int) (scale * bitmap.getHeight()), true);
		}
		// Placeholders: a red error message when the page was requested from the network, a blank
		// white page in inline mode, otherwise the re-download drawable.
		if (bitmap == null) {
			if (requestImage) {
				bitmap = createTextBitmap(reqWidth, reqHeight, "CANNOT CONNECT TO INTERNET...", Color.RED, new Point(reqWidth/7, reqHeight/3));
			} else if (inlineMode) {
				bitmap = createTextBitmap(reqWidth, reqHeight, "", Color.BLACK, new Point(reqWidth/7, reqHeight/3));
			} else {
				bitmap = decodeSampledResource(context.getResources(), R.drawable.redownload_volume, reqWidth, reqHeight);
			}
		}
		return bitmap;
	}
	
	/**
	 * Thin delegate to loadScaledPage with identical arguments.
	 */
	private static Bitmap loadScaledPageBitmap(Context context, String mangaId, int page, int reqWidth, int reqHeight, boolean inlineMode, boolean requestImage) {
		return loadScaledPage(context, mangaId, page, reqWidth, reqHeight, inlineMode, requestImage);
	}	

	/**
	 * Returns the parsed local metadata.json, or null if the directory or file is missing or
	 * reading or parsing fails.
	 */
	public static JSONObject readMetadata(Context context, final String mangaId) {
		final File dir = new File(StorageUtils.getMangaDirPath(context, mangaId));
		JSONObject metadata = null;

		if (dir.exists()) {
			final File metadataFile = new File(dir.getAbsolutePath(), "metadata.json");
			try (InputStream in = new  FileInputStream(metadataFile)) {
				byte[] buffer = new byte[in.available()];
				in.read(buffer);
				String json = new String(buffer, "UTF-8");
				metadata = new JSONObject(json);
	
			} catch (FileNotFoundException e) {
				Log.d(TAG, "No metadata.json file.");
			} catch (IOException e) {
				Log.d(TAG, "failed to open metadata.json file");
			} catch (JSONException e) {
				Log.d(TAG, "failed to parse metadata.json file");
			}
		}
		return metadata;
	}

	/**
	 * Makes two requests: a POST asking the API for the metadata location, then a GET of the URL
	 * it returns. Returns null on failure.
	 */
	public static JSONObject fetchMetadata(Context context, String mangaId) {
		List<NameValuePair> urlParams = AppHelper.getAuthParams(context, true);
		// When no auth parameters are available, the request is still sent with only the manga
		// fields.
		if (urlParams == null) {
			urlParams = new ArrayList<NameValuePair>(2);
		}		
		urlParams.add(new BasicNameValuePair("manga_id", mangaId));
		urlParams.add(new BasicNameValuePair("metadata", "true"));

		JSONObject response = ApiClient.fetchJsonWithPost(ApiClient.mangaUrlUrl, urlParams, AppHelper.isTablet(context));
		
		JSONObject metadata = null;
		HttpURLConnection metadataRequest = null;

		try {
			// org.json get throws JSONException for a missing key, so a response without
			// "metadata" ends in the catch below and returns null.
			if (response.getInt("ok") == 1) {
				if (response.get("metadata") != null) {
					metadataRequest = AppHelper.openConnection("GET",
							 response.getString("metadata")
							);
					metadataRequest.connect();
					InputStream in = metadataRequest.getInputStream();

					// available() does not report the full length of a network stream, so read until EOF
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					int len;
					while ((len = in.read(chunk)) >= 0) {
						buffer.write(chunk, 0, len);
					}
					in.close();
					String json = new String(buffer.toByteArray(), "UTF-8");
					metadata = new JSONObject(json);
				}
			}
        }
		catch (IOException e) {
            Log.d(TAG, "failed to fetch metadata.json file");
        }
		catch (JSONException e) {
         Log.d(TAG, "failed to parse metadata.json file");
        }
		finally {
			// The connection is released on every path, including failures after connect.
			if (metadataRequest != null) {
				metadataRequest.disconnect();
			}
		}
		return metadata;		
	}
	
	/**
	 * Loads a single page or a two-page spread, scaled by 1.5 of the requested size.
	 */
	public static Bitmap loadPage(Context context, String mangaId, int page, int reqWidth, int reqHeight, boolean inlineMode, boolean isSpread, boolean isRightToLeft, boolean requestImage) {
		// Targets 1.5 times the requested size, e.g. 800x600 becomes 1200x900 before any page is
		// loaded.
		double padding = 1.5;
		reqWidth = (int) (reqWidth*padding);
		reqHeight = (int) (reqHeight*padding);
		// In spread mode, page is a spread index that covers two image pages.
		if (isSpread) {
			return loadSpreadPage(context, mangaId, page, reqWidth, reqHeight, inlineMode, isRightToLeft, requestImage);
		} else {
            return loadScaledPageBitmap(context, mangaId, page, reqWidth, reqHeight, inlineMode, requestImage);
		}
	}

	/**
	 * Builds one bitmap from two consecutive pages, each requested at half the width.
	 */
	private static Bitmap loadSpreadPage(Context context, String mangaId, int page, int reqWidth, int reqHeight, boolean inlineMode, boolean isRightToLeft, boolean requestImage) {
		Bitmap first;
		Bitmap second;

		int leftIndex;
		int rightIndex;

		// Spread page 3 uses images 6 and 7; right-to-left reading puts 7 on the left and 6 on the
		// right, otherwise 6 on the left.
		if (isRightToLeft) {
			leftIndex = page * 2 + 1;
			rightIndex = page * 2;
		} else {
			leftIndex = page * 2;
			rightIndex = page * 2 + 1;            
		}

		first = loadScaledPage(context, mangaId, leftIndex, reqWidth/2, reqHeight, inlineMode, requestImage);
		second = loadScaledPage(context, mangaId, rightIndex, reqWidth/2, reqHeight, inlineMode, requestImage);

		// The canvas is twice the right page's width and takes its height, so the left page is
		// drawn into a slot sized from the right page.
		int rightWidth = second.getWidth();
		Bitmap.Config config = (AppConfig.lowMemoryDevice) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap bmOverlay = Bitmap.createBitmap(rightWidth * 2, second.getHeight(), config);

		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(first, 0, 0 , null);
		canvas.drawBitmap(second, rightWidth, 0 , null);
		return bmOverlay;
	}

	/**
	 * Decodes a resource in two passes: the first reads only its dimensions, the second decodes
	 * pixels with the sample factor computed from them.
	 */
	private static Bitmap decodeSampledResource(Resources res, int resId,
			int reqWidth, int reqHeight) { 
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}	

	/**
	 * Produces a white bitmap of the given size with one line of 50px bold text; position.y is the
	 * text baseline.
	 */
	private static Bitmap createTextBitmap(int width, int height, String text, int textColor, Point position) {
		
		Bitmap.Config config = (AppConfig.lowMemoryDevice) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(Color.WHITE);

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(50f);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		canvas.drawText(text, position.x, position.y, textPaint);
		return bitmap;
	}

    /**
     * Asks the API for the page image URL, then decodes the image straight from the network; the
     * result is not written to the cache here. Returns null on any failure.
     */
    private static Bitmap fetchPageImage(Context context, String mangaId, int page) {
    	Bitmap mangaBitmap = null;
		InputStream in = null;
		List<NameValuePair> urlParams = AppHelper.getAuthParams(context, true);
		if (urlParams == null) {
			urlParams = new ArrayList<NameValuePair>(2);
		}		
		urlParams.add(new BasicNameValuePair("manga_id", mangaId));
		urlParams.add(new BasicNameValuePair("page", String.valueOf(page)));

		JSONObject response = ApiClient.fetchJsonWithPost(ApiClient.mangaUrlUrl, urlParams, AppHelper.isTablet(context));		

		try {
			if (response.getInt("ok") == 1) {
				if (response.get("data") != null) {
					HttpURLConnection mangaImageRequest = null;
                    try {
						/*
						 * We need to create a URL Connection, the path was returned to us in the json response
						 */
						mangaImageRequest = AppHelper.openConnection("GET", response.getString("data"));
						mangaImageRequest.connect();
						in = mangaImageRequest.getInputStream();

						BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
						bitmapOptions.inPreferredConfig = AppConfig.lowMemoryDevice ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;

						mangaBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
                    } catch (IOException e) {
						// Network read failures are printed and leave the result null, which sends
						// loadScaledPage to its error placeholder.
						e.printStackTrace();
                    } finally {
						closeQuietly(in);
						if (mangaImageRequest != null) {
							mangaImageRequest.disconnect();
						}
                    }
				}
			} 
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Problem manga image page...");
		}
        return mangaBitmap;
    }
	
	/**
	 * Writes the stream to metadata.json, creating the manga directory first; the input stream is
	 * not closed here, so the caller still owns it.
	 */
	public static void saveMetadata(Context context, String mangaId, InputStream in) {
		final File dir = new File(StorageUtils.getMangaDirPath(context, mangaId));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		final File metadataFile = new File(dir.getAbsolutePath(), "metadata.json");
		try (OutputStream out = new FileOutputStream(metadataFile)) {
			byte[] buf = new byte[1024];
			int len;
			while((len = in.read(buf)) >= 0) {
	            out.write(buf, 0, len);
			}
		} catch (FileNotFoundException e) { }
		catch (IOException e) {
			// no truncated metadata is left behind
			metadataFile.delete();
		}
	}

	/**
	 * Closes a possibly null stream, ignoring IOException so cleanup in finally blocks never
	 * throws.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) { }
		}
	}
}
