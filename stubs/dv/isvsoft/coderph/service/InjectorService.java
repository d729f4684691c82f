package dv.isvsoft.coderph.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the injector, whose proxy is not in the project: it is started with either of its
 * two start actions, runs nothing, and ends on reset.
 */
public class InjectorService extends Service {
  public class InjectorBinder extends Binder {
    public InjectorService getService() {
      return InjectorService.this;
    }
  }

  private final IBinder binder = new InjectorBinder();

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public void reset() {
    stopSelf();
  }
}
