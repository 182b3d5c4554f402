package app.calnevex;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubs.ShadowServiceWorkerController;

/**
 * The start under Robolectric, Android's host here (README: mvn -q test -Dtest=Start):
 * launches MainActivity through the real Capacitor bridge and prints what started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class Start {
  @Test
  public void start() {
    PackageInfo web = new PackageInfo();
    web.packageName = "com.google.android.webview";
    web.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(web);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge b = a.getBridge();
    System.out.println("Started " + a.getString(R.string.app_name) + " (" + UpdateCheck.versionLine(a)
        + "): " + a.getClass().getSimpleName() + " in Capacitor's bridge at " + b.getAppUrl()
        + ", plugins " + b.getPlugin("AppTemplate").getId() + " and " + b.getPlugin("Calnevex").getId()
        + ", tracking wanted: " + CalnevexGuard.wanted(a));
  }
}
