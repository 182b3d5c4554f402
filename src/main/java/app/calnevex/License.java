/*
 * Loads the terms-of-use text from the bundled asset, swaps in the contact address and shows it in
 * a dark, scrollable, selectable dialog; show obtains its text through text.
 */
package app.calnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the in-app "Terms of use". The text lives in assets/LICENSE.txt;
 * the {CONTACT} placeholder becomes the contact_email string resource.
 */
final class License {

    private License() {}

    /**
     * Reads the whole asset into memory in 4 KB chunks and decodes it as UTF-8 only after all
     * bytes are read, so a multi-byte character split across chunks stays intact.
     */
    static String text(Context ctx) {
        try (InputStream in = ctx.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", ctx.getString(R.string.contact_email));
        } catch (Exception e) {
            // Any failure, such as a missing asset or missing string resource, gives an empty
            // string, so the dialog still opens, with an empty body.
            return "";
        }
    }

    /** Shows the licence text in a scrollable dark dialog. */
    static void show(Activity act) {
        TextView tv = new TextView(act);
        tv.setText(text(act));
        tv.setTextSize(15f);
        tv.setTextColor(0xFFE0E0E0);
        tv.setLineSpacing(0f, 1.15f);
        tv.setTextIsSelectable(true);
        // Converts 20 dp to pixels; at density 2.0 that is 40 px on the sides and 20 px at the top
        // and bottom.
        int pad = Math.round(20 * act.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(act);
        sv.addView(tv);
        new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(act.getString(android.R.string.ok), null)
                .show();
    }
}
