/*
 * Converts Chinese text to pinyin strings using pinyin4j. The methods produce lowercase full
 * pinyin without tones, initial letters only, and comma-separated lists of initial combinations
 * for characters with several readings. Characters that have no readings pass through unchanged.
 * The lowercase, tone-free format is built lazily and shared by getPinYin; the initial-letter
 * methods use the library's default format.
 */
package com.eltatix.util;

import android.content.Context;

import java.util.ArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYin4jUtil {

    /**
     * Created on first use by getPinYinFormat and reused afterwards; it is set up with lowercase
     * output, no tone marks, and 'v' for ü.
     */
    private static HanyuPinyinOutputFormat pinyinFormat = null;

    private static HanyuPinyinOutputFormat getPinyinFormat() {
        if (pinyinFormat == null) {
            pinyinFormat = new HanyuPinyinOutputFormat();
            pinyinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        }
        return pinyinFormat;
    }

    /**
     * 将汉字全拼
     */
    public static String getPinYin(Context context, String src) {
        // Converts one char at a time and keeps only the first reading. If the library rejects the
        // format, the pinyin built so far is returned.
        if (src != null) {
            char[] chars = src.toCharArray();
            String[] ss = new String[chars.length];
            StringBuilder sb = new StringBuilder();
            HanyuPinyinOutputFormat format = getPinyinFormat();
            for (char c : chars) {
                String[] pinyins;
                try {
                    pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
                    if (pinyins != null && pinyins.length > 0) {
                        // Only the first (default) reading is kept. A char with no pinyin, such as
                        // ASCII (null or no readings), is appended unchanged.
                        sb.append(pinyins[0]);
                    } else {
                        sb.append(c);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                    return sb.toString();
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 将汉字拼音的首字母提取成一段字符串
     */
    public static String getPinYinHeadChar(Context context, String src) {
        // Uses the library's default output format and takes only the first character of the first
        // reading, so a polyphonic char contributes one letter.
        if (src == null) {
            return null;
        }
        String pinyin;
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = src.length(); i < len; i++) {
            char strChar = src.charAt(i);
            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(strChar);
            if (pinyinArray != null) {
                pinyin = pinyinArray[0].charAt(0) + "";
                sb.append(pinyin);
            } else {
                sb.append(strChar);
            }
        }
        return sb.toString();
    }

    /**
     * 获取字符串拼音首字母的各种组合（多音字），以逗号分隔。第一个是默认的。
     */
    public static String getPinYinHeadCharList(Context context, String src) {
        // Collects at most four combinations, with the default one first. A char whose first two
        // readings begin with c and z, followed by one whose only reading begins with h, yields
        // "ch,zh".
        if (src == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>(4);
        getPinYinHeadCharList(context, src, "", list);
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Fills one list slot per call: it reserves index count before any recursion, so the default
     * path lands in its own earlier slot, and alternatives found deeper go after it.
     */
    private static void getPinYinHeadCharList(Context context, String src, String prefix,
            ArrayList<String> list) {
        if (src == null) {
            return;
        }
        int count = list.size();
        // When the list already holds four entries, this branch and any alternative it would start
        // are dropped.
        if (count < 4) {
            list.add("");
            StringBuilder sb = new StringBuilder(prefix);
            for (int i = 0, len = src.length(); i < len; i++) {
                char strChar = src.charAt(i);
                String pinyin;
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(strChar);
                if (pinyinArray != null && pinyinArray.length > 0) {
                    if (pinyinArray.length == 1) {
                        pinyin = pinyinArray[0].charAt(0) + "";
                        sb.append(pinyin);
                    } else {
                        char ch1 = pinyinArray[0].charAt(0);
                        char ch2 = pinyinArray[1].charAt(0);
                        // Only the first two readings are compared. When their initials differ,
                        // the rest of the string is explored with the second initial in a new
                        // slot, and this call continues with the first.
                        if (ch1 != ch2) {
                            String newSrc = src.substring(i + 1);
                            String prefixSrc = sb.toString() + ch2;
                            getPinYinHeadCharList(context, newSrc, prefixSrc, list);
                        }
                        sb.append(ch1);
                    }
                } else {
                    sb.append(strChar);
                }
            }
            list.set(count, sb.toString());
        }
    }


}
