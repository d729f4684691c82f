/*
 * Receives the alias picked in the system key chooser and posts it through a Handler, so the
 * select callback runs on that handler's thread.
 */
package dv.isvsoft.coderph;

import android.os.Handler;
import android.security.KeyChainAliasCallback;

class AliasCallback implements KeyChainAliasCallback {
  final Handler handler;
  final BaseVpnActivity.OnAliasSelected callback;

  AliasCallback(BaseVpnActivity main, Handler handler, BaseVpnActivity.OnAliasSelected callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void alias(String alias) {
    // A null alias means none was picked, and then the select callback is never called.
    if (alias != null) {
      handler.post(new AliasPost(this, alias));
    }
  }
}
