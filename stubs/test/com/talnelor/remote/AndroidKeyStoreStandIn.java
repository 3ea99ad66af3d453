// Stand-in for the device's hardware "AndroidKeyStore", which Robolectric does not provide:
// a JCA provider under that name that keeps the app's keys in memory. It makes EC signing key
// pairs (KeyPairGenerator "EC") and AES keys (KeyGenerator "AES") from KeyGenParameterSpec with
// the JDK's own algorithms, and hands them back through KeyStore "AndroidKeyStore".
package com.talnelor.remote;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
  static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

  /** Registers the provider once in this JVM. */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", EcPairs.class.getName());
    put("KeyGenerator.AES", AesKeys.class.getName());
  }

  public static final class EcPairs extends KeyPairGeneratorSpi {
    private String alias;
    /**
     * Unlike the device key store, which throws unless given a KeyGenParameterSpec, this overload
     * is accepted and leaves the alias unset.
     */
    @Override public void initialize(int keysize, SecureRandom random) {}
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
    }
    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Always a JDK P-256 pair: only the spec's alias is used, and the private key's getEncoded
        // gives bytes, where the device key store's gives null.
        generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        ENTRIES.put(alias, pair);
        return pair;
      } catch (Exception failure) { throw new IllegalStateException(failure); }
    }
  }

  public static final class AesKeys extends KeyGeneratorSpi {
    private String alias;
    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
    }
    @Override protected void engineInit(int keysize, SecureRandom random) {}
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // Always 256 bits; the device key store uses the spec's key size.
        generator.init(256);
        SecretKey key = generator.generateKey();
        ENTRIES.put(alias, key);
        return key;
      } catch (Exception failure) { throw new IllegalStateException(failure); }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) {
      Object entry = ENTRIES.get(alias);
      return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
    }
    @Override public Certificate engineGetCertificate(String alias) {
      Object entry = ENTRIES.get(alias);
      // The device key store returns an X509Certificate here; PublicOnly is not one.
      return entry instanceof KeyPair ? new PublicOnly(((KeyPair) entry).getPublic()) : null;
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }
    /**
     * Gives the time of the call, not when the entry was made.
     */
    @Override public Date engineGetCreationDate(String alias) { return new Date(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      ENTRIES.put(alias, key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
    @Override public int engineSize() { return ENTRIES.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  /** A certificate that only carries the key pair's public key. */
  static final class PublicOnly extends Certificate {
    private final PublicKey key;
    PublicOnly(PublicKey key) { super("X.509"); this.key = key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey key) {}
    @Override public void verify(PublicKey key, String sigProvider) {}
    @Override public String toString() { return "public key " + key.getAlgorithm(); }
    @Override public PublicKey getPublicKey() { return key; }
  }
}
