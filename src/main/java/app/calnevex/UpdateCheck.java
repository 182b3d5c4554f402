package app.calnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Update check against the feed the build names (Cfg.feed(), "" = no updates). The feed is
 * JSON {"versionCode": n, "versionName": "x", "url": "https://..."}; a higher versionCode
 * than the installed package's is a newer version.
 */
final class UpdateCheck {

    private UpdateCheck() {}

    /** The update feed URL; "" when the build carries none. */
    static String feedUrl(Context ctx) {
        return Cfg.feed();
    }

    private static PackageInfo info(Context ctx) throws Exception {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }

    /** The app's name and version, e.g. "Calnevex 1.8". */
    static String label(Context ctx) {
        String name = ctx.getString(R.string.app_name);
        try { return name + " " + info(ctx).versionName; }
        catch (Exception e) { return name; }
    }

    /** "Version 1.8 (9)" from the package info; "" when it cannot be read. */
    static String versionLine(Context ctx) {
        try {
            PackageInfo p = info(ctx);
            return "Version " + p.versionName + " (" + PackageInfoCompat.getLongVersionCode(p) + ")";
        } catch (Exception e) { return ""; }
    }

    /** Reads the feed; throws on any network, HTTP or JSON failure. */
    private static JSONObject fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            int code = c.getResponseCode();
            if (code != 200) throw new Exception("feed " + code);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream is = c.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            }
            return new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        } finally { c.disconnect(); }
    }

    /** The update status dialog: a newer version, up to date, or the check failed. */
    static void status(Activity a) {
        check(a, false);
    }

    /** Silent check: shows the offer only when the feed has a newer version. */
    static void auto(Activity a) {
        if (feedUrl(a).isEmpty()) return;
        check(a, true);
    }

    /** Fetches off the UI thread, then shows at most one dialog on it. */
    private static void check(final Activity a, final boolean quiet) {
        final String url = feedUrl(a);
        new Thread(new Runnable() {
            public void run() {
                JSONObject feed = null;
                long installed = -1;
                try {
                    installed = PackageInfoCompat.getLongVersionCode(info(a));
                    feed = fetch(url);
                } catch (Exception ignored) {}
                final JSONObject f = feed;
                final boolean newer = f != null && f.optLong("versionCode", 0) > installed;
                if (quiet && !newer) return;
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        if (a.isFinishing()) return;
                        if (newer) offer(a, f);
                        else show(a, f == null ? "Could not check for updates."
                                : "You have the latest version.\n" + versionLine(a));
                    }
                });
            }
        }, "calnevex-update").start();
    }

    private static void show(Activity a, String msg) {
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Updates")
                .setMessage(msg)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }

    /** The offer of a newer version; its button opens the download URL in the browser. */
    private static void offer(final Activity a, JSONObject f) {
        final String url = f.optString("url", "");
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Update available")
                .setMessage("Version " + f.optString("versionName", "?") + " is available.\n"
                        + versionLine(a))
                .setPositiveButton("Download", (d, w) -> {
                    try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(a, "No app can open the link.", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
