package app.calnevex;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin between the page and the tracking service: the page hands over its
 * config, pulls the engine's state and acknowledges the journal entries it has taken.
 */
@CapacitorPlugin(name = "Calnevex")
public class CalnevexPlugin extends Plugin {

  /** Stores the whole config and starts (with a reload) or stops the service to match. */
  @PluginMethod
  public void setConfig(PluginCall call) {
    Context c = getContext();
    CalnevexStore.write(c, "config.json", call.getData().toString());
    if (CalnevexGuard.wanted(c)) {
      CalnevexGuard.arm(c, CalnevexGuard.WATCHDOG_MS);
      CalnevexGuard.scheduleJob(c);
      ContextCompat.startForegroundService(c,
          new Intent(c, CalnevexService.class).setAction(CalnevexService.ACTION_RELOAD));
    } else {
      CalnevexService.stopAll(c);
    }
    call.resolve();
  }

  /** What the page needs out of the engine's state (CalnevexStore.pull). */
  @PluginMethod
  public void pull(PluginCall call) {
    try { call.resolve(JSObject.fromJSONObject(CalnevexStore.pull(getContext()))); }
    catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  /** Acknowledges the journal up to seq, so pull and the engine drop those entries. */
  @PluginMethod
  public void ack(PluginCall call) {
    Object seq = call.getData().opt("seq");
    if (!(seq instanceof Number)) { call.reject("seq missing"); return; }
    try {
      CalnevexStore.write(getContext(), "ack.json",
          new JSObject().put("seq", ((Number) seq).longValue()).toString());
      call.resolve();
    } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }
}
