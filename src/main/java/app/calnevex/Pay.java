package app.calnevex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Payment hand-off to Swish and Vipps/MobilePay.
 *
 * <p><b>Swish</b> is a deep link into the Swish app ({@code se.bankgirot.swish}).
 * Two links are tried in order: the universal HTTPS link
 * ({@code https://app.swish.nu/1/p/sw/?sw=…}) first, then the app's custom
 * ({@code swish://payment?data=<UrlEncoded JSON>}) deep link.
 *
 * <p><b>Vipps</b>: the number is copied to the clipboard (sensitive-flagged on
 * Android 13+) and the installed Vipps/MobilePay app is opened.
 */
final class Pay {

    static final String SWISH_PKG = "se.bankgirot.swish";

    static final String[] VIPPS_PKGS = {
            "no.dnb.vipps",       // Vipps
            "dk.danskebank.mobilepay", // MobilePay
    };

    private Pay() {}

    /** Normalise to the "46…" form Swish expects; "" if not a valid number. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isDigit(c)) d.append(c);
        }
        String s = d.toString();
        // "0046…" loses its two leading zeros, and a single leading 0 becomes 46. For example,
        // "070-123 45 67" becomes digits "0701234567", then "46701234567".
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        // Only 46 followed by 8 to 10 digits passes. Anything else, including empty or all-symbol
        // input, gives "".
        return s.matches("46\\d{8,10}") ? s : "";
    }

    /** Vipps number format: '+' followed by swishNumber(). */
    static String vippsNumber(String raw) {
        String s = swishNumber(raw);
        return s.isEmpty() ? "" : "+" + s;
    }

    /**
     * Keeps letters, digits and the listed punctuation, so quotes and backslashes never survive.
     * It stops once 50 characters are kept and then trims, so the result can be shorter than 50.
     */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < m.length() && out.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) out.append(c);
        }
        return out.toString().trim();
    }

    /** Universal app-link — tried before the app's custom deep link. */
    static String swishUrl(String raw, String message) {
        String n = swishNumber(raw);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** Custom deep-link scheme ({@code swish://payment?data=<UrlEncoded
     *  JSON>}), the app's own handler. Tried after the universal link. */
    static String swishDataUrl(String raw, String message) {
        String n = swishNumber(raw);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        StringBuilder json = new StringBuilder()
                .append("{\"version\":1,\"payee\":{\"value\":\"").append(n).append("\",\"editable\":false}");
        // The message block is left out entirely when nothing survives cleaning.
        if (!msg.isEmpty()) {
            json.append(",\"message\":{\"value\":\"").append(msg.replace("\\", "").replace("\"", ""))
                .append("\",\"editable\":false}");
        }
        json.append("}");
        // The whole JSON goes percent-encoded into a single query parameter.
        return "swish://payment?data=" + Uri.encode(json.toString());
    }

    /**
     * Any lookup failure, including a RuntimeException, counts as not installed.
     */
    static boolean installed(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** Whether a valid Swish number is configured. */
    static boolean swishAvailable() {
        return !swishNumber(Cfg.swishRaw()).isEmpty();
    }

    static boolean vippsAvailable() {
        return !vippsNumber(Cfg.vippsRaw()).isEmpty();
    }

    /** Try to open the Swish app. Result: 0 opened · 1 not installed ·
     *  2 no valid number or no link was accepted. */
    static int openSwish(Activity act, String commonText) {
        String url = swishUrl(Cfg.swishRaw(), commonText);
        if (url.isEmpty()) return 2;
        // This check comes before any intent so that 1 (app missing) stays distinct from 2 (links
        // rejected).
        if (!installed(act, SWISH_PKG)) return 1;
        // First the universal link, then the custom deep link; both pinned to the app.
        for (String u : new String[]{url, swishDataUrl(Cfg.swishRaw(), commonText)}) {
            try {
                // setPackage limits resolution to Swish, so the HTTPS link cannot open a browser
                // or chooser. If Swish rejects it, the exception moves on to the next link.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG);
                act.startActivity(i);
                return 0;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        return 2;
    }

    /** Copy the number and open the installed Vipps/MobilePay. Returns 0 on
     *  success (number copied + app opened), 1 if no supported app is
     *  installed, 2 if there is no valid number or opening failed. */
    static int openVipps(Activity act) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The first installed package in VIPPS_PKGS order wins, so Vipps is preferred when both
        // are present.
        for (String p : VIPPS_PKGS) if (installed(act, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = act.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // Copies only once a launch intent exists. The number stays on the clipboard even if
        // startActivity then fails.
        copySensitive(act, number);
        try {
            act.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Copy the phone number for paste into Vipps. On Android 13+ the clip
     *  is marked sensitive so it's kept out of clipboard previews. */
    private static void copySensitive(Context ctx, String text) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // Older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle b = new PersistableBundle();
            b.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(b);
        }
        cm.setPrimaryClip(clip);
    }
}
