package io.fenrovik.resources;

public final class R {

	private R(){}

	public static final class drawable {
		private drawable(){}

		public static final int ic_stat_lorrerel_small = 0x7f060123;
	}

	public static final class mipmap {
		private mipmap(){}

		public static final int ic_launcher = 0x7f0b0002;
	}

}
