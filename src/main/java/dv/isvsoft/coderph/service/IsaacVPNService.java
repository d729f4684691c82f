/*
 * Runs a small state machine over STOPPED, RUNNING and PAUSED, driven by start intents and by
 * calls through the binder. A start intent copies its extras into a VpnSession and VpnProfile. run
 * then sets RUNNING, posts an ongoing notification and reports the session to every listener. halt
 * clears connection and info, cancels the notification and reports null. Listeners sit in a
 * copy-on-write set, so registering or leaving during a report does not disturb the loop. Session
 * and profile outlive a stop, while connection and info exist only while running.
 */
package dv.isvsoft.coderph.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import dv.isvsoft.coderph.util.StringDecoder;

/**
 * Holds the VPN session that BaseVpnActivity starts, pauses, resumes and stops, and tells its
 * listeners. The tunnel itself belongs to the VPN engine and is not built here.
 */
public class IsaacVPNService extends VpnService {
  /**
   * Shared by notify, cancel and getNotificationIntent, so each run replaces the one notification
   * rather than stacking another.
   */
  public static final int NOTIFICATION_ID = 1;

  public interface VpnStateListener {
    void onSessionChanged(VpnSession session);

    PendingIntent getNotificationIntent(int notificationId);

    void onNoticeReceived(VpnNotice notice);
  }

  /**
   * Returned by onBind for the VPN bind action, so a client in the same process gets this service
   * object itself.
   */
  public class VpnBinder extends Binder {
    public IsaacVPNService getService() {
      return IsaacVPNService.this;
    }
  }

  public enum VpnStatusInfo { STOPPED, RUNNING, PAUSED }

  /** The settings of one start request. */
  public static class VpnSession {
    /**
     * A field stays null when the intent lacks its extra; the two booleans fall back to false.
     */
    public final String defaultActiveCustomProxyHostname, proxy_url, tls_ip, tls_port, tls_sni,
        activeHostname, activeIP, activePort, activeProxyDelay, activeProxyId, activeRemoteID,
        activeTag, sni, cf_host, cf_user, cf_pass;
    public final boolean isBypassUrl, isVpnRunning;

    VpnSession(Intent intent) {
      this.defaultActiveCustomProxyHostname = intent.getStringExtra(key(-156891187567838L));
      this.proxy_url = intent.getStringExtra(key(-156929842273502L));
      this.tls_ip = intent.getStringExtra(key(-156985676848350L));
      this.tls_port = intent.getStringExtra(key(-157037216455902L));
      this.tls_sni = intent.getStringExtra(key(-157105935932638L));
      this.isBypassUrl = intent.getBooleanExtra(key(-157174655409374L), false);
      this.activeHostname = intent.getStringExtra(key(-157286324559070L));
      this.activeIP = intent.getStringExtra(key(-157320684297438L));
      this.activePort = intent.getStringExtra(key(-157350749068510L));
      this.activeProxyDelay = intent.getStringExtra(key(-157376518872286L));
      this.activeProxyId = intent.getStringExtra(key(-157436648414430L));
      this.activeRemoteID = intent.getStringExtra(key(-157466713185502L));
      this.activeTag = intent.getStringExtra(key(-157509662858462L));
      this.isVpnRunning = intent.getBooleanExtra(key(-157552612531422L), false);
      this.sni = intent.getStringExtra(key(-157621332008158L));
      this.cf_host = intent.getStringExtra(key(-157677166583006L));
      this.cf_user = intent.getStringExtra(key(-157720116255966L));
      this.cf_pass = intent.getStringExtra(key(-157771655863518L));
    }

    /** The extra key that BaseVpnActivity.startVpn writes for a name. */
    private static String key(long nameId) {
      // Joins a prefix decoded from one fixed id with the name decoded from nameId; if the writer
      // builds its keys any other way, every extra reads as missing.
      return StringDecoder.decode(-156685029137630L) + StringDecoder.decode(nameId);
    }
  }

  public static class VpnProfile {
    public final VpnSession session;

    VpnProfile(VpnSession session) {
      this.session = session;
    }

    /** Without a user name the profile signs in with a KeyChain certificate. */
    public boolean needsCertificate() {
      // An empty user name counts as missing, so both null and "" need a certificate.
      return session.cf_user == null || session.cf_user.isEmpty();
    }
  }

  /** Where the tunnel goes and since when it runs. */
  public static class VpnInfo {
    public final String ip, port;
    /**
     * Wall-clock milliseconds taken in run, so a resume after a pause records a new start time.
     */
    public final long since;

    VpnInfo(String ip, String port, long since) {
      this.ip = ip;
      this.port = port;
      this.since = since;
    }
  }

  public static class VpnNotice {
    public final String message;

    VpnNotice(String message) {
      this.message = message;
    }
  }

  /**
   * One binder for the service's whole life, so every matching bind returns the same object.
   */
  private final IBinder binder = new VpnBinder();
  private final Set<VpnStateListener> listeners = new CopyOnWriteArraySet<>();
  /**
   * Starts at STOPPED; only run sets RUNNING, and only halt sets PAUSED or STOPPED.
   */
  private VpnStatusInfo status = VpnStatusInfo.STOPPED;
  private VpnSession session;
  private VpnProfile profile;
  /**
   * The same object as session while RUNNING, and null after any halt or refused start.
   */
  private VpnSession connection;
  private VpnInfo info;

  /** The VPN bind action gets this service; any other, such as the system's, goes to VpnService. */
  @Override
  public IBinder onBind(Intent intent) {
    // equals on the decoded action is false for a null action, so an intent without an action goes
    // to VpnService.
    if (StringDecoder.decode(-155834625613022L).equals(intent.getAction())) {
      return binder;
    }
    return super.onBind(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // A start replaces session and profile even while running, then tries run; if run is refused,
    // the new session is still stored.
    if (StringDecoder.decode(-156770928483550L).equals(action)) {
      this.session = new VpnSession(intent);
      this.profile = new VpnProfile(this.session);
      run(this);
    } else if (StringDecoder.decode(-158712253701342L).equals(action)) {
      // The flag defaults to false, so an intent without the extra pauses.
      toggle(intent.getBooleanExtra(StringDecoder.decode(-158845397687518L), false), this);
    } else if (StringDecoder.decode(-159841830100190L).equals(action)) {
      // Matching is exact and case-sensitive; any other value, null included, becomes a notice
      // that names it.
      String command = intent.getStringExtra(StringDecoder.decode(-159992153955550L));
      if ("stop".equals(command)) {
        stopVpn();
      } else if ("pause".equals(command)) {
        toggle(false, this);
      } else if ("resume".equals(command)) {
        toggle(true, this);
      } else {
        notice("Unknown command: " + command);
      }
    }
    // Not restarted after the process dies, so the system never calls this again with a null
    // intent.
    return START_NOT_STICKY;
  }

  public void registerListener(VpnStateListener listener) {
    listeners.add(listener);
  }

  public void removeListener(VpnStateListener listener) {
    listeners.remove(listener);
  }

  /** On while paused runs the session again, off while running pauses it; else nothing. */
  public void toggle(boolean on, Context context) {
    // Only PAUSED can resume, so after stopVpn a resume request leaves the service STOPPED. A
    // second pause while PAUSED sends no report.
    if (on && status == VpnStatusInfo.PAUSED) {
      run(context);
    } else if (!on && status == VpnStatusInfo.RUNNING) {
      halt(VpnStatusInfo.PAUSED);
    }
  }

  /** The last session and profile stay readable. */
  public void stopVpn() {
    // Stopping from PAUSED or STOPPED still cancels the notification and reports null again.
    halt(VpnStatusInfo.STOPPED);
  }

  public VpnStatusInfo getStatus() {
    return status;
  }

  public VpnSession getSession() {
    return session;
  }

  public VpnProfile getProfile() {
    return profile;
  }

  public VpnSession getConnection() {
    return connection;
  }

  public VpnInfo getInfo() {
    return info;
  }

  public boolean isRunning() {
    return status == VpnStatusInfo.RUNNING;
  }

  /** Runs the session once the user has allowed the VPN. */
  private void run(Context context) {
    // prepare returns an intent while the user's consent is missing; status, connection and info
    // then stay as they were, and listeners get a notice instead.
    if (VpnService.prepare(context) != null) {
      notice("VPN not allowed yet");
      return;
    }
    this.status = VpnStatusInfo.RUNNING;
    this.connection = session;
    this.info = new VpnInfo(session.activeIP, session.activePort, System.currentTimeMillis());
    PendingIntent contentIntent = null;
    // Listeners are asked in set order until one returns a non-null intent, and later ones are not
    // asked. With no listeners the notification has no tap target.
    for (VpnStateListener listener : listeners) {
      if (contentIntent == null) {
        contentIntent = listener.getNotificationIntent(NOTIFICATION_ID);
      }
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Called on every run; IMPORTANCE_LOW posts without sound.
    manager.createNotificationChannel(
        new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
    // Ongoing, so the user cannot swipe it away; the title is the session's hostname.
    manager.notify(NOTIFICATION_ID, new Notification.Builder(this, "vpn")
        .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle(session.activeHostname)
        .setContentIntent(contentIntent).setOngoing(true).build());
    // Reported only after status, info and the notification are in place, so a listener that reads
    // getStatus or getInfo sees the new values.
    for (VpnStateListener listener : listeners) {
      listener.onSessionChanged(session);
    }
  }

  private void halt(VpnStatusInfo next) {
    // Pause and stop share this path and differ only in the final status; session and profile stay
    // for a later resume.
    this.status = next;
    this.connection = null;
    this.info = null;
    getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    for (VpnStateListener listener : listeners) {
      listener.onSessionChanged(null);
    }
  }

  /**
   * A notice never changes state, and with no listeners the message is lost.
   */
  private void notice(String message) {
    VpnNotice notice = new VpnNotice(message);
    for (VpnStateListener listener : listeners) {
      listener.onNoticeReceived(notice);
    }
  }
}
