package com.calneno;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int appbar = 2131230794;
        public static int toolbar = 2131231155;
        public static int recyclerView = 2131231056;
        public static int fabAdd = 2131230885;
        public static int tvEmpty = 2131231173;

        // Item layout
        public static int ivAppIcon = 2131230929;
        public static int tvAppLabel = 2131231170;
        public static int tvPackage = 2131231177;
        public static int tvInstalled = 2131231174;
        public static int tvLatest = 2131231175;
        public static int tvNote = 2131231176;
        public static int layoutButtons = 2131230934;
        public static int btnCheck = 2131230809;
        public static int btnUpdate = 2131230811;
        public static int btnForceReinstall = 2131230810;
        public static int layoutProgress = 2131230935;
        public static int tvDownloadStatus = 2131231172;
        public static int tvDownloadPercent = 2131231171;
        public static int downloadProgressBar = 2131230861;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int item_app = 2131427375;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131820544;
    }

    public static final class style {
        private style() {}

        public static int Theme_APKManager = 2131689995;
    }
}
