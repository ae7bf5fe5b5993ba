package com.bravovel.chatixai;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 2131034145;

        public static int globalBeautifulTextColor = 2131034221;

        public static int globalGrayColor = 2131034222;

        public static int globalOrangeColor = 2131034223;

        public static int globalPInkColor = 2131034224;

        public static int globalPlaceholderColor = 2131034225;

        public static int globalTintColor = 2131034226;

        public static int globalYellowColor = 2131034227;

        public static int gray_400 = 2131034228;

        public static int gray_600 = 2131034229;

        public static int ic_launcher_background = 2131034232;

        public static int light_blue_400 = 2131034235;

        public static int light_blue_600 = 2131034236;

        public static int purple_200 = 2131034768;

        public static int purple_500 = 2131034769;

        public static int purple_700 = 2131034770;

        public static int teal_200 = 2131034783;

        public static int teal_700 = 2131034784;

        public static int white = 2131034787;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bot = 2131165307;

        public static int brain = 2131165308;

        public static int color_cursor = 2131165317;

        public static int divider8p = 2131165342;

        public static int round_chat_bubble_24 = 2131165435;

        public static int round_check_24 = 2131165436;

        public static int round_chevron_left_24 = 2131165437;

        public static int round_delete_24 = 2131165438;

        public static int round_exit_to_app_24 = 2131165439;

        public static int round_image_24 = 2131165440;

        public static int round_ios_share_24 = 2131165441;

        public static int round_question_mark_24 = 2131165442;

        public static int round_settings_24 = 2131165443;

        public static int round_star_24 = 2131165444;

        public static int round_view_headline_24 = 2131165445;

        public static int stream_ui_ic_send_message = 2131165446;

        public static int user = 2131165450;
    }

    public static final class id {

        private id() {
        }

        public static int activityIndicator = 2131230790;

        public static int adButton = 2131230792;

        public static int ad_view_container = 2131230793;

        public static int askCard = 2131230809;

        public static int chatCard = 2131230847;

        public static int chatDescription = 2131230848;

        public static int chatIcon = 2131230849;

        public static int chat_recycler_view = 2131230850;

        public static int container = 2131230864;

        public static int curie = 2131230873;

        public static int davinci = 2131230880;

        public static int exitView = 2131230923;

        public static int footerTextView = 2131230939;

        public static int generateButtonCard = 2131230944;

        public static int header = 2131230955;

        public static int headerTextView = 2131230956;

        public static int headerView = 2131230957;

        public static int image = 2131230970;

        public static int imageCard = 2131230971;

        public static int imageDescription = 2131230972;

        public static int imageIcon = 2131230973;

        public static int imageView = 2131230974;

        public static int inputText = 2131230979;

        public static int inputTextCard = 2131230980;

        public static int input_container = 2131230981;

        public static int itemMonthly = 2131230986;

        public static int itemWeekly = 2131230987;

        public static int itemYearly = 2131230988;

        public static int limitTextView = 2131230999;

        public static int limitView = 2131231000;

        public static int linearLayout = 2131231004;

        public static int lottyTypingView = 2131231009;

        public static int main = 2131231012;

        public static int menu_contact = 2131231039;

        public static int menu_privacy = 2131231040;

        public static int menu_recents = 2131231041;

        public static int menu_terms = 2131231042;

        public static int menugroup1 = 2131231043;

        public static int msg_container = 2131231054;

        public static int msg_text = 2131231055;

        public static int msg_time = 2131231056;

        public static int okButton = 2131231102;

        public static int questionDescription = 2131231126;

        public static int questionIcon = 2131231127;

        public static int radioGroup = 2131231129;

        public static int restoreView = 2131231134;

        public static int saveTextView = 2131231144;

        public static int secondline = 2131231179;

        public static int send_button = 2131231183;

        public static int subscribeButton = 2131231225;

        public static int subscriptionsButton = 2131231226;

        public static int subscriptionsLayout = 2131231227;

        public static int subscriptionsPromo = 2131231228;

        public static int temperatureContainer = 2131231244;

        public static int temperatureInfo = 2131231245;

        public static int temperatureSlider = 2131231246;

        public static int temperatureText = 2131231247;

        public static int termsTextView = 2131231248;

        public static int title = 2131231266;

        public static int toolbar = 2131231270;

        public static int toolbar_layout = 2131231271;

        public static int toolbar_left_view = 2131231272;

        public static int toolbar_right_view = 2131231273;

        public static int toolbar_share_view = 2131231274;

        public static int toolbar_text = 2131231275;

        public static int upperTextView = 2131231291;

        public static int webview = 2131231302;

        public static int weeklyTextView = 2131231303;

        public static int x1024 = 2131231312;

        public static int x256 = 2131231313;

        public static int x512 = 2131231314;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_chat = 2131427356;

        public static int activity_image_generator = 2131427357;

        public static int activity_main = 2131427358;

        public static int activity_recents = 2131427359;

        public static int activity_recents_detail = 2131427360;

        public static int activity_root = 2131427361;

        public static int activity_subscriptions = 2131427362;

        public static int activity_web_view = 2131427363;

        public static int chat_bot_view = 2131427367;

        public static int chat_typing_view = 2131427368;

        public static int chat_user_view = 2131427369;

        public static int fragment_chat_ask_settings = 2131427386;

        public static int fragment_chat_chat_settings = 2131427387;

        public static int fragment_image_generator_settings = 2131427388;

        public static int limit_view = 2131427390;

        public static int main_toolbar = 2131427396;

        public static int recents_conversations_view = 2131427458;

        public static int subscription_item_view = 2131427462;
    }

    public static final class menu {

        private menu() {
        }

        public static int settings_menu = 2131558400;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {

        private raw() {
        }

        public static int gift = 2131755009;

        public static int typing_indicator = 2131755010;
    }

    public static final class string {

        private string() {
        }

        public static int active = 2131820571;

        public static int ai_creativity = 2131820572;

        public static int ai_creativity_desc = 2131820573;

        public static int app_name = 2131820575;

        public static int ask_questions_and_get_answers = 2131820577;

        public static int best_value = 2131820578;

        public static int by_tapping_subscribe_your_google_play_store_payment_will_be_charged_your_subscription_will_auto_renew_for_the_same_price_and_package_length_until_you_cancel_at_any_time_via_google_play_store_settings = 2131820585;

        public static int cancel = 2131820593;

        public static int chat = 2131820597;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820599;

        public static int contact_us = 2131820618;

        public static int copy = 2131820619;

        public static int could_not_process_request = 2131820621;

        public static int curie = 2131820622;

        public static int davinci = 2131820623;

        public static int default_web_client_id = 2131820624;

        public static int delete = 2131820625;

        public static int gcm_defaultSenderId = 2131820634;

        public static int generate = 2131820635;

        public static int generate_images_by_your_text = 2131820636;

        public static int get_into_a_dialog_with_your_ai_assistant = 2131820637;

        public static int google_api_key = 2131820638;

        public static int google_app_id = 2131820639;

        public static int google_crash_reporting_api_key = 2131820640;

        public static int google_storage_bucket = 2131820641;

        public static int image_generator = 2131820644;

        public static int image_size = 2131820645;

        public static int limit_text_full = 2131820647;

        public static int limit_text_short = 2131820648;

        public static int models = 2131820682;

        public static int month = 2131820683;

        public static int monthly = 2131820684;

        public static int months = 2131820685;

        public static int most_popular = 2131820686;

        public static int no_ads_to_show_come_back_later = 2131820754;

        public static int options = 2131820762;

        public static int privacy_policy = 2131820768;

        public static int project_id = 2131820769;

        public static int question = 2131820770;

        public static int questions = 2131820771;

        public static int recents = 2131820772;

        public static int recurring_billing_cancel_anytime = 2131820773;

        public static int regenerate = 2131820774;

        public static int restore = 2131820775;

        public static int revenue_cat_app_id = 2131820776;

        public static int save_money_context = 2131820784;

        public static int share = 2131820789;

        public static int start = 2131820792;

        public static int subscribe = 2131820794;

        public static int subscriptions = 2131820795;

        public static int subscriptions_promo = 2131820796;

        public static int terms_conditions = 2131820797;

        public static int watch_ad = 2131820798;

        public static int week = 2131820800;

        public static int weekly = 2131820801;

        public static int yearly = 2131820802;

        public static int yes = 2131820803;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Chatixai = 2131886615;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;

        public static int provider_paths = 2132017155;
    }
}
