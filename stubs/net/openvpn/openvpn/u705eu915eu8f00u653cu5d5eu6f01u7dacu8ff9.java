package net.openvpn.openvpn;

/**
 * Stand-in for the VPN engine's start-up, which is not in the project: it does nothing.
 */
public class u705eu915eu8f00u653cu5d5eu6f01u7dacu8ff9 {
  public static void 刻槒唱镧詴() {
  }
}
