package com.sonyericsson.advancedwidget.music;

public final class R {
	public static final class drawable {
		public static final int artwork_generic2=0x7f020000;
		public static final int focus_highlight=0x7f020001;
		public static final int launcher_icon=0x7f020002;
		public static final int next_focused=0x7f020003;
		public static final int next_normal=0x7f020004;
		public static final int next_pressed=0x7f020005;
		public static final int pause_focused=0x7f020006;
		public static final int pause_normal=0x7f020007;
		public static final int pause_pressed=0x7f020008;
		public static final int plate=0x7f020009;
		public static final int play_focused=0x7f02000a;
		public static final int play_normal=0x7f02000b;
		public static final int play_pressed=0x7f02000c;
		public static final int preview=0x7f02000d;
		public static final int previous_focused=0x7f02000e;
		public static final int previous_normal=0x7f02000f;
		public static final int previous_pressed=0x7f020010;
		public static final int progressbar_bg=0x7f020011;
		public static final int progressbar_fill=0x7f020012;
		public static final int progressbar_glow=0x7f020013;
		public static final int walkman_logo=0x7f020014;
	}
	public static final class string {
		public static final int one_instance=0x7f060000;
		public static final int unknown_artist=0x7f060001;
		public static final int app_name=0x7f060002;
		
	}
	public static final class dimen {
		public static final int widgetfillx =0x7f040000;
		public static final int widgetfilly =0x7f040001;
		public static final int widget_margin =0x7f040002;
		public static final int tracklabel_textSize =0x7f040003;
		public static final int timeLabel_textSize =0x7f040004;
		
		public static final int glowXfactor =0x7f040005;
		public static final int glowYfactor =0x7f040006;
	}
	public static final class integer {
		public static final int trackName_Y_adjstment =0x7f050000;
	}
	public static final class color {
		public static final int transparent_art_pane_start=0x7f030000;
		public static final int transparent_art_pane_middle=0x7f030001;
		public static final int transparent_art_pane_end=0x7f030002;
		public static final int art_pane_title_shadow_color=0x7f030003;
		public static final int art_pane_title_text_color=0x7f030004;
		public static final int walkman_orange=0x7f030005;
	}
	public static final class attr {}
}
