package com.evtato.rallycrew;

/* Identificativi delle risorse dell'applicazione. */
public final class R {
	private R() {}

	public static final class color {
		private color() {}
		public static int ic_bg     = 2131099734;
		public static int splash_bg = 2131099764;
	}

	public static final class drawable {
		private drawable() {}
		public static int ic_facebook            = 2131230861;
		public static int ic_google              = 2131230862;
		public static int ic_launcher_background = 2131230863;
		public static int ic_launcher_foreground = 2131230864;
		public static int ic_launcher_monochrome = 2131230865;
		public static int ic_notification        = 2131230866;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131558400;
	}

	public static final class string {
		private string() {}
		public static int add_image                                       = 2131689653;
		public static int app_name                                        = 2131689502;
		public static int chat_join_error                                 = 2131689652;
		public static int chat_write_a_message                            = 2131689654;
		public static int com_google_firebase_crashlytics_mapping_file_id = 2131689513;
		public static int default_web_client_id                           = 2131689560;
		public static int facebook_app_id                                 = 2131689562;
		public static int facebook_client_token                           = 2131689563;
		public static int gcm_defaultSenderId                             = 2131689575;
		public static int google_api_key                                  = 2131689579;
		public static int google_app_id                                   = 2131689580;
		public static int google_crash_reporting_api_key                  = 2131689581;
		public static int google_storage_bucket                           = 2131689582;
		public static int project_id                                      = 2131689658;
		public static int send                                            = 2131689655;
	}

	public static final class style {
		private style() {}
		public static int Theme_RallyCrew = 2131755291;
	}

	public static final class xml {
		private xml() {}
		public static int file_paths = 2131886082;
	}
}
