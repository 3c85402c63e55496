/*
 * Holds one manga issue or chapter row and turns its stored epoch-second publication and expiry
 * times into localized countdown and status text, and into a yes/no answer on whether it can be
 * downloaded. Instances come from a database cursor through fromCursor, which reads the full
 * column set and sets sourceKind 0, or fromShortCursor, which reads the shorter set and sets
 * sourceKind 1. All time math measures against loadedAt, taken once in the constructor, so
 * repeated calls on one object give the same text. The three date formatters are static, built
 * lazily on first use and shared by every instance.
 */
package com.ixlator.android.vizmangalib;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MangaIssue {

	private static final String TAG = MangaIssue.class.getSimpleName();
	private String rowId = null;
	/**
	 * Projection order for fromCursor: each name's position here is the cursor column fromCursor
	 * reads through COLUMN_INDEX, so the query must use this same array in this same order.
	 */
	public static final String[] COLUMNS = new String[] {
		BaseColumns._ID,				// 0
		"id",							// 1
		"android_product_id",			// 2
		"thumburl",						// 3
		"store_url",					// 4
		"series_title",					// 5
		"imprint_title",				// 6
		"title",						// 7
		"issue_date",					// 8
		"volume",						// 9
		"show_volume",					// 10
		"chapter",						// 11
		"is_chapter",					// 12
		"published",					// 13
		"epoch_pub_date",				// 14
		"epoch_exp_date",				// 15
		"description",					// 16
		"rating",						// 17
		"numpages",						// 18
		"author",						// 19
		"free",							// 20
		"price",						// 21
		"purchased",					// 22
		"downloaded",					// 23
		"pending_action",				// 24
		"next_manga_common_id",			// 25
		"manga_series_common_id",		// 26
		"blank_first_page"				// 27
	};
	/**
	 * Filled in the static block below, mapping each name in COLUMNS to its position in that
	 * array.
	 */
	public static final HashMap<String,Integer> COLUMN_INDEX;
	private String issueId = null;
	private String mangaSeriesCommonId = null;
	private String seriesTitle = null;
	private String imprintTitle = null;
	private String title = null;
	private String issueDate = null;
	private String volume = null;
	private String chapter = null;
	private String description = null;
	private String author = null;
	private String rating = null;
	private String productId = null;
	private String price = null;
	private String thumbUrl = null;
	private String storeUrl = null;
	/**
	 * Fields keep these defaults unless a factory or setter overwrites them; fromShortCursor, for
	 * example, leaves isChapter false and published true.
	 */
	private int numPages = 0;
	private int pendingAction = 0;
	/**
	 * The nullable Longs use null for "no value"; the two epoch dates are in seconds and are
	 * multiplied by 1000 wherever a millisecond time is needed.
	 */
	private Long nextMangaCommonId = null;
	private Long epochPubDate = null;
	private Long epochExpDate = null;
	private boolean showVolume = true;
	private boolean isChapter = false;
	private boolean subscription = false;
	private boolean published = true;
	private boolean free = false;
	private boolean purchased = false;
	private boolean downloaded = false;
	private boolean pending = false;
	private boolean blankFirstPage = false;
	
	/**
	 * Fixed reference time for every countdown and for canDownload, set once in the constructor.
	 */
	private Date loadedAt;
	
	/**
	 * sourceKind is 0 when called from fromCursor and 1 from fromShortCursor; the constructor
	 * stores it without checking it.
	 */
	public MangaIssue(Context context, int sourceKind, String issueId) {
		this.context = context;
		this.sourceKind = sourceKind;
		this.loadedAt = new Date();
		setIssueId(issueId);
	}
	
	/**
	 * Returns fractional days from now until expiry, or NaN when there is no expiry date or it is
	 * not positive; for example an expiry 36 hours after now gives 1.5, and a passed expiry gives
	 * a negative value.
	 */
	private float daysUntilExpiry(Date now) {
		Long epochExpDate = getEpochExpDate();
		float result = Float.NaN;
		if (epochExpDate != null && epochExpDate > 0) {
			// Seconds become milliseconds, and the subtraction happens in long arithmetic before
			// the float division into days.
			result = (getEpochExpDate() * 1000 - now.getTime()) / (float)(1000 * 60 * 60 * 24);
		}
		return result;
	}
	
	/**
	 * Reads every field by column name through COLUMN_INDEX; the cursor must be positioned on a
	 * row of a query projected with COLUMNS.
	 */
	public static MangaIssue fromCursor(Context context, Cursor cursor) {
		// The issue id comes from the "id" column, while BaseColumns._ID goes to rowId.
		MangaIssue result = new MangaIssue(context, 0, cursor.getString(COLUMN_INDEX.get("id")));
		result.setRowId(cursor.getString(COLUMN_INDEX.get(BaseColumns._ID)));
		result.setThumbUrl(cursor.getString(COLUMN_INDEX.get("thumburl")));
		result.setStoreUrl(cursor.isNull(COLUMN_INDEX.get("store_url")) ? null : cursor.getString(COLUMN_INDEX.get("store_url")));
		result.setMangaSeriesCommonId(cursor.getString(COLUMN_INDEX.get("manga_series_common_id")));
		result.setSeriesTitle(cursor.getString(COLUMN_INDEX.get("series_title")));
		result.setImprintTitle(cursor.isNull(COLUMN_INDEX.get("imprint_title")) ? null : cursor.getString(COLUMN_INDEX.get("imprint_title")));
		result.setTitle(cursor.isNull(COLUMN_INDEX.get("title")) ? null : cursor.getString(COLUMN_INDEX.get("title")));
		result.setIssueDate(cursor.isNull(COLUMN_INDEX.get("issue_date")) ? null : cursor.getString(COLUMN_INDEX.get("issue_date")));
		result.setDescription(cursor.getString(COLUMN_INDEX.get("description")));
		result.setAuthor(cursor.getString(COLUMN_INDEX.get("author")));
		result.setRating(cursor.getString(COLUMN_INDEX.get("rating")));
		result.setProductId(cursor.getString(COLUMN_INDEX.get("android_product_id")));
		result.setPrice(cursor.getString(COLUMN_INDEX.get("price")));
		result.setVolume(cursor.getString(COLUMN_INDEX.get("volume")));
		// Flags are stored as integers, and only exactly 1 counts as true.
		result.setShowVolume(cursor.getInt(COLUMN_INDEX.get("show_volume")) == 1);
		result.setIsChapter(cursor.getInt(COLUMN_INDEX.get("is_chapter")) == 1);
		// The chapter number is read only for chapter rows; otherwise chapter stays null.
		if (result.isChapter()) {
			result.setChapter(cursor.getString(COLUMN_INDEX.get("chapter")));
		}
		result.setPublished(cursor.getInt(COLUMN_INDEX.get("published")) == 1);
		// isNull is checked first so that a NULL column becomes a null Long rather than whatever
		// number getLong would return.
		result.setEpochPubDate(cursor.isNull(COLUMN_INDEX.get("epoch_pub_date")) ? null : cursor.getLong(COLUMN_INDEX.get("epoch_pub_date")));
		result.setEpochExpDate(cursor.isNull(COLUMN_INDEX.get("epoch_exp_date")) ? null : cursor.getLong(COLUMN_INDEX.get("epoch_exp_date")));
		result.setFree(cursor.getInt(COLUMN_INDEX.get("free")) == 1);
		result.setNextMangaCommonId(!cursor.isNull(COLUMN_INDEX.get("next_manga_common_id")) ? cursor.getLong(COLUMN_INDEX.get("next_manga_common_id")) : null);
		result.setNumPages(cursor.getInt(COLUMN_INDEX.get("numpages")));
		// setPendingAction also derives the pending flag from this value.
		result.setPendingAction(cursor.getInt(COLUMN_INDEX.get("pending_action")));
		result.setPurchased(cursor.getInt(COLUMN_INDEX.get("purchased")) == 1);
		result.setDownloaded(cursor.getInt(COLUMN_INDEX.get("downloaded")) == 1);
		result.setBlankFirstPage(cursor.getInt(COLUMN_INDEX.get("blank_first_page")) == 1);

		return result;
		
	}

	/**
	 * Scales the day count by 24, so 1.5 days becomes 36 hours; NaN passes through unchanged.
	 */
	private float hoursUntilExpiry(Date now) {
		float daysUntilExpiry = daysUntilExpiry(now);
		return Float.isNaN(daysUntilExpiry) ? Float.NaN : daysUntilExpiry * 24;
	}
	
	/**
	 * Smaller projection for fromShortCursor; here the "entitled" column supplies the purchased
	 * flag.
	 */
	public static final String[] SHORT_COLUMNS = new String[] {
		BaseColumns._ID,				// 0
		"id",							// 1
		"android_product_id",			// 2
		"thumburl",						// 3
		"series_title",					// 4
		"imprint_title",				// 5
		"title",						// 6
		"issue_date",					// 7
		"volume",						// 8
		"show_volume",					// 9
		"description",					// 10
		"author",						// 11
		"rating",						// 12
		"numpages",						// 13
		"price",						// 14
		"entitled",						// 15
		"downloaded",					// 16
		"pending_action",				// 17
		"published",					// 18
		"free",							// 19
		"next_manga_common_id"			// 20
	};
	public static final HashMap<String,Integer> SHORT_COLUMN_INDEX;
	
	static {
		
		// Both maps are sized to their arrays and map name to index; if a name appeared twice, the
		// later position would win.
		COLUMN_INDEX = new HashMap<String, Integer>(COLUMNS.length);
		for (int i = 0; i < COLUMNS.length; i++)
			COLUMN_INDEX.put(COLUMNS[i], i);

		SHORT_COLUMN_INDEX = new HashMap<String, Integer>(SHORT_COLUMNS.length);
		for (int i = 0; i < SHORT_COLUMNS.length; i++)
			SHORT_COLUMN_INDEX.put(SHORT_COLUMNS[i], i);

	}

	/**
	 * Reads a row projected with SHORT_COLUMNS. Chapter, isChapter, published, both epoch dates,
	 * storeUrl, mangaSeriesCommonId and blankFirstPage are not read, so they keep their field
	 * defaults.
	 */
	public static MangaIssue fromShortCursor(Context context,
			Cursor cursor) {
		MangaIssue result = new MangaIssue(context, 1, cursor.getString(SHORT_COLUMN_INDEX.get("id")));
		result.setRowId(cursor.getString(SHORT_COLUMN_INDEX.get(BaseColumns._ID)));
		result.setThumbUrl(cursor.getString(SHORT_COLUMN_INDEX.get("thumburl")));
		result.setTitle(cursor.isNull(SHORT_COLUMN_INDEX.get("title")) ? null : cursor.getString(SHORT_COLUMN_INDEX.get("title")));
		result.setIssueDate(cursor.isNull(SHORT_COLUMN_INDEX.get("issue_date")) ? null : cursor.getString(SHORT_COLUMN_INDEX.get("issue_date")));
		result.setSeriesTitle(cursor.getString(SHORT_COLUMN_INDEX.get("series_title")));
		result.setImprintTitle(cursor.isNull(SHORT_COLUMN_INDEX.get("imprint_title")) ? null : cursor.getString(SHORT_COLUMN_INDEX.get("imprint_title")));
		result.setProductId(cursor.getString(SHORT_COLUMN_INDEX.get("android_product_id")));
		result.setDescription(cursor.getString(SHORT_COLUMN_INDEX.get("description")));
		result.setAuthor(cursor.getString(SHORT_COLUMN_INDEX.get("author")));
		result.setRating(cursor.getString(SHORT_COLUMN_INDEX.get("rating")));
		result.setPrice(cursor.getString(SHORT_COLUMN_INDEX.get("price")));
		result.setVolume(cursor.getString(SHORT_COLUMN_INDEX.get("volume")));
		result.setShowVolume(cursor.getInt(SHORT_COLUMN_INDEX.get("show_volume")) == 1);
		result.setFree(cursor.getInt(SHORT_COLUMN_INDEX.get("free")) == 1);
		result.setNextMangaCommonId(!cursor.isNull(SHORT_COLUMN_INDEX.get("next_manga_common_id")) ? cursor.getLong(SHORT_COLUMN_INDEX.get("next_manga_common_id")) : null);
		result.setNumPages(cursor.getInt(SHORT_COLUMN_INDEX.get("numpages")));
		result.setPendingAction(cursor.getInt(SHORT_COLUMN_INDEX.get("pending_action")));
		// The purchased flag comes from the "entitled" column.
		result.setPurchased(cursor.getInt(SHORT_COLUMN_INDEX.get("entitled")) == 1);
		result.setDownloaded(cursor.getInt(SHORT_COLUMN_INDEX.get("downloaded")) == 1);
		// Marks the item as a subscription when its series title equals a localized resource
		// string; series_title must be non-null here, since equals is called on it.
		result.setSubscription(result.getSeriesTitle().equals(context.getString(AppResources.Strings.subscription_series)));

		return result;
	}

	/**
	 * Records which factory built this object: 0 for fromCursor, 1 for fromShortCursor.
	 */
	private int sourceKind;
	/**
	 * Created on first use by getReleaseCountdown or getStatusMessage with the default time zone
	 * at that moment, then reused by all instances.
	 */
	private static SimpleDateFormat dayFormat = null;
	private static SimpleDateFormat dateFormat = null;
	private static SimpleDateFormat weekdayDateFormat = null;

	/**
	 * Returns null for non-chapters. A chapter with no title gets the chapter_x resource text. A
	 * title shaped like "Chapter 12: The Storm" becomes chapter + ". The Storm", for example "12.
	 * The Storm"; the number comes from the chapter field, not from the captured digits. Any other
	 * title is returned as is.
	 */
	public String getChapterLabel() {
		String result = null;
		if (isChapter) {
			if (title == null) result = context.getString(AppResources.Strings.chapter_x, getChapter());
			else {
			    // Matches one non-space word, a space, digits, a colon and a space at the start;
			    // group 2 is everything after that.
			    Pattern pattern = Pattern.compile("^\\S+ (\\d+): (.*)");
			    Matcher matcher = pattern.matcher(title);
			    boolean matchFound = matcher.find();
			    if (matchFound) { 
			        result = getChapter() + ". " + matcher.group(2);
			    } 
			    else {
			    	result = title;
			    }
			}
		}
		return result;
	}
	
	/**
	 * Produces one short line. While the publication time is still ahead it gives a "coming" text;
	 * once it has passed it gives a "through" text based on expiry. With no publication date the
	 * result is "", even when an expiry date exists, because the first branch ends the chain.
	 */
	public String getReleaseCountdown() {
		Date now = loadedAt;
		float daysUntilExpiry = daysUntilExpiry(now);
		float daysUntilPublication = daysUntilPublication(now);
		String result = "";
		String pubDay;
		long hoursValue;
		if (dayFormat == null) {
			dayFormat = new SimpleDateFormat("EEEE");
			dayFormat.setTimeZone(TimeZone.getDefault());
		}
		if (dateFormat == null) {
			// Month-first order for the US locale and day-first order for every other locale.
			dateFormat = new SimpleDateFormat(Locale.getDefault().equals(Locale.US) ? "MMM d" : "d MMM");
			dateFormat.setTimeZone(TimeZone.getDefault());
		}
		// Bands for the publication time: 7 days or more shows the date, 2 to 7 shows the weekday
		// name, more than 0.3 and under 2 compares weekday names, and above 0 but at most 0.3 (7.2
		// hours) counts hours. Once the publication time is 0 or less, the expiry bands below
		// apply.
		if (Float.isNaN(daysUntilPublication)) {
			// no publication date, so no text
		}
		else if (daysUntilPublication >= 7) 
			result = context.getString(AppResources.Strings.coming_later, dateFormat.format(new Date(getEpochPubDate() * 1000)));
		else if (daysUntilPublication >= 2)
			result = context.getString(AppResources.Strings.coming_later, dayFormat.format(new Date(getEpochPubDate() * 1000)));
		else if (daysUntilPublication > 0.3) {
			// Compares weekday names for publication, now and now plus exactly 24 hours. For
			// example, now Monday 20:00 and publication 12 hours later (Tuesday 08:00) gives
			// coming_tomorrow, while a publication later the same day gives the hour count.
			pubDay = dayFormat.format(new Date(getEpochPubDate() * 1000));
			String nowDay = dayFormat.format(now);
			Date tomorrow = new Date();
			tomorrow.setTime(now.getTime() + 1000 * 60 * 60 * 24);
			String tomorrowDay = dayFormat.format(tomorrow);
			if (pubDay.equals(nowDay))
				result = context.getString(AppResources.Strings.coming_hours, Long.toString(hoursValue = (long)Math.ceil(hoursUntilPublication(now))));
			else if (pubDay.equals(tomorrowDay))
				result = context.getString(AppResources.Strings.coming_tomorrow);
			else
				result = context.getString(AppResources.Strings.coming_later, pubDay);
		}
		else if (daysUntilPublication > 0) {
			// Hours are rounded up: 1.2 hours becomes 2 and gives the "couple hours" text, 0.5
			// becomes 1 and gives the single-hour text, and 3.1 becomes 4 and is shown as a
			// number.
			if ((hoursValue = (long)Math.ceil(hoursUntilPublication(now))) > 2)
				result = context.getString(AppResources.Strings.coming_hours, Long.toString(hoursValue));
			else if (hoursValue > 1)
				result = context.getString(AppResources.Strings.coming_couple_hours);
			else
				result = context.getString(AppResources.Strings.coming_hour);
		}
		else if (Float.isNaN(daysUntilExpiry))
			result = "";
		else if (daysUntilExpiry >= 7)
			result = context.getString(AppResources.Strings.through_later, dateFormat.format(getEpochExpDate() * 1000));
		else if (daysUntilExpiry >= 2)
			result = context.getString(AppResources.Strings.through_later, dayFormat.format(getEpochExpDate() * 1000));
		else if (daysUntilExpiry >= 1)
			result = context.getString(AppResources.Strings.through_tomorrow);
		else if (daysUntilExpiry > 0) {
			// Hours until expiry are rounded down, so 5.9 shows 5 and 0.7 gives the "less than an
			// hour" text. Above this, the day bands pass the epoch milliseconds as a long, which
			// DateFormat.format accepts as a Number.
			if ((hoursValue = (long)Math.floor(hoursUntilExpiry(now))) < 1)
				result = context.getString(AppResources.Strings.through_less_than_hour);
			else if (hoursValue < 2)
				result = context.getString(AppResources.Strings.through_hour);
			else
				result = context.getString(AppResources.Strings.through_hours, Long.toString(hoursValue));
		}
		else
			result = context.getString(AppResources.Strings.through_now);
		// Never null: the text is empty whenever no branch produced one.
		return result;
	}
	
	/**
	 * Non-chapters return their description, which may be null. For chapters it builds an
	 * availability phrase with the same thresholds and rounding as getReleaseCountdown, using
	 * starting/ending texts and a weekday-plus-date format for 7 days or more, then joins several
	 * lines around that phrase.
	 */
	public String getStatusMessage() {
		String result;
		if (isChapter()){
			Date now = loadedAt;
			float daysUntilExpiry = daysUntilExpiry(now);
			float daysUntilPublication = daysUntilPublication(now);
			// The phrase stays "." when there is no publication date; it is "!" when publication
			// has passed and there is no expiry date.
			String availability = ".";
			String pubDay;
			long hoursValue;
			if (dayFormat == null) {
				dayFormat = new SimpleDateFormat("EEEE");
				dayFormat.setTimeZone(TimeZone.getDefault());
			}
			if (weekdayDateFormat == null) {
				weekdayDateFormat = new SimpleDateFormat("EEEE, MMM d");
				weekdayDateFormat.setTimeZone(TimeZone.getDefault());
			}
			if (Float.isNaN(daysUntilPublication)) {
				// no publication date: keep the default text
			}
			else if (daysUntilPublication >= 7) 
				availability = context.getString(AppResources.Strings.starting_later, weekdayDateFormat.format(new Date(getEpochPubDate() * 1000)));
			else if (daysUntilPublication >= 2)
				availability = context.getString(AppResources.Strings.starting_later, dayFormat.format(new Date(getEpochPubDate() * 1000)));
			else if (daysUntilPublication > 0.3) {
				// Same weekday-name comparison as in getReleaseCountdown: now plus 24 hours names
				// tomorrow.
				pubDay = dayFormat.format(new Date(getEpochPubDate() * 1000));
				String nowDay = dayFormat.format(now);
				Date tomorrow = new Date();
				tomorrow.setTime(now.getTime() + 1000 * 60 * 60 * 24);
				String tomorrowDay = dayFormat.format(tomorrow);
				if (pubDay.equals(nowDay))
					availability = context.getString(AppResources.Strings.starting_hours, Long.toString(hoursValue = (long)Math.ceil(hoursUntilPublication(now))));
				else if (pubDay.equals(tomorrowDay))
					availability = context.getString(AppResources.Strings.starting_tomorrow);
				else
					availability = context.getString(AppResources.Strings.starting_later, pubDay);
			}
			else if (daysUntilPublication > 0) {
				// Hours are rounded up; for example, 2.4 hours becomes 3 and is shown as a number.
				if ((hoursValue = (long)Math.ceil(hoursUntilPublication(now))) > 2)
					availability = context.getString(AppResources.Strings.starting_hours, Long.toString(hoursValue));
				else if (hoursValue > 1)
					availability = context.getString(AppResources.Strings.starting_couple_hours);
				else
					availability = context.getString(AppResources.Strings.starting_hour);
			}
			else if (Float.isNaN(daysUntilExpiry))
				availability = "!";
			else if (daysUntilExpiry >= 7)
				availability = context.getString(AppResources.Strings.ending_later, weekdayDateFormat.format(getEpochExpDate() * 1000));
			else if (daysUntilExpiry >= 2)
				availability = context.getString(AppResources.Strings.ending_later, dayFormat.format(getEpochExpDate() * 1000));
			else if (daysUntilExpiry >= 1)
				availability = context.getString(AppResources.Strings.ending_tomorrow);
			else if (daysUntilExpiry > 0) {
				// Hours are rounded down, so anything under 1 hour uses the "less than an hour"
				// text.
				if ((hoursValue = (long)Math.floor(hoursUntilExpiry(now))) < 1)
					availability = context.getString(AppResources.Strings.ending_less_than_hour);
				else if (hoursValue < 2)
					availability = context.getString(AppResources.Strings.ending_hour);
				else
					availability = context.getString(AppResources.Strings.ending_hours, Long.toString(hoursValue));
			}
			else
				availability = context.getString(AppResources.Strings.ending_now);
			// Collects the output lines in order: an optional read/download line, an optional
			// warning, then either the description or a daily-check hint.
			ArrayList<String> parts = new ArrayList<String>();
			// Downloaded wins over canDownload, which is itself true for pending or purchased
			// items. The read_free line for a future publication appears only when neither of
			// those holds, and otherwise no availability line is added.
			if (isDownloaded()) {
				parts.add(context.getString(AppResources.Strings.read_free, availability));
				// A blank line and a warning are added only when an expiry date exists.
				if (!Float.isNaN(daysUntilExpiry)) {
					parts.add("");
					parts.add(context.getString(AppResources.Strings.read_downloaded_warn));
				}
			} else if (canDownload()) {
				parts.add(context.getString(AppResources.Strings.download_free, availability));
				if (!Float.isNaN(daysUntilExpiry)) {
					parts.add("");
					parts.add(context.getString(AppResources.Strings.read_available_warn));
				}
			} else if (!Float.isNaN(daysUntilPublication) && daysUntilPublication > 0) {
				parts.add(context.getString(AppResources.Strings.read_free, availability));
			}
			// A null or empty description is replaced by a blank line and the check_daily text.
			if (getDescription() != null && !getDescription().equals("")) {
				parts.add("----");
				parts.add(getDescription());
			}	
			else {
				parts.add("");
				parts.add(context.getString(AppResources.Strings.check_daily));
			}
			// For example, parts [A, "", W, "----", D] join to "A\n\nW\n----\nD".
			result = TextUtils.join("\n", parts);
		} else
			result = getDescription();
		return result;
	}

	// true as well when the issue is already downloaded, pending or purchased
	public boolean canDownload() {
		// A chapter needs to be published and free, with no publication date or one strictly
		// before loadedAt, and with no passed expiry. A stored publication date of 0 gives NaN,
		// and NaN < 0 is false, so that chapter is refused, while a missing expiry or one stored
		// as 0 never blocks. An issue needs to be published and either free or have a product id.
		return isDownloaded() || isPending() || isPurchased() || 
			(isChapter() ? 
					isPublished() && (getEpochPubDate() == null || daysUntilPublication(loadedAt) < 0)
						&& !(getEpochExpDate() != null && daysUntilExpiry(loadedAt) < 0) && isFree() :	// chapter
					isPublished() && (isFree() || getProductId() != null)							// issue
			);
	}

	/**
	 * Same calculation as daysUntilExpiry but for the publication time: 21600 seconds ahead gives
	 * 0.25 days.
	 */
	private float daysUntilPublication(Date now) {
		Long epochPubDate = getEpochPubDate();
		float result = Float.NaN;
		if (epochPubDate != null && epochPubDate > 0) {
			result = (getEpochPubDate() * 1000 - now.getTime()) / (float)(1000 * 60 * 60 * 24);
		}
		return result;
	}
	
	private float hoursUntilPublication(Date now) {
		float daysUntilPublication = daysUntilPublication(now);
		return Float.isNaN(daysUntilPublication) ? Float.NaN : daysUntilPublication * 24;
	}

	/**
	 * Returns 0 or 1 according to the factory that built the object.
	 */
	public int getSourceKind() {
		return sourceKind;
	}
	
	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}
	public void setNextMangaCommonId(Long nextMangaCommonId) {
		this.nextMangaCommonId = nextMangaCommonId;
	}
	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
	public void setShowVolume(boolean showVolume) {
		this.showVolume = showVolume;
	}
	
	public String getIssueId() {
		return issueId;
	}
	/**
	 * Keeps the raw value; only exactly 1 sets pending true, and any other value clears it.
	 */
	public void setPendingAction(int pendingAction) {
		this.pendingAction = pendingAction;
		setPending(1 == pendingAction);
	}
	public void setEpochPubDate(Long epochPubDate) {
		this.epochPubDate = epochPubDate;
	}
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}
	public void setIsChapter(boolean isChapter) {
		this.isChapter = isChapter;
	}
	public String getMangaSeriesCommonId() {
		return mangaSeriesCommonId;
	}
	public void setEpochExpDate(Long epochExpDate) {
		this.epochExpDate = epochExpDate;
	}
	public void setMangaSeriesCommonId(String mangaSeriesCommonId) {
		this.mangaSeriesCommonId = mangaSeriesCommonId;
	}
	public void setSubscription(boolean subscription) {
		this.subscription = subscription;
	}
	public String getSeriesTitle() {
		return seriesTitle;
	}
	public void setSeriesTitle(String seriesTitle) {
		this.seriesTitle = seriesTitle;
	}
	public void setPublished(boolean published) {
		this.published = published;
	}
	public String getTitle() {
		return title;
	}
	public void setImprintTitle(String imprintTitle) {
		this.imprintTitle = imprintTitle;
	}
	public void setFree(boolean free) {
		this.free = free;
	}
	public String getVolume() {
		return volume;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	public String getChapter() {
		return chapter;
	}
	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	public String getDescription() {
		return description;
	}
	public void setVolume(String volume) {
		this.volume = volume;
	}
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	public String getAuthor() {
		return author;
	}
	public void setChapter(String chapter) {
		this.chapter = chapter;
	}
	public void setBlankFirstPage(boolean blankFirstPage) {
		this.blankFirstPage = blankFirstPage;
	}
	public String getRating() {
		return rating;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getProductId() {
		return productId;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getPrice() {
		return price;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	public String getThumbUrl() {
		return thumbUrl;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public int getNumPages() {
		return numPages;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public Long getNextMangaCommonId() {
		return nextMangaCommonId;
	}
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	/**
	 * Seconds since the epoch, or null when the row had none.
	 */
	public Long getEpochPubDate() {
		return epochPubDate;
	}
	public void setStoreUrl(String storeUrl) {
		this.storeUrl = storeUrl;
	}
	public Long getEpochExpDate() {
		return epochExpDate;
	}
	public boolean isShowVolume() {
		return showVolume;
	}
	/**
	 * Decides whether the chapter-specific paths in getChapterLabel, getStatusMessage and
	 * canDownload are taken.
	 */
	public boolean isChapter() {
		return isChapter;
	}
	public boolean isSubscription() {
		return subscription;
	}
	public boolean isPublished() {
		return published;
	}
	public boolean isFree() {
		return free;
	}
	public boolean isPurchased() {
		return purchased;
	}
	public boolean isDownloaded() {
		return downloaded;
	}
	public boolean isPending() {
		return pending;
	}
	public boolean isBlankFirstPage() {
		return blankFirstPage;
	}
	
	/**
	 * Used to look up every localized string; it is held for the whole life of the object.
	 */
	private Context context;
}
