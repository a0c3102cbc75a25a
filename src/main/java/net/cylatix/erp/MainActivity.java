/*
 * Hosts the Capacitor web app and gives the page two ways to put files on the device. Plain
 * download links raised by the WebView go to the system DownloadManager, carrying the page's
 * cookies and user agent; blob: and data: links are left for the page. The page can instead pass
 * base64 content to psAndroid.saveFile. That content is written to Downloads through MediaStore on
 * API 29 and up, or to app-specific external storage with a FileProvider URI below that, and is
 * then opened in a viewer on the UI thread.
 */
package net.cylatix.erp;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wv = getBridge().getWebView();
        // Cho giao diện gọi psAndroid.saveFile(...) để lưu/mở tệp.
        wv.addJavascriptInterface(new Downloads(this), "psAndroid");
        // Link tải thường được tải qua DownloadManager. Link blob:/data: bỏ qua để giao diện xử lý.
        wv.setDownloadListener((url, ua, disp, mime, len) -> {
            if (url == null || url.startsWith("blob:") || url.startsWith("data:")) return; // blob/data: để giao diện xử lý
            try {
                // Takes the name from Content-Disposition, the URL and the MIME type; it does not
                // go through safeName.
                String file = URLUtil.guessFileName(url, disp, mime);
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                if (mime != null && !mime.isEmpty()) r.setMimeType(mime);
                // DownloadManager fetches the URL on its own, so the WebView's cookies are copied
                // in to keep a logged-in session valid.
                String ck = CookieManager.getInstance().getCookie(url); // giữ phiên đăng nhập
                if (ck != null) r.addRequestHeader("Cookie", ck);
                if (ua != null) r.addRequestHeader("User-Agent", ua);
                r.setTitle(file);
                r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
                ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
                Toast.makeText(this, "Đang tải: " + file, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure in building or queuing the request hands the URL to another app
                // instead; if no app takes it, nothing happens.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignore) {}
            }
        });
    }

    /** Giao diện gọi qua window.psAndroid — nhận tệp dạng base64 rồi lưu vào "Tải về" và mở bằng ứng dụng phù hợp. */
    static final class Downloads {
        private final MainActivity act;
        Downloads(MainActivity activity){ act=activity; }

        @JavascriptInterface
        public String saveFile(final String filename, final String mime, String base64) {
            try {
                // A null payload becomes an empty file; malformed base64 throws
                // IllegalArgumentException, which the outer catch turns into an error string.
                byte[] data = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
                final String name = safeName(filename);
                final String m = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
                final Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+: lưu qua MediaStore vào thư mục Tải về (Download/).
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(MediaStore.Downloads.MIME_TYPE, m);
                    cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri u = act.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (u == null) return "error:không tạo được tệp trong Tải về";
                    try (OutputStream os = act.getContentResolver().openOutputStream(u)) {
                        if (os == null) return "error:không ghi được tệp";
                        os.write(data);
                    }
                    uri = u;
                } else {
                    // Android 9 trở xuống: ghi rồi chia sẻ qua FileProvider để mở.
                    File dir = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (dir == null) return "error:không có bộ nhớ ngoài";
                    File f = new File(dir, name);
                    try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); }
                    // The authority must match a provider declared for this package; a mismatch
                    // throws and is reported as an error.
                    uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", f);
                }
                final String msg = "Đã lưu vào Tải về: " + name;
                // Posted to the UI thread because JavaScript interface calls arrive on another
                // thread, so "ok" can return before the viewer opens.
                act.runOnUiThread(() -> {
                    Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                    try { // mở tệp bằng ứng dụng mặc định
                        Intent v = new Intent(Intent.ACTION_VIEW);
                        v.setDataAndType(uri, m);
                        v.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        act.startActivity(v);
                    } catch (Exception ignore) {}
                });
                return "ok";
            } catch (Exception e) {
                return "error:" + e.getMessage();
            }
        }
    }

    /** Làm sạch tên tệp: bỏ ký tự cấm, không bắt đầu bằng "." (tránh ẩn), giới hạn độ dài. */
    static String safeName(String s) {
        // Example: " ../a:b.pdf " is trimmed and its slash and colon replaced, giving
        // ".._a_b.pdf"; the next step prefixes it to "tep.._a_b.pdf".
        String n = (s == null) ? "" : s.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (n.isEmpty() || n.startsWith(".")) n = "tep" + n;
        // Keeps the last 120 characters so the extension survives; a 130-character name loses its
        // first 10.
        if (n.length() > 120) n = n.substring(n.length() - 120);
        return n;
    }
}
