/*
 * Static helpers that are never instantiated and share a little class-level state: one Jackson
 * mapper set to ignore unknown properties, the screen density read once at class load, and one
 * private preferences file. The JSON readers all go through field(), so a missing field, a JSON
 * null or a null node each yield the caller's default. The date helpers build on parseTime, which
 * tries several patterns in turn, and the file helpers place folders under one base directory on
 * external storage, created on demand by dir().
 */
package com.eltatix.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.eltatix.ledi.BuildConfig;
import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.R;
import com.eltatix.ledi.base.Consts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: JSON field reads and conversions, preferences, sizes, files and pictures,
 * dates and times, and checks of phone numbers and ids.
 */
public class CommonUtil {

	/**
	 * Every preference getter and putter opens this one file, so all keys share one namespace.
	 */
	private static final String PREF_NAME = "ledi";
	private static final String BASE_DIR = "Ledi";

	/**
	 * Read once when the class loads, from the system resources rather than any Context; dp uses
	 * this value, while px asks the given context on every call.
	 */
	public static float density = Resources.getSystem().getDisplayMetrics().density;

	private static final ObjectMapper MAPPER = new ObjectMapper();
	static {
		// With unknown properties ignored, jsonToObj and nodeToObj can map JSON that has extra
		// fields into classes that lack them, instead of throwing.
		MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static void debug(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf logs a null msg as the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	// JSON (Jackson) ////////////////////////////////////////////////////////////////

	private static JsonNode field(JsonNode node, String field) {
		// Returns null for a null node or name, a missing field, or a JSON null, which is why each
		// getter below falls back to its default in all three cases.
		if (node == null || field == null) {
			return null;
		}
		JsonNode value = node.get(field);
		return value == null || value.isNull() ? null : value;
	}

	public static String getStringFieldValue(JsonNode node, String field, String def) {
		JsonNode value = field(node, field);
		return value == null ? def : value.asText();
	}

	public static int getIntFieldValue(JsonNode node, String field, int def) {
		JsonNode value = field(node, field);
		// asInt(def) also converts text, so "12" gives 12, while text that is not a number gives
		// def.
		return value == null ? def : value.asInt(def);
	}

	public static boolean getBooleanFieldValue(JsonNode node, String field, boolean def) {
		JsonNode value = field(node, field);
		return value == null ? def : value.asBoolean(def);
	}

	public static float getFloatFieldValue(JsonNode node, String field, float def) {
		// Reads through the double getter, then narrows; a float default widens to double and back
		// without change.
		return (float) getDoubleFieldValue(node, field, def);
	}

	public static double getDoubleFieldValue(JsonNode node, String field, double def) {
		JsonNode value = field(node, field);
		return value == null ? def : value.asDouble(def);
	}

	public static JsonNode jsonToNode(String json) throws IOException {
		// A null string gives null rather than an exception, but malformed JSON still throws
		// IOException.
		return json == null ? null : MAPPER.readTree(json);
	}

	public static <T> T jsonToObj(String json, Class<T> cls) throws IOException {
		// Unlike jsonToNode, this does no null check on json.
		return MAPPER.readValue(json, cls);
	}

	public static <T> T nodeToObj(JsonNode node, Class<T> cls) throws IOException {
		return MAPPER.readValue(node, cls);
	}

	public static String objToJson(Object obj) throws IOException {
		return MAPPER.writeValueAsString(obj);
	}

	public static JsonNode objToNode(Object obj) throws IOException {
		return MAPPER.valueToTree(obj);
	}

	/** Sets the field on the node itself and returns the node. */
	public static JsonNode nodeSet(JsonNode node, String field, Object value) throws IOException {
		// Returning the same node lets calls be chained.
		jsonAddNode(node, field, value);
		return node;
	}

	/** Sets the field on the node itself. */
	public static void jsonAddNode(JsonNode node, String field, Object value) throws IOException {
		((ObjectNode) node).put(field, MAPPER.valueToTree(value));
	}

	/**
	 * The node must be an ObjectNode, or the cast throws ClassCastException; the same holds for
	 * the boolean setter below.
	 */
	public static void setStringFieldValue(JsonNode node, String field, String value) throws JSONException {
		((ObjectNode) node).put(field, value);
	}

	public static void setBooleanFieldValue(JsonNode node, String field, boolean value) throws JSONException {
		((ObjectNode) node).put(field, value);
	}

	/**
	 * Flattens a JSONObject into form pairs: nested objects become prefix[key], arrays
	 * prefix[key][] (when brackets is true) or repeated keys.
	 */
	public static ArrayList<NameValuePair> jsonObjectToList(String prefix, boolean brackets, JSONObject json) {
		// Example: prefix "user", brackets true and
		// {"name":"a","tags":["x","y"],"addr":{"city":"c"}} give user[name]=a, user[tags][]=x,
		// user[tags][]=y and user[addr][city]=c; an empty prefix leaves top-level keys bare. Pairs
		// follow the order of json.keys().
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		if (json == null) {
			return list;
		}
		Iterator<?> keys = json.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String name = TextUtils.isEmpty(prefix) ? key : prefix + "[" + key + "]";
			addPairs(list, name, brackets, json.opt(key));
		}
		return list;
	}

	private static void addPairs(ArrayList<NameValuePair> list, String name, boolean brackets, Object value) {
		// An object recurses with the current name as its prefix, and every array element reuses
		// the same name, so with brackets on, an array nested in an array becomes name[][].
		if (value instanceof JSONObject) {
			list.addAll(jsonObjectToList(name, brackets, (JSONObject) value));
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				addPairs(list, brackets ? name + "[]" : name, brackets, array.opt(i));
			}
		} else if (value != null && value != JSONObject.NULL) {
			list.add(new BasicNameValuePair(name, value.toString()));
		}
	}

	// Preferences ///////////////////////////////////////////////////////////////////

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void putPrefString(Context context, String key, String value) {
		// commit writes to disk synchronously on the calling thread, and its result is ignored.
		prefs(context).edit().putString(key, value).commit();
	}

	public static String getPrefString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static void putPrefInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static int getPrefInt(Context context, String key, int def) {
		return prefs(context).getInt(key, def);
	}

	public static void putPrefBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getPrefBoolean(Context context, String key, boolean def) {
		return prefs(context).getBoolean(key, def);
	}

	public static void putPrefLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static long getPrefLong(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	// Sizes /////////////////////////////////////////////////////////////////////////

	public static int dp(float value) {
		// Rounds up, while px truncates: at density 1.5, a value of 3 gives 4.5, so dp returns 5
		// and px returns 4.
		return (int) Math.ceil(density * value);
	}

	public static int px(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	// Views /////////////////////////////////////////////////////////////////////////

	/** Gender 1 is male, any other female. */
	public static void setGender(TextView view, int gender) {
		view.setText(gender == 1 ? R.string.str_gender_male : R.string.str_gender_female);
	}

	public static void setGender(TextView view, JsonNode node) {
		// A missing gender field reads as 1 and shows male.
		setGender(view, getIntFieldValue(node, "gender", 1));
	}

	/** Phone type 1 is a mobile, any other a fixed phone. */
	public static void setPhoneType(TextView view, int type) {
		view.setText(type == 1 ? R.string.str_teltype_mobile : R.string.str_teltype_phone);
	}

	public static void setPhoneType(TextView view, JsonNode node) {
		// A missing type field reads as 1 and shows mobile.
		setPhoneType(view, getIntFieldValue(node, "type", 1));
	}

	/** Address type 0 is home, any other work. */
	public static void setAddrType(TextView view, int type) {
		view.setText(type == 0 ? R.string.str_addrtype_home : R.string.str_addrtype_work);
	}

	public static void setAddrType(TextView view, JsonNode node) {
		// A missing type field reads as 0 and shows home.
		setAddrType(view, getIntFieldValue(node, "type", 0));
	}

	/** Lets the field take at most the given number of digits after the decimal point. */
	public static void setEditTextDecimal(EditText edit, final int digits) {
		edit.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Rebuilds the text as it would read after the edit: dest before dstart, the typed
				// source, then dest after dend.
				String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
						+ dest.subSequence(dend, dest.length());
				int dot = result.indexOf('.');
				// Returning "" rejects the edit and null accepts it as typed; with digits 2,
				// typing 1 after "3.14" gives "3.141", three digits past the first dot, so it is
				// rejected.
				return dot >= 0 && result.length() - dot - 1 > digits ? "" : null;
			}
		} });
	}

	// Text checks ///////////////////////////////////////////////////////////////////

	public static boolean checkMobileNumber(String number) {
		// matches needs the whole string to fit: 11 digits, the first 1 and the second 3 to 9,
		// such as 13812345678.
		return number != null && number.matches("1[3-9]\\d{9}");
	}

	/** A Ledi id (or a phone number used as one) has 6 to 20 letters or digits. */
	public static boolean checkLediId(String id) {
		return id != null && id.matches("[A-Za-z0-9]{6,20}");
	}

	public static String getLastNumber(String number, int count) {
		// The number must not be null; a count at or above its length returns it whole.
		return number.length() > count ? number.substring(number.length() - count) : number;
	}

	/** Turns the escaped line breaks of a text from the server into real ones. */
	public static String replaceReturn(String text) {
		// The \r\n pair is replaced first; the other order would turn it into a literal \r
		// followed by a newline.
		return text == null ? "" : text.replace("\\r\\n", "\n").replace("\\n", "\n");
	}

	// Dates and times ///////////////////////////////////////////////////////////////

	private static Date parseTime(String time) {
		if (TextUtils.isEmpty(time)) {
			return null;
		}
		// Turning 'T' into a space lets a time such as "2015-03-02T10:20:30" match the patterns
		// below.
		String t = time.replace('T', ' ');
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy.MM.dd" };
		for (String pattern : patterns) {
			if (t.length() >= pattern.length()) {
				try {
					// Each pattern parses only a prefix of its own length, so trailing seconds or
					// zones are ignored; "2015-03-02 10:20" is too short for the first pattern and
					// is parsed by the second.
					return new SimpleDateFormat(pattern, Locale.CHINA).parse(t.substring(0, pattern.length()));
				} catch (ParseException e) {
					// try the next pattern
				}
			}
		}
		// No pattern fits, so format() turns this into "".
		return null;
	}

	private static String format(String time, String pattern) {
		Date date = parseTime(time);
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	public static String getTimeStr(String time) {
		return format(time, "yyyy-MM-dd HH:mm");
	}

	public static String getEnTimeStr(String time) {
		return format(time, "MM-dd HH:mm");
	}

	public static String getEnDateStr(String time) {
		return format(time, "yyyy-MM-dd");
	}

	public static String getEnClockStr(String time) {
		return format(time, "HH:mm");
	}

	public static String getStringDate(String time) {
		return format(time, "yyyy年MM月dd日");
	}

	/**
	 * Time relative to now: just now, minutes or hours ago; older times by format: 0 month and
	 * day, 1 date and clock, 2 month, day and clock.
	 */
	public static String timeCompare(String time, int format) {
		Date date = parseTime(time);
		if (date == null) {
			return "";
		}
		// Integer division truncates toward zero, so a time up to 59 seconds in the future still
		// counts as 0 minutes and "just now", while a later future time is negative and falls
		// through to the date pattern.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes >= 0 && minutes < 1) {
			return "刚刚";
		} else if (minutes >= 0 && minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes >= 0 && minutes < 24 * 60) {
			// Whole hours: 150 minutes gives 2.
			return minutes / 60 + "小时前";
		}
		// format 0 gives month and day, 1 gives full date and clock, and any other value gives
		// month, day and clock.
		String pattern = format == 0 ? "MM-dd" : format == 1 ? "yyyy-MM-dd HH:mm" : "MM-dd HH:mm";
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * The sign of a "yyyy-MM-dd" or "yyyy.MM.dd" date, as the character offset of its two-character
	 * name in "魔羯水瓶双鱼牡羊金牛双子巨蟹狮子处女天秤天蝎射手魔羯" (0 Capricorn ... 22 Sagittarius).
	 */
	public static int getConstellation(String date) {
		// Needs at least ten characters with the month at 5-6 and the day at 8-9; anything else
		// throws. parseTime is not used here.
		int month = Integer.parseInt(date.substring(5, 7));
		int day = Integer.parseInt(date.substring(8, 10));
		int[] firstDays = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
		// Before the month's first day the sign stays on the previous one: March 21 gives
		// firstDays[2] = 21, day not below it, sign 3, result 6 (Aries); December 25 gives sign
		// 12, which % 12 wraps to 0 (Capricorn).
		int sign = day < firstDays[month - 1] ? month - 1 : month;
		return sign % 12 * 2;
	}

	// Device ////////////////////////////////////////////////////////////////////////

	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (RuntimeException e) {
			// no permission or no phone: fall back to the device's id
		}
		// An empty id from the phone also falls back to the Android id.
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Never null: "" when neither source gives an id.
		return id == null ? "" : id;
	}

	public static boolean hasFrontFacingCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Checks every camera and returns false when there are none.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	public static String getVersion() {
		return "V" + Consts.version + "." + Consts.build;
	}

	// Files and pictures ////////////////////////////////////////////////////////////

	public static boolean isSDExists() {
		// Only a read-write mount counts; a read-only card reports a different state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String dir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), BASE_DIR + "/" + name);
		// The path is returned whatever mkdirs reports; mkdirs does nothing when the folder
		// already exists.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getEmotionPath() {
		// Both emotion paths end with "/" so callers can append a file name; the screenshot path
		// does not.
		return dir("emotion") + "/";
	}

	public static String getEmotionDownloadPath() {
		return dir("emotion/download") + "/";
	}

	public static String getCacheScreenShotPath() {
		return dir("screenshot");
	}

	public static File generatePicturePath() {
		// Milliseconds in the name keep two pictures taken in the same second apart.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());
		return new File(dir("pictures"), "IMG_" + name + ".jpg");
	}

	public static String getFileName(String path) {
		// With no slash, lastIndexOf is -1 and the whole path comes back; a trailing slash gives
		// "".
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/** Lets the gallery see a picture the app saved. */
	public static void addMediaToGallery(String path) {
		if (path == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		// Sent through the application instance, so callers need no Context.
		LediApplication.getInstance().sendBroadcast(intent);
	}

	/** Writes the picture at path into file as a JPEG of at most 1280 pixels a side and about 200 KB. */
	public static void compressBmpToFile(String path, File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight, without
		// loading pixels.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Halves until the longer side fits: 4000 by 3000 gives 2000 at sample 2, still over 1280,
		// then 1000 at sample 4.
		while (Math.max(options.outWidth, options.outHeight) / sample > 1280) {
			sample *= 2;
		}
		// Fresh options, so the second decode loads pixels; an unreadable file comes back null
		// here.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality steps 90, 80, ... down to 30 and stops there even if the JPEG is still over 200
		// KB.
		while (baos.size() > 200 * 1024 && quality > 30) {
			baos.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baos.toByteArray());
			fos.close();
		} catch (IOException e) {
			Log.e("CommonUtil", "compressBmpToFile", e);
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		// The source is opened first, so a missing source throws before the target is created or
		// truncated; an existing target is overwritten.
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** The whole file as text, or null when it can't be read. */
	public static String loadFile(Context context, String fileName) {
		try {
			InputStream in = new FileInputStream(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// Decodes the whole file with the charset named by Consts.UTF8.
			return out.toString(Consts.UTF8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean deleteDirectory(File dir) {
		// listFiles gives null for a plain file or an unreadable folder, and then only the final
		// delete runs.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		// Only this last delete's result is returned; failures inside are not reported, though
		// they leave the folder non-empty so this delete fails.
		return dir.delete();
	}
}
