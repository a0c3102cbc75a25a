/*
 * Robolectric tests for MainActivity's file handling: link clicks in the WebView go to a download
 * listener, and page scripts call the "psAndroid" interface to save base-64 content. Each test
 * launches a fresh activity, triggers the WebView hooks directly through shadows, and then checks
 * what the system services recorded: DownloadManager requests, ContentResolver inserts, toasts and
 * started activities. Several checks run only after the main looper is idled, because the save
 * result reaches the user through posted work.
 */
package net.cylatix.erp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests compare only these two bits, by masking the intent's flags, so any other flags the
     * activity adds do not fail them.
     */
    private static final int VIEWER_FLAGS =
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // setup() runs the create, start and resume steps, so the WebView, its interface and its
        // listener exist before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Fetches the object the activity registered under the script name "psAndroid", which is the
     * same object page JavaScript would call.
     */
    private MainActivity.Downloads psAndroid() {
        return (MainActivity.Downloads) shadowOf(webView).getJavascriptInterface("psAndroid");
    }

    private void clickLink(String url, String userAgent, String disposition, String mime) {
        // Calls the listener as if the user had tapped a link; the content length of 0 is not
        // checked anywhere.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, userAgent, disposition, mime, 0);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static String base64(byte[] bytes) {
        // DEFAULT flags add line breaks to long output, so the decoder under test must accept
        // wrapped base-64.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @Test
    public void startShowsWebViewWithPsAndroidAndDownloadListener() {
        assertSame(webView, shadowOf(activity).getContentView());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("psAndroid") instanceof MainActivity.Downloads);
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void downloadLinkIsQueuedWithCookieAndUserAgent() {
        String url = "https://erp.test/report?id=7";
        CookieManager.getInstance().setCookie(url, "sid=abc");
        clickLink(url, "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf");

        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        // The list is ordered, so the cookie header must be added before the user-agent header.
        assertEquals(List.of(Pair.create("Cookie", "sid=abc"), Pair.create("User-Agent", "TestAgent")),
                request.getRequestHeaders());
        assertEquals("application/pdf", request.getMimeType());
        // The title comes from the filename in the Content-Disposition value, not from the last
        // segment of the URL.
        assertEquals("report.pdf", request.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "report.pdf")), request.getDestination());
        assertEquals("Đang tải: report.pdf", ShadowToast.getTextOfLatestToast());
        // A queued download must not also open a viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void blobAndDataLinksAreLeftToThePageAndOtherSchemesGoToAViewer() {
        clickLink("blob:https://erp.test/1", "TestAgent", null, "text/csv");
        clickLink("data:text/plain;base64,QQ==", "TestAgent", null, "text/plain");
        // blob: and data: URLs are ignored natively, with neither a download nor a viewer, leaving
        // the page to handle them.
        assertEquals(0, downloads().getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickLink("ftp://erp.test/a.zip", "TestAgent", null, "application/zip");
        assertEquals(0, downloads().getRequestCount());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("ftp://erp.test/a.zip"), view.getData());
    }

    @Test
    public void saveFileWritesToMediaStoreDownloadsAndOpensIt() throws Exception {
        byte[] bytes = "hóa đơn".getBytes(UTF_8);
        // "a/b.pdf" becomes "a_b.pdf", because a slash would otherwise create a subfolder.
        assertEquals("ok", psAndroid().saveFile("a/b.pdf", "application/pdf", base64(bytes)));

        List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("a_b.pdf", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));

        // The toast and the viewer intent are posted rather than issued inline, so nothing shows
        // until the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("Đã lưu vào Tải về: a_b.pdf", ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(VIEWER_FLAGS, view.getFlags() & VIEWER_FLAGS);
        // Reading back through the intent's URI proves the bytes were written to the row that was
        // inserted.
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void saveFileReportsMalformedBase64AndInsertsNothing() {
        // A single base-64 character cannot form a byte, so decoding fails before any MediaStore
        // row is created.
        assertEquals("error:bad base-64", psAndroid().saveFile("a.pdf", "application/pdf", "A"));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void saveFileBelowApi29WritesExternalFilesAndSharesThroughFileProvider() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the JVM, which is why the finally
        // block must restore it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            byte[] bytes = {1, 2, 3, 4};
            // The name is trimmed, "/" and ":" become "_", and the result "../a_b.pdf" starts with
            // a dot, so "tep" is prefixed, giving "tep.._a_b.pdf".
            assertEquals("ok", psAndroid().saveFile(" ../a:b.pdf ", "", base64(bytes)));
            File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tep.._a_b.pdf");
            assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

            ShadowLooper.idleMainLooper();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("content://net.cylatix.erp.fileprovider/downloads/tep.._a_b.pdf"), view.getData());
            // The blank MIME type falls back to application/octet-stream.
            assertEquals("application/octet-stream", view.getType());
            assertEquals(VIEWER_FLAGS, view.getFlags() & VIEWER_FLAGS);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void safeNameCleansNames() {
        // Each of the eleven characters backslash, slash, colon, star, question mark, quote,
        // less-than, greater-than, pipe, tab and space becomes "_", after the outer spaces are
        // trimmed.
        assertEquals("a_b_c_d_e_f_g_h_i_j_k.pdf", MainActivity.safeName(" a\\b/c:d*e?f\"g<h>i|j\tk.pdf "));
        assertEquals("tep", MainActivity.safeName(null));
        assertEquals("tep", MainActivity.safeName("   "));
        assertEquals("tep.env", MainActivity.safeName(".env"));
        // The tail is 120 characters long (116 + 4). The 130-character input is cut from the
        // front, so the extension survives and the result is limited to 120 characters.
        String tail = "y".repeat(116) + ".pdf";
        assertEquals(tail, MainActivity.safeName("x".repeat(10) + tail));
    }
}
