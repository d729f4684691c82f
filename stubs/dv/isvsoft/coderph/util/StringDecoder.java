package dv.isvsoft.coderph.util;

/**
 * Stand-in for the app's hidden string table, which is not in the project: each id stands for a
 * string of its own, its decimal form. Nothing is decoded.
 */
public final class StringDecoder {
  public static String decode(long id) {
    return Long.toString(id);
  }
}
