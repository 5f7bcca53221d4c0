package com.cytenix;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int alpha_in=0x7f040000;
        public static final int alpha_out=0x7f040001;
        public static final int rotate_in=0x7f040002;
        public static final int rotate_out=0x7f040003;
        public static final int slide_left_in=0x7f040004;
        public static final int slide_left_out=0x7f040005;
        public static final int slide_right_in=0x7f040006;
        public static final int slide_right_out=0x7f040007;
        public static final int zoomin=0x7f040008;
        public static final int zoomout=0x7f040009;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int a_close=0x7f020000;
        public static final int battery_box=0x7f020001;
        public static final int battery_charging=0x7f020002;
        public static final int battery_inner=0x7f020003;
        public static final int battery_inner_low=0x7f020004;
        public static final int battery_low=0x7f020005;
        public static final int enter_arrow1=0x7f020006;
        public static final int file_bg=0x7f020007;
        public static final int file_downfinish=0x7f020008;
        public static final int file_download=0x7f020009;
        public static final int file_downwait=0x7f02000a;
        public static final int file_movie=0x7f02000b;
        public static final int file_pickmode1=0x7f02000c;
        public static final int file_pickmode2=0x7f02000d;
        public static final int file_picture=0x7f02000e;
        public static final int file_play_btn=0x7f02000f;
        public static final int file_select1=0x7f020010;
        public static final int file_select2=0x7f020011;
        public static final int function_camera=0x7f020012;
        public static final int function_car=0x7f020013;
        public static final int function_del1=0x7f020014;
        public static final int function_del2=0x7f020015;
        public static final int function_down1=0x7f020016;
        public static final int function_down2=0x7f020017;
        public static final int function_dv=0x7f020018;
        public static final int function_share1=0x7f020019;
        public static final int function_share2=0x7f02001a;
        public static final int ic_launcher=0x7f02001b;
        public static final int index_bg=0x7f02001c;
        public static final int playback=0x7f02001d;
        public static final int preview=0x7f02001e;
        public static final int progress_horizontal=0x7f02001f;
        public static final int progress_horizontal2=0x7f020020;
        public static final int record_bg=0x7f020021;
        public static final int record_box=0x7f020022;
        public static final int record_download1=0x7f020023;
        public static final int record_download2=0x7f020024;
        public static final int record_nocam=0x7f020025;
        public static final int record_rec1=0x7f020026;
        public static final int record_rec2=0x7f020027;
        public static final int record_set1=0x7f020028;
        public static final int record_set2=0x7f020029;
        public static final int record_switch1=0x7f02002a;
        public static final int record_switch2=0x7f02002b;
        public static final int sdcard_box=0x7f02002c;
        public static final int sdcard_inner=0x7f02002d;
        public static final int sdcard_inner_low=0x7f02002e;
        public static final int sdcard_low=0x7f02002f;
        public static final int setup_bg=0x7f020030;
        public static final int top_allselect1=0x7f020031;
        public static final int top_allselect2=0x7f020032;
        public static final int top_back1=0x7f020033;
        public static final int top_back2=0x7f020034;
        public static final int top_done1=0x7f020035;
        public static final int top_done2=0x7f020036;
        public static final int top_info1=0x7f020037;
        public static final int top_info2=0x7f020038;
        public static final int top_noselect1=0x7f020039;
        public static final int top_noselect2=0x7f02003a;
        public static final int top_setup1=0x7f02003b;
        public static final int top_setup2=0x7f02003c;
        public static final int top_switch=0x7f02003d;
        public static final int top_switch_ball=0x7f02003e;
        public static final int transparent=0x7f02003f;
        public static final int video_black_bg=0x7f020040;
        public static final int view_bg=0x7f020041;
    }
    public static final class id {
        public static final int mainlayout=0x7f060000;
    }
    public static final class layout {
        public static final int big_spinner_dropdown_item=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int all_selected=0x7f050027;
        public static final int app_name=0x7f050000;
        public static final int can_not_connect=0x7f05000c;
        public static final int cancel=0x7f05000e;
        public static final int confirm=0x7f050002;
        public static final int connect_timeout=0x7f05000b;
        public static final int download_time=0x7f050020;
        public static final int dropbox=0x7f050018;
        public static final int facebook=0x7f050017;
        public static final int file_resolution=0x7f05001f;
        public static final int file_select_error=0x7f05000f;
        public static final int file_size_over=0x7f050010;
        public static final int filename=0x7f05001b;
        public static final int filepath=0x7f05001c;
        public static final int filesize=0x7f05001e;
        public static final int filetype=0x7f05001d;
        public static final int http_bad_request=0x7f050007;
        public static final int http_not_found=0x7f050008;
        public static final int items_selected=0x7f050028;
        public static final int login=0x7f050021;
        public static final int mail=0x7f050015;
        public static final int mail_body=0x7f05001a;
        public static final int mail_subject=0x7f050019;
        public static final int no_account=0x7f050005;
        public static final int no_network=0x7f050004;
        public static final int ok=0x7f05000d;
        public static final int password=0x7f050014;
        public static final int password_title=0x7f050012;
        public static final int pls_stop_record=0x7f05000a;
        public static final int power_off=0x7f050009;
        public static final int product_name=0x7f050022;
        public static final int recording_stopped=0x7f050025;
        public static final int server_error=0x7f050006;
        public static final int stop_to_download=0x7f050024;
        public static final int sync=0x7f050023;
        public static final int tarnsmitting=0x7f050003;
        public static final int upload_fail=0x7f050026;
        public static final int username=0x7f050013;
        public static final int username_title=0x7f050011;
        public static final int warning=0x7f050001;
        public static final int youtube=0x7f050016;
    }
}
