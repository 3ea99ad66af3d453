/*
 * Handles device activation against a remote license service. A singleton keeps an EC signing key
 * in the Android keystore and sends each request as a signed envelope bound to a fresh server
 * challenge. Returned leases pass through ActivationLease.verify with a pinned public key before
 * they are accepted. All network, keystore and state-changing work runs on one single-thread
 * worker, and callbacks and listener notifications are posted to the main thread. Order, recovery,
 * pending-payment and lease state lives in fields that are written to an AES-GCM encrypted file
 * after changes and read back once at startup. The constructor queues initialize first, so every
 * later worker task sees the key and restored state it sets up.
 */
package com.talnelor.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields read from any thread through the getters are volatile. The non-volatile ones are read and
 * written only inside worker tasks, which run one at a time on the single worker thread.
 */
public final class ActivationManager {
  /**
   * For a non-null callback, each execute call posts exactly one of these two methods to the main
   * thread.
   */
  public interface Callback { void onSuccess(JSONObject body); void onError(String message); }
  public interface Listener { void onActivationChanged(); }
  /**
   * Body of a public operation, run on the worker by execute; any exception it throws becomes a
   * fixed user-facing message.
   */
  private interface Operation { JSONObject run() throws Exception; }
  /**
   * Keystore entry of the device signing key; deviceId is derived from its public key, so a
   * different alias means a new device identity.
   */
  private static final String SIGNING_ALIAS = "zve10.activation.device.v1";
  /**
   * Keystore entry of the AES key that encrypts the activation cache file.
   */
  private static final String CACHE_ALIAS = "zve10.activation.cache.v1";
  // Process-scoped fallback used when boot_count is unavailable; stays stable
  // for the lifetime of the process.
  private static final String PROCESS_BOOT_FALLBACK = "process:" + UUID.randomUUID();
  /**
   * Limit of 65536 bytes enforced by readBounded on both server responses and the cache file.
   */
  private static final int MAX_RESPONSE_BYTES = 64 * 1024;
  /**
   * Volatile so the double-checked locking in get publishes a fully constructed instance.
   */
  private static volatile ActivationManager instance;
  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread serializes every operation, so the state fields need no locks and initialize
   * always finishes before any later task starts.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(r -> new Thread(r, "activation"));
  private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
  /**
   * Keeps refreshAsync from queuing a second verify call while one is pending; the task's finally
   * block clears it.
   */
  private final AtomicBoolean refreshInFlight = new AtomicBoolean();
  /**
   * Empty string when the Android ID lookup throws; passed as-is into every signed payload.
   */
  private final String androidIdHash;
  private final AtomicFile cache;
  private final String baseUrl;
  private final List<String> serviceEndpoints;
  private final PublicKey authority;
  /**
   * Extra authenticated data for the cache cipher, tying the file to the base URL and the pinned
   * key hash; if either changes, restore fails and initialize wipes the stored state.
   */
  private final byte[] cacheAad;
  /**
   * False when any configuration step in the constructor throws; then the async calls return at
   * once and the callback operations fail in ensureReady.
   */
  private final boolean configured;
  /**
   * Null means not activated; replaced only as a whole, so readers see a consistent lease and
   * clock.
   */
  private volatile Snapshot active;
  private volatile String orderNo = "";
  private volatile String recoveryCode = "";
  private volatile String pendingOrder = "";
  private volatile String pendingPaymentUrl = "";
  private volatile String pendingAmount = "";
  /**
   * Kept until clearPending, so a repeated createOrder sends the same request id and recovery
   * code.
   */
  private String pendingRequestId = "";
  private volatile String pendingRecoveryCode = "";
  /**
   * This and the next three fields are set only by initialize on the worker.
   */
  private String deviceId;
  private String devicePublicKey;
  private PrivateKey devicePrivateKey;
  private Exception initializationError;

  /**
   * Stores the application context, so the singleton holds no reference to an activity or other
   * short-lived context.
   */
  public static ActivationManager get(Context context) {
    ActivationManager result = instance;
    if (result == null) {
      synchronized (ActivationManager.class) {
        result = instance;
        if (result == null)
          instance = result = new ActivationManager(context.getApplicationContext());
      }
    }
    return result;
  }

  private ActivationManager(Context context) {
    this.context = context;
    String auxiliaryIdentifier = "";
    try {
      String androidId =
          Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // Any runtime failure here leaves the identifier as an empty string rather than stopping
      // construction.
      auxiliaryIdentifier = DeviceIdentity.androidIdFingerprint(androidId);
    } catch (RuntimeException ignored) {
      // The server request must still succeed without auxiliary Android ID data.
    }
    androidIdHash = auxiliaryIdentifier;
    // The file sits in the no-backup directory, and its key lives only in this device's keystore.
    cache = new AtomicFile(new File(context.getNoBackupFilesDir(), "activation.v1.enc"));
    String endpoint = "";
    List<String> fallbackEndpoints = List.of();
    PublicKey pinnedAuthority = null;
    byte[] aad = new byte[0];
    boolean isConfigured = false;
    try {
      // Setting talnelor.activation.host (IPv4:port) points both endpoints at that machine.
      String host = System.getProperty("talnelor.activation.host", "");
      // Without the host property the built-in base URL is used; either way it goes through the
      // endpoint policy's normalization, which may throw and leave the manager unconfigured.
      endpoint = normalizeBaseUrl(host.isEmpty() ? "https://service.example/camera/api"
          : "https://" + host + "/camera/api");
      // With a host set, both arguments are the same endpoint; otherwise a second fixed endpoint
      // is added.
      fallbackEndpoints = ActivationEndpointPolicy.ordered(
          endpoint, host.isEmpty() ? "https://203.0.113.10/camera/api" : endpoint);
      // This key checks challenge responses in fetchChallenge and leases in acceptLease and
      // restore.
      pinnedAuthority = ActivationLease.publicKey("-----BEGIN PUBLIC KEY-----\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAu68dQiyl77SV9HmYeW0c\n7iReXGKw3t4P7l8hZ1X6QFcxW7KbUEERk2148Nm8T3bT8F6slJfmZOCAP23qrV7l\n04doO3tl2w/bHNR2W7UbRUzTMWatIEx0l8JZ/5GeCIAqiyhUOtgtnFPCJyepO0CO\n/xIB2325BjwDDtr5wseqkGWTzy3hSO15vYrPoXU3lP1x+S/PZ8RuZs8C5asegffC\nQApVdIiqhf0bIWROOugAZi1bSueiUnLPJptgZLJehWFB5uGP51T0xwVnnl8h9Xhb\nvGiol1fwUtSn1DEa9tsKWk/b7duX2UTSujk8NgVr9qxCufjagoIQjyUAHkDImugt\nAp3s/osDmwU3UKRKJyaH7ZDcpedURQfZAQ2h6w8oQfUbXOh6CNevSGMxMAyFDa7d\nvIXM8iWIIzWhHwPH3GgNowqvD4ejdvSKugRVAZ8xNjzZ5NkSFLSzL2IsdelcZ19l\n3j7CJoOrexVWbt1zfkXBXDa6DR42Qf71znLLrbQzAqeRAgMBAAE=\n-----END PUBLIC KEY-----\n");
      // The AAD text is the fixed prefix, the base URL and 64 lowercase hex digits of the SHA-256
      // of the key's encoded form, joined by colons.
      aad = ("zve10-activation-cache-v1:" + endpoint + ":"
              + hex(MessageDigest.getInstance("SHA-256").digest(pinnedAuthority.getEncoded())))
                  .getBytes(StandardCharsets.UTF_8);
      // Reached only when every configuration step above succeeded.
      isConfigured = true;
    } catch (Exception ignored) {
      // A partial configuration leaves the manager unconfigured.
    }
    baseUrl = endpoint;
    serviceEndpoints = fallbackEndpoints;
    authority = pinnedAuthority;
    cacheAad = aad;
    configured = isConfigured;
    // Queued from the constructor, so it runs before any operation a caller can queue.
    worker.execute(this::initialize);
  }

  public boolean isConfigured() { return configured; }
  public boolean isActivated() {
    Snapshot snapshot = active;
    // Validity is left to the snapshot's ActivationClock, given the current elapsed realtime and
    // boot identity; no network call is made.
    return snapshot != null && snapshot.clock.isBefore(
        snapshot.lease.expiresAt, SystemClock.elapsedRealtime(), bootIdentity());
  }
  public void requireActivated() {
    // Throws SecurityException with a user-facing message, for callers that gate features on
    // activation.
    if (!isActivated()) throw new SecurityException("请先激活后使用此功能");
  }
  public String getOrderNo() { return orderNo; }
  public String getRecoveryCode() {
    // With no pending order, or when the pending order is the bound one, this returns the bound
    // order's code; otherwise it returns the pending order's freshly generated code.
    return pendingOrder.isEmpty() || pendingOrder.equals(orderNo) ? recoveryCode : pendingRecoveryCode;
  }
  public String getPendingOrder() { return pendingOrder; }
  public String getPendingPaymentUrl() { return pendingPaymentUrl; }
  public String getPendingAmount() { return pendingAmount; }
  public String getStatusLabel() { return isActivated() ? "已激活" : "未激活"; }
  public void addListener(Listener listener) {
    // The new listener gets one posted callback at once, so it can show the current state without
    // waiting for a change.
    if (listener != null) { listeners.add(listener); main.post(listener::onActivationChanged); }
  }
  public void removeListener(Listener listener) { listeners.remove(listener); }

  public void startup() { refreshAsync(); }
  public void recordVisitAsync() {
    if (!configured) return;
    // Fire-and-forget; every failure, including missing readiness, is swallowed.
    worker.execute(() -> {
      try { ensureReady(); protectedPost("/v1/visits", new JSONObject()
              .put("event_id", UUID.randomUUID().toString()).put("app_version", "0.13.1")); }
      catch (Exception ignored) { }
    });
  }

  public void refreshAsync() {
    // Returns without queuing when unconfigured or when a refresh is already pending.
    if (!configured || !refreshInFlight.compareAndSet(false, true)) return;
    worker.execute(() -> {
      try {
        ensureReady();
        // Without a bound order there is nothing to verify; the finally block still clears the
        // flag and notifies.
        if (orderNo.isEmpty()) return;
        JSONObject body = new JSONObject().put("order_no", orderNo);
        SignedResponse response = protectedPost("/v1/licenses/verify", body);
        // Passes the stored recovery code so acceptLease keeps it unchanged.
        acceptLease(response, orderNo, recoveryCode);
      } catch (Exception ignored) {
        // An offline response never extends the current local signed lease.
      } finally {
        refreshInFlight.set(false);
        // Listeners are notified even when the refresh failed or did nothing, so the UI can
        // re-check expiry.
        notifyListeners();
      }
    });
  }

  public void createOrder(Callback callback) {
    execute(callback, () -> {
      ensureReady();
      // A new request id and 32-byte recovery secret are made only when none is pending, so
      // retries reuse them.
      if (pendingRequestId.isEmpty()) {
        pendingRequestId = UUID.randomUUID().toString();
        byte[] secret = new byte[32]; new SecureRandom().nextBytes(secret);
        pendingRecoveryCode = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
      }
      // Saved before the network call, so the request id and recovery code survive a crash after
      // the server has seen them.
      persist();
      JSONObject body = new JSONObject().put("request_id", pendingRequestId)
          .put("recovery_code", pendingRecoveryCode);
      JSONObject response = protectedPost("/v1/orders", body).body;
      String created = ActivationLease.requiredString(response, "order_no");
      String echoedRecovery = ActivationLease.requiredString(response, "recovery_code");
      // The server must echo the exact recovery code that was sent, or the order is rejected.
      if (!pendingRecoveryCode.equals(echoedRecovery)) throw new IOException("Invalid recovery response");
      // A JSON null payment_url is treated the same as a missing one.
      String paymentUrl = response.isNull("payment_url") ? "" : response.optString("payment_url", "");
      if (!paymentUrl.isEmpty()) validatePaymentUrl(paymentUrl);
      else if ("PENDING".equals(response.optString("status"))) throw new IOException("Missing payment URL");
      pendingOrder = created; pendingPaymentUrl = paymentUrl;
      pendingAmount = response.optString("amount", "");
      // A CLOSED order drops all pending state at once, including the request id, so the next call
      // starts a new order.
      if ("CLOSED".equals(response.optString("status"))) clearPending();
      persist(); notifyListeners();
      return response;
    });
  }

  public void submitFeedback(String requestId, String feedback, Callback callback) {
    execute(callback, () -> {
      ensureReady();
      // FeedbackText.validate may throw; the result of execute then carries a fixed message.
      String content = FeedbackText.validate(feedback);
      // Only checks the format; a malformed id throws IllegalArgumentException, which userMessage
      // reports with the generic network message.
      UUID.fromString(requestId);
      return protectedPost("/v1/feedback", new JSONObject().put("event_id", requestId)
          .put("content", content).put("app_version", "0.13.1")).body;
    });
  }

  public void checkOrder(String input, Callback callback) {
    execute(callback, () -> {
      ensureReady();
      String requested = requireInput(input, "请输入订单号");
      JSONObject response = protectedPost("/v1/orders/status",
          new JSONObject().put("order_no", requested)).body;
      // Closing the currently bound order drops the local lease.
      if ("CLOSED".equals(response.optString("status")) && requested.equals(orderNo)) invalidateLease();
      // Only the pending order updates local state; any other order number is just looked up and
      // returned.
      if (requested.equals(pendingOrder)) {
        if ("CLOSED".equals(response.optString("status"))) clearPending();
        else {
          String paymentUrl = response.isNull("payment_url")
              ? "" : response.optString("payment_url", "");
          if (!paymentUrl.isEmpty()) validatePaymentUrl(paymentUrl);
          pendingPaymentUrl = paymentUrl;
          // When the response has no amount, the previous pending amount is kept.
          pendingAmount = response.optString("amount", pendingAmount);
        }
        persist(); notifyListeners();
      }
      return response;
    });
  }

  public void activateOrder(String input, String recovery, boolean explicitRebind, Callback callback) {
    execute(callback, () -> {
      ensureReady();
      String requested = requireInput(input, "请输入订单号");
      // A blank recovery code falls back to the stored code of the bound order, then to that of
      // the pending order.
      String supplied = recovery == null ? "" : recovery.trim();
      if (supplied.isEmpty() && requested.equals(orderNo)) supplied = recoveryCode;
      if (supplied.isEmpty() && requested.equals(pendingOrder)) supplied = pendingRecoveryCode;
      // A rebind requires a non-blank code of at most 256 characters; a plain bind accepts an
      // empty code but still caps its length.
      if (explicitRebind) supplied = requireInput(supplied, "请输入恢复码");
      else if (supplied.length() > 256)
        throw new UserError("恢复码格式不正确");
      JSONObject body = new JSONObject().put("order_no", requested).put("rebind", explicitRebind);
      // The field is left out, not sent empty, when no code is known.
      if (!supplied.isEmpty()) body.put("recovery_code", supplied);
      SignedResponse response = protectedPost("/v1/licenses/bind", body);
      acceptLease(response, requested, supplied);
      return response.body;
    });
  }

  private void initialize() {
    // Listeners are notified even when unconfigured, so the UI leaves its initial state.
    if (!configured) { notifyListeners(); return; }
    try {
      KeyStore keyStore = keyStore();
      // The key pair is made once and reused on later launches, so the device id stays the same.
      if (!keyStore.containsAlias(SIGNING_ALIAS)) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(SIGNING_ALIAS,
                KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false).build());
        generator.generateKeyPair();
      }
      devicePrivateKey = (PrivateKey) keyStore.getKey(SIGNING_ALIAS, null);
      byte[] publicKey = keyStore.getCertificate(SIGNING_ALIAS).getPublicKey().getEncoded();
      devicePublicKey = Base64.getEncoder().encodeToString(publicKey);
      // The device id is the lowercase hex SHA-256 of the encoded public key, 64 characters long.
      deviceId = hex(MessageDigest.getInstance("SHA-256").digest(publicKey));
      try { restore(); }
      catch (Exception ignored) {
        // Any restore failure, such as a bad tag, a changed AAD or a rejected lease, wipes all
        // stored state and the file rather than keeping a partial copy.
        active = null; recoveryCode = ""; orderNo = ""; clearPending(); cache.delete();
      }
    } catch (Exception error) { initializationError = error; }
    notifyListeners();
  }

  private void ensureReady() throws Exception {
    if (!configured) throw new UserError("激活服务尚未配置");
    if (initializationError != null || devicePrivateKey == null)
      throw new UserError("无法读取设备安全密钥，请重试");
  }

  /**
   * Called only from worker tasks, after a signed request has returned.
   */
  private void acceptLease(SignedResponse response, String selectedOrder, String recovery)
      throws Exception {
    // Verified against the pinned key, this device id, the requested order and the challenge that
    // went out with the request.
    ActivationLease lease = ActivationLease.verify(
        ActivationLease.requiredString(response.body, "lease"), authority, deviceId, selectedOrder,
        response.challenge);
    long serverTime = ActivationLease.requiredLong(response.body, "server_time");
    // The server time must lie 0 to 120 seconds after issuedAt; with issuedAt 1000, a server time
    // of 1125 or 999 is rejected.
    if (serverTime < lease.issuedAt || serverTime - lease.issuedAt > 120)
      throw new IOException("Invalid server time");
    Snapshot previous = active;
    // For the same order, a lease with a lower generation or an earlier issue time than the one
    // held is rejected as a replay.
    if (previous != null && previous.lease.orderNo.equals(lease.orderNo)
        && (lease.generation < previous.lease.generation || lease.issuedAt < previous.lease.issuedAt))
      throw new IOException("Stale activation response");
    // Pairs the server time with the elapsed time taken before the request went out, not the time
    // the answer arrived.
    Snapshot accepted = new Snapshot(lease, serverTime, response.startedElapsed, response.boot);
    if (!accepted.clock.isBefore(lease.expiresAt, SystemClock.elapsedRealtime(), bootIdentity()))
      throw new IOException("Expired activation response");
    orderNo = selectedOrder; recoveryCode = recovery; active = accepted;
    if (selectedOrder.equals(pendingOrder)) clearPending();
    // If saving fails, the in-memory lease is dropped and the file removed, so a lease that was
    // not stored is never used.
    try { persist(); } catch (Exception error) {
      active = null; cache.delete(); notifyListeners(); throw error;
    }
    notifyListeners();
  }

  private SignedResponse protectedPost(String path, JSONObject payload) throws Exception {
    // The challenge fetch is raced across the endpoints, and the signed request goes to whichever
    // one won.
    ActivationEndpointPolicy.Result<JSONObject> selected =
        ActivationEndpointPolicy.race(serviceEndpoints, this::fetchChallenge);
    try {
      return sendWithChallenge(selected.endpoint, selected.value, path, payload);
    } catch (ApiError error) {
      throw error;
    } catch (IOException firstError) {
      // Retry on the remaining endpoints, each with a fresh challenge.
      ArrayList<String> remaining = new ArrayList<>(serviceEndpoints);
      remaining.remove(selected.endpoint);
      // With one endpoint there is nothing left to try, and the first error is thrown.
      if (remaining.isEmpty()) throw firstError;
      try {
        return ActivationEndpointPolicy.execute(remaining, endpoint ->
            sendWithChallenge(endpoint, fetchChallenge(endpoint, null), path, payload));
      } catch (Exception allFailed) {
        // The first failure is kept as a suppressed exception, so both causes stay visible.
        allFailed.addSuppressed(firstError);
        throw allFailed;
      }
    }
  }

  private JSONObject fetchChallenge(
      String endpoint, ActivationEndpointPolicy.Cancellation cancellation) throws Exception {
    // A fresh 32-byte nonce per challenge; ActivationChallenge.verify checks the response against
    // it.
    byte[] nonceBytes = new byte[32]; new SecureRandom().nextBytes(nonceBytes);
    String clientNonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
    JSONObject challengeResponse = postAt(endpoint, "/v1/challenges",
        new JSONObject().put("client_nonce", clientNonce), cancellation);
    ActivationChallenge.verify(challengeResponse, authority, clientNonce);
    return challengeResponse;
  }

  private SignedResponse sendWithChallenge(
      String endpoint, JSONObject challengeResponse, String path, JSONObject payload) throws Exception {
    String challenge = ActivationLease.requiredString(challengeResponse, "challenge");
    // Limits the challenge to URL-safe base64 characters, 16 to 512 long, so the signed string is
    // pure ASCII and the dot separator cannot occur inside the challenge.
    if (!challenge.matches("[A-Za-z0-9_-]{16,512}")) throw new IOException("Invalid challenge");
    JSONObject signedPayload = DeviceIdentity.signedPayload(payload, challengeResponse, androidIdHash);
    String encodedPayload = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(signedPayload.toString().getBytes(StandardCharsets.UTF_8));
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(devicePrivateKey);
    // The ECDSA signature covers the challenge, a dot and the encoded payload, in that order.
    signer.update((challenge + "." + encodedPayload).getBytes(StandardCharsets.US_ASCII));
    JSONObject envelope = new JSONObject().put("public_key", devicePublicKey)
        .put("challenge", challenge).put("payload", encodedPayload)
        .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    // Start time and boot identity are taken before sending, and acceptLease builds the lease
    // clock from them.
    long startedElapsed = SystemClock.elapsedRealtime();
    String boot = bootIdentity();
    try { return new SignedResponse(postAt(endpoint, path, envelope), challenge, startedElapsed, boot); }
    catch (ApiError error) {
      // A 403 with one of these three codes for the currently bound order drops the local lease
      // before the error is passed on.
      if (error.httpStatus == 403 && payload.optString("order_no").equals(orderNo)
          && ("DEVICE_REBOUND".equals(error.code) || "LICENSE_REVOKED".equals(error.code)
          || "ORDER_NOT_PAID".equals(error.code))) invalidateLease();
      throw error;
    }
  }

  private JSONObject postAt(String endpoint, String path, JSONObject payload) throws Exception {
    return postAt(endpoint, path, payload, null);
  }

  private JSONObject postAt(
      String endpoint, String path, JSONObject payload,
      ActivationEndpointPolicy.Cancellation cancellation) throws Exception {
    // Starting point for the 30-second read deadline in readBounded.
    long requestStarted = SystemClock.elapsedRealtime();
    Network network = internetNetwork();
    if (network == null) throw new UserError("请连接互联网后重试");
    URL url = new URL(endpoint + path);
    // The connection is bound to the chosen network; the cast fails for any URL that does not open
    // an HTTPS connection.
    HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(url);
    try {
      if (cancellation != null) {
        // Registering disconnect lets the race abort a losing request; check throws if the race
        // was already settled.
        cancellation.register(connection::disconnect);
        cancellation.check();
      }
      connection.setConnectTimeout(12_000);
      connection.setReadTimeout(12_000);
      // Redirects are not followed; any 3xx response is rejected below.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
      // Fixed-length streaming sends the body without chunking, using the exact UTF-8 byte count.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new IOException("Activation redirects are forbidden");
      // Status 400 and above read the error stream, which may be null; a null stream becomes an
      // empty JSON object.
      InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      JSONObject result;
      if (source == null) {
        result = new JSONObject();
      } else {
        try (InputStream stream = source) {
          byte[] response = readBounded(stream, requestStarted);
          try {
            result = new JSONObject(new String(response, StandardCharsets.UTF_8));
          } catch (JSONException error) {
            throw new IOException("Invalid activation response", error);
          }
        }
      }
      if (status < 200 || status >= 300) {
        JSONObject errorObject = result.optJSONObject("error");
        // The code comes from a nested error object, else the top level, else REQUEST_FAILED; a
        // body of {"error":{"code":"RATE_LIMITED"}} gives an ApiError with code RATE_LIMITED.
        String code = errorObject == null ? result.optString("code", "REQUEST_FAILED")
            : errorObject.optString("code", "REQUEST_FAILED");
        throw new ApiError(status, code);
      }
      return result;
    } finally {
      // The cancellation hook is cleared before disconnecting, whether the request succeeded or
      // failed.
      if (cancellation != null) cancellation.clear();
      connection.disconnect();
    }
  }

  /**
   * Returns the active network when it has validated internet access, otherwise the first other
   * network that does, otherwise null.
   */
  private Network internetNetwork() {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    if (manager == null) return null;
    Network active = manager.getActiveNetwork();
    if (isInternet(manager, active)) return active;
    for (Network candidate : manager.getAllNetworks())
      if (isInternet(manager, candidate)) return candidate;
    return null;
  }
  private static boolean isInternet(ConnectivityManager manager, Network network) {
    if (network == null) return false;
    NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
    return capabilities != null
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }
  private String bootIdentity() {
    try {
      // Gives "boot:" plus the boot count when the count is readable, else the per-process
      // fallback.
      int count = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
      if (count >= 0) return "boot:" + count;
    } catch (Exception ignored) { }
    return PROCESS_BOOT_FALLBACK;
  }
  /**
   * Keeps the order and recovery code but stores state without a lease; if that write fails the
   * file is deleted, so the old lease cannot come back on restore.
   */
  private void invalidateLease() {
    active = null;
    try { persist(); } catch (Exception ignored) { cache.delete(); }
    notifyListeners();
  }
  /**
   * Only clears memory; callers call persist themselves.
   */
  private void clearPending() {
    pendingOrder = ""; pendingPaymentUrl = ""; pendingAmount = "";
    pendingRequestId = ""; pendingRecoveryCode = "";
  }
  /**
   * Writes every state field, plus the lease token, nonce, server time, elapsed time and boot
   * identity when a lease is held.
   */
  private void persist() throws Exception {
    JSONObject snapshot = new JSONObject().put("version", 1).put("order_no", orderNo)
        .put("recovery_code", recoveryCode).put("pending_order", pendingOrder)
        .put("pending_payment_url", pendingPaymentUrl).put("pending_amount", pendingAmount)
        .put("pending_request_id", pendingRequestId).put("pending_recovery_code", pendingRecoveryCode);
    Snapshot active = this.active;
    if (active != null) snapshot.put("lease", active.lease.token)
        .put("nonce", active.lease.nonce).put("server_time", active.serverSeconds)
        .put("elapsed", active.elapsedMillis).put("boot", active.boot);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, because the key requires randomized encryption; the keystore picks the IV
    // and getIV reads it back.
    cipher.init(Cipher.ENCRYPT_MODE, cacheKey());
    cipher.updateAAD(cacheAad);
    byte[] ciphertext = cipher.doFinal(snapshot.toString().getBytes(StandardCharsets.UTF_8));
    FileOutputStream output = null;
    try {
      output = cache.startWrite();
      // File layout: format byte 1, IV length, IV, then ciphertext with the GCM tag.
      output.write(1); output.write(cipher.getIV().length);
      output.write(cipher.getIV()); output.write(ciphertext);
      cache.finishWrite(output);
    } catch (Exception error) {
      // failWrite drops the partial file, so the previous good copy stays in place.
      if (output != null) cache.failWrite(output);
      throw error;
    }
  }
  private void restore() throws Exception {
    // AtomicFile may leave only its ".bak" backup after an interrupted write, so either file
    // counts as existing.
    if (!cache.getBaseFile().exists()
        && !new File(cache.getBaseFile().getPath() + ".bak").exists()) return;
    byte[] encrypted;
    try (InputStream input = cache.openRead()) { encrypted = readBounded(input); }
    // The minimum of 30 bytes is 2 header bytes, a 12-byte IV and a 16-byte tag; the header must
    // be format 1 with IV length 12.
    if (encrypted.length < 2 + 12 + 16 || encrypted[0] != 1 || encrypted[1] != 12)
      throw new IOException("Invalid activation cache");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The IV is bytes 2 to 13 and the ciphertext starts at byte 14; a wrong AAD or any change to
    // the bytes makes doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, cacheKey(), new GCMParameterSpec(128, encrypted, 2, 12));
    cipher.updateAAD(cacheAad);
    JSONObject snapshot = new JSONObject(new String(
        cipher.doFinal(encrypted, 14, encrypted.length - 14), StandardCharsets.UTF_8));
    if (snapshot.getInt("version") != 1) throw new IOException("Invalid cache version");
    orderNo = snapshot.optString("order_no", "");
    recoveryCode = snapshot.optString("recovery_code", "");
    pendingOrder = snapshot.optString("pending_order", "");
    pendingPaymentUrl = snapshot.optString("pending_payment_url", "");
    pendingAmount = snapshot.optString("pending_amount", "");
    pendingRequestId = snapshot.optString("pending_request_id", "");
    pendingRecoveryCode = snapshot.optString("pending_recovery_code", "");
    if (snapshot.has("lease")) {
      // The stored lease is re-verified with the restored order and the stored nonce in place of
      // the challenge, so an edited or swapped lease fails.
      ActivationLease lease = ActivationLease.verify(snapshot.getString("lease"), authority,
          deviceId, orderNo, snapshot.getString("nonce"));
      long serverTime = ActivationLease.requiredLong(snapshot, "server_time");
      if (serverTime < lease.issuedAt || serverTime - lease.issuedAt > 120)
        throw new IOException("Invalid cached time");
      active = new Snapshot(lease, serverTime,
          ActivationLease.requiredLong(snapshot, "elapsed"), snapshot.getString("boot"));
    }
  }
  /**
   * Creates the 256-bit AES-GCM key on first use and reuses it after that.
   */
  private SecretKey cacheKey() throws Exception {
    KeyStore keyStore = keyStore();
    if (!keyStore.containsAlias(CACHE_ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
          "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(CACHE_ALIAS,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setUserAuthenticationRequired(false).setRandomizedEncryptionRequired(true).build());
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(CACHE_ALIAS, null);
  }
  private static KeyStore keyStore() throws Exception {
    // load(null) must run before the Android keystore can be queried.
    KeyStore result = KeyStore.getInstance("AndroidKeyStore"); result.load(null); return result;
  }
  private void execute(Callback callback, Operation operation) {
    worker.execute(() -> {
      try {
        JSONObject result = operation.run();
        // The result is posted to the main thread; with a null callback the operation still runs
        // and its outcome is dropped.
        if (callback != null) main.post(() -> callback.onSuccess(result));
      } catch (Exception error) {
        String message = userMessage(error);
        if (callback != null) main.post(() -> callback.onError(message));
      }
    });
  }
  private void notifyListeners() {
    // The listener set is copy-on-write, so listeners may add or remove themselves during this
    // loop.
    main.post(() -> { for (Listener listener : listeners) listener.onActivationChanged(); });
  }
  // Maps failures to fixed Chinese messages for the user; raw exception text
  // and server messages are not shown.
  private static String userMessage(Exception error) {
    if (error instanceof UserError) return error.getMessage();
    if (error instanceof ApiError) {
      String code = ((ApiError) error).code;
      if ("REBIND_REQUIRED".equals(code)) return "该订单已绑定其他设备，请选择换机重绑";
      if ("INVALID_RECOVERY_CODE".equals(code)) return "恢复码不正确，请核对后重试";
      if ("ORDER_NOT_FOUND".equals(code)) return "未找到该订单，请核对订单号";
      if ("ORDER_NOT_PAID".equals(code)) return "订单尚未支付，请支付后重试";
      if ("DEVICE_ALREADY_BOUND".equals(code)) return "本机已绑定其他订单，请使用原激活订单";
      if ("DEVICE_REBOUND".equals(code)) return "该订单已绑定其他设备";
      if ("LICENSE_REVOKED".equals(code)) return "该订单已停用";
      if ("RATE_LIMITED".equals(code)) return "操作过于频繁，请稍后重试";
      if ("PAYMENT_UNAVAILABLE".equals(code)) return "支付服务暂不可用，请稍后重试";
      // Any unlisted server code gets one generic request-failed message.
      return "请求未完成，请核对信息或稍后重试";
    }
    // All other exceptions, including IO, JSON, keystore and argument errors, share the
    // network-check message.
    return "无法完成联网验证，请检查网络后重试";
  }
  private static String normalizeBaseUrl(String value) throws Exception {
    return ActivationEndpointPolicy.normalize(value);
  }
  private static void validatePaymentUrl(String value) throws Exception {
    URI uri = new URI(value);
    // Requires an https scheme, a host and no user-info part; a malformed string throws from the
    // URI constructor.
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
        || uri.getUserInfo() != null) throw new IOException("HTTPS payment URL required");
  }
  private static String requireInput(String value, String error) throws UserError {
    // Length is checked before trimming, so 257 characters with padding spaces are rejected even
    // if the trimmed text is shorter.
    if (value == null || value.trim().isEmpty() || value.length() > 256) throw new UserError(error);
    return value.trim();
  }
  private static byte[] readBounded(InputStream input) throws IOException {
    return readBounded(input, -1L);
  }
  /**
   * A negative start time, as used when reading the cache file, turns off the 30-second deadline
   * and keeps only the size cap.
   */
  private static byte[] readBounded(InputStream input, long requestStarted) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096]; int count;
    while ((count = input.read(buffer)) != -1) {
      // The deadline is checked only after a read returns; a single blocked read is limited by the
      // 12-second read timeout.
      if (requestStarted >= 0 && SystemClock.elapsedRealtime() - requestStarted > 30000L)
        throw new IOException("Activation request timed out");
      // 61440 buffered bytes plus a 4096-byte read totals exactly 65536 and passes; any further
      // byte fails.
      if (output.size() + count > MAX_RESPONSE_BYTES) throw new IOException("Activation response too large");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }
  /**
   * Lowercase hex, two digits per byte with the high nibble first.
   */
  private static String hex(byte[] value) {
    StringBuilder builder = new StringBuilder(value.length * 2);
    for (byte current : value) {
      builder.append(Character.forDigit((current >>> 4) & 0xf, 16))
          .append(Character.forDigit(current & 0xf, 16));
    }
    return builder.toString();
  }
  /**
   * Its message is shown to the user as-is; as an IOException it also triggers the endpoint retry
   * in protectedPost.
   */
  private static final class UserError extends IOException {
    UserError(String message) { super(message); }
  }
  /**
   * Carries the HTTP status and the server's error code; sendWithChallenge and userMessage branch
   * on these.
   */
  private static final class ApiError extends ActivationEndpointPolicy.ResponseException {
    final int httpStatus; final String code;
    ApiError(int status, String code) { super(code); httpStatus = status; this.code = code; }
  }
  /**
   * Keeps the challenge that was signed, so acceptLease can bind the lease to it, along with the
   * start time and boot identity.
   */
  private static final class SignedResponse {
    final JSONObject body; final String challenge; final long startedElapsed; final String boot;
    SignedResponse(JSONObject body, String challenge, long started, String boot) {
      this.body = body; this.challenge = challenge; startedElapsed = started; this.boot = boot;
    }
  }
  /**
   * Immutable pair of a verified lease and the clock built once from its server time, elapsed time
   * and boot identity.
   */
  private static final class Snapshot {
    final ActivationLease lease; final long serverSeconds; final long elapsedMillis;
    final String boot; final ActivationClock clock;
    Snapshot(ActivationLease lease, long serverSeconds, long elapsedMillis, String boot) {
      this.lease = lease; this.serverSeconds = serverSeconds;
      this.elapsedMillis = elapsedMillis; this.boot = boot;
      clock = new ActivationClock(serverSeconds, elapsedMillis, boot);
    }
  }
}
