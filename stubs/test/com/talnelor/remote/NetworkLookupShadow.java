// Host stand-in: Android's Network resolves names through a platform-only InetAddress call that the
// JVM under Robolectric lacks; this shadow resolves them with the JVM's resolver instead.
package com.talnelor.remote;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkLookupShadow extends ShadowNetwork {
  @Implementation
  protected InetAddress[] getAllByName(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }
}
