package work.unjargon.aegis;

public final class R {
	private R() {}

	public static final class color {
		public static int aegis_background = 2130837504;
		public static int aegis_ink = 2130837505;
		public static int aegis_launch_background = 2130837506;
		public static int aegis_mint = 2130837507;

		private color() {}
	}

	public static final class drawable {
		public static int ic_aegis_favicon = 2130968597;
		public static int ic_aegis_monochrome_mask = 2130968598;
		public static int ic_hangup = 2130968599;
		public static int ic_launch_blank = 2130968600;
		public static int ic_launcher_background = 2130968601;
		public static int ic_launcher_foreground = 2130968602;
		public static int ic_launcher_monochrome = 2130968603;

		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131230720;
		public static int ic_launcher_round = 2131230721;

		private mipmap() {}
	}

	public static final class string {
		public static int asset_statements = 2131361792;
		public static int gcm_defaultSenderId = 2131361812;
		public static int google_api_key = 2131361813;
		public static int google_app_id = 2131361814;
		public static int google_crash_reporting_api_key = 2131361815;
		public static int google_storage_bucket = 2131361816;
		public static int project_id = 2131361817;

		private string() {}
	}

	public static final class style {
		public static int Theme_Aegis = 2131427333;
		public static int Theme_Aegis_Base = 2131427334;

		private style() {}
	}

	public static final class xml {
		public static int data_extraction_rules = 2131558400;
		public static int network_security_config = 2131558401;

		private xml() {}
	}
}
