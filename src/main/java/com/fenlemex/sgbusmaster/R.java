package com.fenlemex.sgbusmaster;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    public static final class array {
        public static final int pref_entries_vib_len=0x7f070000;
        public static final int pref_entry_values_vib_len=0x7f070001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int arrivingtime=0x7f020000;
        public static final int button_background_selector=0x7f020001;
        public static final int button_border=0x7f020002;
        public static final int favourite=0x7f020003;
        public static final int ic_action_cancel=0x7f020004;
        public static final int ic_action_favourite=0x7f020005;
        public static final int ic_action_forward=0x7f020006;
        public static final int ic_action_important=0x7f020007;
        public static final int ic_action_location_searching=0x7f020008;
        public static final int ic_action_reverse=0x7f020009;
        public static final int ic_action_search=0x7f02000a;
        public static final int ic_action_unfavourite=0x7f02000b;
        public static final int ic_arrivingtime=0x7f02000c;
        public static final int ic_empty_red_heart=0x7f02000d;
        public static final int ic_favourite=0x7f02000e;
        public static final int ic_icon=0x7f02000f;
        public static final int ic_launcher=0x7f020010;
        public static final int ic_notification=0x7f020011;
        public static final int ic_ringbell=0x7f020012;
        public static final int ic_schedule=0x7f020013;
        public static final int ringbell=0x7f020014;
        public static final int status_bad=0x7f020015;
        public static final int status_good=0x7f020016;
        public static final int status_unknown=0x7f020017;
        public static final int status_warn=0x7f020018;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0022;
        public static final int button_fav_exec_route_item=0x7f0a0019;
        public static final int button_fav_remove_route_item=0x7f0a0018;
        public static final int button_main_fav=0x7f0a0003;
        public static final int button_main_nextbus=0x7f0a0001;
        public static final int button_main_stopalert=0x7f0a0002;
        public static final int button_nextbus_find_stop=0x7f0a0005;
        public static final int button_nextbus_listitem_add_fav=0x7f0a001d;
        public static final int button_nextbus_listitem_delete_fav=0x7f0a001c;
        public static final int button_nextbus_listitem_query=0x7f0a001f;
        public static final int button_nextbus_listitem_schedule=0x7f0a001e;
        public static final int button_nextbus_nearby_stop=0x7f0a0006;
        public static final int button_stopalert_add_to_fav=0x7f0a0010;
        public static final int button_stopalert_bus_dir_first=0x7f0a000c;
        public static final int button_stopalert_bus_dir_reverse=0x7f0a000d;
        public static final int button_stopalert_cancel_task=0x7f0a0011;
        public static final int button_stopalert_find_bus=0x7f0a000a;
        public static final int edittext_nextbus_pick_stopid=0x7f0a0004;
        public static final int edittext_stopalert_pick_bus=0x7f0a0009;
        public static final int layout_stopalert_ongoing_status=0x7f0a000e;
        public static final int layout_stopalert_pick_bus=0x7f0a0008;
        public static final int layout_stopalert_select_dir=0x7f0a000b;
        public static final int list_fav_fav_next_bus=0x7f0a0013;
        public static final int list_fav_fav_routes=0x7f0a0014;
        public static final int list_nextbus_buses=0x7f0a0007;
        public static final int list_stopalert_bus_stops=0x7f0a0012;
        public static final int pager_fav=0x7f0a0000;
        public static final int textview_fav_route_listitem_line1=0x7f0a0015;
        public static final int textview_fav_route_listitem_line2=0x7f0a0016;
        public static final int textview_fav_route_listitem_line3=0x7f0a0017;
        public static final int textview_nextbus_listitem_line_1=0x7f0a001a;
        public static final int textview_nextbus_listitem_line_2=0x7f0a001b;
        public static final int textview_stopalert_busstop_listitem_line_1=0x7f0a0020;
        public static final int textview_stopalert_busstop_listitem_line_2=0x7f0a0021;
        public static final int textview_stopalert_route_info=0x7f0a000f;
    }
    public static final class layout {
        public static final int acti_fav=0x7f030000;
        public static final int acti_main=0x7f030001;
        public static final int acti_nextbus=0x7f030002;
        public static final int acti_stopalert=0x7f030003;
        public static final int frag_fav_next_bus=0x7f030004;
        public static final int frag_fav_route=0x7f030005;
        public static final int listitem_fav_route=0x7f030006;
        public static final int listitem_nextbus_bus=0x7f030007;
        public static final int listitem_stopalert_bus_stop=0x7f030008;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f060036;
        public static final int app_motto=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int button_add_next_bus_to_fav=0x7f06003b;
        public static final int button_add_route_to_fav=0x7f060044;
        public static final int button_alarm=0x7f060038;
        public static final int button_cancel_task=0x7f060045;
        public static final int button_delete_fav_next_bus=0x7f06003c;
        public static final int button_delete_fav_route=0x7f060046;
        public static final int button_dir_default=0x7f060043;
        public static final int button_exec_fav_route=0x7f060047;
        public static final int button_fav=0x7f060039;
        public static final int button_find_bus=0x7f060042;
        public static final int button_find_stop=0x7f06003a;
        public static final int button_got_it=0x7f060048;
        public static final int button_nearby_stop=0x7f06004a;
        public static final int button_next_bus_arriving=0x7f060041;
        public static final int button_next_bus_eta_na=0x7f060040;
        public static final int button_nextbus=0x7f060037;
        public static final int button_pop_bus_schedule=0x7f06003d;
        public static final int button_query_next_bus=0x7f06003e;
        public static final int button_querying_next_bus=0x7f06003f;
        public static final int button_watch_demo=0x7f060049;
        public static final int pref_def_value_vib_len=0x7f06004e;
        public static final int pref_key_vib_len=0x7f06004d;
        public static final int pref_str_cat_about=0x7f060052;
        public static final int pref_str_cat_general=0x7f060051;
        public static final int pref_str_vib_len=0x7f06004f;
        public static final int pref_str_vib_len_diag_title=0x7f060050;
        public static final int str_am_off_peak=0x7f06002f;
        public static final int str_am_peak=0x7f06002e;
        public static final int str_an_error_occurred=0x7f060035;
        public static final int str_but_bad_track_accur=0x7f060022;
        public static final int str_cancel_task=0x7f060019;
        public static final int str_cannot_find_bus=0x7f06001b;
        public static final int str_cannot_find_buses_for_this_stop=0x7f060029;
        public static final int str_cannot_get_location=0x7f060034;
        public static final int str_cannot_obtain_arrival_time=0x7f060033;
        public static final int str_change_task=0x7f060018;
        public static final int str_create_alerttask_fail=0x7f060020;
        public static final int str_exit_app=0x7f06001d;
        public static final int str_exit_what_to_do=0x7f06001c;
        public static final int str_fav_route_added=0x7f060028;
        public static final int str_first_last_sat=0x7f06002c;
        public static final int str_first_last_sun=0x7f06002d;
        public static final int str_first_last_weekday=0x7f06002b;
        public static final int str_got_it=0x7f060032;
        public static final int str_hide_app=0x7f06001e;
        public static final int str_near_dst=0x7f060021;
        public static final int str_next_stop_is_dest=0x7f060024;
        public static final int str_no_dest_picked=0x7f060025;
        public static final int str_no_more_dest_picked=0x7f060026;
        public static final int str_pm_off_peak=0x7f060031;
        public static final int str_pm_peak=0x7f060030;
        public static final int str_processing=0x7f060017;
        public static final int str_reach_dest_stop=0x7f060023;
        public static final int str_stop_has_no_loc_info=0x7f06001a;
        public static final int str_stops_to_next_dest=0x7f060027;
        public static final int str_subsequent_bus=0x7f06002a;
        public static final int str_waiting_for_loc=0x7f06001f;
        public static final int tab_title_fav_next_bus=0x7f060007;
        public static final int tab_title_fav_route=0x7f060006;
        public static final int textview_route_info_default=0x7f06004b;
        public static final int title_fav=0x7f060002;
        public static final int title_nextbus=0x7f060004;
        public static final int title_pref=0x7f060005;
        public static final int title_stopalert=0x7f060003;
        public static final int uri_submit_loc_track=0x7f06004c;
        public static final int word_at=0x7f060013;
        public static final int word_bus=0x7f06000e;
        public static final int word_cancel=0x7f06000b;
        public static final int word_for=0x7f060012;
        public static final int word_minutes=0x7f060015;
        public static final int word_na=0x7f060014;
        public static final int word_near=0x7f06000d;
        public static final int word_no=0x7f06000a;
        public static final int word_schedule=0x7f060011;
        public static final int word_seconds=0x7f060016;
        public static final int word_stop=0x7f060010;
        public static final int word_stops=0x7f06000f;
        public static final int word_to=0x7f06000c;
        public static final int word_unknown=0x7f060008;
        public static final int word_yes=0x7f060009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int pref=0x7f040000;
    }
}
