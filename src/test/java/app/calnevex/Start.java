package app.calnevex;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start under Robolectric, Android's host here (README: mvn -q test -Dtest=Start):
 * launches MainActivity through the real Capacitor bridge and prints what started.
 */
public class Start extends AppTestBase {
  @Test
  public void start() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge b = a.getBridge();
    System.out.println("Started " + a.getString(R.string.app_name) + " (" + UpdateCheck.versionLine(a)
        + "): " + a.getClass().getSimpleName() + " in Capacitor's bridge at " + b.getAppUrl()
        + ", plugins " + b.getPlugin("AppTemplate").getId() + " and " + b.getPlugin("Calnevex").getId()
        + ", tracking wanted: " + CalnevexGuard.wanted(a));
  }
}
