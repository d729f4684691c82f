/*
 * A Runnable that hands one alias to the select callback of its AliasCallback when the handler
 * runs it.
 */
package dv.isvsoft.coderph;

class AliasPost implements Runnable {
  final AliasCallback aliasCallback;
  final String alias;

  AliasPost(AliasCallback aliasCallback, String alias) {
    this.aliasCallback = aliasCallback;
    this.alias = alias;
  }

  @Override
  public void run() {
    aliasCallback.callback.select(alias);
  }
}
