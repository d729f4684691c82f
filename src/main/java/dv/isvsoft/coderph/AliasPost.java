package dv.isvsoft.coderph;

class AliasPost implements Runnable {
  final AliasCallback outer;
  final String alias;

  AliasPost(AliasCallback outer, String alias) {
    this.outer = outer;
    this.alias = alias;
  }

  @Override
  public void run() {
    // Runs on the Handler's thread; alias is never null here.
    outer.callback.select(alias);
  }
}
