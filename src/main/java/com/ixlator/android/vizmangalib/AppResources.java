/*
 * Copies resource ids into plain int fields, grouped by resource type in nested classes. Each
 * field has the same name as its resource and holds the value R gives it. A resource that is
 * renamed or removed must change here too.
 */
package com.ixlator.android.vizmangalib;

/**
 * The app's table of resource ids: each field is the matching R value.
 */
public final class AppResources {
    /**
     * String resource ids, for use with Context.getString or Resources.getString.
     */
    public static final class Strings {
        public static final int all_series = R.string.all_series;
        public static final int autoRenewSubscribeButtonFinePrint = R.string.autoRenewSubscribeButtonFinePrint;
        /**
         * The auto-renew and monthly subscription message sits beside the fine-print strings for
         * the subscribe buttons.
         */
        public static final int autorenew_monthly_subscription_message = R.string.autorenew_monthly_subscription_message;
        /**
         * The billing_ messages cover an item that is already owned and billing that is not
         * available.
         */
        public static final int billing_item_already_owned_message = R.string.billing_item_already_owned_message;
        public static final int billing_not_available_message = R.string.billing_not_available_message;
        /**
         * The chapter_x, vol_x and volume_x names suggest format strings with an argument; their
         * text is in the resource files.
         */
        public static final int chapter_x = R.string.chapter_x;
        public static final int check_daily = R.string.check_daily;
        /**
         * The coming_ family has hour, hours, couple_hours, later and tomorrow forms. The ending_
         * and through_ families use hour, hours, later, less_than_hour, now and tomorrow. The
         * starting_ family matches coming_.
         */
        public static final int coming_couple_hours = R.string.coming_couple_hours;
        public static final int coming_hour = R.string.coming_hour;
        public static final int coming_hours = R.string.coming_hours;
        public static final int coming_later = R.string.coming_later;
        public static final int coming_tomorrow = R.string.coming_tomorrow;
        public static final int confirm_delete_volume = R.string.confirm_delete_volume;
        /**
         * This message has a second version, with the flurry_reward suffix, on the next line.
         */
        public static final int do_you_want_to_sign_in_or_register_now = R.string.do_you_want_to_sign_in_or_register_now;
        public static final int do_you_want_to_sign_in_or_register_now_flurry_reward = R.string.do_you_want_to_sign_in_or_register_now_flurry_reward;
        public static final int download_free = R.string.download_free;
        /**
         * The ending_ family starts here; it has no couple_hours form, unlike coming_ and
         * starting_.
         */
        public static final int ending_hour = R.string.ending_hour;
        public static final int ending_hours = R.string.ending_hours;
        public static final int ending_later = R.string.ending_later;
        public static final int ending_less_than_hour = R.string.ending_less_than_hour;
        public static final int ending_now = R.string.ending_now;
        public static final int ending_tomorrow = R.string.ending_tomorrow;
        /**
         * Shown when external storage cannot be used.
         */
        public static final int external_storage_not_available_message = R.string.external_storage_not_available_message;
        public static final int invalid_product_id = R.string.invalid_product_id;
        /**
         * Three strings for one notification: content, ticker and title.
         */
        public static final int manga_downloaded_notification_content = R.string.manga_downloaded_notification_content;
        public static final int manga_downloaded_notification_ticker = R.string.manga_downloaded_notification_ticker;
        public static final int manga_downloaded_notification_title = R.string.manga_downloaded_notification_title;
        /**
         * The four rating suffixes here (a, m, t and tp) also appear in DrawableRes, each with a
         * black30 and a white30 drawable.
         */
        public static final int rating_a = R.string.rating_a;
        public static final int rating_m = R.string.rating_m;
        public static final int rating_t = R.string.rating_t;
        public static final int rating_tp = R.string.rating_tp;
        /**
         * The two read_..._warn strings differ only in available versus downloaded.
         */
        public static final int read_available_warn = R.string.read_available_warn;
        public static final int read_downloaded_warn = R.string.read_downloaded_warn;
        public static final int read_free = R.string.read_free;
        /**
         * The renew_ strings pair with the subscribe_ strings below: fine print, a 12-month
         * message and a series message.
         */
        public static final int renew_button_fine_print = R.string.renew_button_fine_print;
        public static final int renew_for_12_months_message = R.string.renew_for_12_months_message;
        public static final int renew_series_subscription_message = R.string.renew_series_subscription_message;
        public static final int see_more_series_manga = R.string.see_more_series_manga;
        /**
         * The starting_ family has the same five forms as coming_.
         */
        public static final int starting_couple_hours = R.string.starting_couple_hours;
        public static final int starting_hour = R.string.starting_hour;
        public static final int starting_hours = R.string.starting_hours;
        public static final int starting_later = R.string.starting_later;
        public static final int starting_tomorrow = R.string.starting_tomorrow;
        /**
         * The camelCase name is kept as the resource has it; the field name must match the R name
         * exactly.
         */
        public static final int subscribeButtonFinePrint = R.string.subscribeButtonFinePrint;
        public static final int subscribe_for_12_months_message = R.string.subscribe_for_12_months_message;
        public static final int subscribe_to_series_message = R.string.subscribe_to_series_message;
        public static final int subscriber_message = R.string.subscriber_message;
        /**
         * The subscription strings: the prefix for an end date, automatic renewal and the series
         * label.
         */
        public static final int subscription_ends_on_prefix = R.string.subscription_ends_on_prefix;
        public static final int subscription_renews_automatically = R.string.subscription_renews_automatically;
        public static final int subscription_series = R.string.subscription_series;
        /**
         * The through_ family has the same six forms as ending_.
         */
        public static final int through_hour = R.string.through_hour;
        public static final int through_hours = R.string.through_hours;
        public static final int through_later = R.string.through_later;
        public static final int through_less_than_hour = R.string.through_less_than_hour;
        public static final int through_now = R.string.through_now;
        public static final int through_tomorrow = R.string.through_tomorrow;
        public static final int vol_x = R.string.vol_x;
        public static final int volume_x = R.string.volume_x;
    }
    /**
     * Drawable resource ids, for use with Resources.getDrawable or an ImageView's
     * setImageResource.
     */
    public static final class DrawableRes {
        public static final int cell_bg = R.drawable.cell_bg;
        /**
         * The downarrow19 and uparrow19 drawables form a pair.
         */
        public static final int downarrow19 = R.drawable.downarrow19;
        public static final int empty_manga = R.drawable.empty_manga;
        /**
         * The ic_ icons include ic_settings, ic_feedback and ic_login, which the activities below
         * also pass to AppHelper.setTitleWithIcon through R directly.
         */
        public static final int ic_about = R.drawable.ic_about;
        public static final int ic_copyright = R.drawable.ic_copyright;
        public static final int ic_feedback = R.drawable.ic_feedback;
        public static final int ic_lock = R.drawable.ic_lock;
        public static final int ic_login = R.drawable.ic_login;
        public static final int ic_manage = R.drawable.ic_manage;
        public static final int ic_ratings = R.drawable.ic_ratings;
        public static final int ic_settings = R.drawable.ic_settings;
        /**
         * Two notification icons, with the viz and wsj prefixes.
         */
        public static final int ic_viz_notification = R.drawable.ic_viz_notification;
        public static final int ic_wsj_notification = R.drawable.ic_wsj_notification;
        public static final int loader_series = R.drawable.loader_series;
        public static final int lock = R.drawable.lock;
        /**
         * Each rating has a black30 and a white30 drawable, so the caller picks the one that shows
         * against its background.
         */
        public static final int rating_a_black30 = R.drawable.rating_a_black30;
        public static final int rating_a_white30 = R.drawable.rating_a_white30;
        public static final int rating_m_black30 = R.drawable.rating_m_black30;
        public static final int rating_m_white30 = R.drawable.rating_m_white30;
        public static final int rating_t_black30 = R.drawable.rating_t_black30;
        public static final int rating_t_white30 = R.drawable.rating_t_white30;
        public static final int rating_tp_black30 = R.drawable.rating_tp_black30;
        public static final int rating_tp_white30 = R.drawable.rating_tp_white30;
        public static final int store = R.drawable.store;
        public static final int uparrow19 = R.drawable.uparrow19;
    }
    /**
     * Layout resource ids, for use with setContentView or LayoutInflater.inflate.
     */
    public static final class LayoutRes {
        public static final int activity_title_with_icon = R.layout.activity_title_with_icon;
        public static final int admin_info = R.layout.admin_info;
        /**
         * Several names here, such as manage_manga_list and my_manga_gridview, also appear in
         * IdRes. They are different resources with different values, so always take the field from
         * the class that matches the call.
         */
        public static final int manage_manga_list = R.layout.manage_manga_list;
        public static final int manga_detail_view = R.layout.manga_detail_view;
        /**
         * Layouts for the store scroller cells, the subscription views and the series views
         * follow.
         */
        public static final int manga_view_pager_page_fragment_view = R.layout.manga_view_pager_page_fragment_view;
        public static final int my_manga_cell_view = R.layout.my_manga_cell_view;
        public static final int my_manga_gridview = R.layout.my_manga_gridview;
        public static final int my_manga_listview = R.layout.my_manga_listview;
        public static final int series_keyart_view = R.layout.series_keyart_view;
        public static final int series_list = R.layout.series_list;
        public static final int series_row = R.layout.series_row;
        public static final int series_view = R.layout.series_view;
        public static final int series_view_fragment = R.layout.series_view_fragment;
        public static final int settings_item = R.layout.settings_item;
        public static final int settings_list = R.layout.settings_list;
        public static final int settings_list_fragment = R.layout.settings_list_fragment;
        public static final int store_horizontal_scroller = R.layout.store_horizontal_scroller;
        public static final int store_scroller_cell_view = R.layout.store_scroller_cell_view;
        public static final int store_scroller_chapter_cell_view = R.layout.store_scroller_chapter_cell_view;
        public static final int store_subscription_current_issue_fragment = R.layout.store_subscription_current_issue_fragment;
        public static final int store_view = R.layout.store_view;
        public static final int subscription_manga_detail_fragment = R.layout.subscription_manga_detail_fragment;
        public static final int subscription_manga_detail_view = R.layout.subscription_manga_detail_view;
    }
    /**
     * View id resource ids, for use with findViewById.
     */
    public static final class IdRes {
        public static final int account_menu_item = R.id.account_menu_item;
        public static final int admin_menu_item = R.id.admin_menu_item;
        public static final int android_id = R.id.android_id;
        public static final int author = R.id.author;
        public static final int buyButton = R.id.buyButton;
        public static final int chapter_num = R.id.chapter_num;
        public static final int chapter_timing = R.id.chapter_timing;
        public static final int chapter_title = R.id.chapter_title;
        /**
         * The currentIssue fields are view ids that share a prefix: author, buy button,
         * description, page count, rating, thumbnail and title.
         */
        public static final int currentIssueAuthor = R.id.currentIssueAuthor;
        public static final int currentIssueBuyButton = R.id.currentIssueBuyButton;
        public static final int currentIssueDesc = R.id.currentIssueDesc;
        public static final int currentIssueNumPages = R.id.currentIssueNumPages;
        public static final int currentIssueRating = R.id.currentIssueRating;
        public static final int currentIssueThumb = R.id.currentIssueThumb;
        public static final int currentIssueTitle = R.id.currentIssueTitle;
        public static final int default_manga_frame = R.id.default_manga_frame;
        public static final int desc = R.id.desc;
        public static final int icon = R.id.icon;
        public static final int issue_main_container = R.id.issue_main_container;
        public static final int keyart = R.id.keyart;
        public static final int leftArrow = R.id.leftArrow;
        /**
         * This id has the same name as the manage_manga_list layout in LayoutRes, but it is a
         * separate value.
         */
        public static final int manage_manga_list = R.id.manage_manga_list;
        public static final int mangaDetailScrollview = R.id.mangaDetailScrollview;
        public static final int manga_button = R.id.manga_button;
        public static final int manga_detail_fragment = R.id.manga_detail_fragment;
        public static final int manga_image = R.id.manga_image;
        public static final int moreButton = R.id.moreButton;
        public static final int moreText = R.id.moreText;
        public static final int my_manga_button = R.id.my_manga_button;
        public static final int my_manga_gridview = R.id.my_manga_gridview;
        public static final int my_manga_image = R.id.my_manga_image;
        public static final int my_manga_listview = R.id.my_manga_listview;
        public static final int my_manga_menu_item = R.id.my_manga_menu_item;
        public static final int my_manga_title = R.id.my_manga_title;
        /**
         * page_image_view and page_progress_bar share one prefix.
         */
        public static final int page_image_view = R.id.page_image_view;
        public static final int page_progress_bar = R.id.page_progress_bar;
        public static final int pages = R.id.pages;
        public static final int rating = R.id.rating;
        public static final int refresh_metadata = R.id.refresh_metadata;
        public static final int rightArrow = R.id.rightArrow;
        public static final int seriesHeader = R.id.seriesHeader;
        public static final int seriesTitle = R.id.seriesTitle;
        public static final int series_listview = R.id.series_listview;
        public static final int series_menu_item = R.id.series_menu_item;
        /**
         * This id has the same name as the series_view_fragment layout in LayoutRes.
         */
        public static final int series_view_fragment = R.id.series_view_fragment;
        public static final int settings_listview = R.id.settings_listview;
        public static final int settings_menu_item = R.id.settings_menu_item;
        public static final int store_manga_container = R.id.store_manga_container;
        public static final int store_manga_list = R.id.store_manga_list;
        public static final int store_manga_title = R.id.store_manga_title;
        public static final int store_menu_item = R.id.store_menu_item;
        public static final int store_more_button = R.id.store_more_button;
        public static final int subText = R.id.subText;
        /**
         * subscribeSeriesButton and its fine-print view form a pair.
         */
        public static final int subscribeSeriesButton = R.id.subscribeSeriesButton;
        public static final int subscribeSeriesButtonFinePrint = R.id.subscribeSeriesButtonFinePrint;
        public static final int subscriptionSeriesTitle = R.id.subscriptionSeriesTitle;
        public static final int subscriptionStatusMessage = R.id.subscriptionStatusMessage;
        /**
         * This id has the same name as the subscription_manga_detail_fragment layout in LayoutRes.
         */
        public static final int subscription_manga_detail_fragment = R.id.subscription_manga_detail_fragment;
        public static final int synopsis = R.id.synopsis;
        public static final int thumb = R.id.thumb;
        public static final int title = R.id.title;
        public static final int volumeNumber = R.id.volumeNumber;
        public static final int volumeTitle = R.id.volumeTitle;
    }
    /**
     * Menu resource ids, for use with MenuInflater.inflate.
     */
    public static final class MenuRes {
        public static final int default_menu = R.menu.default_menu;
        public static final int series_menu = R.menu.series_menu;
        public static final int store_menu = R.menu.store_menu;
    }
    /**
     * A bool resource, read with Resources.getBoolean; its value can differ between build resource
     * sets.
     */
    public static final class BoolRes {
        public static final int adminBuild = R.bool.adminBuild;
    }
    /**
     * An integer resource, read with Resources.getInteger.
     */
    public static final class IntegerRes {
        public static final int sjGridViewNumCols = R.integer.sjGridViewNumCols;
    }
    /**
     * Although the name says NumCols, this is a dimen resource, so it is read with
     * Resources.getDimension or getDimensionPixelSize, not getInteger.
     */
    public static final class DimenRes {
        public static final int storeScrollerNumCols = R.dimen.storeScrollerNumCols;
    }
    /**
     * Animation resource ids for left and right slides, each with in and out versions. Unlike its
     * siblings, this class name is lowercase.
     */
    public static final class anim {
        public static final int slide_left_in = R.anim.slide_left_in;
        public static final int slide_left_out = R.anim.slide_left_out;
        public static final int slide_right_in = R.anim.slide_right_in;
        public static final int slide_right_out = R.anim.slide_right_out;
    }
}
