package com.eltatix.ledi.zxing;

/**
 * The source of the Intent.
 */
enum IntentSource {
	/**
	 * Only two sources; NONE stands for anything other than a native app intent.
	 */
	NATIVE_APP_INTENT, NONE
}
