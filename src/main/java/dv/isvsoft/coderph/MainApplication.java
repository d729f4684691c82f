/*
 * Stores the Application in a static field in onCreate, so getSharedPrefs can open the default
 * preferences without a Context; it works only once onCreate has run.
 */
package dv.isvsoft.coderph;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MainApplication extends Application {
  private static MainApplication instance;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  public static SharedPreferences getSharedPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(instance);
  }
}
