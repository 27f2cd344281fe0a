package com.lanvelor.fnsdk.crashcatch2;

/**
 * 自动生成的资源ID
 */
public final class R {
	public static final class xml {
		public static final int fn_file_paths = 0x7f070000;
		public static final int network_security_config = 0x7f070004;
	}

	public static final class drawable {
		public static final int fnsdk_demo_app_icon = 0x7f010000;
	}

	public static final class string {
		public static final int fnsdk_demo_app_name = 0x7f06004f;
	}

	public static final class layout {
		public static final int activity_fnsdk_crashcatch2 = 0x7f04001d;
		public static final int fnsdk_demo_activity_main_v2 = 0x7f040024;
		public static final int fnsdk_demo_div_line = 0x7f040025;
		public static final int fnsdk_demo_panel_view = 0x7f040026;
		public static final int fnsdk_demo_panel_view_tab_btn = 0x7f040027;
		public static final int fnsdk_demo_trace_list_item = 0x7f040028;
	}

	public static final class id {
		// 清除按钮
		public static final int fn_btn_clear = 0x7f03006b;
		public static final int fn_div_line_title = 0x7f0300b1;
		public static final int fn_layout_all = 0x7f0300cc;
		public static final int fn_layout_custom = 0x7f0300cd;
		public static final int fn_layout_trace = 0x7f0300ce;
		// 线
		public static final int fn_line_for_horizontal = 0x7f0300cf;
		public static final int fn_line_for_vertical = 0x7f0300d0;
		// 列表
		public static final int fn_list = 0x7f0300d1;
		public static final int fn_panel_layout = 0x7f0300d3;
		public static final int fn_panel_layout_content = 0x7f0300d4;
		public static final int fn_panel_layout_title = 0x7f0300d5;
		public static final int fn_panel_layout_title_extra = 0x7f0300d6;
		public static final int fn_panel_layout_title_tab = 0x7f0300d7;
		public static final int fn_panel_tab_btn = 0x7f0300d8;
		public static final int fn_panel_tab_btn_bg = 0x7f0300d9;
		public static final int fn_title = 0x7f0300e5;
		public static final int fn_trace_tv_expand = 0x7f0300e6;
		public static final int fn_trace_tv_msg = 0x7f0300e7;
	}
}
