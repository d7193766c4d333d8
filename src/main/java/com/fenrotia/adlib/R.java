package com.fenrotia.adlib;

public final class R {
    public static final class attr {
        public static final int cx_animation = 2130771968;
    }

    public static final class color {
        public static final int black_00_color = 2130837504;
    }

    public static final class id {
        public static final int indicator = 2130968576;
        public static final int ivClose = 2130968577;
    }

    public static final class mipmap {
        public static final int float_ad_close = 2131034112;
        public static final int float_ad_close_background = 2131034113;
        public static final int ic_tmclose = 2131034114;
    }

    public static final class string {
        public static final int app_name = 2131099649;
    }

    public static final class styleable {
        public static final int[] FloatingView = {2130771968};
        public static final int FloatingView_cx_animation = 0;
    }
}
