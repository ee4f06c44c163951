package com.elnotra.cordova;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccessibleBlue=0x7f050053;
        public static int colorBlack=0x7f050054;
        public static int colorLightGray=0x7f050055;
        public static int colorPurple=0x7f050058;
        public static int colorWhite=0x7f050059;
        public static int ic_launcher_background=0x7f050099;

        private color() {}
    }

    public static final class drawable {
        public static int fertility_circle=0x7f0700c8;
        public static int ic_launcher_foreground=0x7f0700da;
        public static int ic_splash_branding=0x7f0700e4;
        public static int ic_splash_natural_cycles=0x7f0700e5;
        public static int ic_splash_nc=0x7f0700e6;
        public static int ic_splash_screen_old=0x7f0700e7;
        public static int icon_lh_negative=0x7f0700eb;
        public static int icon_lh_positive=0x7f0700ec;
        public static int icon_lh_prediction=0x7f0700ed;
        public static int icon_ovulation=0x7f0700ee;
        public static int icon_period=0x7f0700ef;
        public static int icon_period_prediction=0x7f0700f0;
        public static int icon_pms=0x7f0700f1;
        public static int icon_pms_es=0x7f0700f2;
        public static int icon_pms_es_prediction=0x7f0700f3;
        public static int icon_pms_prediction=0x7f0700f4;
        public static int icon_pms_pt=0x7f0700f5;
        public static int icon_pms_pt_prediction=0x7f0700f6;
        public static int icon_preg_test=0x7f0700f7;
        public static int icon_preg_test_neg=0x7f0700f8;
        public static int icon_preg_test_pos=0x7f0700f9;
        public static int logo_negative=0x7f0700fb;
        public static int prediction_circle=0x7f070153;
        public static int rounded_rectangle=0x7f070154;
        public static int widget_preview_medium=0x7f07015d;
        public static int widget_preview_small=0x7f07015e;

        private drawable() {}
    }

    public static final class font {
        public static int opensauceonebold=0x7f080000;
        public static int opensauceoneextrabold=0x7f080001;
        public static int opensauceonemedium=0x7f080002;
        public static int opensauceoneregular=0x7f080003;

        private font() {}
    }

    public static final class id {
        public static int borderCircleView=0x7f090060;
        public static int borderCircleView2=0x7f090061;
        public static int borderCircleView3=0x7f090062;
        public static int borderCircleView4=0x7f090063;
        public static int borderCircleView5=0x7f090064;
        public static int buttonLabel=0x7f090098;
        public static int fertilityStatus=0x7f0900fc;
        public static int fertilityStatusBox=0x7f0900fd;
        public static int predictionCircleIconImageView=0x7f0901bd;
        public static int predictionCircleIconImageView2=0x7f0901be;
        public static int predictionCircleIconImageView3=0x7f0901bf;
        public static int predictionCircleIconImageView4=0x7f0901c0;
        public static int predictionCircleIconImageView5=0x7f0901c1;
        public static int predictionCircleImageView=0x7f0901c2;
        public static int predictionCircleImageView2=0x7f0901c3;
        public static int predictionCircleImageView3=0x7f0901c4;
        public static int predictionCircleImageView4=0x7f0901c5;
        public static int predictionCircleImageView5=0x7f0901c6;
        public static int predictionCircleTextView=0x7f0901c7;
        public static int predictionCircleTextView2=0x7f0901c8;
        public static int predictionCircleTextView3=0x7f0901c9;
        public static int predictionCircleTextView4=0x7f0901ca;
        public static int predictionCircleTextView5=0x7f0901cb;
        public static int todayFertilityCircle=0x7f090257;
        public static int todayFertilityCircleIcon=0x7f090258;
        public static int todayFertilityCircleIconImageView=0x7f090259;
        public static int todayLabel=0x7f09025a;
        public static int widgetLayout=0x7f090282;

        private id() {}
    }

    public static final class layout {
        public static int activity_main=0x7f0c001d;
        public static int nc_widget_medium_compact_layout=0x7f0c0085;
        public static int nc_widget_medium_layout=0x7f0c0086;
        public static int nc_widget_small_compact_layout=0x7f0c0087;
        public static int nc_widget_small_layout=0x7f0c0088;
        public static int nc_widget_small_with_small_button_layout=0x7f0c0089;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0f0000;
        public static int ic_launcher_foreground=0x7f0f0001;
        public static int ic_launcher_round=0x7f0f0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f12001c;
        public static int custom_url_scheme=0x7f12008e;
        public static int deeplink_host=0x7f12008f;
        public static int deeplink_host_scheme=0x7f120090;
        public static int default_web_client_id=0x7f120091;
        public static int dynamiclink_host=0x7f120092;
        public static int dynamiclink_host_scheme=0x7f120093;
        public static int firebase_database_url=0x7f1200a1;
        public static int gcm_defaultSenderId=0x7f1200a2;
        public static int google_api_key=0x7f1200a3;
        public static int google_app_id=0x7f1200a4;
        public static int google_crash_reporting_api_key=0x7f1200a5;
        public static int google_storage_bucket=0x7f1200a6;
        public static int package_name=0x7f12012e;
        public static int project_id=0x7f120136;
        public static int title_activity_main=0x7f120144;
        public static int widget_name_medium=0x7f120149;
        public static int widget_name_small=0x7f12014a;

        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f13000c;
        public static int AppTheme_DefaultTheme=0x7f13000d;
        public static int AppTheme_NoActionBar=0x7f13000e;
        public static int AppTheme_NoActionBarLaunch=0x7f13000f;
        public static int DatePickerDialogTheme=0x7f130132;
        public static int DialogButtonTheme=0x7f130133;
        public static int SpinnerDatePickerDialogTheme=0x7f1301ac;
        public static int SpinnerDatePickerTheme=0x7f1301ad;
        public static int Theme_AppCompat_Translucent=0x7f13023d;

        private style() {}
    }

    public static final class xml {
        public static int config=0x7f150004;
        public static int file_paths=0x7f150005;
        public static int nc_widget_medium_metadata=0x7f150007;
        public static int nc_widget_small_metadata=0x7f150008;

        private xml() {}
    }
}
