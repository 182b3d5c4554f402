package app.calnevex;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin exposing the template's native dialogs to the page:
 * About, the terms viewer, the update status dialog, the update auto-check,
 * the built-in Firebase config and the app/version info.
 */
@CapacitorPlugin(name = "AppTemplate")
public class AppTemplatePlugin extends Plugin {

  /** The job runs on the UI thread; the caller gets resolved after it ran. */
  private interface Job {
    void run(Activity a) throws Exception;
  }

  private void ui(final PluginCall call, final Job job) {
    final Activity a = getActivity();
    if (a == null) { call.reject("no activity"); return; }
    a.runOnUiThread(new Runnable() {
      public void run() {
        try { job.run(a); call.resolve(); }
        catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
      }
    });
  }

  private static String versionName(Context c) {
    try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
    catch (Exception e) { return ""; }
  }

  /** Automatic update check. */
  @PluginMethod
  public void autoCheck(PluginCall call) {
    ui(call, new Job() {
      public void run(Activity a) { UpdateCheck.auto(a); }
    });
  }

  /** About: emoji + tagline from the call (resource defaults), name + version from the package. */
  @PluginMethod
  public void about(PluginCall call) {
    final Context c = getContext();
    final String emoji = call.getString("emoji", c.getString(R.string.about_emoji));
    final String tagline = call.getString("tagline", c.getString(R.string.about_tagline));
    ui(call, new Job() {
      public void run(Activity a) {
        About.show(a, emoji, a.getString(R.string.app_name), versionName(a), tagline);
      }
    });
  }

  /** The terms of use. */
  @PluginMethod
  public void terms(PluginCall call) {
    ui(call, new Job() {
      public void run(Activity a) { License.show(a); }
    });
  }

  /** The update status dialog. */
  @PluginMethod
  public void updates(PluginCall call) {
    ui(call, new Job() {
      public void run(Activity a) { UpdateCheck.status(a); }
    });
  }

  /**
   * The built-in Firebase config, stored as `apiKey|projectId`. Resolves an
   * empty object when the build carries none.
   */
  @PluginMethod
  public void defaultFirebase(PluginCall call) {
    JSObject ret = new JSObject();
    String raw = Cfg.fbRaw();
    int sep = raw.indexOf('|');
    if (sep > 0 && sep < raw.length() - 1) {
      ret.put("apiKey", raw.substring(0, sep));
      ret.put("projectId", raw.substring(sep + 1));
    }
    call.resolve(ret);
  }

  /** App name, version and the readable label/version strings UpdateCheck builds. */
  @PluginMethod
  public void info(PluginCall call) {
    Context c = getContext();
    JSObject ret = new JSObject();
    ret.put("appName", c.getString(R.string.app_name));
    ret.put("versionName", versionName(c));
    ret.put("label", UpdateCheck.label(c));
    ret.put("versionLine", UpdateCheck.versionLine(c));
    ret.put("updates", !UpdateCheck.feedUrl(c).isEmpty());
    call.resolve(ret);
  }
}
