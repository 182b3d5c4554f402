/*
 * Drives the AppTemplate plugin through the same bridge the page uses and checks what it leaves
 * behind under Robolectric: dialogs, started activities, toasts and the clipboard. Update checks
 * run against a real HTTP server on the loopback address, and the server's reply body can be
 * swapped between calls, so one test walks the newer, same and failed cases in turn. Dialog
 * contents are found by walking the latest AlertDialog's view tree for text views with an exact
 * text. The tear-down stops the server and resets the default locale.
 */
package app.calnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The AppTemplate plugin's methods and the dialogs behind them. */
public class AppTemplateTest extends AppTestBase {
  /**
   * Null when no test started a server or a test already stopped it, so the tear-down skips it.
   */
  HttpServer feed;
  /**
   * The handler reads this field on every request, so assigning it changes the next reply without
   * restarting the server.
   */
  String feedBody;

  @After
  public void stopFeed() {
    if (feed != null) feed.stop(0);
    // The about test switches the default locale, so it is reset here to keep later tests' dialog
    // texts in English.
    Locale.setDefault(Locale.US);
  }

  /**
   * setup() runs create, start and resume, so plugins are registered and the onStart hook has run
   * before any call.
   */
  MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** A feed on 127.0.0.1 answering feedBody; its URL. */
  String serveFeed(String body) throws Exception {
    feedBody = body;
    // Port 0 lets the system pick a free port, which is read back below to build the URL.
    feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    feed.createContext("/feed.json", ex -> {
      byte[] b = feedBody.getBytes(StandardCharsets.UTF_8);
      // The declared length is the byte count of the UTF-8 body, not its character count.
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    feed.start();
    return "http://127.0.0.1:" + feed.getAddress().getPort() + "/feed.json";
  }

  /**
   * Depth-first walk that collects every TextView, including subclasses such as buttons.
   */
  static void texts(View v, List<TextView> out) {
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }

  /** The latest dialog's text views. */
  static List<TextView> dialogTexts() {
    List<TextView> out = new ArrayList<>();
    texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), out);
    return out;
  }

  /**
   * Returns the first text view in the latest dialog whose text equals s exactly; the
   * AssertionError naming s makes each call an assertion in its own right.
   */
  static TextView text(String s) {
    for (TextView t : dialogTexts()) if (t.getText().toString().equals(s)) return t;
    throw new AssertionError("no " + s);
  }

  /**
   * Update checks post their dialog from a background thread, so this waits up to ten seconds
   * until the latest dialog differs from the one seen before the call; a dialog left over from an
   * earlier call is never mistaken for the new one.
   */
  AlertDialog dialogAfter(MainActivity a, String method) throws Exception {
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(call(a, "AppTemplate", method, "{}").getBoolean("success"));
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void aboutShowsNameVersionEmojiAndTaglineInThePhonesLanguage() throws Exception {
    MainActivity a = launch();
    // The emoji passed in options shows as its own text view.
    assertTrue(call(a, "AppTemplate", "about", "{\"emoji\":\"🚲\"}").getBoolean("success"));
    text("🚲");
    text("Calnevex");
    // The tagline and the version name share one text view, joined by a newline.
    text(a.getString(R.string.about_tagline) + "\n1.8");
    text("View documentation").performClick();
    assertEquals("https://calnevex.app/", shadowOf(a).getNextStartedActivity().getDataString());
    text("PayPal");
    text("Close").performClick();
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).hasBeenDismissed());

    // On the same activity, a changed default locale gives localised button labels, and with no
    // emoji in options the default emoji from resources is shown.
    Locale.setDefault(new Locale("sv"));
    call(a, "AppTemplate", "about", "{}");
    text(a.getString(R.string.about_emoji));
    text("Stäng");
    text("Visa dokumentation");
    Locale.setDefault(new Locale("ru"));
    call(a, "AppTemplate", "about", "{}");
    text("Закрыть");
  }

  @Test
  public void termsShowTheLicenceWithTheContactAddress() throws Exception {
    MainActivity a = launch();
    call(a, "AppTemplate", "terms", "{}");
    // The licence is the first text view; the last check shows the contact placeholder was
    // replaced.
    String t = dialogTexts().get(0).getText().toString();
    assertTrue(t.startsWith("Calnevex: Terms of use"));
    assertTrue(t.contains("Contact contact@calnevex.app to purchase"));
    assertFalse(t.contains("{CONTACT}"));
  }

  @Test
  public void updatesTellNewerSameOrFailedAndAutoCheckOnlyOffersNewer() throws Exception {
    // The feed's versionCode 10 is above the installed 9, so check finds it newer.
    String url = serveFeed("{\"versionCode\":10,\"versionName\":\"1.9\",\"url\":\"https://calnevex.app/c.apk\"}");
    Cfg.setForTest(url, null, null, null, null);
    MainActivity a = launch();
    AlertDialog d = dialogAfter(a, "updates");
    // The offer's message is the feed's versionName line followed by versionLine for the installed
    // package.
    assertEquals("Version 1.9 is available.\nVersion 1.8 (9)", shadowOf(d).getMessage().toString());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The click starts the browser activity on the main looper, which idle() drains before the
    // started intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://calnevex.app/c.apk", shadowOf(a).getNextStartedActivity().getDataString());
    // autoCheck is the quiet path; with a newer feed it still shows the offer.
    assertEquals("Update available", shadowOf(dialogAfter(a, "autoCheck")).getTitle().toString());

    // Same versionCode as installed: 9 > 9 is false, so the full check says up to date.
    feedBody = "{\"versionCode\":9,\"versionName\":\"1.8\",\"url\":\"https://calnevex.app/c.apk\"}";
    d = dialogAfter(a, "updates");
    assertEquals("You have the latest version.\nVersion 1.8 (9)", shadowOf(d).getMessage().toString());
    // The quiet check with nothing newer returns on its worker thread without posting; the sleep
    // and idle() let any post run, so the latest dialog must still be this one.
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    call(a, "AppTemplate", "autoCheck", "{}");
    Thread.sleep(500);                                    // the check's thread is done by now
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

    // With the server stopped the fetch throws and the feed stays null, which gives the failure
    // message; clearing the field stops the tear-down from stopping it twice.
    feed.stop(0);
    feed = null;
    assertEquals("Could not check for updates.", shadowOf(dialogAfter(a, "updates")).getMessage().toString());
  }

  @Test
  public void infoAndDefaultFirebase() throws Exception {
    MainActivity a = launch();
    JSONObject info = call(a, "AppTemplate", "info", "{}").getJSONObject("data");
    assertEquals("Calnevex", info.getString("appName"));
    assertEquals("1.8", info.getString("versionName"));
    assertEquals("Calnevex 1.8", info.getString("label"));
    assertEquals("Version 1.8 (9)", info.getString("versionLine"));
    // The base set-up leaves the feed URL null, so updates is false until a feed is set.
    assertFalse(info.getBoolean("updates"));
    Cfg.setForTest("https://calnevex.app/feed.json", null, null, null, null);
    assertTrue(call(a, "AppTemplate", "info", "{}").getJSONObject("data").getBoolean("updates"));

    // With no Firebase value the reply data is an empty object.
    assertEquals(0, call(a, "AppTemplate", "defaultFirebase", "{}").getJSONObject("data").length());
    // The value holds the api key and project id separated by a bar.
    Cfg.setFbForTest("AIzaKey|calnevex-prod");
    JSONObject fb = call(a, "AppTemplate", "defaultFirebase", "{}").getJSONObject("data");
    assertEquals("AIzaKey", fb.getString("apiKey"));
    assertEquals("calnevex-prod", fb.getString("projectId"));
    Cfg.setFbForTest("|calnevex-prod");
    // With an empty part before the bar the reply has no projectId.
    assertFalse(call(a, "AppTemplate", "defaultFirebase", "{}").getJSONObject("data").has("projectId"));
  }

  @Test
  public void swishAndVippsFromAboutHandOffOrSayTheAppIsMissing() throws Exception {
    // The second and third build values are the two payment numbers, in local and in 00-prefixed
    // international form.
    Cfg.setForTest(null, "070-123 45 67", "0046 70 123 45 67", null, null);
    MainActivity a = launch();
    call(a, "AppTemplate", "about", "{}");
    text("Swish").performClick();
    // Neither payment app is installed, so each button only shows a toast.
    assertEquals("Swish is not installed on this phone.", ShadowToast.getTextOfLatestToast());
    text("Vipps").performClick();
    assertEquals("Vipps is not installed on this phone.", ShadowToast.getTextOfLatestToast());

    // An installed package with the right name is enough for this button to hand off.
    PackageInfo swish = new PackageInfo();
    swish.packageName = Pay.SWISH_PKG;
    shadowOf(a.getPackageManager()).installPackage(swish);
    text("Swish").performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Pay.SWISH_PKG, i.getPackage());
    // The local number 070-123 45 67 arrives as 46701234567 in the link, with the app's name as
    // the message.
    assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Calnevex", i.getDataString());

    // This app counts as present only with a launcher activity, so it needs an activity with a
    // MAIN and LAUNCHER filter.
    ComponentName vipps = new ComponentName("no.dnb.vipps", "no.dnb.vipps.Main");
    shadowOf(a.getPackageManager()).addActivityIfNotPresent(vipps);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(vipps, launcher);
    text("Vipps").performClick();
    assertEquals("no.dnb.vipps", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    // No payment link is built for this app; the number goes to the clipboard in + form and a
    // toast says the app was opened.
    assertEquals("+46701234567", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
        .getPrimaryClip().getItemAt(0).getText().toString());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vipps opened."));
  }

  @Test
  public void payNormalisesNumbersAndCleansMessages() {
    assertEquals("46701234567", Pay.swishNumber("+46 70-123 45 67"));
    assertEquals("46701234567", Pay.swishNumber("0046701234567"));
    // Numbers too short, or not in the expected country form, normalise to the empty string.
    assertEquals("", Pay.swishNumber("0701"));
    assertEquals("", Pay.swishNumber("4470123456"));
    assertEquals("+46701234567", Pay.vippsNumber("070 123 45 67"));
    assertEquals("", Pay.vippsNumber(null));
    // Outer spaces, quotes and backslashes are removed, and an 80-character message is cut to 50.
    assertEquals("Hi there", Pay.cleanMessage("  \"Hi\\ there\" "));
    assertEquals(50, Pay.cleanMessage("x".repeat(80)).length());
    // A message that cleans to empty leaves the data with only the version and a payee that cannot
    // be edited.
    assertEquals("swish://payment?data=" + android.net.Uri.encode(
        "{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false}}"),
        Pay.swishDataUrl("0701234567", "\"\""));
    // A number that normalises to empty gives no URL at all.
    assertEquals("", Pay.swishUrl("12", "x"));
  }

  @Test
  public void caretIsDrawnOnlyWhenFocusedWithoutASelection() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    FixedCursorEditText et = new FixedCursorEditText(a);
    a.setContentView(et);
    et.setText("hello");
    et.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    et.layout(0, 0, 400, 100);
    // The caret is told apart from other draw calls by this text colour; rectangles in any other
    // colour are ignored.
    et.setTextColor(0xFF00FF00);
    int[] rects = {0};
    float[] caret = new float[2];
    // Counts rectangles drawn in the text colour and keeps the last one's top and bottom.
    Canvas c = new Canvas() {
      @Override public void drawRect(float l, float t, float r, float b, Paint p) {
        if (p.getColor() != 0xFF00FF00) return;
        rects[0]++;
        caret[0] = t;
        caret[1] = b;
      }
    };
    et.setSelection(2);
    et.onDraw(c);
    // Without focus no caret is drawn, even with a collapsed selection.
    assertEquals(0, rects[0]);
    et.requestFocus();
    et.onDraw(c);
    assertEquals(1, rects[0]);
    // The view is 100 px tall with its line centred, so the caret's middle must lie within 3 px of
    // 50.
    assertEquals(50f, (caret[0] + caret[1]) / 2, 3f);   // on the centred text's line
    et.setSelection(1, 3);
    et.onDraw(c);
    // With a range selected the count stays at 1, so no caret is drawn.
    assertEquals(1, rects[0]);
  }
}
