/*
 * Base activity that binds to the VPN and injector services, keeps their instances while
 * connected, and exposes VPN state and control to subclasses. bindServices connects both
 * asynchronously. The VPN connection then registers this activity as the service's listener and
 * calls onVpnBound, and unbindServices removes that listener again. Getters and direct calls go
 * through the bound vpnService and return null or false, or do nothing, while it is unbound.
 * startVpn, toggleVpn, sendCommand and the injector start use startService intents, which work
 * without a binding. Starting and resetting the injector both depend on the same three values read
 * from prefs, and onCreate must have set prefs first.
 */
package dv.isvsoft.coderph;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.appdev.isv.impressnet.R;

import dv.isvsoft.coderph.util.StringDecoder;
import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.IsaacVPNService;

public abstract class BaseVpnActivity extends AppCompatActivity implements IsaacVPNService.VpnStateListener {
  private SharedPreferences prefs;

  static {
    StringDecoder.decode(-162551954463966L);
  }

  /**
   * Both service fields stay null until their connection reports in and are set back to null on
   * disconnect, so every use checks them first.
   */
  private InjectorService injectorService = null;
  private IsaacVPNService vpnService = null;

  private ServiceConnection vpnConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to IsaacVPNService.VpnBinder, so binding to a service that returns any
      // other binder throws ClassCastException here.
      BaseVpnActivity.this.vpnService = ((IsaacVPNService.VpnBinder) service).getService();
      Log.d(StringDecoder.decode(-155314934570206L),
          StringDecoder.decode(-155392243981534L) + BaseVpnActivity.this.vpnService.toString());
      // The listener is registered before onVpnBound, so a subclass hook can already rely on
      // receiving callbacks.
      BaseVpnActivity.this.vpnService.registerListener(BaseVpnActivity.this);
      BaseVpnActivity.this.onVpnBound();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Log.d(StringDecoder.decode(-155521093000414L),
          StringDecoder.decode(-155598402411742L));
      // From here until the next connect, getStatusInfo, getVpnSession and the other getters
      // return null and isVpnRunning returns false.
      BaseVpnActivity.this.vpnService = null;
    }
  };

  private ServiceConnection injectorConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      BaseVpnActivity.this.injectorService = ((InjectorService.InjectorBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      BaseVpnActivity.this.injectorService = null;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    net.openvpn.openvpn.u705eu915eu8f00u653cu5d5eu6f01u7dacu8ff9.刻槒唱镧詴();
    // startInjectorService and stopInjectorService read prefs without a null check, so they must
    // not be called before onCreate.
    this.prefs = MainApplication.getSharedPrefs();
  }

  protected void sendCommand(String command) {
    // startService creates the service if it is not running and delivers the command string as an
    // extra. No binding is needed.
    Intent startIntent = new Intent(this, IsaacVPNService.class)
        .setAction(StringDecoder.decode(-159841830100190L)).putExtra(StringDecoder.decode(-159992153955550L), command);
    startService(startIntent);
  }

  protected interface OnAliasSelected {
    void select(String alias);
  }

  /**
   * Returns a format string filled with endl, the version name and the version code. If the
   * package lookup throws, the name keeps its preset value and the code stays 0.
   */
  protected String buildVersionInfo(String endl) {
    String lVersionName = StringDecoder.decode(-156435921034462L);
    int lVersionCode = 0;
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      lVersionName = pInfo.versionName;
      lVersionCode = pInfo.versionCode;
    } catch (Exception pNameNotFoundException) {
      Log.e(StringDecoder.decode(-156453100903646L), StringDecoder.decode(-156530410314974L),
          pNameNotFoundException);
    }
    return String.format(StringDecoder.decode(-156646374431966L), endl,
        lVersionName, lVersionCode);
  }

  protected void chooseCertificate(IsaacVPNService.VpnProfile profile, final OnAliasSelected callback) {
    // new Handler() attaches to the calling thread's Looper, so this must run on a thread that has
    // one, normally the UI thread. The alias is later delivered on that thread.
    final Handler handler = new Handler();
    final KeyChainAliasCallback aliasCallback = new AliasCallback(this, handler, callback);
    final BaseVpnActivity activity = this;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        // The positive button opens the system key chooser restricted to one key type, with any
        // issuer, host and port, and no preselected alias.
        case DialogInterface.BUTTON_POSITIVE:
          KeyChain.choosePrivateKeyAlias(activity, aliasCallback, // Callback
              new String[] { StringDecoder.decode(-155817445743838L) },
              null, // Any issuers.
              null, // Any host.
              -1, // Any port.
              null); // No alias preference.

          break;
        case DialogInterface.BUTTON_NEGATIVE:
          // The negative button still answers the callback, with a fixed value instead of an
          // alias, so the caller is not left waiting.
          callback.select(StringDecoder.decode(-155731546397918L));
          break;
        }

      }
    };

    // A null profile is handled the same as one that needs no certificate: the callback gets null
    // right away, without any dialog.
    if (profile == null || !profile.needsCertificate()) { // No certificate needed
      callback.select(null);
    } else {
      // The dialog sets no cancel listener, so dismissing it without a button means the callback
      // is never called.
      new AlertDialog.Builder(this).setTitle(R.string.h3).setMessage(R.string.h1)
          .setPositiveButton(R.string.h4, listener).setNegativeButton(R.string.h2, listener).show();
    }
  }

  /**
   * Like the other getters, this returns null whenever vpnService is not bound, so callers must
   * handle null.
   */
  protected IsaacVPNService.VpnStatusInfo getStatusInfo() {
    if (vpnService != null) {
      return vpnService.getStatus();
    }

    return null;
  }

  protected IsaacVPNService.VpnSession getVpnSession() {
    if (vpnService != null) {
      return vpnService.getSession();
    }

    return null;
  }

  /**
   * The listener is removed before unbinding so the service stops calling this activity.
   * Every call unbinds both connections, connected or not; call this only after bindServices.
   */
  protected void unbindServices() {
    Log.d(StringDecoder.decode(-155941999795422L), StringDecoder.decode(-156019309206750L));
    if (vpnService != null) {
      vpnService.removeListener(this);
      vpnService = null;
    }
    unbindService(vpnConnection);
    if (injectorConnection != null) {
      unbindService(injectorConnection);
    }
  }

  protected IsaacVPNService.VpnProfile getVpnProfile() {
    if (vpnService != null) {
      return vpnService.getProfile();
    }

    return null;
  }

  /**
   * Uses the same conditions as startInjectorService. For example, proxyType 0 with the flag at 0
   * and the third value at 6 resets nothing, while the third value at 5 resets. proxyType 3 or
   * higher never resets. When the injector is unbound, nothing happens at all.
   */
  protected void stopInjectorService() {
    int proxyType = prefs.getInt(StringDecoder.decode(-156337136786654L), 0);
    if (proxyType == 0) {
      boolean isDefaultPayChecked = prefs.getInt(StringDecoder.decode(-156375791492318L), 0) != 0;
      // The service is skipped only when the flag is 0 and the third value equals 6. The default
      // of 0 therefore leads to a reset.
      if (isDefaultPayChecked || prefs.getInt(StringDecoder.decode(-156405856263390L), 0) != 6) {
        if (injectorService != null) {
          injectorService.reset();
        }
      }
    } else if (proxyType == 1 || proxyType == 2) {
      if (injectorService != null) {
        injectorService.reset();
      }
    }
  }

  /**
   * This does nothing when unbound, unlike toggleVpn, which reaches the service through an intent.
   */
  public void stopVpn() {
    if (vpnService != null) {
      vpnService.stopVpn();
    }
  }

  protected IsaacVPNService.VpnSession getConnectionSession() {
    if (vpnService != null) {
      return vpnService.getConnection();
    }

    return null;
  }

  protected void showAlert(String title, String message) {
    (new AlertDialog.Builder(this)).setTitle(title)
        .setMessage(message).setPositiveButton(R.string.eo, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        }).show();
  }

  /**
   * For proxyType 0 the service starts unless the flag is 0 and the third value is 6, using one
   * action. Types 1 and 2 always start it, with a second action. Any other type starts nothing.
   */
  protected void startInjectorService() {
    int proxyType = prefs.getInt(StringDecoder.decode(-156126683389150L), 0);
    if (proxyType == 0) {
      boolean isDefaultPayChecked = prefs.getInt(StringDecoder.decode(-156165338094814L), 0) != 0;
      if (isDefaultPayChecked || prefs.getInt(StringDecoder.decode(-156195402865886L), 0) != 6) {
        Intent serviceIntent = new Intent(this, InjectorService.class)
            .setAction(StringDecoder.decode(-156225467636958L));
        startService(serviceIntent);
      }
    } else if (proxyType == 1 || proxyType == 2) {
      Intent serviceIntent = new Intent(this, InjectorService.class)
          .setAction(StringDecoder.decode(-156281302211806L));
      startService(serviceIntent);
    }

  }

  /**
   * The activity itself is passed to the service as the second argument, and the call is dropped
   * silently if the service is not bound.
   */
  protected void applyNetworkState(boolean isConnected) {
    if (vpnService != null) {
      vpnService.toggle(isConnected, this);
    }
  }

  /**
   * The intent only carries an action and a boolean extra. Sending it is left to the caller, as
   * toggleVpn does.
   */
  protected Intent buildToggleIntent(boolean isChecked) {
    return new Intent(this, IsaacVPNService.class)
        .setAction(StringDecoder.decode(-158712253701342L))
        .putExtra(StringDecoder.decode(-158845397687518L), isChecked);
  }

  protected boolean isVpnRunning() {
    return vpnService != null && vpnService.isRunning();
  }

  /**
   * Empty default listener callbacks. Subclasses override the ones they need.
   */
  @Override
  public void onSessionChanged(IsaacVPNService.VpnSession session) {
  }

  @Override
  public PendingIntent getNotificationIntent(int notificationId) {
    // Returns null by default. A subclass that wants a notification intent must override this.
    return null;
  }

  protected String getStringRes(int resourceId) {
    return getResources().getString(resourceId);
  }

  protected IsaacVPNService.VpnInfo getVpnInfo() {
    if (vpnService != null) {
      return vpnService.getInfo();
    }

    return null;
  }

  @Override
  public void onNoticeReceived(IsaacVPNService.VpnNotice notice) {

  }

  /**
   * Every extra key is keyPrefix plus a name, and these keys must match what the service reads.
   * startService creates the service if needed, so this works before the binding connects.
   */
  protected void startVpn(String defaultActiveCustomProxyHostname,
      String activeHostname,
      String activeIP,
      String activePort,
      String activeProxyDelay,
      String activeProxyId,
      String activeRemoteID,
      String activeTag,
      boolean isVpnRunning,
      String sni,
      String cf_host,
      String cf_user,
      String cf_pass,
      String tls_ip,
      String tls_port,
      String tls_sni,
      boolean isBypassUrl,
      String proxy_url) {
    // Every extra key below begins with this shared prefix.
    final String keyPrefix = StringDecoder.decode(-156685029137630L);
    Intent serviceIntent = new Intent(this, IsaacVPNService.class)
        .setAction(StringDecoder.decode(-156770928483550L))
        .putExtra(keyPrefix + StringDecoder.decode(-156891187567838L),
            defaultActiveCustomProxyHostname)
        .putExtra(keyPrefix + StringDecoder.decode(-156929842273502L),
            proxy_url)
        .putExtra(keyPrefix + StringDecoder.decode(-156985676848350L),
            tls_ip)
        .putExtra(keyPrefix + StringDecoder.decode(-157037216455902L),
            tls_port)
        .putExtra(keyPrefix + StringDecoder.decode(-157105935932638L),
            tls_sni)
        .putExtra(keyPrefix + StringDecoder.decode(-157174655409374L),
            isBypassUrl)
        .putExtra(keyPrefix + StringDecoder.decode(-157286324559070L),
            activeHostname)
        .putExtra(keyPrefix + StringDecoder.decode(-157320684297438L),
            activeIP)
        .putExtra(keyPrefix + StringDecoder.decode(-157350749068510L),
            activePort)
        .putExtra(keyPrefix + StringDecoder.decode(-157376518872286L),
            activeProxyDelay)
        .putExtra(keyPrefix + StringDecoder.decode(-157436648414430L),
            activeProxyId)
        .putExtra(keyPrefix + StringDecoder.decode(-157466713185502L),
            activeRemoteID)
        .putExtra(keyPrefix + StringDecoder.decode(-157509662858462L),
            activeTag)
        .putExtra(keyPrefix + StringDecoder.decode(-157552612531422L),
            isVpnRunning)
        .putExtra(keyPrefix + StringDecoder.decode(-157621332008158L),
            sni)
        .putExtra(keyPrefix + StringDecoder.decode(-157677166583006L),
            cf_host)
        .putExtra(keyPrefix + StringDecoder.decode(-157720116255966L),
            cf_user)
        .putExtra(keyPrefix + StringDecoder.decode(-157771655863518L),
            cf_pass);

    // If already bound, the listener is registered before the service starts. If not,
    // onServiceConnected registers it once the binding arrives.
    if (vpnService != null) {
      vpnService.registerListener(this);
    }

    startService(serviceIntent);
    // Only defaultActiveCustomProxyHostname is logged, not the other arguments.
    Log.d(StringDecoder.decode(-157848965274846L),
        StringDecoder.decode(-157926274686174L) + defaultActiveCustomProxyHostname);
  }

  /**
   * Each of the eight blocks calls 肌緭 with one constant and, only when that returns false, calls a
   * setter. The first five use 镐藻 with two strings. The last three use 祴嚚橺谋肬鬧舘 with the booleans
   * false, false and true.
   */
  protected void applyDefaults(net.openvpn.openvpn.u65deu838du7661 profile) {

    if (!profile.肌緭(StringDecoder.decode(-160748068199646L))) {
      profile.镐藻(StringDecoder.decode(-160791017872606L),
          StringDecoder.decode(-160833967545566L));

    }

    if (!profile.肌緭(StringDecoder.decode(-160872622251230L))) {
      profile.镐藻(StringDecoder.decode(-160894097087710L),
          StringDecoder.decode(-160915571924190L));
    }

    if (!profile.肌緭(StringDecoder.decode(-160949931662558L))) {
      profile.镐藻(StringDecoder.decode(-161005766237406L),
          StringDecoder.decode(-161061600812254L));
    }

    if (!profile.肌緭(StringDecoder.decode(-161074485714142L))) {
      profile.镐藻(StringDecoder.decode(-161147500158174L),
          StringDecoder.decode(-161220514602206L));
    }

    if (!profile.肌緭(StringDecoder.decode(-161237694471390L))) {
      profile.镐藻(StringDecoder.decode(-161345068653790L),
          StringDecoder.decode(-161452442836190L));
    }

    if (!profile.肌緭(StringDecoder.decode(-161486802574558L))) {
      profile.祴嚚橺谋肬鬧舘(StringDecoder.decode(-161546932116702L), false);
    }

    if (!profile.肌緭(StringDecoder.decode(-161607061658846L))) {
      profile.祴嚚橺谋肬鬧舘(StringDecoder.decode(-161692961004766L), false);
    }

    if (!profile.肌緭(StringDecoder.decode(-161778860350686L))) {
      profile.祴嚚橺谋肬鬧舘(StringDecoder.decode(-161899119434974L), true);
    }
  }

  /**
   * Both binds return at once and the connections fill the fields later, so the services can't be
   * used right after this call. BIND_AUTO_CREATE creates each service if needed.
   */
  protected void bindServices() {
    Intent lServiceIntent = new Intent(this, InjectorService.class);
    bindService(lServiceIntent, injectorConnection, Context.BIND_AUTO_CREATE);
    // The VPN binding also uses BIND_IMPORTANT, and its intent carries an action while the
    // injector binding has none.
    lServiceIntent = new Intent(this, IsaacVPNService.class).setAction(StringDecoder.decode(-155834625613022L));
    bindService(lServiceIntent, vpnConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
  }

  /**
   * Hook run on each VPN connection, after the listener is registered. It does nothing by default.
   */
  protected void onVpnBound() {
  }

  /**
   * Next and Done always count as confirm. IME_NULL, which hardware Enter produces, counts only
   * for a first key-down. For example, the key-up, or a held key with repeat count 1, returns
   * false.
   */
  protected boolean isConfirmKey(int actionId, KeyEvent event) {
    return actionId == EditorInfo.IME_ACTION_NEXT ||
        actionId == EditorInfo.IME_ACTION_DONE ||
        (actionId == EditorInfo.IME_NULL && event != null &&
            event.getAction() == KeyEvent.ACTION_DOWN &&
            event.getRepeatCount() == 0);
  }

  /**
   * The toggle goes through startService, so it works even while vpnService is not bound.
   */
  protected void toggleVpn(boolean bChecked) {
    Log.d(StringDecoder.decode(-158952771869918L), StringDecoder.decode(-159030081281246L));
    Intent lToggleIntent = buildToggleIntent(bChecked);
    startService(lToggleIntent);
  }
}
