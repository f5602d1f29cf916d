package com.cybelix.game.client.payment.provider;

public final class R {
    public static final class array {
        public static final int select_image_dialog_items=0x7f080000;
    }
    public static final class drawable {
        public static final int egame_sdk_btn_close_selector=0x7f02002b;
        public static final int egame_sdk_btn_green_selector=0x7f02002c;
        public static final int egame_sdk_btn_grey_selector=0x7f02002d;
        public static final int egame_sdk_egame_logo=0x7f02002e;
        public static final int egame_sdk_icon_arrow_right=0x7f02002f;
        public static final int egame_sdk_icon_pay_alipay=0x7f020030;
        public static final int egame_sdk_icon_pay_more=0x7f020031;
        public static final int egame_sdk_icon_pay_phone=0x7f020032;
        public static final int egame_sdk_list_item_selector=0x7f020033;
        public static final int egame_sdk_popup_btn_close_normal=0x7f020034;
        public static final int egame_sdk_popup_btn_close_pressed=0x7f020035;
        public static final int egame_sdk_popup_btn_green_normal=0x7f020036;
        public static final int egame_sdk_popup_btn_green_pressed=0x7f020037;
        public static final int egame_sdk_popup_btn_grey_normal=0x7f020038;
        public static final int egame_sdk_popup_btn_grey_pressed=0x7f020039;
        public static final int egame_sdk_popup_dotted_line=0x7f02003a;
        public static final int egame_sdk_popup_import_box=0x7f02003b;
        public static final int egame_sdk_popup_loading=0x7f02003c;
        public static final int egame_sdk_popup_orange_bg=0x7f02003d;
        public static final int egame_sdk_popup_parting=0x7f02003e;
        public static final int egame_sdk_popup_title=0x7f02003f;
        public static final int egame_sdk_popup_white_bg=0x7f020040;
        public static final int egame_sdk_pressed=0x7f020041;
        public static final int egame_sdk_progress_loading_style=0x7f020042;
        public static final int ic_launcher=0x7f02008c;
        public static final int icon=0x7f02008e;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class id {
        public static final int alipay=0x7f0a0016;
        public static final int alipay_layout=0x7f0a002a;
        public static final int change_log=0x7f0a0007;
        public static final int close=0x7f0a000a;
        public static final int confirm=0x7f0a0011;
        public static final int custom_service=0x7f0a0033;
        public static final int fee_info_layout=0x7f0a000b;
        public static final int fee_tip=0x7f0a0010;
        public static final int fee_two_layout=0x7f0a0018;
        public static final int game_name_text=0x7f0a000c;
        public static final int icon_alipay=0x7f0a002b;
        public static final int icon_more=0x7f0a002f;
        public static final int icon_phone=0x7f0a0027;
        public static final int input=0x7f0a001b;
        public static final int line=0x7f0a0032;
        public static final int list_layout=0x7f0a0025;
        public static final int live_sdk_liveroom=0x7f0a00e0;
        public static final int logo=0x7f0a0008;
        public static final int more_layout=0x7f0a002e;
        public static final int morepay=0x7f0a0017;
        public static final int number_cancel=0x7f0a001e;
        public static final int number_layout=0x7f0a001a;
        public static final int number_pay=0x7f0a001d;
        public static final int number_tip=0x7f0a001c;
        public static final int one_cancel=0x7f0a0014;
        public static final int one_confirm=0x7f0a0013;
        public static final int one_confirm_btn_layout=0x7f0a0012;
        public static final int other_pay_layout=0x7f0a0015;
        public static final int progress=0x7f0a0020;
        public static final int progress_layout=0x7f0a001f;
        public static final int progress_tip=0x7f0a0021;
        public static final int result_tip=0x7f0a0023;
        public static final int return_game=0x7f0a0024;
        public static final int sms_layout=0x7f0a0026;
        public static final int text=0x7f0a0000;
        public static final int text1_alipay=0x7f0a002d;
        public static final int text1_more=0x7f0a0031;
        public static final int text1_phone=0x7f0a0029;
        public static final int text_alipay=0x7f0a002c;
        public static final int text_more=0x7f0a0030;
        public static final int text_phone=0x7f0a0028;
        public static final int tip_layout=0x7f0a0022;
        public static final int title=0x7f0a0009;
        public static final int tools_desc_text=0x7f0a000f;
        public static final int tools_name_text=0x7f0a000d;
        public static final int tools_price_text=0x7f0a000e;
        public static final int two_tip=0x7f0a0019;
        public static final int update_contents=0x7f0a00e4;
        public static final int update_time=0x7f0a0006;
        public static final int update_title=0x7f0a0005;
    }
    public static final class layout {
        public static final int activity_uninstall_watcher=0x7f030000;
        public static final int changelog=0x7f030002;
        public static final int egame_sdk_fee_layout=0x7f030003;
        public static final int live_video_room_view=0x7f03002d;
        public static final int main=0x7f03002e;
        public static final int update_content=0x7f030032;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int btn_update_no=0x7f060006;
        public static final int btn_update_yes=0x7f060005;
        public static final int change_portrait_prompt=0x7f060011;
        public static final int crash_dialog_cancel=0x7f06000f;
        public static final int crash_dialog_message=0x7f06000a;
        public static final int crash_dialog_report=0x7f06000e;
        public static final int crash_dialog_title=0x7f060009;
        public static final int crash_report_send_toast=0x7f060008;
        public static final int crop_portrait_failed=0x7f060015;
        public static final int download_complete_message=0x7f060004;
        public static final int download_complete_title=0x7f060003;
        public static final int hello=0x7f060007;
        public static final int hello_world=0x7f060002;
        public static final int load_portrait_failed=0x7f060014;
        public static final int pick_portrait_title=0x7f060012;
        public static final int processing=0x7f060010;
        public static final int report_email_subject=0x7f06000b;
        public static final int report_email_text=0x7f06000c;
        public static final int report_email_title=0x7f06000d;
        public static final int unable_to_use_camara=0x7f060013;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int Transparent_Dialog=0x7f070002;
    }
}
