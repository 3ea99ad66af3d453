// Stand-in for the activation (licence) server: an HTTPS server on this machine that refuses
// every request with an error JSON and HTTP 403, as ActivationManager.postAt reads it.
// It never grants, signs or activates anything. Its certificate is made at build time by keytool
// (see pom.xml) and trusted by the run through javax.net.ssl.trustStore.
package com.talnelor.remote;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceServerStandIn {
  private static HttpsServer server;

  /** Starts the refusing server once, on the host:port that talnelor.activation.host names. */
  public static synchronized void ensureRunning() throws Exception {
    if (server != null) return;
    String host = System.getProperty("talnelor.activation.host", "127.0.0.1:18443");
    int colon = host.lastIndexOf(':');
    char[] password = "standin".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("talnelor.licence.keystore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer started;
    try {
      started = HttpsServer.create(new InetSocketAddress(
          host.substring(0, colon), Integer.parseInt(host.substring(colon + 1))), 0);
    } catch (java.net.BindException servedByAnotherSandbox) {
      return; // Each Robolectric sandbox has its own statics; one server serves the whole run.
    }
    started.setHttpsConfigurator(new HttpsConfigurator(tls));
    started.createContext("/", exchange -> {
      try (InputStream body = exchange.getRequestBody()) { body.readAllBytes(); }
      byte[] refusal = "{\"error\":{\"code\":\"LICENCE_REFUSED\"}}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(403, refusal.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(refusal); }
    });
    started.start();
    server = started;
  }
}
