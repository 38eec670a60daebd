/*
 * Holds the library's resource ids as plain int constants, with one nested class for each resource
 * kind. Because each field is a static final int with a constant initializer, Java inlines its
 * value into every class that reads it, so a changed value reaches callers only when they are
 * recompiled. Nothing here looks values up or checks them; the numbers are used exactly as
 * written.
 */
package io.tpa.tpalib.resources;

/**
 * Resource ids used by the library.
 */
public final class ResourceIds {

    /**
     * Animation ids come in two pairs with values one apart: popup_hide and popup_show
     * (2130772007, 2130772008), and the two feedback activity entries (2130772003, 2130772004).
     */
    public static final class AnimIds {
        public static final int popup_hide = 2130772007;
        public static final int popup_show = 2130772008;
        public static final int feedback_activity_animation = 2130772003;
        public static final int feedback_activity_send_animation = 2130772004;
    }

    /**
     * The four ui_draw_color fields hold the consecutive values 2131034317 to 2131034320, but
     * ui_background_color (2131034315) is listed after them, so declaration order says nothing
     * about value order.
     */
    public static final class ColorIds {
        public static final int ui_draw_color_1 = 2131034317;
        public static final int ui_draw_color_2 = 2131034318;
        public static final int ui_draw_color_3 = 2131034319;
        public static final int ui_draw_color_4 = 2131034320;
        public static final int ui_lollipop_green = 2131034321;
        public static final int ui_white = 2131034322;
        public static final int ui_background_color = 2131034315;
        public static final int ui_borderless_btn = 2131034316;
    }

    /**
     * Dimension ids take every value from 2131099921 to 2131099928 exactly once, listed in an
     * order unrelated to those values.
     */
    public static final class DimenIds {
        public static final int ui_top_bar_height = 2131099928;
        public static final int ui_bottom_bar_height = 2131099921;
        public static final int ui_comment_text_size = 2131099924;
        public static final int ui_color_picker_margin_size = 2131099923;
        public static final int ui_color_picker_button_size = 2131099922;
        public static final int ui_draw_circle_width = 2131099925;
        public static final int ui_draw_paint_width = 2131099926;
        public static final int ui_elevation = 2131099927;
    }

    /**
     * The four button_update fields form the run 2131165369 to 2131165372. The two header_update
     * fields and the two popup_background fields are also consecutive, and
     * ic_arrow_back_white_24dp, ic_border_color_white_24dp and ic_border_mask take 2131165623 to
     * 2131165625.
     */
    public static final class DrawableIds {
        public static final int ic_arrow_back_white_24dp = 2131165623;
        public static final int ic_comment_white_24dp = 2131165631;
        public static final int ic_delete_white_24dp = 2131165633;
        public static final int ic_done_white_24dp = 2131165646;
        public static final int ic_send_white_24dp = 2131165702;
        public static final int ic_undo_white_24dp = 2131165710;
        public static final int ic_border_color_white_24dp = 2131165624;
        public static final int ic_border_mask = 2131165625;
        public static final int notification_icon = 2131165732;
        public static final int header_update_landscape = 2131165617;
        public static final int header_update_portrait = 2131165618;
        public static final int button_update = 2131165369;
        public static final int button_update_normal = 2131165370;
        public static final int button_update_pressed = 2131165371;
        public static final int button_update_selected = 2131165372;
        public static final int edittext_cursor = 2131165590;
        public static final int popup_background = 2131165740;
        public static final int popup_background_left = 2131165741;
        public static final int borderless_btn = 2131165345;
    }

    /**
     * The twelve feedback_ fields take every value from 2131230924 to 2131230935 once;
     * screenshot_view and web_view lie outside that range.
     */
    public static final class ViewIds {
        public static final int feedback_top_bar = 2131230935;
        public static final int feedback_button_bar = 2131230925;
        public static final int feedback_button_send = 2131230932;
        public static final int feedback_button_back = 2131230924;
        public static final int screenshot_view = 2131231155;
        public static final int feedback_comment_text = 2131230934;
        public static final int feedback_button_comment = 2131230929;
        public static final int feedback_button_delete = 2131230930;
        public static final int feedback_button_undo = 2131230933;
        public static final int feedback_button_color = 2131230928;
        public static final int feedback_button_ok = 2131230931;
        public static final int feedback_button_cancel = 2131230926;
        public static final int feedback_button_clear = 2131230927;
        public static final int web_view = 2131231295;
    }

    /**
     * Layout ids; color_picker and comment_popup are consecutive (2131427365, 2131427366).
     */
    public static final class LayoutIds {
        public static final int feedback_activity = 2131427387;
        public static final int web_view_list_item = 2131427512;
        public static final int color_picker = 2131427365;
        public static final int comment_popup = 2131427366;
    }

    /**
     * String ids fall into groups by prefix: feedback_, crash_dialog_, download_failed_dialog_ and
     * update_. Within each group the values are contiguous but listed out of numeric order; for
     * example, the fourteen feedback_ fields cover 2131624108 to 2131624121.
     */
    public static final class StringIds {
        public static final int feedback_title = 2131624119;
        public static final int feedback_send_description = 2131624117;
        public static final int feedback_back_description = 2131624108;
        public static final int feedback_screenshot = 2131624116;
        public static final int feedback_undo_drawings_description = 2131624120;
        public static final int feedback_write_comment_description = 2131624121;
        public static final int feedback_delete_drawings_description = 2131624114;
        public static final int feedback_pick_color_description = 2131624115;
        public static final int feedback_comment_popup_title = 2131624113;
        public static final int feedback_comment_placeholder = 2131624112;
        public static final int feedback_comment_clear = 2131624110;
        public static final int feedback_comment_ok = 2131624111;
        public static final int feedback_comment_cancel = 2131624109;
        public static final int feedback_sent_toast = 2131624118;
        /**
         * The four crash dialog strings take 2131624065 to 2131624068, and the message has the
         * lowest value even though the title is listed first.
         */
        public static final int crash_dialog_title = 2131624068;
        public static final int crash_dialog_message = 2131624065;
        public static final int crash_dialog_positive_button = 2131624067;
        public static final int crash_dialog_negative_button = 2131624066;
        public static final int download_failed_dialog_title = 2131624094;
        public static final int download_failed_dialog_message = 2131624091;
        public static final int download_failed_dialog_positive_button = 2131624093;
        public static final int download_failed_dialog_negative_button = 2131624092;
        /**
         * Seven update strings take 2131624644 to 2131624650 with none skipped;
         * update_dialog_title (2131624650) is the highest.
         */
        public static final int update_available = 2131624644;
        public static final int update_available_ticker = 2131624645;
        public static final int update_dialog_title = 2131624650;
        public static final int update_dialog_message = 2131624646;
        public static final int update_dialog_positive_button = 2131624649;
        public static final int update_dialog_negative_button = 2131624647;
        public static final int update_dialog_neutral_button = 2131624648;
    }

    /**
     * Style ids; unlike the adjacent pairs above, these two values are 133 apart (2131689863 and
     * 2131689730).
     */
    public static final class StyleIds {
        public static final int Theme_InvisibleActivity = 2131689863;
        public static final int PopupAnimations = 2131689730;
    }
}
