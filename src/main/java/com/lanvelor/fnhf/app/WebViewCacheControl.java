/*
 * Serves WebView resource requests from a local disk cache, choosing which requests to cache by
 * host and by file extension. getCustomResponse returns a cached file when one exists; otherwise
 * it downloads the URL with HttpURLConnection, stores it if the response headers allow, and serves
 * the stored copy. Files live under the app cache directory, named by the MD5 of the URL. A
 * separate text file persists the content-type learned for each extension. init reads every
 * setting from string resources when the object is built. checkOrClearCache starts a background
 * task that deletes files unused for the configured number of days, and saveMainHost feeds the
 * fallback host list.
 */
package com.lanvelor.fnhf.app;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * WebView 文件缓存管理入口
 * 通过文件 format 和对应的 content-type 来做文件的本地缓存
 */
public class WebViewCacheControl {

    private static final String TAG = "fnwebcache";

    // http 时间格式
    private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    /**
     * Fixed US locale and GMT let English day and month names in HTTP dates parse whatever the
     * device locale is.
     */
    private static final Locale LOCALE_US = Locale.US;
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * Used to find getCacheDir() for cache files and for the content-type file.
     */
    private Context context;

    // 内存中缓存 每种文件 format 的 content-type
    private final HashMap<String,String> formatTypeCaches = new HashMap<>();
    /**
     * Consulted only when the fn_web_cache_host resource is empty, so hosts must be added here
     * before their requests can hit the cache.
     */
    private ArrayList<String> gameHost = new ArrayList<>(); // 游戏主域名，未配置 host 时用于缓存判断

    /**
     * Stays 0, which disables cleanup, when the resource is missing or not an integer.
     */
    private int cacheCleanDay = 0; // 检测缓存天数，用于删除缓存
    private boolean openFnWebCache = false; // 默认关闭，不使用 java 做 http 缓存
    /**
     * When false, checkFormatCache lets every extension through.
     */
    private boolean hasConfigFormat = false; // 是否配置了分类的缓存

    /**
     * Each entry carries a leading dot, so a resource value of "js|png" becomes ".js" and ".png",
     * matching what getUrlFormat returns.
     */
    private ArrayList<String> cacheFormats; // 需要缓存的 format
    private ArrayList<String> cacheHosts; // 需要缓存的 host
    /**
     * Each line of this file has the form "format:content-type" and is appended to once per newly
     * seen format.
     */
    private String formatTypeCachePath; // 每种文件 format 对应的 content-type 保存地址

    WebViewCacheControl(Context context) {
        init(context);
    }

    /**
     * 通过 url 判断是否进行本地缓存
     */
    public WebResourceResponse getCustomResponse(String host, String urlString) {
        long begin = System.currentTimeMillis();
        try {
            if (!openFnWebCache) {
                return null;
            }
            // 先判断 host 是否需要缓存
            if (!checkHostCache(host)) {
                return null;
            }
            // 通过文件 format 来判断是否需要使用本地缓存
            String format = getUrlFormat(urlString);
            if (TextUtils.isEmpty(format)) {
                return null;
            }
            // 检测 format 是否需要缓存
            if (!checkFormatCache(format)) {
                return null;
            }

            // Can be null for an extension whose content-type has not been recorded yet; on the
            // download path it is replaced by the server's header.
            String contentType = formatTypeCaches.get(format);
            String md5 = SsjjFNUtility.md5(urlString);
            // The first two hex characters pick a subdirectory, so an MD5 starting "a3" is stored
            // as fnwebcache/a3/<md5>, which spreads files over at most 256 directories.
            String md5Sub = md5.substring(0,2);

            File cacheFile = new File(context.getCacheDir()+"/fnwebcache/" + md5Sub, md5);
            File parentDir = cacheFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            if (cacheFile.exists()) {
                // Touching the modification time makes CacheCleanupTask measure the time since
                // last use rather than since download.
                cacheFile.setLastModified(System.currentTimeMillis());
                FileInputStream fileInputStream = new FileInputStream(cacheFile);
                WebResourceResponse webResourceResponse = new WebResourceResponse(contentType, "UTF-8", fileInputStream);
                LogUtil.i(TAG, "use cache, use time: " + (System.currentTimeMillis() - begin) + " cacheType: " + contentType + " url: " + urlString);
                return webResourceResponse;
            }

            // 获取文件
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 5000 ms, so a slow host delays the WebView by a bounded amount
            // before null sends it to the network itself.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int responseCode = connection.getResponseCode();
            // Only 200 responses are cached; any other code returns null and the WebView loads the
            // URL normally.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            contentType = connection.getContentType();
            String expires = connection.getHeaderField("Expires");
            String cacheControl = connection.getHeaderField("Cache-Control");
            // 如果可以缓存，保存到本地
            if (shouldCache(cacheControl, expires)) {
                // 下载到本地文件，先写临时文件，下载完整后再改名为缓存文件
                File tempFile = File.createTempFile(md5, ".tmp", parentDir);
                try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                    int length = 0;
                    byte[] buffer = new byte[32 * 1024];
                    while ((length = connection.getInputStream().read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                    fileOutputStream.close();
                    tempFile.renameTo(cacheFile);
                    LogUtil.i(TAG, "save cache, url: " + urlString);
                } catch (Throwable e) {
                    // Removes the partial temp file so no stale .tmp files pile up after a failed
                    // download.
                    tempFile.delete();
                    e.printStackTrace();
                }

                // 记录对应 format 的 content-type
                if (!formatTypeCaches.containsKey(format)) {
                    formatTypeCaches.put(format, contentType);
                    try (FileWriter fileWriter = new FileWriter(new File(formatTypeCachePath), true)) {
                        fileWriter.write(format + ":" + contentType + "\n");
                        LogUtil.i(TAG, "save format: " + format + "  type: " + contentType);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            connection.disconnect();
            // When shouldCache returned false or the download broke off, no cache file was
            // written. Opening it then throws, and the outer catch returns null, so WebView loads
            // the URL itself.
            FileInputStream fileInputStream = new FileInputStream(cacheFile);
            WebResourceResponse webResourceResponse = new WebResourceResponse(contentType, "UTF-8", fileInputStream);
            LogUtil.i(TAG, "http use time:" + (System.currentTimeMillis() - begin) + " url: " + urlString);
            return webResourceResponse;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * clearConfig runs before loadFormatTypeCaches so the map holds only persisted entries plus
     * the .js default.
     */
    private void init(Context context) {
        clearConfig();
        this.context = context;
        loadFormatTypeCaches(context); // 读取保存的 format 到 content-type 的映射
        try {
            // openFnWebCache is assigned before parseInt can throw, so a non-numeric clean-time
            // value leaves the cache switch in effect.
            openFnWebCache = Boolean.parseBoolean(getString(context, "fn_web_cache_open", "false"));
            cacheCleanDay = Integer.parseInt(getString(context, "fn_web_cache_clean_time", "0"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 初始化需要缓存的 host
        initHostConfig(context);

        // 初始化需要缓存的文件格式
        cacheFormats = parseStringConfig(context, "fn_web_cache_format", ".");
        hasConfigFormat = cacheFormats.size() > 0;

        LogUtil.i(TAG, "fn web cache init succ, openFnWebCache: " + openFnWebCache + " hasConfigFormat: " + hasConfigFormat + " hasConfigHost:" + (cacheHosts.size() > 0) + " cacheCleanDay:" + cacheCleanDay);
    }

    private void clearConfig() {
        formatTypeCaches.clear();
    }

    /**
     * 初始化需要缓存的 host（应用可以配置需要缓存的 host）
     */
    private void initHostConfig(Context context) {
        cacheHosts = parseStringConfig(context,"fn_web_cache_host", "");
    }

    private boolean checkFormatCache(String format) {
        if (hasConfigFormat) {
            return cacheFormats.contains(format);
        }
        return true;
    }

    /**
     * 检测当前 host 是否需要进行 http 缓存
     */
    private boolean checkHostCache(String host) {
        // A null or empty host is never cached.
        if (!TextUtils.isEmpty(host)) {
            // 配置了 host 时使用配置
            if (cacheHosts.size() > 0) {
                return cacheHosts.contains(host);
            } else { // 否则使用游戏主域名
                return gameHost.contains(host);
            }
        }
        return false;
    }

    /**
     * Takes the text after the last dot of the last path segment: "/a/app.min.js" gives
     * "/app.min.js", whose last dot is at index 8, giving ".js". A URL containing "?" always
     * yields "", so URLs with a query are never cached.
     */
    private String getUrlFormat(String url) {
        if (!url.contains("?")) {
            String format = url.substring(url.lastIndexOf("/"));
            int index = format.lastIndexOf(".");
            // Index 0 is the leading "/", so index > 0 means the segment itself has a dot.
            if (index > 0) {
                format = format.substring(index);
                return format;
            }
        }
        return "";
    }

    /**
     * Looks up a string resource by name at run time, so a missing resource returns defaultValue
     * instead of failing; found values are trimmed.
     */
    private String getString(Context context, String key, String defaultValue) {
        try {
            int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (resId > 0) {
                return context.getResources().getString(resId).trim();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Splits on "|" and prefixes each item; a missing or empty resource gives an empty list, which
     * the callers treat as "not configured".
     */
    private ArrayList<String> parseStringConfig(Context context, String key, String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            prefix = "";
        }
        ArrayList<String> arrayList = new ArrayList<>();
        String config = getString(context, key, "");
        if (!TextUtils.isEmpty(config)) {
            String[] split = config.split("\\|");
            for (String item : split) {
                arrayList.add(prefix + item);
            }
        }
        return arrayList;
    }

    private void loadFormatTypeCaches(Context context) {
        // On first run this file does not exist; the read throws, the exception is caught, and the
        // map still receives the .js default.
        formatTypeCachePath = context.getCacheDir() + "/fnwebcache_format_caches";
        File file = new File(formatTypeCachePath);
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The limit of 2 keeps everything after the first colon as the content-type.
                String[] split = line.split(":", 2);
                if (split.length == 2) {
                    formatTypeCaches.put(split[0], split[1]);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 添加默认的 format 类型
        formatTypeCaches.put(".js", "application/javascript; charset=utf-8");
    }

    /**
     * 检测是否进行 http 缓存
     */
    private boolean shouldCache(String cacheControl, String expires) {
        // Cache-Control takes precedence: when it is present, Expires is ignored. The check is a
        // substring match, so "no-cache" anywhere in the header blocks caching.
        if (cacheControl != null) {
            return !cacheControl.contains("no-store") && !cacheControl.contains("no-cache");
        }
        // An Expires date in the past returns false; an unparseable one falls through to true, as
        // does a response with neither header.
        if (expires != null) {
            try {
                Date expiredDate = parse(expires);
                return expiredDate.getTime() > System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 将 http 时间格式转换为时间
     */
    public static Date parse(String dateString) throws ParseException {
        // A new formatter on each call avoids sharing one SimpleDateFormat, which is not
        // thread-safe, between callers.
        SimpleDateFormat sdf = new SimpleDateFormat(HTTP_DATE_FORMAT, LOCALE_US);
        sdf.setTimeZone(GMT);
        return sdf.parse(dateString);
    }

    /**
     * 检测缓存是否过期，过期清理缓存
     */
    public void checkOrClearCache() {
        // Cleanup runs only when fn_web_cache_clean_time configured a positive day count.
        if (cacheCleanDay > 0) {
            // 清理缓存
            new CacheCleanupTask(context, cacheCleanDay).execute();
        }
    }

    /**
     * 保存游戏主域名，用于 http 缓存判断
     * @param isMain 是否是 main 标签
     * @param host 域名
     */
    public void saveMainHost(boolean isMain, String host) {
        // 如果是 sdk 中的 host 就不保存
        if (isMain) {
            // Two fixed SDK hosts are skipped; other hosts are appended without a duplicate check.
            if (!host.equals("fnsdk.4399sy.com") && !host.equals("fnsdk.aiysm.com")) {
                gameHost.add(host);
                LogUtil.i(TAG, "add Game main host: " + host);
            }
        }
    }

    /**
     * 删除文件缓存 AsyncTask
     */
    private static class CacheCleanupTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private int day;

        public CacheCleanupTask(Context context, int day) {
            // The application context outlives any activity, so the background task does not hold
            // a shorter-lived one.
            this.context = context.getApplicationContext();
            this.day = day;
        }

        /**
         * Collects regular files recursively; a missing path or a non-directory gives an empty
         * list, and a null listFiles result adds nothing.
         */
        private List<File> getAllFiles(File dirPath) {
            List<File> fileList = new ArrayList<>();
            if (!dirPath.exists()) {
                return fileList;
            }
            if (!dirPath.isDirectory()) {
                return fileList;
            }
            File[] listFiles = dirPath.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    if (f.isFile()) {
                        fileList.add(f);
                    } else if (f.isDirectory()) {
                        fileList.addAll(getAllFiles(f));
                    }
                }
            }
            return fileList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (day > 0) {
                String fdir = context.getCacheDir()+"/fnwebcache";
                List<File> allFiles = getAllFiles(new File(fdir));
                if (allFiles != null) {
                    int deleteCount = 0;
                    long now = System.currentTimeMillis();
                    // For day = 3 this is 259,200,000 ms; a file whose last use is older than that
                    // is deleted.
                    long time  = TimeUnit.DAYS.toMillis(day);
                    for (File file : allFiles) {
                        // 超过设定天数未使用的文件删除
                        if (now - file.lastModified() > time) {
                            // Only files are removed; the two-character subdirectories stay in
                            // place even when empty.
                            file.delete();
                            deleteCount++;
                        }
                    }
                    LogUtil.i(TAG, "check or delete cache, has delete file count: " + deleteCount);
                }
            }
            return null;
        }
    }
}
