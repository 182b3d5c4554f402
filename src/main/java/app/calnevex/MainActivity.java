package app.calnevex;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher: the web page in Capacitor's bridge, with the app's plugins and the guard's hooks. */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AppTemplatePlugin.class);
    registerPlugin(CalnevexPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    CalnevexGuard.appShown(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    CalnevexGuard.appHidden(this);
  }

  @Override
  public void onDestroy() {
    if (isFinishing()) CalnevexGuard.appClosed(this);
    super.onDestroy();
  }
}
