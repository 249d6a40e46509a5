/*
 * Robolectric tests of what a page in a tab asks of the app: downloads over HTTP, through a
 * configured proxy, from data URLs and from blob URLs, camera and location prompts, the file
 * chooser and full-screen video. Downloads, a MediaStore provider installed by each download test,
 * records every inserted row and captures the bytes written for it. Loopback server sockets play
 * web servers and proxies, each answering a single request and handing back the request head it
 * read. awaitToast then waits on the main looper for the background download to report its result.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.webkit.ProxyConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7, 13 and 14: what a tab's page asks for (downloads, permissions, files) and the proxies it goes through. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPagesTest {

    /** The shared Downloads collection: keeps the rows and the bytes the app saves. */
    public static class Downloads extends ContentProvider {
        /**
         * Inserted rows in insert order, paired by index with files.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<ByteArrayOutputStream> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the values so later changes by the caller do not alter the recorded row.
            rows.add(new ContentValues(values));
            files.add(new ByteArrayOutputStream());
            // The new item's URI ends in the 1-based count of rows, e.g. the second insert under a
            // collection URI gets .../2.
            Uri item = Uri.withAppendedPath(uri, String.valueOf(rows.size()));
            // Registers the buffer with the shadow resolver, so openOutputStream on the item URI
            // writes into files at the same index.
            shadowOf(getContext().getContentResolver()).registerOutputStream(item, files.get(files.size() - 1));
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Lists one row per stored row whose DISPLAY_NAME equals the first selection argument,
            // whatever the selection text says, so a name lookup sees every name already inserted;
            // a stored row without DISPLAY_NAME would throw here.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                if (row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).equals(args[0])) {
                    cursor.addRow(new Object[] {args[0]});
                }
            }
            return cursor;
        }

        /**
         * Decodes as UTF-8 the bytes written for the index-th insert.
         */
        String saved(int index) {
            return new String(files.get(index).toByteArray(), StandardCharsets.UTF_8);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one updated row without storing anything, so an update after the bytes are
            // written always looks successful.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Opens the URL with the GUI's directopen command; the new tab is taken to be the last in the
     * tab list.
     */
    private static BrowserTab openTab(MainActivity activity, String url) {
        BrowserTabsTest.command(activity, "action=directopen&tourl=" + Uri.encode(url));
        List<BrowserTab> tabs = GuiController.webViewManager.tabs;
        return tabs.get(tabs.size() - 1);
    }

    /**
     * Calls the tab WebView's DownloadListener directly, as the WebView would; the content length
     * 3 matches the body of ABC.
     */
    private static void download(BrowserTab tab, String url, String disposition, String mimeType) {
        shadowOf(tab.webView).getDownloadListener().onDownloadStart(url, "TestAgent/1", disposition, mimeType, 3);
    }

    /**
     * A complete 200 response with a three-byte body; Connection: close makes the end of the
     * stream the end of the response.
     */
    private static final String ABC = "HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 3\r\n"
            + "Connection: close\r\n\r\nabc";

    /** Answers one HTTP request with the given response and gives back the request's head, a line each. */
    private static CompletableFuture<List<String>> serveOnce(ServerSocket server, String response) {
        // Runs on the common pool so the test thread can trigger the request meanwhile; it accepts
        // one connection, reads header lines up to the blank line and never reads a body.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                List<String> head = new ArrayList<>();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    head.add(line);
                }
                // Leaving the try block closes the socket, which ends the stream after the
                // response.
                socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                return head;
            } catch (IOException e) {
                // An IOException fails the future, so the caller's get throws ExecutionException.
                throw new UncheckedIOException(e);
            }
        });
    }

    private static String awaitToast(String text) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
        // work that the download thread posted there, such as the toast, runs.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the latest toast even on timeout, so the caller's assertEquals shows what did
        // appear.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void netscopeCommandsBuildProxyRulesThatTabDownloadsUse() throws Exception {
        MainActivity activity = TestApp.launch().get();
        Downloads downloads = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        // Port 0 takes a free port, and a backlog of 1 covers the one expected connection.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String address = "localhost:" + proxy.getLocalPort();
            // Makes two netscopes, limits scope 2 to the listed hosts, gives it the local proxy
            // and sets localhost:9 as the general proxy.
            BrowserTabsTest.command(activity, "action=set-netscopes-count&tourl=2");
            BrowserTabsTest.command(activity, "action=configure-netscope&arg1=2&tourl=" + Uri.encode("*.files.example cdn.example"));
            BrowserTabsTest.command(activity, "action=set-proxy-other&arg1=2&tourl=" + address);
            BrowserTabsTest.command(activity, "action=set-proxy&tourl=localhost:9");

            // A URL matching *.files.example gets scope 2: its proxy, with the scope's hosts as
            // bypass rules and reverse bypass, which inverts them so only those hosts go through
            // the proxy.
            ProxyConfig scope = NetScopeConfig.forUrl("http://dl.files.example/clip.mp4").getProxyConfig();
            assertEquals(address, scope.getProxyRules().get(0).getUrl());
            assertEquals(List.of("*.files.example", "cdn.example"), scope.getBypassRules());
            assertTrue(scope.isReverseBypassEnabled());
            assertEquals("localhost:9", NetScopeConfig.forUrl("https://www.youtube.com/").getProxyAddress());
            assertNull(NetScopeConfig.forUrl("http://other.example/"));

            BrowserTab tab = openTab(activity, "https://page.files.example/");
            CompletableFuture<List<String>> request = serveOnce(proxy, ABC);
            download(tab, "http://dl.files.example/clip.mp4", "attachment; filename=\"clip.mp4\"", "video/mp4");
            // An absolute URL in the request line shows the request reached this socket as a proxy
            // request, not as one to the origin server.
            assertEquals("GET http://dl.files.example/clip.mp4 HTTP/1.1", request.get(10, TimeUnit.SECONDS).get(0));
            assertEquals("Скачано: clip.mp4", awaitToast("Скачано: clip.mp4"));
            assertEquals("abc", downloads.saved(0));
        }
    }

    @Test
    public void tabDownloadOverHttpIsSavedIntoDownloadsAndARedirectToAnotherHostTakesNoneOfThePageCookies() throws Exception {
        MainActivity activity = TestApp.launch().get();
        Downloads downloads = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://localhost:" + site.getLocalPort() + "/media/talk.mp4";
            CookieManager.getInstance().setCookie(url, "sid=s3cret");
            BrowserTab tab = openTab(activity, "https://videos.example/");
            CompletableFuture<List<String>> first = serveOnce(site, "HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:"
                    + other.getLocalPort() + "/talk.mp4\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
            CompletableFuture<List<String>> second = serveOnce(other, ABC);
            download(tab, url, null, "video/mp4");
            List<String> request = first.get(10, TimeUnit.SECONDS);
            assertEquals("GET /media/talk.mp4 HTTP/1.1", request.get(0));
            // The first request carries the cookie stored for its URL.
            assertTrue(request.contains("Cookie: sid=s3cret"));
            List<String> redirected = second.get(10, TimeUnit.SECONDS);
            // The redirected request's head must hold the cookie value nowhere; the head's text is
            // the failure message.
            assertFalse(redirected.toString(), redirected.toString().contains("s3cret"));
            assertEquals("Скачано: talk.mp4", awaitToast("Скачано: talk.mp4"));
            // The row is filed under the Download relative path.
            assertEquals("Download", downloads.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("abc", downloads.saved(0));
        }
    }

    @Test
    public void dataUrlDownloadsAreSavedUnderUniqueNames() throws Exception {
        MainActivity activity = TestApp.launch().get();
        Downloads downloads = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        BrowserTab tab = openTab(activity, "https://notes.example/");
        String disposition = "attachment; filename=\"note.txt\"";
        download(tab, "data:text/plain;base64,aGVsbG8=", disposition, "text/plain");
        download(tab, "data:text/plain;base64,d29ybGQ=", disposition, "text/plain");
        // Data URLs need no network, so a single idle of the main looper is expected to finish
        // both saves.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("note.txt", downloads.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The second save finds note.txt already listed by the provider's query and gets note
        // (1).txt, with its own payload stored under that row.
        assertEquals("note (1).txt", downloads.rows.get(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("world", downloads.saved(1));
        assertEquals("Скачано: note (1).txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadMadeInsideThePageShowsTheBlockedDialog() {
        MainActivity activity = TestApp.launch().get();
        BrowserTab tab = openTab(activity, "https://gemini.google.com/app");
        // A blob URL exists only inside the page that made it, and the app answers it with a
        // dialog instead of a download.
        download(tab, "blob:https://gemini.google.com/5f1c", null, "image/png");
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.gemini_download_unsupported), message.getText().toString());
    }

    @Test
    public void pagePermissionRequestsAreAnsweredAfterTheUser() {
        MainActivity activity = TestApp.launch().get();
        WebChromeClient chrome = shadowOf(openTab(activity, "https://call.example/").webView).getWebChromeClient();
        // One-element arrays let the anonymous request and the lambdas record their answers.
        String[][] granted = new String[1][];
        boolean[] denied = new boolean[1];
        PermissionRequest camera = new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("https://call.example/");
            }

            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                granted[0] = resources;
            }

            public void deny() {
                denied[0] = true;
            }
        };
        // the user has denied the camera once: the app asks again, and a second denial answers the page
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        chrome.onPermissionRequest(camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 1888 is the request code the camera request is answered with; a denial is passed on to
        // the page as deny.
        activity.onRequestPermissionsResult(1888, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied[0]);

        // A second request, this time granted: the page gets back exactly the resources it asked
        // for.
        chrome.onPermissionRequest(camera);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1888, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant reaches the page only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);

        // Stays null if the prompt is never answered, and assertFalse then fails on unboxing.
        Boolean[] location = new Boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", (origin, allow, retain) -> location[0] = allow);
        // Location is asked with request code 1212, and denying it answers the page's prompt with
        // allow false.
        assertEquals(1212, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1212, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(location[0]);
    }

    @Test
    public void chosenFileReachesThePage() {
        MainActivity activity = TestApp.launch().get();
        WebChromeClient chrome = shadowOf(openTab(activity, "https://upload.example/").webView).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        // true tells the WebView the app handles the chooser; the app then starts the picker
        // intent for a result.
        assertTrue(chrome.onShowFileChooser(null, files -> chosen[0] = files, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // the WebView's own reading of the picker's answer, which Robolectric does not have
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        // Answers any Statics call by wrapping the data URI of its second argument, the result
        // intent, in a one-element array.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> new Uri[] {((Intent) args[1]).getData()});
        // Installs a provider whose every method returns those statics, so code that reads the
        // picker result through WebViewFactory reaches the proxy.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(loader,
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        try {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures.example/7")));
        } finally {
            // Cleared in finally so later tests in the same JVM do not reach the proxy provider.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        assertArrayEquals(new Uri[] {Uri.parse("content://pictures.example/7")}, chosen[0]);
        // The static callback is cleared once used, so a later result cannot answer the page a
        // second time.
        assertNull(MainActivity.fileChooserCallback);
    }

    @Test
    public void fullScreenVideoLocksLandscapeUntilItIsLeft() {
        MainActivity activity = TestApp.launch().get();
        WebChromeClient chrome = shadowOf(openTab(activity, "https://video.example/").webView).getWebChromeClient();
        View video = new FrameLayout(activity);
        boolean[] hidden = new boolean[1];
        // Entering full screen locks landscape and moves the video into the overlay container.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(GuiController.overlayHost.container, video.getParent());

        // Leaving calls the page's hide callback, detaches the video and returns orientation to
        // USER.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }
}
