package com.tormeren.qinqinmh;

public final class R {

    public static final class attr {
        public static final int cx_animation = 2130771968;
    }

    public static final class color {
        public static final int black_00_color = 2130837504;
    }

    public static final class drawable {
        public static final int ic_action_next_item = 2130903040;
        public static final int ic_action_previous_item = 2130903041;
        public static final int ic_action_remove = 2130903042;
        public static final int screen = 2130903043;
    }

    public static final class id {
        public static final int indicator = 2130968576;
        public static final int ivClose = 2130968577;
    }

    public static final class mipmap {
        public static final int float_ad_close = 2131034112;
        public static final int float_ad_close_background = 2131034113;
        public static final int ic_tmclose = 2131034114;
        public static final int icon = 2131034115;
    }

    public static final class string {
        public static final int activity_name = 2131099648;
        public static final int app_name = 2131099649;
        public static final int launcher_name = 2131099650;
    }

    public static final class styleable {
        public static final int[] FloatingView = {com.tormeren.qinqinmh.R.attr.cx_animation};
        public static final int FloatingView_cx_animation = 0;
    }

    public static final class xml {
        public static final int config = 2131230720;
        public static final int opener_paths = 2131230721;
    }
}
