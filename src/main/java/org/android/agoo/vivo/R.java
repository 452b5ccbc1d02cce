package org.android.agoo.vivo;

/**
  * 自动生成的资源的字段值常量对应的java类
  * **/
public final class R {
	private R() {
	}

	public static final class layout {
		private layout() {
		}

		public static final int upush_notification_banner_layout = 0x7f0c012f;
		public static final int upush_notification_shade_layout = 0x7f0c0130;
	}

	public static final class id {
		private id() {
		}

		public static final int upush_notification_banner = 0x7f0904d7;
		public static final int upush_notification_content = 0x7f0904d8;
		public static final int upush_notification_content_layout = 0x7f0904d9;
		public static final int upush_notification_title = 0x7f0904de;
		public static final int upush_notification_date = 0x7f0904da;
		public static final int upush_notification_large_iv = 0x7f0904db;
		public static final int upush_notification_app_name = 0x7f0904d6;
		public static final int upush_notification_small_icon = 0x7f0904dd;
		public static final int upush_notification_top_layout = 0x7f0904df;
		public static final int upush_notification_shade_iv = 0x7f0904dc;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f100069;
	}

	public static final class color {
		private color() {
		}

		public static final int upush_notification_content_color = 0x7f060117;
		public static final int upush_notification_title_color = 0x7f060118;
	}
}
