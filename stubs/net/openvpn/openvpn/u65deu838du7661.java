package net.openvpn.openvpn;

import android.content.SharedPreferences;

/**
 * Stand-in for the VPN engine's settings store, which is not in the project: it keeps the
 * settings in SharedPreferences.
 */
public class u65deu838du7661 {
  private final SharedPreferences prefs;

  public u65deu838du7661(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  /** Whether the key is set. */
  public boolean 肌緭(String key) {
    return prefs.contains(key);
  }

  public void 镐藻(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }

  public void 祴嚚橺谋肬鬧舘(String key, boolean value) {
    prefs.edit().putBoolean(key, value).apply();
  }
}
