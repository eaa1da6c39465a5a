package com.dordatro.diagnosphere;

public final class R {

    private R() {}

    // ---- drawable ----
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_monochrome = 0x7f040006;
    }

    // ---- mipmap ----
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_round       = 0x7f080002;
        public static int ic_launcher_foreground  = 0x7f080001;
    }

    // ---- string ----
    public static final class string {
        private string() {}
        public static int app_name         = 0x7f090003;
        public static int tagline          = 0x7f090062;
        public static int explore          = 0x7f090017;
        public static int continue_label   = 0x7f09000f;
        public static int domain           = 0x7f090015;
        public static int settings         = 0x7f09005b;
        public static int history          = 0x7f090018;
        public static int about            = 0x7f090000;
        public static int disclaimer_short = 0x7f090014;
        public static int disclaimer_full  = 0x7f090013;
        public static int developer  = 0x7f090012;
        public static int contact    = 0x7f09000e;
        public static int not_diagnosis = 0x7f090055;
        public static int purpose    = 0x7f090057;
        public static int ack_label  = 0x7f090001;
        public static int tip_jar    = 0x7f090064;
        public static int company    = 0x7f09000d;
    }

    // ---- color ----
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    // ---- style ----
    public static final class style {
        private style() {}
        public static int Theme_DiagnoSphere = 0x7f0a000a;
    }
}
