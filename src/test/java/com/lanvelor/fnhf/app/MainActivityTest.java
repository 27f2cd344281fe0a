/*
 * Drives MainActivity and WebViewCacheControl under Robolectric against a local HTTP server that
 * counts requests per path, so each test can tell a network fetch from an answer read off disk.
 * Cached files are looked up where the tests expect them: under fnwebcache in the app cache
 * directory, in a folder named by the first two hex digits of the URL's MD5, with the full MD5 as
 * the file name. Settings come from string resources, which withSetting overrides one key at a
 * time. AsyncTask work is made to run on the calling thread, so background steps finish inside
 * each call.
 */
package com.lanvelor.fnhf.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fake resource id: the patched Resources returns it for the overridden key and answers it
     * with the chosen string, while every other id goes to the real resources.
     */
    private static final int SETTING_ID = 0x7f7f0001;

    /**
     * Request count per path, updated on the server thread and read on the test thread, hence a
     * concurrent map; an absent key means the path was never requested.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private int port;
    private File cacheDir;

    @Before
    public void setUp() throws IOException {
        // /missing.* answers 404; /no-cache.* and /no-store.* send that Cache-Control;
        // /expired.* and /fresh.* send a past or a future Expires; /cut.* breaks off midway through the body.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers with its own text as body and an image/png type, so a returned body
        // shows which URL was served.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            if (path.startsWith("/no-")) {
                // For /no-cache.png, substring(1, indexOf('.')) gives no-cache as the header
                // value.
                exchange.getResponseHeaders().set("Cache-Control", path.substring(1, path.indexOf('.')));
            }
            if (path.startsWith("/expired") || path.startsWith("/fresh")) {
                exchange.getResponseHeaders().set("Expires",
                        path.startsWith("/expired") ? "Thu, 01 Jan 1970 00:00:00 GMT" : "Fri, 01 Jan 2100 00:00:00 GMT");
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            byte[] body = path.getBytes(UTF_8);
            if (path.startsWith("/cut")) {
                // Length 0 selects chunked encoding, so no size is declared and the exception ends
                // the exchange before the closing chunk, leaving the client a truncated stream.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                throw new IOException("connection cut");
            }
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port, read back here to build URLs.
        port = server.getAddress().getPort();
        cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // Runs each AsyncTask directly on the calling thread, so the cleaning and caching work
        // finishes before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stops at once so the next test's server does not wait on this one.
        server.stop(0);
    }

    @Test
    public void cachesGameFilesOnceAndAnswersFromDisk() throws IOException {
        // The page host decides what may be cached, so the page sits on the same host and port as
        // its resources.
        WebView webView = start("http://127.0.0.1:" + port + "/index.html");
        assertEquals("http://127.0.0.1:" + port + "/index.html", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = "http://127.0.0.1:" + port + "/img/logo.png";

        assertEquals("/img/logo.png", body(client.shouldInterceptRequest(webView, url)));
        assertTrue(cachedFileOf(url).isFile());
        // The second request must come from disk: the hit count stays at one.
        assertEquals("/img/logo.png", body(client.shouldInterceptRequest(webView, url)));
        assertEquals(1, (int) hits.get("/img/logo.png"));

        // The tests expect a side file holding one extension:type line per cached format; a fresh
        // WebViewCacheControl reads it, so a disk answer keeps image/png without any network hit.
        String formats = new String(Files.readAllBytes(new File(cacheDir, "fnwebcache_format_caches").toPath()), UTF_8);
        assertEquals(".png:image/png\n", formats);
        WebViewCacheControl next = new WebViewCacheControl(RuntimeEnvironment.getApplication());
        next.saveMainHost(true, "127.0.0.1");
        assertEquals("image/png", next.getCustomResponse("127.0.0.1", url).getMimeType());
        assertEquals(1, (int) hits.get("/img/logo.png"));
    }

    @Test
    public void cachesOnlyThePageHost() throws IOException {
        WebView webView = start("http://localhost:" + port + "/index.html");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertEquals("/a.png", body(client.shouldInterceptRequest(webView, "http://localhost:" + port + "/a.png")));
        // The same server under another host name is not the page host, so the control neither
        // answers nor fetches it.
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1:" + port + "/b.png"));
        assertNull(hits.get("/b.png"));
    }

    @Test
    public void startDeletesFilesUnusedForTheSetDays() throws IOException {
        // Files unused for 8 and 6 days bracket the default clean time: starting the activity must
        // delete the older one and keep the newer one.
        File old = cacheFile("ab/old", 8);
        File recent = cacheFile("cd/recent", 6);

        start("http://127.0.0.1:" + port + "/index.html");

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void nothingIsCachedForQueriesUnlistedFormatsFailuresOrUncacheableAnswers() {
        WebViewCacheControl control = new WebViewCacheControl(RuntimeEnvironment.getApplication());
        control.saveMainHost(true, "127.0.0.1");

        // A query string or a .gif extension is refused before any request is made.
        assertNull(control.getCustomResponse("127.0.0.1", "http://127.0.0.1:" + port + "/q.png?v=1"));
        assertNull(control.getCustomResponse("127.0.0.1", "http://127.0.0.1:" + port + "/page.gif"));
        assertNull(hits.get("/q.png"));
        assertNull(hits.get("/page.gif"));
        // These four paths are fetched exactly once but leave no file and return null, covering a
        // 404, no-cache, no-store and a body cut off midway.
        for (String path : new String[] {"/missing.png", "/no-cache.png", "/no-store.png", "/cut.png"}) {
            String url = "http://127.0.0.1:" + port + path;
            assertNull(path, control.getCustomResponse("127.0.0.1", url));
            assertEquals(path, 1, (int) hits.get(path));
            assertFalse(path, cachedFileOf(url).exists());
        }
    }

    @Test
    public void expiresDecidesWhenNoCacheControlIsSent() throws Exception {
        // parse must read the HTTP-date form of Expires as GMT, so the past date maps to time 0.
        assertEquals(0, WebViewCacheControl.parse("Thu, 01 Jan 1970 00:00:00 GMT").getTime());
        WebViewCacheControl control = new WebViewCacheControl(RuntimeEnvironment.getApplication());
        control.saveMainHost(true, "127.0.0.1");
        String expired = "http://127.0.0.1:" + port + "/expired.png";
        String fresh = "http://127.0.0.1:" + port + "/fresh.png";

        // No Cache-Control is sent for these paths, so Expires alone decides: a past date blocks
        // caching, a future one allows it.
        assertNull(control.getCustomResponse("127.0.0.1", expired));
        assertFalse(cachedFileOf(expired).exists());
        assertEquals("/fresh.png", body(control.getCustomResponse("127.0.0.1", fresh)));
        assertTrue(cachedFileOf(fresh).isFile());
    }

    @Test
    public void settingsSwitchCachingOffOrOpenItToEveryFormat() {
        // An open flag of false stops all fetching; an empty format list lets any extension
        // through, including the .gif the default list refuses.
        WebViewCacheControl off = new WebViewCacheControl(withSetting("fn_web_cache_open", "false"));
        off.saveMainHost(true, "127.0.0.1");
        assertNull(off.getCustomResponse("127.0.0.1", "http://127.0.0.1:" + port + "/a.png"));
        assertNull(hits.get("/a.png"));

        WebViewCacheControl anyFormat = new WebViewCacheControl(withSetting("fn_web_cache_format", ""));
        anyFormat.saveMainHost(true, "127.0.0.1");
        assertNotNull(anyFormat.getCustomResponse("127.0.0.1", "http://127.0.0.1:" + port + "/page.gif"));
    }

    @Test
    public void hostsComeFromMainTagsOrFromTheSetting() {
        String url = "http://127.0.0.1:" + port + "/a.png";
        WebViewCacheControl control = new WebViewCacheControl(RuntimeEnvironment.getApplication());
        // None of these hosts may be answered: the first two are saved with true yet still
        // refused, the third is saved with false, and the empty host matches nothing.
        control.saveMainHost(true, "fnsdk.4399sy.com");
        control.saveMainHost(true, "fnsdk.aiysm.com");
        control.saveMainHost(false, "game.example");
        for (String host : new String[] {"fnsdk.4399sy.com", "fnsdk.aiysm.com", "game.example", ""}) {
            assertNull(host, control.getCustomResponse(host, url));
        }
        assertNull(hits.get("/a.png"));

        // A host list split on | takes the place of the page host: the saved main host is now
        // refused, while a listed host is fetched and cached even though the URL points elsewhere.
        WebViewCacheControl configured = new WebViewCacheControl(withSetting("fn_web_cache_host", "cdn.example|res.example"));
        configured.saveMainHost(true, "game.example");
        assertNull(configured.getCustomResponse("game.example", url));
        assertNull(hits.get("/a.png"));
        assertNotNull(configured.getCustomResponse("res.example", url));
    }

    @Test
    public void cleanTimeOfZeroOrNotANumberDeletesNothing() throws IOException {
        // A clean time of 0 or a non-number must delete nothing, even a file unused for 400 days.
        File old = cacheFile("ab/old", 400);
        new WebViewCacheControl(withSetting("fn_web_cache_clean_time", "0")).checkOrClearCache();
        new WebViewCacheControl(withSetting("fn_web_cache_clean_time", "seven")).checkOrClearCache();
        assertTrue(old.exists());
    }

    /**
     * Builds MainActivity from a VIEW Intent carrying the page and runs setup so onCreate has
     * finished; the WebView is the only child of the content frame.
     */
    private WebView start(String page) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Writes a file in the cache folder and backdates its last-modified time by the given number
     * of days, the age the cleaner is expected to judge by.
     */
    private File cacheFile(String name, int daysUnused) throws IOException {
        File file = new File(cacheDir, "fnwebcache/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes(UTF_8));
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysUnused));
        return file;
    }

    /**
     * Mirrors the expected layout: a hash starting with ab is stored at fnwebcache/ab/ followed by
     * the full hash.
     */
    private File cachedFileOf(String url) {
        String md5 = SsjjFNUtility.md5(url);
        return new File(cacheDir, "fnwebcache/" + md5.substring(0, 2) + "/" + md5);
    }

    /**
     * Reads the whole response stream; a null response throws NullPointerException and fails the
     * test.
     */
    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), UTF_8);
    }

    /** The application, with its string resource {@code key} answering {@code value}. */
    private static Context withSetting(String key, String value) {
        Context app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        // Shares the real assets, metrics and configuration and changes only the one key:
        // getIdentifier hands out SETTING_ID, and getString turns that id back into the value.
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String defPackage) {
                return name.equals(key) ? SETTING_ID : real.getIdentifier(name, type, defPackage);
            }

            @Override
            public String getString(int id) {
                return id == SETTING_ID ? value : real.getString(id);
            }
        };
        // Keeps everything else from the application but hands out the patched Resources.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
