package com.example.remoteobject;

public final class R {
	public static final class anim {
		public static final int progress_rotate = 2130968578;
	}
	public static final class attr {
		public static final int camera_id = 2130771969;
		public static final int duration = 2130771971;
		public static final int frameCount = 2130771970;
		public static final int show_fps = 2130771968;
	}
	public static final class drawable {
		public static final int ic_launcher = 2130837548;
	}
	public static final class id {
		public static final int any = 2131558400;
		public static final int back = 2131558401;
		public static final int front = 2131558402;
		public static final int menu_settings = 2131558646;
	}
	public static final class layout {
		public static final int activity_main = 2130903045;
	}
	public static final class menu {
		public static final int activity_main = 2131492864;
	}
	public static final class raw {
		public static final int remote_ormlite_config = 2131034112;
	}
	public static final class string {
		public static final int app_name = 2131099648;
		public static final int format_message_sendfinish = 2131099657;
		public static final int format_message_sendprogress = 2131099656;
		public static final int format_message_sendstart = 2131099655;
		public static final int format_message_syncfinish = 2131099654;
		public static final int format_message_syncprogress = 2131099653;
		public static final int format_message_syncstart = 2131099652;
		public static final int label_foodphoto = 2131099651;
		public static final int label_menu = 2131099650;
		public static final int menu_settings = 2131099649;
		public static final int message_sync_complete = 2131099658;
		public static final int unit_count_bag = 2131099674;
		public static final int unit_count_cup = 2131099668;
		public static final int unit_count_cut = 2131099670;
		public static final int unit_count_each = 2131099666;
		public static final int unit_count_go = 2131099673;
		public static final int unit_count_grain = 2131099676;
		public static final int unit_count_loaf = 2131099672;
		public static final int unit_count_piece = 2131099667;
		public static final int unit_count_sheet = 2131099671;
		public static final int unit_count_shell = 2131099675;
		public static final int unit_count_spoonful = 2131099677;
		public static final int unit_count_stick = 2131099669;
		public static final int unit_portion_bunch = 2131099665;
		public static final int unit_portion_can = 2131099663;
		public static final int unit_portion_cup = 2131099662;
		public static final int unit_portion_packet = 2131099664;
		public static final int unit_portion_serving = 2131099661;
		public static final int unit_volume_milli_litter = 2131099660;
		public static final int unit_weight_gram = 2131099659;
	}
	public static final class style {
		public static final int AppBaseTheme = 2131165185;
		public static final int AppTheme = 2131165186;
		public static final int BaseFullScreenAppTheme = 2131165184;
	}
	public static final class styleable {
		public static final int[] CameraBridgeViewBase = { 2130771968, 2130771969 };
		public static final int CameraBridgeViewBase_camera_id = 1;
		public static final int CameraBridgeViewBase_show_fps = 0;
		public static final int[] ProgressView = { 2130771970, 2130771971 };
		public static final int ProgressView_duration = 1;
		public static final int ProgressView_frameCount = 0;
	}
}
