package com.zenreria.videowallpaper;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static final int ic_ilauncher = 2131492934;
        public static final int ic_launcher_round = 2131492936;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int error_wpsetter = 2131689533;

        private string() {
        }
    }

    public static final class xml {
        public static final int videowallpaper = 2131886087;

        private xml() {
        }
    }
}
