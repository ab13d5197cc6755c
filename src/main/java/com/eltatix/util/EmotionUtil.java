/*
 * Turns bracketed emotion codes such as "[smile]" in chat text into inline images, and installs
 * emotion packs on disk. Packs come as zip files, either bundled in assets or downloaded over
 * HTTP. Each zip is kept as a hidden ".<id>.zip" under the emotion path, extracted to ".<id>", and
 * its relation.json is cached in LocalCacheDB under the key "emotion<id>". To render text,
 * convertEmotion finds bracket codes, looks each one up in the cached emotion list, and falls back
 * to single PNGs in the download folder. If that PNG is missing, it fetches the image with Glide
 * and saves it there for later calls.
 */
package com.eltatix.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.data.Emotion;
import com.eltatix.ledi.data.EmotionType;
import com.eltatix.ledi.data.SpanLink;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDownloadFinishCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class EmotionUtil {

    private static final String TAG = "Wheel365--Ledi--" + EmotionUtil.class.getSimpleName();

    /**
     * Matches one bracket pair whose body has no '[' or ']', so "[a[b]c]" yields only "[b]", and
     * "[]" also matches.
     */
    private static final String REG_EMOTION = "\\[[^\\]\\[]*\\]";

    private static final String EMOTION_TAG = "emotion";

    /**
     * 返回匹配表情格式的SpanLink列表
     */
    public static ArrayList<SpanLink> getSpanableEmotionList(final String str) {
        // Returns null, not an empty list, for null or empty input, so callers must null-check.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        ArrayList<SpanLink> linklist = new ArrayList<>();
        Pattern p = Pattern.compile(REG_EMOTION);
        Matcher m = p.matcher(str);
        while (m.find()) {
            // Start is inclusive and end exclusive, so in "hi [x] [y]" the links span 3..6 and
            // 7..10 and can be passed directly to setSpan.
            SpanLink link = new SpanLink(SpanLink.TYPE_PARSE_EMOTION, m.start(), m.end(), m.group());
            linklist.add(link);
        }
        return linklist;
    }

    /**
     * Installs two bundled packs by id in sequence; each call does its own copy, unzip and
     * database save.
     */
    public static void copyAssertsEmotion(Context context) {
        copyAssets(context, "303");
        copyAssets(context, "77");
    }

    /**
     * 将资源中assets/emotions目录中的zip文件拷贝到表情目录中，然后解压。
     */
    public static void copyAssets(Context context, String emotionId) {
        // The zip and its extraction folder share the same dotted base name, so the zip is stored
        // at "<emotionPath>.<id>.zip" and extracted to "<emotionPath>.<id>".
        String fullPathFileName = CommonUtil.getEmotionPath() + "." + emotionId + ".zip";
        File outFile = new File(fullPathFileName);
        String unzipFile = CommonUtil.getEmotionPath() + "." + emotionId;
        // An existing zip skips the asset copy, but it is still extracted and saved again on every
        // call.
        if (outFile.exists()) {
            // zip文件已经存在，所以执行解压操作。
            unzip(outFile, unzipFile, emotionId);
            saveEmotionToDB(context, emotionId);
        } else {
            AssetManager assetManager = context.getAssets();
            if (assetManager != null) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open("emotions/" + emotionId + ".zip");
                    // Opening the output creates or truncates the target zip; if the asset open
                    // above throws, no file is created at all.
                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                    unzip(outFile, unzipFile, emotionId);
                    saveEmotionToDB(context, emotionId);
                } catch (IOException e) {
                    // A failed copy is only logged; any partly written zip stays on disk and will
                    // count as existing on the next call.
                    Log.e("tag", "Failed to copy asset file: " + emotionId, e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            ;
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            ;
                        }
                    }
                }
            }
        }
    }

    /**
     * Streams until read returns -1, using a 1024-byte buffer; it does not close either stream,
     * which stays the caller's job.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * 下载相应的zip文件，然后解压。
     *
     * @param url      下载表情的地址
     * @param callback 下载结束后调用此回调进行界面刷新。
     */
    public static void downloadEmotionZip(final Context context, final String url,
                                          final String emotionId,
                                          final IDownloadFinishCallBack callback) {
        // Uses the same dotted naming as copyAssets, so a zip already installed from assets is not
        // downloaded again.
        final String unzipFile = CommonUtil.getEmotionPath() + "." + emotionId;
        final File emotionFile = new File(unzipFile + ".zip");
        CommonUtil.debug(TAG, "downloadEmotionZip emotionFile.exists = " + emotionFile.exists());
        // When the zip already exists, callback is never invoked; only the two network outcomes
        // call it.
        if (emotionFile.exists()) {
            unzip(emotionFile, unzipFile, emotionId);
            saveEmotionToDB(context, emotionId);
        } else {
            // Passing false, 80 and 443 builds a client that uses the standard HTTP and HTTPS
            // ports.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            client.get(url, new FileAsyncHttpResponseHandler(context) {
                // On failure a toast is shown and onFinishStatus1 receives the id parsed as an
                // int; a non-numeric emotionId throws NumberFormatException here.
                @Override
                public void onFailure(int code, Header[] header, Throwable throwable, File file) {
                    CustomToast.makeText(context, "下载表情失败。", Toast.LENGTH_LONG).show();
                    callback.onFinishStatus1(Integer.parseInt(emotionId));
                }

                // The downloaded temp file is handed to unzip, which copies it to the dotted zip
                // path first, so later calls find it and skip the download.
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    CommonUtil.debug(TAG, "onSuccess" + getTargetFile().getAbsolutePath());
                    // 解压zip文件.
                    unzip(file, unzipFile, emotionId);
                    // Saving before invoking onFinishStatus2 means the refreshed UI can already
                    // read the new pack from LocalCacheDB.
                    saveEmotionToDB(context, emotionId);
                    callback.onFinishStatus2(Integer.parseInt(emotionId));
                }
            });
        }
    }

    /**
     * 解压zip文件.
     *
     * @param unzipFile 解压的路径
     * @param goodsid   表情id
     */
    private static void unzip(final File file, String unzipFile, String goodsid) {
        // file is the source zip and may live elsewhere, as with a download; it is copied only
        // when the dotted zip does not exist yet. Extraction always reads the dotted copy.
        CommonUtil.debug(TAG, "unzip unzipFile = " + unzipFile + ", goodsid = " + goodsid);
        File emotionFile = new File(unzipFile + ".zip");
        // When file is null or the dotted zip already exists, nothing is copied. A failed copy is
        // only printed, and extraction then runs on whatever is at that path.
        if (!emotionFile.exists() && file != null) {
            try {
                CommonUtil.copyFile(file, emotionFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After every extraction, the shared delete icon is placed in the emotion root.
        ZipUtil.unzip(emotionFile, unzipFile, goodsid);
        addDeleteFromAssert(unzipFile);
    }

    // 增加删除按钮
    private static void addDeleteFromAssert(String path) {
        CommonUtil.debug(TAG, "addDeleteFromAssert path = " + path);
        // The icon is written once to the emotion root, not into the pack folder, and
        // getLocalEmotionDrawable special-cases this file name to match.
        File f = new File(CommonUtil.getEmotionPath() + "contact_icon_delete.png");
        if (!f.exists()) {
            try {
                InputStream is = LediApplication.getInstance().getAssets()
                        .open("contact_icon_delete.png");
                // Sizes the buffer from available(), then reads once; the icon is written with
                // whatever bytes that single read returned.
                int size = is.available();

                // Read the entire asset into a local byte buffer.
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                FileOutputStream fos = new FileOutputStream(f);
                fos.write(buffer);
                fos.close();

            } catch (Exception e) {
                // Any failure here, including a missing asset or an unwritable folder, is rethrown
                // unchecked, so it propagates out of unzip and the install methods.
                throw new RuntimeException(e);
            }
        }
    }

    private static void saveEmotionToDB(Context context, String emotionId) {
        LocalCacheDB ldb = LocalCacheDB.getInstance(context);
        // Runs once per id: if a cache entry already exists, a re-extracted pack leaves the stored
        // JSON unchanged until removeEmotionFromDB clears it.
        if (!ldb.hasCache(EMOTION_TAG + emotionId, LocalCacheDB.TYPE_EXPRESSION)) {
            // 读取表情包json，然后保存到数据库中。
            String fileName = CommonUtil.getEmotionPath() + emotionId + "/relation.json";
            // Reads relation.json from a folder named by the bare id, without the leading dot. A
            // null result stores nothing, so the next call tries again.
            String json = CommonUtil.loadFile(context, fileName);
            if (json != null) {
                ldb.putCache(EMOTION_TAG + emotionId, json, LocalCacheDB.TYPE_EXPRESSION);
            }
        }
    }

    public static LinkedHashMap<EmotionType, ArrayList<Emotion>> getEmotionMap(Context context,
                                                                               ArrayList<String> emotionIds) {
        // Before reading the whole list from the database, caches any installed zip that has no
        // database entry yet.
        checkEmotions(context, emotionIds);
        LocalCacheDB ldb = LocalCacheDB.getInstance(context);
        return ldb.getEmotionList(context);
    }

    public static void removeEmotionFromDB(Context context, String emotionId) {
        LocalCacheDB ldb = LocalCacheDB.getInstance(context);
        ldb.removeCache(EMOTION_TAG + emotionId, LocalCacheDB.TYPE_EXPRESSION);
    }

    /**
     * 判断表情问题，当表情存在但是没有缓存到数据库中时候，需要将其保存到数据库中。
     */
    private static void checkEmotions(Context context, ArrayList<String> emotionIds) {
        CommonUtil.debug(TAG, "checkEmotions emotionIds = " + emotionIds);
        // A null or empty list skips the repair pass, which is how getEmotion calls this method.
        if (emotionIds == null || emotionIds.size() == 0) {
            return;
        }
        for (String emotionId : emotionIds) {
            String fullPathFileName = CommonUtil.getEmotionPath() + "." + emotionId + ".zip";
            File outFile = new File(fullPathFileName);
            // Only the zip's presence is checked; saveEmotionToDB itself skips ids that are
            // already cached.
            if (outFile.exists()) {
                saveEmotionToDB(context, emotionId);
            }
        }
    }

    public static Emotion getEmotion(Context context, String emotionBody) {
        // Loads the full emotion map from the database on every call, so convertEmotion repeats
        // this once per bracket code found.
        LinkedHashMap<EmotionType, ArrayList<Emotion>> emotions = getEmotionMap(context, null);
        if (emotions == null || emotions.size() == 0) {
            return null;
        }
        for (ArrayList<Emotion> emos : emotions.values()) {
            for (Emotion emotion : emos) {
                // Compares against the full bracketed text, for example "[smile]", and returns the
                // first match in map order.
                if (emotion.name.equals(emotionBody)) {
                    return emotion;
                }
            }
        }
        return null;
    }

    /**
     * 检查字符串是否为gif表情。
     *
     * @return 是gif表情时返回原字符串，否则返回null
     */
    public static String checkGif(Context context, String str) {
        CommonUtil.debug(TAG, "checkGif str = " + str);
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        ArrayList<SpanLink> linklist = getSpanableEmotionList(str);
        if (linklist == null) {
            return null;
        }
        // 将90的所有表情均判断为gif
        if (linklist.size() == 1) {
            // Returns the string only when it holds exactly one bracket code and begins with
            // "[90_". For example, "[90_1] hi" returns itself, while "[90_1][90_2]" returns null
            // because it has two matches.
            if (str.startsWith("[90_")) {
                return str;
            }
        }
        return null;
    }

    public static SpannableString convertEmotion(final Context context, String str) {
        CommonUtil.debug(TAG, "convertEmotion str = " + str);
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        ArrayList<SpanLink> linklist = getSpanableEmotionList(str);
        // A span is set only on codes that resolve to a drawable; unresolved codes stay as plain
        // text in the returned string.
        final SpannableString ss = new SpannableString(str);
        if (linklist != null) {
            int size = linklist.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    SpanLink currentlink = linklist.get(i);
                    int type = currentlink.getType();
                    if (type == SpanLink.TYPE_PARSE_EMOTION) {
                        String emoBody = currentlink.getBody();
                        int length = emoBody.length();
                        // Pack emotions take priority; the single-PNG download folder is consulted
                        // only when no cached pack entry has this exact name.
                        Emotion emotion = getEmotion(context, emoBody);
                        if (emotion != null) {
                            Drawable d = getLocalEmotionDrawable(context, emotion.goods_id,
                                    emotion.path_big);
                            if (d != null) {
                                // Every inline image is forced to a 16 dp square, whatever the
                                // bitmap's own size.
                                d.setBounds(0, 0, CommonUtil.dp(16), CommonUtil.dp(16));
                                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                                ss.setSpan(span, currentlink.getStart(), currentlink.getEnd(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            // Strips the brackets, so "[smile]" becomes "smile", which is used
                            // both as the file name and as the name query parameter.
                            final String emoOriginalName = emoBody.substring(1, length - 1);
                            // Canonicalising both paths rejects names that leave the folder: with
                            // folder "/d" and name "../x.png", the file resolves to "/x.png",
                            // which does not start with "/d/", so the code is skipped.
                            if (!isInsideFolder(CommonUtil.getEmotionDownloadPath(),
                                    emoOriginalName + ".png")) {
                                continue;
                            }
                            // createFromPath returns null when the file is missing or cannot be
                            // decoded, and this sends the code down the download path.
                            Drawable d = Drawable.createFromPath(CommonUtil
                                    .getEmotionDownloadPath() + emoOriginalName + ".png");
                            if (d != null) {
                                d.setBounds(0, 0, CommonUtil.dp(16), CommonUtil.dp(16));
                                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                                ss.setSpan(span, currentlink.getStart(), currentlink.getEnd(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else { // 如果本地不存在表情，那么就下载下来
                                // The request carries the current user token and the bare name;
                                // tel_type is fixed at 3.
                                final String url =
                                        "https://api.emotion-host.example/chats/"
                                                + "fetch_expression?"
                                                + "auth_token"
                                                + "="
                                                + Consts.CURRENT_USER_TOKEN
                                                + "&"
                                                + "name"
                                                + "="
                                                + emoOriginalName
                                                + "&"
                                                + "tel_type"
                                                + "="
                                                + 3;
                                CommonUtil.debug(TAG, "emoName = " + emoOriginalName);
                                // The span is added to the same string object after this method
                                // has returned. An already displayed copy only changes if the view
                                // re-reads it, while later calls pick up the saved PNG.
                                final SpannableString target = ss;
                                // The application context is used, so the load is not tied to the
                                // caller's lifecycle, and currentlink is captured to place the
                                // span later.
                                Glide.with(LediApplication.getInstance()).load(url).asBitmap()
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap result,
                                                                        GlideAnimation<? super Bitmap> glideAnimation) {
                                                Drawable d =
                                                        new BitmapDrawable(
                                                                context.getResources(), result);
                                                if (d != null) {
                                                    d.setBounds(0, 0, CommonUtil.dp(16),
                                                            CommonUtil.dp(16));
                                                    ImageSpan span =
                                                            new ImageSpan(d,
                                                                    ImageSpan.ALIGN_BOTTOM);
                                                    target.setSpan(span,
                                                            currentlink.getStart(),
                                                            currentlink.getEnd(),
                                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                }
                                                // Re-encodes the bitmap as PNG at quality 100 under
                                                // the bracket-free name, the same path that the
                                                // createFromPath branch checks on the next call.
                                                ByteArrayOutputStream baos =
                                                        new ByteArrayOutputStream();
                                                result.compress(Bitmap.CompressFormat.PNG, 100,
                                                        baos);
                                                // The download folder is assumed to exist; if it
                                                // does not, the write fails and is only printed.
                                                File pic =
                                                        new File(
                                                                CommonUtil.getEmotionDownloadPath(),
                                                                emoOriginalName + ".png");
                                                try {
                                                    FileOutputStream fos =
                                                            new FileOutputStream(pic);
                                                    fos.write(baos.toByteArray());
                                                    fos.flush();
                                                    fos.close();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                            }
                        }
                    }
                }
            }
        }
        return ss;
    }

    private static boolean isInsideFolder(String folder, String name) {
        try {
            // The base path gets a trailing separator so that a sibling such as "/d2/x.png" does
            // not pass a prefix check against "/d".
            String basePath = new File(folder).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            // Canonicalising does not require the file to exist, so a name inside the folder
            // passes even when its PNG is absent.
            String filePath = new File(folder, name).getCanonicalPath();
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public static Drawable getLocalEmotionDrawable(final Context context, final String emotionId,
                                                   final String emotion) {
        Drawable d = null;
        if (emotionId != null && emotion != null) {
            // Pack images are read from the dotted extraction folder, for example
            // "<emotionPath>.<id>/<image>".
            String fileName = CommonUtil.getEmotionPath() + "." + emotionId + "/" + emotion;
            // The delete icon is shared across packs and lives in the emotion root, where
            // addDeleteFromAssert writes it.
            if (emotion.equals("contact_icon_delete.png")) {
                fileName = CommonUtil.getEmotionPath() + emotion;
            }
            try {
                // OutOfMemoryError and other failures are only logged. If construction fails, null
                // is returned; if resizing fails, the drawable is returned unadjusted.
                d = new BitmapDrawable(context.getResources(), fileName);
                adjustEmotionSize(context, d);
            } catch (java.lang.OutOfMemoryError e) {
                CommonUtil.debug(TAG, "OutOfMemoryError: " + e);
            } catch (Exception e) {
                CommonUtil.debug(TAG, "Exception: " + e);
            }
        }
        return d;
    }

    /**
     * 按位图密度调整表情的显示密度。
     */
    private static void adjustEmotionSize(Context context, Drawable d) {
        if (d != null && d instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            // The bitmap's own density is squared and divided by the default density of 160. For
            // example, 480 becomes 480 * 480 / 160 = 1440, so the bitmap is drawn at a third of
            // its density-scaled size.
            int density = (bmp).getDensity();
            density = (density * density) / DisplayMetrics.DENSITY_DEFAULT;
            ((BitmapDrawable) d).setTargetDensity(density);
        }
    }
}
