/*
 * Drives MainActivity through Robolectric against real service objects. setUp creates both
 * services, maps the activity's bind intents to their binders and builds a Probe, so binding
 * really happens. Started-service intents are not run on their own, so each test calls deliver to
 * hand the queued intent to onStartCommand. It then checks what the activity reads back and what
 * Probe heard. Preferences, dialogs, the certificate picker and key handling are checked against
 * fixed ids and resource strings.
 */
package dv.isvsoft.coderph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.appdev.isv.impressnet.R;

import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.IsaacVPNService;
import dv.isvsoft.coderph.service.IsaacVPNService.VpnStatusInfo;
import dv.isvsoft.coderph.util.StringDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openvpn.openvpn.u65deu838du7661;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** MainActivity that records what the service tells it. */
  public static class Probe extends MainActivity {
    /**
     * Sessions and nulls come from onSessionChanged, notice text as a String, all in arrival
     * order, so a test tells reports from notices by type.
     */
    final List<Object> heard = new ArrayList<>();
    /**
     * Set by the onVpnBound hook; the first test expects it true right after setup.
     */
    boolean bound;

    @Override
    protected void onVpnBound() {
      bound = true;
    }

    @Override
    public void onSessionChanged(IsaacVPNService.VpnSession session) {
      heard.add(session);
    }

    @Override
    public void onNoticeReceived(IsaacVPNService.VpnNotice notice) {
      heard.add(notice.message);
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private IsaacVPNService vpn;
  private InjectorService injector;
  private ActivityController<Probe> controller;
  private Probe activity;

  /**
   * Keys are written as the same ids the production code decodes, so both sides build identical
   * strings.
   */
  private static String d(long id) {
    return StringDecoder.decode(id);
  }

  @Before
  public void setUp() {
    // Created rather than bound, so the test holds the same instance the activity later reaches
    // through the binder.
    vpn = Robolectric.buildService(IsaacVPNService.class).create().get();
    injector = Robolectric.buildService(InjectorService.class).create().get();
    // Carries the VPN bind action; without it, onBind would fall through to VpnService and the
    // activity would get another binder.
    Intent vpnIntent = new Intent(app, IsaacVPNService.class).setAction(d(-155834625613022L));
    Intent injectorIntent = new Intent(app, InjectorService.class);
    // Robolectric does no real binding, so each bind intent is mapped to the binder its service
    // returns.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(vpnIntent,
        vpnIntent.getComponent(), vpn.onBind(vpnIntent));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(injectorIntent,
        injectorIntent.getComponent(), injector.onBind(injectorIntent));
    controller = Robolectric.buildActivity(Probe.class).setup();
    activity = controller.get();
    // Idling runs the queued onServiceConnected calls, so the activity is bound before any test
    // body starts.
    shadowOf(Looper.getMainLooper()).idle();
    // Drops intents queued during setup, so deliver and startedInjectorAction see only those a
    // test causes.
    shadowOf(app).clearStartedServices();
    // A null prepare result means consent is given, so run proceeds unless a test sets an intent.
    ShadowVpnService.setPrepareResult(null);
  }

  /** Hands the next started service intent to the service, as Android would. */
  private void deliver() {
    // Each call consumes one queued intent, so it must follow exactly one started service intent.
    vpn.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
  }

  private IsaacVPNService.VpnSession start(String cfUser) {
    // The argument order differs from the field order checked later; cfUser alone decides whether
    // the profile needs a certificate.
    activity.startVpn("default", "host", "127.0.0.1", "443", "5", "id", "remote", "tag", true,
        "sni", "cfhost", cfUser, "cfpass", "tlsip", "tlsport", "tlssni", false, "url");
    deliver();
    // Read back through the activity, so this is the session the service built from the extras.
    return activity.getVpnSession();
  }

  @Test
  public void startBindsBothServicesAndRegistersTheActivity() {
    assertTrue(activity.bound);
    assertEquals(VpnStatusInfo.STOPPED, activity.getStatusInfo());
    start("user");
    // One entry: the session reported by run, with no notice.
    assertEquals(1, activity.heard.size());
    controller.destroy();
    // After destroy the activity holds no service, so the status reads null rather than STOPPED.
    assertNull(activity.getStatusInfo());
  }

  @Test
  public void startVpnHandsAllSettingsToTheService() {
    IsaacVPNService.VpnSession s = start("user");
    // Every string extra must come back through the decoded keys; a key mismatch between writer
    // and reader shows here as a null.
    assertEquals(Arrays.asList("default", "host", "127.0.0.1", "443", "5", "id", "remote", "tag",
        "sni", "cfhost", "user", "cfpass", "tlsip", "tlsport", "tlssni", "url"),
        Arrays.asList(s.defaultActiveCustomProxyHostname, s.activeHostname, s.activeIP,
            s.activePort, s.activeProxyDelay, s.activeProxyId, s.activeRemoteID, s.activeTag,
            s.sni, s.cf_host, s.cf_user, s.cf_pass, s.tls_ip, s.tls_port, s.tls_sni, s.proxy_url));
    assertTrue(s.isVpnRunning);
    assertFalse(s.isBypassUrl);
    assertTrue(activity.isVpnRunning());
    assertSame(s, activity.getConnectionSession());
    assertEquals("127.0.0.1:443", activity.getVpnInfo().ip + ":" + activity.getVpnInfo().port);
    assertEquals(Arrays.asList(s), activity.heard);
    // Exactly one notification, the one run posts under NOTIFICATION_ID.
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }

  @Test
  public void startIsRefusedUntilTheUserAllowsTheVpn() {
    // Any non-null prepare result makes run return early with a notice.
    ShadowVpnService.setPrepareResult(new Intent());
    start("user");
    assertEquals(VpnStatusInfo.STOPPED, activity.getStatusInfo());
    assertNull(activity.getConnectionSession());
    // The only entry is the notice text, not a session.
    assertEquals(1, activity.heard.size());
    assertTrue(activity.heard.get(0) instanceof String);
  }

  @Test
  public void stopPauseAndResumeByIntentAndByBinding() {
    IsaacVPNService.VpnSession s = start("user");
    // The activity only queues an intent here; deliver applies it.
    activity.toggleVpn(false);
    deliver();
    assertEquals(VpnStatusInfo.PAUSED, activity.getStatusInfo());
    assertNull(activity.getVpnInfo());
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    activity.toggleVpn(true);
    deliver();
    assertTrue(activity.isVpnRunning());
    // applyNetworkState acts through the binding without deliver, so the status changes at once.
    activity.applyNetworkState(false);
    assertEquals(VpnStatusInfo.PAUSED, activity.getStatusInfo());
    activity.applyNetworkState(true);
    assertSame(s, activity.getConnectionSession());
    activity.stopVpn();
    assertEquals(VpnStatusInfo.STOPPED, activity.getStatusInfo());
    assertNull(activity.getConnectionSession());
    assertSame(s, activity.getVpnSession());
    // Network return after a stop must not restart, because toggle resumes only from PAUSED.
    activity.applyNetworkState(true);
    assertEquals(VpnStatusInfo.STOPPED, activity.getStatusInfo());
    // Start, pause, resume, network loss, network return and stop each report once; the final
    // network return reports nothing.
    assertEquals(Arrays.asList(s, null, s, null, s, null), activity.heard);
  }

  @Test
  public void sendCommandIsCarriedOutOrNoticed() {
    start("user");
    // Run in this order because resume needs PAUSED and stop ends the chain.
    String[] commands = { "pause", "resume", "stop" };
    VpnStatusInfo[] states = { VpnStatusInfo.PAUSED, VpnStatusInfo.RUNNING, VpnStatusInfo.STOPPED };
    for (int i = 0; i < commands.length; i++) {
      activity.sendCommand(commands[i]);
      deliver();
      assertEquals(states[i], activity.getStatusInfo());
    }
    // Cleared so the notice is the first entry.
    activity.heard.clear();
    activity.sendCommand("jump");
    deliver();
    assertTrue(((String) activity.heard.get(0)).contains("jump"));
  }

  private void setProxy(long typeKey, int type, long payKey, int pay, long sixKey, int six) {
    // commit writes synchronously, so the next activity call reads these three ints.
    MainApplication.getSharedPrefs().edit().putInt(d(typeKey), type).putInt(d(payKey), pay)
        .putInt(d(sixKey), six).commit();
  }

  private String startedInjectorAction() {
    activity.startInjectorService();
    Intent intent = shadowOf(app).getNextStartedService();
    // Null when the activity started no service for these settings.
    return intent == null ? null : intent.getAction();
  }

  @Test
  public void startInjectorServiceFollowsTheProxyType() {
    // Type 0 with 0 and 6 starts nothing. Changing the second value to 1, or the third to 5,
    // starts the first action. Type 1 starts the second action, and type 3 starts nothing even
    // with 1 and 5.
    setProxy(-156126683389150L, 0, -156165338094814L, 0, -156195402865886L, 6);
    assertNull(startedInjectorAction());
    setProxy(-156126683389150L, 0, -156165338094814L, 1, -156195402865886L, 6);
    assertEquals(d(-156225467636958L), startedInjectorAction());
    setProxy(-156126683389150L, 0, -156165338094814L, 0, -156195402865886L, 5);
    assertEquals(d(-156225467636958L), startedInjectorAction());
    setProxy(-156126683389150L, 1, -156165338094814L, 0, -156195402865886L, 6);
    assertEquals(d(-156281302211806L), startedInjectorAction());
    setProxy(-156126683389150L, 3, -156165338094814L, 1, -156195402865886L, 5);
    assertNull(startedInjectorAction());
  }

  private boolean injectorReset() {
    activity.stopInjectorService();
    // isStoppedBySelf reports whether reset was called, because the InjectorService used here only
    // stops itself in reset.
    return shadowOf(injector).isStoppedBySelf();
  }

  @Test
  public void stopInjectorServiceFollowsTheProxyType() {
    // Only type 0 with the third value 5 resets here; type 3, or type 0 with 6, does not.
    setProxy(-156337136786654L, 3, -156375791492318L, 1, -156405856263390L, 5);
    assertFalse(injectorReset());
    setProxy(-156337136786654L, 0, -156375791492318L, 0, -156405856263390L, 6);
    assertFalse(injectorReset());
    setProxy(-156337136786654L, 0, -156375791492318L, 0, -156405856263390L, 5);
    assertTrue(injectorReset());
  }

  @Test
  public void stopInjectorServiceAlwaysResetsProxyTypeTwo() {
    // Type 2 resets even with the values that leave type 0 untouched.
    setProxy(-156337136786654L, 2, -156375791492318L, 0, -156405856263390L, 6);
    assertTrue(injectorReset());
  }

  @Test
  public void chooseCertificateGivesNullWhenNoneIsNeeded() {
    List<String> picked = new ArrayList<>();
    // A null profile and a profile with a user name both answer null at once and open no dialog.
    activity.chooseCertificate(null, picked::add);
    start("user");
    activity.chooseCertificate(activity.getVpnProfile(), picked::add);
    assertEquals(Arrays.asList(null, null), picked);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  /** Answers the certificate dialog with the button given. */
  private void answerCertificate(List<String> picked, int button) {
    // An empty user name makes the profile need a certificate, so the dialog appears.
    start("");
    activity.chooseCertificate(activity.getVpnProfile(), picked::add);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("h3", shadowOf(dialog).getTitle());
    assertEquals("h1", shadowOf(dialog).getMessage());
    dialog.getButton(button).performClick();
    // Idling runs whatever the click posted before the test reads the results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void chooseCertificateDeclinedGivesTheFixedValue() {
    List<String> picked = new ArrayList<>();
    answerCertificate(picked, AlertDialog.BUTTON_NEGATIVE);
    // Declining gives one fixed decoded value instead of an alias.
    assertEquals(Arrays.asList(d(-155731546397918L)), picked);
  }

  @Test
  public void chooseCertificatePickerAliasReachesTheCallbackOnItsThread() throws Exception {
    List<String> picked = new ArrayList<>();
    answerCertificate(picked, AlertDialog.BUTTON_POSITIVE);
    // The positive button opens the KeyChain picker, and its response binder is taken from the
    // intent extras.
    Intent picker = shadowOf(activity).getNextStartedActivity();
    IKeyChainAliasCallback response =
        IKeyChainAliasCallback.Stub.asInterface(picker.getExtras().getBinder("response"));
    // A null alias never reaches the callback, and a real one waits for the main looper, so the
    // list stays empty until idle runs.
    response.alias(null);
    response.alias("mine");
    assertTrue(picked.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("mine"), picked);
  }

  @Test
  public void showAlertShowsTitleMessageAndButton() {
    activity.showAlert("title", "message");
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("title", shadowOf(dialog).getTitle());
    assertEquals("message", shadowOf(dialog).getMessage());
    // The single positive button carries the label eo.
    assertEquals("eo", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
  }

  @Test
  public void versionInfoAndStringResources() {
    // With a newline separator the version text equals one decoded id.
    assertEquals(d(-156646374431966L), activity.buildVersionInfo("\n"));
    assertEquals("h2", activity.getStringRes(R.string.h2));
  }

  @Test
  public void applyDefaultsWritesOnlyWhatIsNotSet() {
    SharedPreferences prefs = app.getSharedPreferences("profile", 0);
    // Two keys are set beforehand; applyDefaults must keep their values and add six more, eight in
    // all.
    prefs.edit().putString(d(-160872622251230L), "set").putBoolean(d(-161778860350686L), true)
        .commit();
    // u65deu838du7661 wraps these preferences, so whatever applyDefaults writes shows up in
    // getAll.
    activity.applyDefaults(new u65deu838du7661(prefs));
    Map<String, Object> want = new HashMap<>();
    want.put(d(-160872622251230L), "set");
    want.put(d(-161778860350686L), true);
    want.put(d(-160791017872606L), d(-160833967545566L));
    want.put(d(-161005766237406L), d(-161061600812254L));
    want.put(d(-161147500158174L), d(-161220514602206L));
    want.put(d(-161345068653790L), d(-161452442836190L));
    want.put(d(-161546932116702L), false);
    want.put(d(-161692961004766L), false);
    assertEquals(want, prefs.getAll());
    SharedPreferences empty = app.getSharedPreferences("empty", 0);
    activity.applyDefaults(new u65deu838du7661(empty));
    // On empty preferences, the written keys include a string key and a true boolean that the
    // first case did not write, and the total is still eight.
    assertEquals(d(-160915571924190L), empty.getString(d(-160894097087710L), null));
    assertTrue(empty.getBoolean(d(-161899119434974L), false));
    assertEquals(8, empty.getAll().size());
  }

  @Test
  public void isConfirmKeyAcceptsNextDoneAndTheFirstEnterPress() {
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
    // NEXT and DONE accept without any key event.
    assertTrue(activity.isConfirmKey(EditorInfo.IME_ACTION_NEXT, null));
    assertTrue(activity.isConfirmKey(EditorInfo.IME_ACTION_DONE, null));
    // IME_NULL accepts only an Enter key-down with repeat count 0. Key up, a repeat or a missing
    // event is rejected, and GO is rejected even with a valid event.
    assertTrue(activity.isConfirmKey(EditorInfo.IME_NULL, down));
    assertFalse(activity.isConfirmKey(EditorInfo.IME_NULL, KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
    assertFalse(activity.isConfirmKey(EditorInfo.IME_NULL, KeyEvent.changeTimeRepeat(down, 1, 1)));
    assertFalse(activity.isConfirmKey(EditorInfo.IME_NULL, null));
    assertFalse(activity.isConfirmKey(EditorInfo.IME_ACTION_GO, down));
  }

  @Test
  public void unbindServicesDropsTheServices() {
    start("user");
    // After unbinding, every getter gives null or false, and a later stopVpn adds no report, so
    // the listener was removed.
    activity.unbindServices();
    assertNull(activity.getStatusInfo());
    assertNull(activity.getVpnSession());
    assertNull(activity.getConnectionSession());
    assertNull(activity.getVpnProfile());
    assertNull(activity.getVpnInfo());
    assertFalse(activity.isVpnRunning());
    vpn.stopVpn();
    assertEquals(1, activity.heard.size());
  }

  @Test
  public void destroyAfterTheServicesDisconnectedStillUnbindsThem() {
    // Simulates the system dropping both services, which leaves the connections registered with
    // the application.
    for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
      connection.onServiceDisconnected(null);
    }
    controller.destroy();
    // Destroy must still call unbindService, or the connections would stay registered.
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
  }
}
