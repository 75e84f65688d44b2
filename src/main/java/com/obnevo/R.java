package com.obnevo;

public final class R {
    public static final class array {
        public static final int colors=0x7f060000;
        public static final int colors_values=0x7f060001;
        public static final int fontSize=0x7f06000a;
        public static final int fontSizeTip=0x7f06000c;
        public static final int fontSizeTipValues=0x7f06000d;
        public static final int fontSizeValues=0x7f06000b;
        public static final int keyValues=0x7f06000f;
        public static final int keys=0x7f06000e;
        public static final int keytypes=0x7f060004;
        public static final int keytypesValues=0x7f060005;
        public static final int seconds=0x7f060002;
        public static final int secondsValues=0x7f060003;
        public static final int sizes=0x7f060006;
        public static final int sizesValues=0x7f060007;
        public static final int zoom=0x7f060008;
        public static final int zoomValues=0x7f060009;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int big_tilecross=0x7f020000;
        public static final int bkgrnd=0x7f020001;
        public static final int browser=0x7f020002;
        public static final int close=0x7f020003;
        public static final int close_button_normal=0x7f020004;
        public static final int close_button_pressed=0x7f020005;
        public static final int default_banner=0x7f020006;
        public static final int default_video_poster=0x7f020007;
        public static final int gor_icon=0x7f020008;
        public static final int gradient=0x7f020009;
        public static final int gradient2=0x7f02000a;
        public static final int gradient3=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int leftarrow=0x7f02000e;
        public static final int refresh=0x7f02000f;
        public static final int rightarrow=0x7f020010;
        public static final int sbuttons=0x7f020011;
        public static final int si_icon=0x7f020012;
        public static final int splash=0x7f020013;
        public static final int tiles=0x7f020014;
        public static final int unleftarrow=0x7f020015;
        public static final int unrightarrow=0x7f020016;
        public static final int verdana=0x7f020017;
        public static final int wp_banner_background=0x7f020018;
        public static final int wp_banner_close=0x7f020019;
        public static final int wp_banner_shild=0x7f02001a;
    }
    public static final class id {
        public static final int AdViewLayout=0x7f080001;
        public static final int AngleArea=0x7f080000;
        public static final int browserBackButton=0x7f080005;
        public static final int browserCloseButton=0x7f080008;
        public static final int browserForwardButton=0x7f080006;
        public static final int browserRefreshButton=0x7f080007;
        public static final int linearLayout1=0x7f080004;
        public static final int main=0x7f08000a;
        public static final int plus1BannerView=0x7f080002;
        public static final int progress_indicator=0x7f08000b;
        public static final int relativeLayout1=0x7f080003;
        public static final int webView=0x7f080009;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int mraid_browser=0x7f030001;
        public static final int pflex_sdk_main=0x7f030002;
        public static final int video_loading_progress=0x7f030003;
    }
    public static final class raw {
        public static final int mraid=0x7f050000;
    }
    public static final class string {
        public static final int about=0x7f070032;
        public static final int admob_id=0x7f070000;
        public static final int agree=0x7f070041;
        public static final int app_name=0x7f070001;
        public static final int at_place=0x7f070059;
        public static final int buy=0x7f07002b;
        public static final int can_not_delete_embeded=0x7f070011;
        public static final int cancel=0x7f070042;
        public static final int card_not_available=0x7f07000b;
        public static final int cat_points=0x7f070039;
        public static final int cat_solved=0x7f070038;
        public static final int cat_total=0x7f070037;
        public static final int check_delete_all=0x7f07005e;
        public static final int clear=0x7f070025;
        public static final int delete=0x7f070012;
        public static final int delete_warning=0x7f070013;
        public static final int downloaded=0x7f07002e;
        public static final int downloading=0x7f07002f;
        public static final int erase=0x7f07000c;
        public static final int err_cant_buy=0x7f07001b;
        public static final int err_cant_connect=0x7f070019;
        public static final int err_cant_download=0x7f07001a;
        public static final int err_cant_get_buy=0x7f070016;
        public static final int err_grid_error=0x7f070015;
        public static final int err_in_buy=0x7f070018;
        public static final int err_no_catalogs=0x7f07001d;
        public static final int err_no_scans=0x7f070014;
        public static final int err_not_available=0x7f070017;
        public static final int err_sms_wrong_key=0x7f07001c;
        public static final int error=0x7f07000a;
        public static final int finish_for=0x7f070043;
        public static final int finish_for_next=0x7f070044;
        public static final int finish_publish=0x7f070045;
        public static final int game=0x7f070005;
        public static final int get_all=0x7f07002c;
        public static final int get_all_free=0x7f07002d;
        public static final int gratz=0x7f070010;
        public static final int help_american=0x7f070047;
        public static final int help_cap=0x7f070046;
        public static final int help_cooldown=0x7f07004a;
        public static final int help_keywords=0x7f070048;
        public static final int help_scanwords=0x7f070049;
        public static final int hint=0x7f070053;
        public static final int horizontal=0x7f07005a;
        public static final int ijet_ad_zone=0x7f070003;
        public static final int imfo_sms=0x7f07001e;
        public static final int imfo_sms_mini=0x7f07001f;
        public static final int info=0x7f07000f;
        public static final int info_inet_connect=0x7f070033;
        public static final int just_hide_folder=0x7f07005c;
        public static final int load=0x7f070023;
        public static final int loadBin=0x7f070006;
        public static final int loadBinOk=0x7f070007;
        public static final int loading=0x7f070057;
        public static final int loading_video=0x7f070004;
        public static final int message=0x7f070022;
        public static final int name=0x7f07003e;
        public static final int name_too_short=0x7f07004b;
        public static final int name_used=0x7f07004c;
        public static final int naming=0x7f070020;
        public static final int no=0x7f070009;
        public static final int no_name=0x7f07003d;
        public static final int opened=0x7f070026;
        public static final int please_wait=0x7f070058;
        public static final int preparing=0x7f070031;
        public static final int rating_name_caption=0x7f07003b;
        public static final int rating_name_message=0x7f07003a;
        public static final int rating_player_stats=0x7f07003c;
        public static final int resolved=0x7f070040;
        public static final int rnk_gained=0x7f07004d;
        public static final int rnk_place=0x7f07004e;
        public static final int rnk_position=0x7f070052;
        public static final int rnk_rating=0x7f070050;
        public static final int rnk_score_total=0x7f070051;
        public static final int rnk_time=0x7f07004f;
        public static final int root=0x7f070029;
        public static final int scan_ready_for=0x7f070021;
        public static final int score=0x7f07003f;
        public static final int set=0x7f07005d;
        public static final int settings=0x7f070024;
        public static final int sms_cap=0x7f070055;
        public static final int sms_enter=0x7f070056;
        public static final int speech=0x7f070034;
        public static final int start_activity=0x7f070002;
        public static final int sure_erase=0x7f07000d;
        public static final int unpacking=0x7f070030;
        public static final int up=0x7f07002a;
        public static final int vertical=0x7f07005b;
        public static final int wait=0x7f070027;
        public static final int waiting=0x7f070028;
        public static final int warning=0x7f07000e;
        public static final int warning_wipe=0x7f070054;
        public static final int word_regexp=0x7f070035;
        public static final int word_regexp_all=0x7f070036;
        public static final int yes=0x7f070008;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
