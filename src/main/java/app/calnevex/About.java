package app.calnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * "About" popup: app header (emoji, name, tagline and version), credit line,
 * documentation link, support links (Swish / Vipps when available, Revolut,
 * PayPal, Wise), the terms of use and an update check.
 */
public final class About {
  private About() {}

  private static final int BG    = Color.parseColor("#212121"),
                           FG    = Color.parseColor("#E0E0E0"),
                           DIM   = Color.parseColor("#9E9E9E"),
                           ACCENT= Color.parseColor("#64B5F6"),
                           SEP   = Color.parseColor("#424242"),
                           BOX   = Color.parseColor("#2C2C2C");

  // Support links.
  private static final String REVOLUT_URL = "https://revolut.me/janberg";
  private static final String PAYPAL_URL  = "https://paypal.me/janberg";
  private static final String WISE_URL    = "https://wise.com/pay/me/janberg";
  /** App documentation site. */
  private static final String DOC_URL     = "https://calnevex.app/";

  /** The tip line; %s takes the app name. */
  private static final String GIFT_EN =
      "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation";

  /** Terms of use; %s takes the contact e-mail. */
  private static final String TERMS_EN =
      "This software is provided free of charge for personal, non-commercial use only. Commercial use \u2014 including use within a business, resale, or bundling with a paid product \u2014 requires a separate license. Contact %s to purchase a commercial license.";

  /**
   * One row per language (en, sv, ru); columns: author, docs, tip, close,
   * errUrl, noSwish, noVipps, vippsHint, license, updates, errOpen.
   */
  private static final String[][] TEXT = {
      /* en */ {"Created by  Jan \"Janne\" Berg",
                "View documentation",
                GIFT_EN,
                "Close",
                "No app can open the link.",
                "Swish is not installed on this phone.",
                "Vipps is not installed on this phone.",
                "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
                "Terms of use (full text)",
                "Check for updates",
                "Could not open the app."},
      /* sv */ {"Skapad av  Jan \"Janne\" Berg",
                "Visa dokumentation",
                GIFT_EN,
                "Stäng",
                "Ingen app kan öppna länken.",
                "Swish är inte installerat på den här telefonen.",
                "Vipps är inte installerat på den här telefonen.",
                "Vipps öppnades. Klistra in numret som mottagare (håll länge i nummerfältet > Klistra in).",
                "Användarvillkor (hela texten)",
                "Sök efter uppdateringar",
                "Kunde inte öppna appen."},
      /* ru */ {"Автор:  Jan \"Janne\" Berg",
                "Открыть документацию",
                GIFT_EN,
                "Закрыть",
                "Нет приложения для открытия ссылки.",
                "Swish не установлен на этом телефоне.",
                "Vipps не установлен на этом телефоне.",
                "Vipps открыт. Вставьте номер как получателя (долгое нажатие в поле номера > Вставить).",
                "Условия использования (полный текст)",
                "Проверить обновления",
                "Не удалось открыть приложение."}
  };

  /** Text for the phone's language; unknown languages fall back to English. */
  private static String localText(int index) {
    String lang = Locale.getDefault().getLanguage();
    int row = "sv".equals(lang) ? 1 : "ru".equals(lang) ? 2 : 0;
    return TEXT[row][index];
  }

  /**
   * name      = the app's display name (the popup's big title)
   * version   = readable version line (empty = line missing)
   * emoji     = header icon, shown larger
   * tagline   = the short description under the name
   */
  public static void show(final Activity a, String emoji, final String name,
                          String version, String tagline) {
    // The whole popup is one vertical column inside a scroll view.
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable cd = new GradientDrawable(); cd.setColor(BG); cd.setCornerRadius(dp(a, 16));
    col.setBackground(cd); col.setPadding(0, dp(a, 14), 0, dp(a, 14));

    // — header: emoji + name + subtitle (tagline + version); only the subtitle is italic. —
    col.addView(label(a, emoji, 40, ACCENT, false, false), margin(a, 4, 0));
    col.addView(label(a, name, 24, ACCENT, true, false), margin(a, 0, 0));
    String sub = version.isEmpty() ? tagline : tagline + "\n" + version;
    col.addView(label(a, sub, 13, DIM, false, true), margin(a, 2, 12));

    // — credit line + documentation link. —
    col.addView(separator(a, 0));
    col.addView(label(a, localText(0), 15, FG, true, false), margin(a, 14, 0));
    col.addView(link(a, localText(1), DOC_URL), margin(a, 6, 2));
    col.addView(separator(a, 10));
    String gift = String.format(Locale.US, localText(2), name);
    col.addView(label(a, gift, 13, DIM, false, true), margin(a, 12, 6));

    // Support links: Swish/Vipps open the companion app directly, the rest are web links.
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable bd = new GradientDrawable(); bd.setColor(BOX); bd.setCornerRadius(dp(a, 10));
    box.setBackground(bd); box.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
    if (Pay.swishAvailable()) box.addView(action(a, "Swish", new Runnable() { public void run() {
      int r = Pay.openSwish(a, name);
      if (r != 0) Toast.makeText(a, localText(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
    } }));
    if (Pay.vippsAvailable()) box.addView(action(a, "Vipps", new Runnable() { public void run() {
      int r = Pay.openVipps(a);
      Toast.makeText(a, localText(r == 0 ? 7 : r == 1 ? 6 : 10), Toast.LENGTH_LONG).show();
    } }));
    box.addView(link(a, "Revolut", REVOLUT_URL));
    box.addView(link(a, "PayPal", PAYPAL_URL));
    box.addView(link(a, "Wise", WISE_URL));
    col.addView(box, margin(a, 0, 8));

    // — terms of use + check for updates. —
    col.addView(separator(a, 6));
    col.addView(label(a,
        String.format(Locale.US, TERMS_EN, a.getString(R.string.contact_email)),
        11, DIM, false, false), margin(a, 10, 0));
    col.addView(action(a,
        localText(8),
        new Runnable() { public void run() { License.show(a); } }), margin(a, 2, 0));
    if (!UpdateCheck.feedUrl(a).isEmpty()) {
      col.addView(action(a, localText(9),
          new Runnable() { public void run() { UpdateCheck.status(a); } }), margin(a, 0, 8));
    }

    // — the one scroll viewport of the whole popup. —
    ScrollView scroller = new ScrollView(a);
    scroller.addView(col);

    final AlertDialog dlg = new AlertDialog.Builder(a).setView(scroller).create();

    // — the Close button at the bottom of the column. —
    TextView close = label(a, localText(3), 15, FG, true, false);
    close.setMinHeight(dp(a, 44)); close.setMinWidth(dp(a, 120));
    GradientDrawable cld = new GradientDrawable(); cld.setColor(SEP); cld.setCornerRadius(dp(a, 10)); close.setBackground(cld);
    close.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
    close.setClickable(true); close.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { dlg.dismiss(); } });
    LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    closeLp.gravity = Gravity.CENTER_HORIZONTAL; closeLp.topMargin = dp(a, 4);
    col.addView(close, closeLp);

    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0)); // the card's rounded background shows through
    dlg.show();
  }

  private static int dp(Activity a, float v) { return Math.round(a.getResources().getDisplayMetrics().density * v); }

  /** Centered text of one style, optionally bold and/or italic. */
  private static TextView label(Activity a, CharSequence text, float sp, int color, boolean bold, boolean italic) {
    TextView t = new TextView(a);
    t.setText(text); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER);
    t.setTypeface(t.getTypeface(), bold && italic ? Typeface.BOLD_ITALIC
        : bold ? Typeface.BOLD : italic ? Typeface.ITALIC
        : Typeface.NORMAL);
    return t;
  }

  /** One underlined link label that opens its URL in the browser. */
  private static TextView link(final Activity a, String text, final String url) {
    TextView t = label(a, text, 15, ACCENT, false, false);
    t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    t.setMinHeight(dp(a, 44));  // min. touch target size
    t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
    t.setClickable(true);
    t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
      catch (ActivityNotFoundException e) { // no app for the link → say so instead of crashing
        Toast.makeText(a, localText(4), Toast.LENGTH_SHORT).show(); }
    } });
    return t;
  }

  /** Clickable label with the same styling as link(); a tap runs the given action. */
  private static TextView action(Activity a, String text, final Runnable what) {
    TextView t = label(a, text, 15, ACCENT, false, false);
    t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    t.setMinHeight(dp(a, 44));  // min. touch target size
    t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
    t.setClickable(true);
    t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { what.run(); } });
    return t;
  }

  private static View separator(Activity a, int topMarginDp) {
    View v = new View(a); v.setBackgroundColor(SEP);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(a, 1)));
    lp.setMargins(dp(a, 20), dp(a, topMarginDp), dp(a, 20), 0);
    v.setLayoutParams(lp);
    return v;
  }

  /** Standard section margins of the column: 16dp left/right, top/bottom per call. */
  private static LinearLayout.LayoutParams margin(Activity a, int topDp, int bottomDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(dp(a, 16), dp(a, topDp), dp(a, 16), dp(a, bottomDp));
    return lp;
  }
}
