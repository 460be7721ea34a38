package com.quavoro.androidnative.res;

public final class R {
	private R() {}

	public static final class xml {
		public static final int network_security_config = 0x7f0f0001;
		public static final int file_paths = 0x7f0f0000;


		private xml() {}

	}

	public static final class bool {
		public static final int ga_autoActivityTracking = 0x7f030006;
		public static final int ga_reportUncaughtExceptions = 0x7f030007;

		private bool() {}
		
	}

	public static final class string {
		public static final int achievement_first_play_service_auth = 0x7f0c001d;
		public static final int achievement_hidden_achievement_example = 0x7f0c001e;
		public static final int achievement_incremental_achievement_example = 0x7f0c001f;
		public static final int achievement_score_submit = 0x7f0c0020;
		public static final int achievement_simple_achievement_example = 0x7f0c0021;
		public static final int app_id = 0x7f0c002e;
		public static final int event_open_play_service_tab = 0x7f0c009e;
		public static final int ga_trackingId = 0x7f0c00a5;
		public static final int leaderboard_best_scores = 0x7f0c00d6;
		public static final int quest_play_service_intro = 0x7f0c011d;
		public static final int quest_rt = 0x7f0c011e;
		public static final int quest_rt2 = 0x7f0c011f;
		public static final int quest_rt3 = 0x7f0c0120;
		public static final int quest_t3 = 0x7f0c0121;
		public static final int quest_test3 = 0x7f0c0122;
		private string() {}
		
	}


}
