package com.eltatix.util.model;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese text into its pinyin for sorting and filtering, through pinyin4j.
 */
public class CharacterParser {

	private static CharacterParser sInstance;
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		// Output is lowercase with no tone marks, and ü is written as "v", so every reading is
		// plain ASCII letters.
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * One shared parser for the process; synchronized so that concurrent first calls create only
	 * one instance.
	 */
	public static synchronized CharacterParser getInstance() {
		if (sInstance == null) {
			sInstance = new CharacterParser();
		}
		return sInstance;
	}

	/**
	 * Full lowercase pinyin without tones, e.g. "张三" gives "zhangsan"; a character with no
	 * reading (letters, digits, "*") is kept as it is, and a polyphone takes its first reading.
	 * Null gives "".
	 */
	public String getSpelling(String chs) {
		if (chs == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			// Stays null if the library throws, so the character is then copied unchanged.
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// The format above is a valid combination.
			}
			if (readings != null && readings.length > 0) {
				sb.append(readings[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
