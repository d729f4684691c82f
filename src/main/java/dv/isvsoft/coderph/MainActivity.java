/*
 * Binds the services only after super.onCreate has set the activity up, and unbinds them before
 * super.onDestroy tears it down.
 */
package dv.isvsoft.coderph;

import android.os.Bundle;

/**
 * The launcher activity: binds the services while it lives.
 */
public class MainActivity extends BaseVpnActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bindServices();
  }

  @Override
  protected void onDestroy() {
    unbindServices();
    super.onDestroy();
  }
}
