/*
 * Saves web content into the shared Downloads folder, either by fetching a URL over HTTP or by
 * decoding base64 data passed in by the caller. startDownload runs performDownload on a new
 * thread, which builds an OkHttp client with a cookie jar and optional proxy, then names the file
 * through resolveFileName and uniqueFileName before streaming the body out. saveBase64Data follows
 * the same naming on the calling thread, using the fileUrl, contentDisposition and mimeType given
 * to the constructor. On Android 10 and later files go through MediaStore, below that straight to
 * a File, and results are shown as toasts posted to the activity's UI thread.
 */
package com.obnenia.clipglider3;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnenia.clipglider3.PayWall.PaywallGateway;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownloader {
    /**
     * Expected as host:port; performDownload splits it on ':' and sets an HTTP proxy, and a string
     * that fails to parse leaves the client with no proxy.
     */
    private String proxyUrl;
    /**
     * Read only by showBlockedDialog to pick which unsupported-download message to show.
     */
    public String pageUrl;
    /**
     * Supplies the ContentResolver for MediaStore inserts and queries, the context for toasts and
     * dialogs, and the UI thread that results are posted to.
     */
    private AppCompatActivity activity;


    /**
     * fileUrl, contentDisposition and mimeType are kept for saveBase64Data; startDownload receives
     * its own values for these as arguments.
     */
    FileDownloader(String pageUrl, AppCompatActivity activity, String proxyUrl, String fileUrl, String contentDisposition, String mimeType) {
        this.pageUrl = pageUrl;
        this.activity = activity;
        this.proxyUrl = proxyUrl;
        this.fileUrl = fileUrl;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;

    }

    /**
     * Безопасное имя файла
     */
    private String sanitizeFileName(String fileName) {
        // Null or empty input gets a fixed default, and replacing characters never shortens the
        // name, so callers get a non-empty result.
        if (fileName == null || fileName.isEmpty()) {
            return "downloaded_file";
        }

        // Удаляем опасные символы
        String safeName = fileName.replaceAll("[/\\\\:*?\"<>|]", "_");

        // Ограничиваем длину (255 символов макс)
        if (safeName.length() > 255) {
            // The extension is taken from the already cut 255-character string, so it is whatever
            // follows the last dot among those characters: a 300-character name whose only dot is
            // at index 252 keeps the 3 characters from there, giving 250 + 3 = 253 characters.
            safeName = safeName.substring(0, 255);
            int dotIndex = safeName.lastIndexOf('.');
            if (dotIndex > 0) {
                String extension = safeName.substring(dotIndex);
                safeName = safeName.substring(0, 250) + extension;
            }
        }

        return safeName;
    }

    /**
     * Для Android < 10 - старый способ сохранения
     */
    private boolean writeBodyToFileLegacy(String fileName, ResponseBody body) {
        // Any exception, including the file open failing when the directory couldn't be made,
        // turns into false so the caller shows the save-failed toast.
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
            );

            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            File file = new File(downloadsDir, fileName);

            // try-with-resources closes the file sink even when the copy throws partway.
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(body.source());
                sink.flush();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same steps as writeBodyToFileLegacy, for the in-memory bytes decoded by saveBase64Data.
     */
    private boolean writeBytesToFileLegacy(String fileName, byte[] data) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
            );

            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            File file = new File(downloadsDir, fileName);
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.write(data);
                sink.flush();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Для Android 10+ через MediaStore
     */
    private boolean writeBodyToMediaStore(String fileName, ResponseBody body) {
        // Inserts a pending Downloads entry, streams the body into it, then clears IS_PENDING;
        // returning false at any step makes performDownload show the save-failed toast.
        try {
            // Используем MediaStore для Android 10+
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // The MIME type comes from the response's Content-Type, with a generic binary type
            // when the server sends none.
            values.put(MediaStore.MediaColumns.MIME_TYPE, body.contentType() != null ?
                    body.contentType().toString() : "application/octet-stream");
            // IS_PENDING set to 1 hides the entry from other apps while it is still being written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI :
                    MediaStore.Files.getContentUri("external");

            // insert returns null when the provider refuses the entry, which is treated as a
            // failed save.
            Uri itemUri = activity.getContentResolver().insert(collection, values);
            if (itemUri == null) {
                return false;
            }

            try (OutputStream out = activity.getContentResolver().openOutputStream(itemUri);
                 BufferedSink sink = Okio.buffer(Okio.sink(out))) {

                if (out == null) {
                    return false;
                }
                sink.writeAll(body.source());
                sink.flush();
            }

            // Завершаем запись
            values.clear();
            // Reached only after the copy completes, since an exception in the copy jumps straight
            // to the catch; setting 0 publishes the finished file.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            activity.getContentResolver().update(itemUri, values, null, null);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same MediaStore sequence as writeBodyToMediaStore; with no response to ask, the MIME type
     * comes from the constructor's mimeType field.
     */
    private boolean writeBytesToMediaStore(String fileName, byte[] data) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ?
                    mimeType : "application/octet-stream");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI :
                    MediaStore.Files.getContentUri("external");

            Uri itemUri = activity.getContentResolver().insert(collection, values);
            if (itemUri == null) return false;

            try (OutputStream out = activity.getContentResolver().openOutputStream(itemUri);
                 BufferedSink sink = Okio.buffer(Okio.sink(out))) {

                if (out == null) {
                    return false;
                }
                sink.write(data);
                sink.flush();
            }

            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            activity.getContentResolver().update(itemUri, values, null, null);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Set by the constructor and read by saveBase64Data and writeBytesToMediaStore; inside
     * performDownload the parameters of the same names are used instead.
     */
    private String contentDisposition;
    private String mimeType;
    private String fileUrl;

    /**
     * Every caller reaches this through activity.runOnUiThread, because a Toast has to be created
     * on the UI thread and performDownload runs on a background one.
     */
    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Drops everything up to and including the first comma, so 'data:text/plain;base64,XYZ'
     * becomes 'XYZ'; input without a comma is taken as bare base64, and a null argument throws.
     */
    public static String stripDataUrlHeader(String dataUrl) {
        int commaIndex = dataUrl.indexOf(',');
        if (commaIndex != -1) {
            return dataUrl.substring(commaIndex + 1);
        }
        return dataUrl; // нет заголовка — возвращаем как было
    }

    /**
     * Turns a header-style string such as 'a=1; b=2' into cookies bound to the URL's host with
     * path '/'; pieces without '=' are skipped.
     */
    private CookieJar createCookieJar(HttpUrl url, String cookies) {
        final List<Cookie> parsedCookies = new ArrayList<>();

        // Парсим строку cookies в List<Cookie>
        if (cookies != null && !cookies.trim().isEmpty()) {
            String[] cookieArray = cookies.split(";");
            for (String cookie : cookieArray) {
                // Limit 2 keeps any '=' inside the value, so 'token=a=b' yields name 'token' and
                // value 'a=b'.
                String[] parts = cookie.split("=", 2); // maxSplit=2 — важно!
                if (parts.length == 2) {
                    Cookie parsedCookie = new Cookie.Builder()
                            .name(parts[0].trim())
                            .value(parts[1].trim())
                            .domain(url.host())
                            .path("/")
                            .build();
                    parsedCookies.add(parsedCookie);
                }
            }
        }

        return new CookieJar() {
            // Keyed by host; saveFromResponse replaces the whole list for a host instead of
            // merging, so only the latest response's cookies are sent back there.
            Map<String, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> stored = cookieStore.get(url.host());
                // Returns whatever saveFromResponse last stored under url.host(). If nothing is stored, or only an
                // empty list, it falls back to those cookies parsed from the string that match the request's host.
                if (stored != null && !stored.isEmpty()) return stored;
                List<Cookie> matching = new ArrayList<>();
                for (Cookie cookie : parsedCookies) {
                    // Cookie.matches checks the request URL against each cookie's domain, path and
                    // secure flag.
                    if (cookie.matches(url)) matching.add(cookie);
                }
                return matching;
            }

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
                cookieStore.put(url.host(), newCookies);
            }
        };
    }

    /**
     * Checks the same storage that the writer for this Android version uses, so uniqueFileName
     * tests the place the file will actually land.
     */
    private boolean fileExists(String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return existsInMediaStore(fileName);
        } else {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS
    );
    File file = new File(downloadsDir, fileName);
    return file.exists();
}
    }

    /**
     * Inserts ' (n)' before the extension, counting up from 1 until fileExists finds no clash:
     * with 'report.pdf' and 'report (1).pdf' present the result is 'report (2).pdf'. A dot at
     * index 0 isn't taken as an extension, so '.env' becomes '.env (1)'.
     */
    private String uniqueFileName(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        String base = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String ext = dotIndex > 0 ? fileName.substring(dotIndex) : "";

        int counter = 1;

        while (fileExists(fileName)) {
            fileName = String.format(Locale.US, "%s (%d)%s", base, counter, ext);
            counter++;
        }

        return fileName;
    }

    /**
     * Resolves through GuiController.appContext rather than the activity, so a call throws if that
     * field hasn't been set yet.
     */
    public static String getString(int id) {
        return GuiController.appContext.getResources().getString(id);
    }

    private void showDownloadedMessage(String fileName) {
        showToast("Скачано: " + fileName);
    }

    private void showSaveErrorMessage() {
        showToast("Ошибка сохранения");
    }

    private void showBlockedDialog() {
        // Pages on gemini.google.com get gemini_download_unsupported and all other pages get
        // ai_service_download_unsupported.
        String message = pageUrl.contains("gemini.google.com")? getString(R.string.gemini_download_unsupported) : getString(R.string.ai_service_download_unsupported);
        // Runs on the UI thread, since showNeuroBlockedWarning posts this method there.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(message);
        builder.setCancelable(true);
        // The OK button only cancels the dialog; setCancelable(true) also lets the back button
        // dismiss it.
        builder.setPositiveButton(
                "OK",
                new CancelClickListener(this));
        Dialog dialog = builder.create();
        PaywallGateway.logEvent("INTERNAL/warning/",  "NeuroDownloadBlocked");
        dialog.show();
    }

    private void showInvalidUrl() {
        showToast("Неверный URL");
    }

    /**
     * Runs after performDownload's finally may already have closed the response; only the status
     * code is read, which needs no body.
     */
    private void showHttpError(Response response) {
        showToast("Ошибка скачивания: HTTP " + response.code());
    }

    private void showDownloadSuccess(String fileName) {
        showToast("Скачано: " + fileName);
    }

    private void showSaveFailed() {
        showToast("Ошибка сохранения");
    }

    /**
     * A null message shows as 'Ошибка: null'.
     */
    private void showException(Exception e) {
        showToast("Ошибка: " + e.getMessage());
    }

    /**
     * Runs on the thread started by startDownload: parses the URL, builds a client with the cookie
     * jar, redirects and optional proxy, executes synchronously, then names and writes the body.
     * Failures end as toasts posted to the UI thread instead of thrown exceptions.
     */
    private void performDownload(String url, String cookies, String userAgent, String contentDisposition, String mimeType) {
        Response response = null;
        OkHttpClient client = null;
        try {
            // HttpUrl.parse returns null for anything that isn't a well-formed http or https URL,
            // such as a blob: or data: URL, which ends here with the invalid-URL toast.
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                activity.runOnUiThread(() -> showInvalidUrl());
                return;
            }
            CookieJar cookieJar = createCookieJar(httpUrl, cookies);
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .followRedirects(true)
                    .followSslRedirects(true);

            if (proxyUrl != null) {
                try {
                    // Example: 'proxyhost:8080' gives host 'proxyhost' and port 8080; text after a
                    // second colon is ignored.
                    String host = proxyUrl.split(":")[0];
                    int port = Integer.parseInt(proxyUrl.split(":")[1]);
                    clientBuilder.proxy(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            new InetSocketAddress(host, port)));
                } catch (Exception e) {
                }
            }

            client = clientBuilder.build();

            // A null userAgent makes header() throw, which lands in the catch and shows the
            // exception toast.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .header("Accept", "*/*")
                    .header("Connection", "keep-alive");

            // The cookies go through the jar built from the string, which gives them to the page's
            // host only and not to another host a redirect leads to.
            Request request = requestBuilder.build();
            // execute blocks this thread until the headers arrive; the writer streams the body
            // afterwards, so the response stays open until the finally below.
            response = client.newCall(request).execute();

            if (response.isSuccessful() && response.body() != null) {
                // The name comes from the requested URL and the caller's Content-Disposition and
                // MIME type, not from the response headers or the URL reached after redirects.
                String fileName = resolveFileName(url, contentDisposition, mimeType);
                fileName = uniqueFileName(fileName);

                boolean success = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    success = writeBodyToMediaStore(fileName, response.body());
                } else {
                    success = writeBodyToFileLegacy(fileName, response.body());
                }

                // Copied into an effectively final local because fileName was reassigned and the
                // lambda must capture it.
                String savedName = fileName;
                if (success) {
                    activity.runOnUiThread(() -> showDownloadSuccess(savedName));
                } else {
                    activity.runOnUiThread(() -> showSaveFailed());
                }
            } else {
                // Same reason: response is assigned after its declaration, so the lambda can't
                // capture it directly.
                Response failedResponse = response;
                activity.runOnUiThread(() -> showHttpError(failedResponse));
            }
        } catch (Exception e) {
            activity.runOnUiThread(() -> showException(e));
        } finally {
            // Each download builds its own client, so its dispatcher executor is shut down here
            // rather than left idle.
            if (response != null) response.close();
            if (client != null) client.dispatcher().executorService().shutdown();
        }

    }

    /**
     * Matches an exact display name whose RELATIVE_PATH equals DIRECTORY_DOWNLOADS; a null cursor
     * counts as not found.
     */
    private boolean existsInMediaStore(String fileName) {
        ContentResolver resolver = activity.getContentResolver();

        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};

        String selection =
        MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " +
        MediaStore.MediaColumns.RELATIVE_PATH + " = ?";

        String[] selectionArgs = {
            fileName,
            Environment.DIRECTORY_DOWNLOADS
        };

        Uri collection;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        } else {
            collection = MediaStore.Files.getContentUri("external");
        }

        try (Cursor cursor = resolver.query(
        collection,
        projection,
        selection,
        selectionArgs,
        null)) {

            return cursor != null && cursor.getCount() > 0;

        }
    }

    /**
     * Returns at once; the lambda reorders the arguments because performDownload takes cookies
     * second.
     */
    public void startDownload(String url, String userAgent, String contentDisposition, String mimeType, String cookies) {
        new Thread(
    () -> performDownload(url, cookies, userAgent, contentDisposition, mimeType)
).start();
    }
    /**
     * Runs on the calling thread, decoding and writing the whole payload in memory before posting
     * the result toast.
     */
    public void saveBase64Data(String base64) {
        base64 = stripDataUrlHeader(base64);
        // Malformed base64 makes decode throw IllegalArgumentException, which this method doesn't
        // catch.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

        // Naming uses the constructor's fileUrl, contentDisposition and mimeType.
        String fileName = resolveFileName(fileUrl, contentDisposition, mimeType);

        fileName = uniqueFileName(fileName);

        boolean success = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            success = writeBytesToMediaStore(fileName, bytes);
        } else {
            success = writeBytesToFileLegacy(fileName, bytes);
        }

        String savedName = fileName;
        if (success) {
            activity.runOnUiThread(() -> showDownloadedMessage(savedName));
        } else {
            activity.runOnUiThread(() -> showSaveErrorMessage());
        }
    }

    /**
     * Tries the encoded filename* form first, then plain filename=, and only then
     * URLUtil.guessFileName; each result goes through sanitizeFileName. With both
     * 'filename="a.txt"; filename*=UTF-8''b.txt' the first branch returns 'b.txt'.
     */
    public String resolveFileName(String url, String contentDisposition, String mimeType) {
        if (contentDisposition != null && !contentDisposition.isEmpty()) {

            if (contentDisposition.contains("filename*=")) {
                String[] parts = contentDisposition.split("filename\\*=");
                if (parts.length > 1) {
                    String value = parts[1].trim();

                    // Only the exact, case-sensitive 'UTF-8''' prefix is decoded; any other
                    // charset falls through to the filename= check.
                    if (value.startsWith("UTF-8''")) {
                        // 7 is the length of the 'UTF-8''' prefix, so "UTF-8''my%20file.txt"
                        // leaves 'my%20file.txt'.
                        String encoded = value.substring(7);
                        try {
                            // URLDecoder turns '%20' into a space, giving 'my file.txt', and also
                            // turns '+' into a space.
                            return sanitizeFileName(URLDecoder.decode(encoded, "UTF-8"));
                        } catch (UnsupportedEncodingException ignored) {}
                    }
                }
            }

            if (contentDisposition.contains("filename=")) {
                String[] parts = contentDisposition.split("filename=");
                if (parts.length > 1) {
                    // Keeps the text up to the next ';' and strips one leading and one trailing
                    // quote: 'attachment; filename="a b.pdf"; size=3' gives 'a b.pdf'.
                    String filename = parts[1].split(";")[0].trim();
                    filename = filename.replaceAll("^\"|\"$", "");
                    return sanitizeFileName(filename);
                }
            }
        }

        // fallback: из URL
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        // With nothing usable the name becomes 'file_' plus the current time in milliseconds.
        if (fileName == null || fileName.isEmpty()) {
            fileName = "file_" + System.currentTimeMillis();
        }

        return sanitizeFileName(fileName);
    }



    /**
     * Can be called off the UI thread because it posts showBlockedDialog there.
     */
    public void showNeuroBlockedWarning() {
        this.activity.runOnUiThread(() -> showBlockedDialog());
    }
}
