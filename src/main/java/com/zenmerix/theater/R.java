package com.zenmerix.theater;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131099673;
        public static int bg_card = 2131099682;
        public static int bg_light = 2131099683;
        public static int black = 2131099684;
        public static int bottom_nav_active = 2131099685;
        public static int bottom_nav_inactive = 2131099686;
        public static int bottom_nav_selector = 2131099687;
        public static int divider = 2131099744;
        public static int error = 2131099745;
        public static int logistics_accent = 2131099759;
        public static int logistics_accent_light = 2131099760;
        public static int nav_active_bg = 2131100415;
        public static int primary = 2131100418;
        public static int primary_dark = 2131100419;
        public static int primary_light = 2131100422;
        public static int success = 2131100435;
        public static int surface_subtle = 2131100436;
        public static int text_hint = 2131100443;
        public static int text_primary = 2131100444;
        public static int text_secondary = 2131100445;
        public static int white = 2131100448;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_ad_slot = 2131230841;
        public static int bg_announcement_bar = 2131230842;
        public static int bg_app_warm_landscape = 2131230843;
        public static int bg_app_warm_portrait = 2131230844;
        public static int bg_avatar_badge = 2131230845;
        public static int bg_btn_logistics = 2131230846;
        public static int bg_btn_outline = 2131230847;
        public static int bg_btn_primary_small = 2131230848;
        public static int bg_card = 2131230849;
        public static int bg_card_top_round = 2131230850;
        public static int bg_chat = 2131230851;
        public static int bg_chat_avatar_recent = 2131230852;
        public static int bg_chat_avatar_service = 2131230853;
        public static int bg_chat_row_selector = 2131230854;
        public static int bg_circle_dark = 2131230855;
        public static int bg_circle_primary = 2131230856;
        public static int bg_comment_avatar = 2131230857;
        public static int bg_input = 2131230858;
        public static int bg_input_round = 2131230859;
        public static int bg_logistics_status = 2131230860;
        public static int bg_message_other = 2131230861;
        public static int bg_message_self = 2131230862;
        public static int bg_movie = 2131230863;
        public static int bg_movie_search = 2131230864;
        public static int bg_profile = 2131230865;
        public static int bg_recharge_amount_band = 2131230866;
        public static int bg_recharge_amount_card = 2131230867;
        public static int bg_recharge_exchange_button = 2131230868;
        public static int bg_recharge_header = 2131230869;
        public static int bg_recharge_method_icon = 2131230870;
        public static int bg_recharge_method_selected = 2131230871;
        public static int bg_recharge_notice = 2131230872;
        public static int bg_recharge_pill = 2131230873;
        public static int bg_recharge_soft_card = 2131230874;
        public static int bg_shop = 2131230875;
        public static int bg_timeline_dot = 2131230876;
        public static int bg_unread_badge = 2131230877;
        public static int bg_vip_badge = 2131230878;
        public static int ic_avatar_bear = 2131230974;
        public static int ic_avatar_cat = 2131230975;
        public static int ic_avatar_deer = 2131230976;
        public static int ic_avatar_default = 2131230977;
        public static int ic_avatar_fox = 2131230978;
        public static int ic_avatar_panda = 2131230979;
        public static int ic_avatar_rabbit = 2131230980;
        public static int ic_back = 2131230981;
        public static int ic_back_white = 2131230982;
        public static int ic_channels_grid = 2131230989;
        public static int ic_chat = 2131230990;
        public static int ic_copy = 2131230993;
        public static int ic_movie = 2131230998;
        public static int ic_pay_alipay = 2131231003;
        public static int ic_pay_manual = 2131231004;
        public static int ic_pay_usdt = 2131231005;
        public static int ic_pay_wechat = 2131231006;
        public static int ic_placeholder_product = 2131231007;
        public static int ic_placeholder_video = 2131231008;
        public static int ic_play = 2131231009;
        public static int ic_profile = 2131231010;
        public static int ic_recharge = 2131231011;
        public static int ic_refresh = 2131231012;
        public static int ic_search = 2131231013;
        public static int ic_send = 2131231015;
        public static int ic_share = 2131231016;
        public static int ic_shop = 2131231017;
    }

    public static final class id {
        private id() {
        }

        public static int avatar_picker = 2131361879;
        public static int bottom_navigation = 2131361887;
        public static int btn_about = 2131361892;
        public static int btn_ad_manage = 2131361893;
        public static int btn_add_cart = 2131361894;
        public static int btn_back = 2131361895;
        public static int btn_buy = 2131361896;
        public static int btn_buy_mee = 2131361897;
        public static int btn_cart = 2131361898;
        public static int btn_cart_buy = 2131361899;
        public static int btn_cart_remove = 2131361900;
        public static int btn_check_update = 2131361901;
        public static int btn_choose_image = 2131361902;
        public static int btn_close = 2131361903;
        public static int btn_contact_service = 2131361904;
        public static int btn_copy_code = 2131361905;
        public static int btn_copy_link = 2131361906;
        public static int btn_copy_tracking = 2131361907;
        public static int btn_detail_share = 2131361908;
        public static int btn_dialog_search_action = 2131361909;
        public static int btn_dialog_search_clear = 2131361910;
        public static int btn_edit_address = 2131361911;
        public static int btn_exchange_diamond = 2131361912;
        public static int btn_favorite = 2131361913;
        public static int btn_favorites = 2131361914;
        public static int btn_invite = 2131361915;
        public static int btn_like = 2131361916;
        public static int btn_likes = 2131361917;
        public static int btn_login = 2131361918;
        public static int btn_logout = 2131361919;
        public static int btn_movie_search = 2131361920;
        public static int btn_order_delete = 2131361921;
        public static int btn_order_pay = 2131361922;
        public static int btn_order_tracking = 2131361923;
        public static int btn_orders = 2131361924;
        public static int btn_orientation = 2131361925;
        public static int btn_pay = 2131361926;
        public static int btn_pay_alipay = 2131361927;
        public static int btn_pay_wechat = 2131361928;
        public static int btn_publish_ad = 2131361929;
        public static int btn_recharge_10 = 2131361930;
        public static int btn_recharge_100 = 2131361931;
        public static int btn_recharge_1000 = 2131361932;
        public static int btn_recharge_200 = 2131361933;
        public static int btn_recharge_2000 = 2131361934;
        public static int btn_recharge_30 = 2131361935;
        public static int btn_recharge_300 = 2131361936;
        public static int btn_recharge_50 = 2131361937;
        public static int btn_recharge_500 = 2131361938;
        public static int btn_refresh_logistics = 2131361939;
        public static int btn_refresh_wallet = 2131361940;
        public static int btn_register = 2131361941;
        public static int btn_reload = 2131361942;
        public static int btn_save_address = 2131361943;
        public static int btn_send = 2131361944;
        public static int btn_send_comment = 2131361945;
        public static int btn_share = 2131361946;
        public static int btn_share_qr = 2131361947;
        public static int btn_shipping_address = 2131361948;
        public static int btn_video_share = 2131361949;
        public static int btn_vip_month = 2131361950;
        public static int btn_vip_quarter = 2131361951;
        public static int btn_vip_year = 2131361952;
        public static int container_invited_users = 2131361980;
        public static int container_tiers = 2131361981;
        public static int edit_ad_description = 2131362028;
        public static int edit_ad_link = 2131362029;
        public static int edit_ad_sort = 2131362030;
        public static int edit_ad_title = 2131362031;
        public static int edit_comment = 2131362032;
        public static int edit_dialog_movie_search = 2131362033;
        public static int edit_email = 2131362034;
        public static int edit_invite_code = 2131362035;
        public static int edit_message = 2131362036;
        public static int edit_nickname = 2131362037;
        public static int edit_password = 2131362038;
        public static int edit_receiver_address = 2131362040;
        public static int edit_receiver_name = 2131362041;
        public static int edit_receiver_phone = 2131362042;
        public static int edit_remark = 2131362043;
        public static int edit_username = 2131362045;
        public static int fragment_container = 2131362125;
        public static int image_qr_code = 2131362151;
        public static int img_ad_preview = 2131362152;
        public static int img_avatar = 2131362153;
        public static int img_cart_cover = 2131362154;
        public static int img_order_cover = 2131362155;
        public static int img_product = 2131362156;
        public static int img_product_cover = 2131362157;
        public static int img_recent_cover = 2131362158;
        public static int img_search_video_cover = 2131362159;
        public static int img_video_cover = 2131362160;
        public static int layout_categories = 2131362174;
        public static int layout_channel_grid = 2131362175;
        public static int layout_comment_input_bar = 2131362176;
        public static int layout_comments = 2131362177;
        public static int layout_movie_ad_grid = 2131362178;
        public static int layout_movie_ad_strip = 2131362179;
        public static int layout_recharge_header_bar = 2131362180;
        public static int layout_recharge_method_detail = 2131362181;
        public static int layout_records = 2131362182;
        public static int layout_shop_category_panel = 2131362183;
        public static int layout_video_categories = 2131362184;
        public static int layout_video_details = 2131362185;
        public static int layout_video_root = 2131362186;
        public static int layout_video_top_bar = 2131362187;
        public static int link_register = 2131362194;
        public static int method_alipay = 2131362224;
        public static int method_manual = 2131362225;
        public static int method_mee_wallet = 2131362226;
        public static int method_usdt = 2131362227;
        public static int method_wechat = 2131362228;
        public static int nav_chat = 2131362262;
        public static int nav_movie = 2131362263;
        public static int nav_profile = 2131362264;
        public static int nav_recharge = 2131362265;
        public static int nav_shop = 2131362266;
        public static int pager_images = 2131362307;
        public static int pager_product_media = 2131362308;
        public static int player_container = 2131362320;
        public static int player_view = 2131362321;
        public static int progress_bar = 2131362326;
        public static int progress_logistics = 2131362329;
        public static int progress_more_products = 2131362330;
        public static int recycler = 2131362334;
        public static int recycler_cart = 2131362335;
        public static int recycler_conversations = 2131362336;
        public static int recycler_dialog_recent = 2131362337;
        public static int recycler_dialog_recommendations = 2131362338;
        public static int recycler_dialog_search_results = 2131362339;
        public static int recycler_logistics_events = 2131362340;
        public static int recycler_messages = 2131362341;
        public static int recycler_orders = 2131362342;
        public static int recycler_products = 2131362343;
        public static int recycler_videos = 2131362344;
        public static int section_login = 2131362373;
        public static int section_user = 2131362374;
        public static int spinner_ad_placement = 2131362396;
        public static int swipe_refresh = 2131362419;
        public static int text_announcement = 2131362441;
        public static int text_avatar = 2131362442;
        public static int text_balance = 2131362443;
        public static int text_c_points = 2131362444;
        public static int text_cart_price = 2131362445;
        public static int text_cart_quantity = 2131362446;
        public static int text_cart_title = 2131362447;
        public static int text_chat_empty = 2131362448;
        public static int text_chat_section = 2131362449;
        public static int text_chat_title = 2131362450;
        public static int text_comment_count = 2131362451;
        public static int text_detail_description = 2131362452;
        public static int text_detail_price = 2131362453;
        public static int text_detail_stock = 2131362454;
        public static int text_detail_title = 2131362455;
        public static int text_dialog_recent_empty = 2131362456;
        public static int text_dialog_recommend_empty = 2131362457;
        public static int text_dialog_search_empty = 2131362458;
        public static int text_empty = 2131362459;
        public static int text_event_context = 2131362460;
        public static int text_event_location = 2131362461;
        public static int text_event_time = 2131362462;
        public static int text_image_status = 2131362463;
        public static int text_invite_count = 2131362467;
        public static int text_logistics_empty = 2131362468;
        public static int text_logistics_status = 2131362469;
        public static int text_logistics_summary = 2131362470;
        public static int text_logistics_updated = 2131362471;
        public static int text_media_indicator = 2131362472;
        public static int text_mee_balance_line = 2131362473;
        public static int text_member_level = 2131362474;
        public static int text_message_content = 2131362475;
        public static int text_message_time = 2131362476;
        public static int text_nickname = 2131362477;
        public static int text_no_invites = 2131362478;
        public static int text_order_date = 2131362479;
        public static int text_order_logistics_summary = 2131362480;
        public static int text_order_price = 2131362481;
        public static int text_order_quantity = 2131362482;
        public static int text_order_status = 2131362483;
        public static int text_order_title = 2131362484;
        public static int text_p_points = 2131362485;
        public static int text_preview = 2131362486;
        public static int text_preview_counter = 2131362487;
        public static int text_preview_title = 2131362488;
        public static int text_product_price = 2131362489;
        public static int text_product_stock = 2131362490;
        public static int text_product_tag = 2131362491;
        public static int text_product_title = 2131362492;
        public static int text_products_empty = 2131362493;
        public static int text_promo_level = 2131362494;
        public static int text_quantity = 2131362495;
        public static int text_recent_title = 2131362496;
        public static int text_recent_type = 2131362497;
        public static int text_recharge_announcement = 2131362498;
        public static int text_recharge_title = 2131362499;
        public static int text_referral_code = 2131362500;
        public static int text_search_video_meta = 2131362501;
        public static int text_search_video_title = 2131362502;
        public static int text_selected_method = 2131362503;
        public static int text_selected_method_desc = 2131362504;
        public static int text_share_link = 2131362505;
        public static int text_shipping_address = 2131362506;
        public static int text_shipping_company = 2131362507;
        public static int text_time = 2131362508;
        public static int text_title = 2131362509;
        public static int text_total = 2131362510;
        public static int text_tracking_number = 2131362511;
        public static int text_unread = 2131362512;
        public static int text_username = 2131362513;
        public static int text_video_description = 2131362514;
        public static int text_video_duration = 2131362515;
        public static int text_video_play_title = 2131362516;
        public static int text_video_play_views = 2131362517;
        public static int text_video_title = 2131362518;
        public static int text_video_views = 2131362519;
        public static int text_vip_badge = 2131362520;
        public static int text_vip_status = 2131362521;
        public static int text_wallet_balance = 2131362522;
        public static int view_timeline_dot = 2131362557;
        public static int view_timeline_line = 2131362558;
        public static int web_admin = 2131362566;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_ad_manage = 2131558428;
        public static int activity_admin_console = 2131558429;
        public static int activity_cart = 2131558430;
        public static int activity_chat = 2131558431;
        public static int activity_invite = 2131558432;
        public static int activity_list = 2131558433;
        public static int activity_login = 2131558434;
        public static int activity_main = 2131558435;
        public static int activity_order_list = 2131558436;
        public static int activity_order_tracking = 2131558437;
        public static int activity_payment = 2131558438;
        public static int activity_product_detail = 2131558439;
        public static int activity_product_image_preview = 2131558440;
        public static int activity_register = 2131558441;
        public static int activity_shipping_address = 2131558442;
        public static int activity_video_play = 2131558443;
        public static int activity_wallet = 2131558444;
        public static int dialog_movie_search = 2131558461;
        public static int fragment_chat = 2131558472;
        public static int fragment_movie = 2131558473;
        public static int fragment_profile = 2131558474;
        public static int fragment_recharge = 2131558475;
        public static int fragment_shop = 2131558476;
        public static int item_cart = 2131558479;
        public static int item_chat_conversation = 2131558480;
        public static int item_logistics_event = 2131558481;
        public static int item_message_other = 2131558482;
        public static int item_message_self = 2131558483;
        public static int item_movie_search_video = 2131558484;
        public static int item_order = 2131558485;
        public static int item_product = 2131558486;
        public static int item_recent_browse = 2131558487;
        public static int item_video = 2131558488;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav_menu = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886108;
        public static int back = 2131886110;
        public static int buy_now = 2131886117;
        public static int copy_tracking_number = 2131886129;
        public static int delete = 2131886130;
        public static int error_login_first = 2131886133;
        public static int error_network = 2131886134;
        public static int login = 2131886193;
        public static int logistics_preparing = 2131886194;
        public static int logistics_timeline = 2131886195;
        public static int logistics_tracking = 2131886196;
        public static int logout = 2131886197;
        public static int no_logistics_events = 2131886298;
        public static int no_orders = 2131886299;
        public static int no_products = 2131886300;
        public static int no_products_in_channel = 2131886301;
        public static int no_tracking_number = 2131886302;
        public static int no_videos = 2131886303;
        public static int order_progress = 2131886304;
        public static int order_progress_synced = 2131886305;
        public static int pay_now = 2131886311;
        public static int product_image = 2131886312;
        public static int refresh_logistics = 2131886313;
        public static int register = 2131886314;
        public static int shop_self_operated = 2131886319;
        public static int sold_out = 2131886322;
        public static int tab_chat = 2131886324;
        public static int tab_movie = 2131886325;
        public static int tab_profile = 2131886326;
        public static int tab_recharge = 2131886327;
        public static int tab_shop = 2131886328;
        public static int waiting_for_shipment = 2131886329;
    }

    public static final class style {
        private style() {
        }

        public static int RechargeAmountBand = 2131951972;
        public static int RechargeAmountCard = 2131951973;
        public static int RechargeAmountTitle = 2131951974;
        public static int ShapeAppearance_ZenmeRix_NavigationIndicator = 2131952035;
        public static int TextAppearance_ZenmeRix_BottomNavigation_Active = 2131952175;
        public static int TextAppearance_ZenmeRix_BottomNavigation_Inactive = 2131952176;
        public static int Theme_ZenmeRixTheater = 2131952282;
        public static int Widget_ZenmeRix_BottomNavigation_ActiveIndicator = 2131952781;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132082688;
        public static int network_security_config = 2132082689;
    }
}
