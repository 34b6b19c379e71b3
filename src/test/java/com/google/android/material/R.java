package com.google.android.material;

/**
 * The library's own R, which an Android build generates beside its classes: TextInputLayout reads
 * this style id when its class is first used. Only the tests need it.
 */
public final class R {
	public static final class style {
		public static int Widget_Design_TextInputLayout;
	}
}
