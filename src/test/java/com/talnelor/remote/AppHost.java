package com.talnelor.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Robolectric as the app's host: binds and starts its services as Android would. */
final class AppHost {
  static {
    AndroidKeyStoreStandIn.install();
  }

  final Application app = RuntimeEnvironment.getApplication();
  final CameraSessionService session = Robolectric.buildService(CameraSessionService.class).create().get();
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  AppHost() {
    // Registering this binder means the activity's bind connects to this same service instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, CameraSessionService.class), session.onBind(null));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    ShadowLooper.idleMainLooper();
  }

  /** Hands the service intents the app started to its services. */
  void deliverStartedServices() {
    // Drains the recorded start intents. Intents aimed at other components are dropped; each match
    // is delivered with start id 1.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent() != null
          && CameraSessionService.class.getName().equals(intent.getComponent().getClassName()))
        session.onStartCommand(intent, 0, 1);
    }
    ShadowLooper.idleMainLooper();
  }

  CameraController camera() {
    return ((CameraSessionService.LocalBinder) session.onBind(null)).getController();
  }

  /** Waits for the controller to finish its work: connected, or an error other than before. */
  org.json.JSONObject settle(String previousError) throws InterruptedException {
    // Polls up to 500 times at 20 ms, about 10 s. It waits while busy, or while disconnected with
    // either no error or the same error as before. With previousError empty, a state that is not
    // busy, not connected and error-free keeps it waiting; any new error ends the wait.
    org.json.JSONObject state = camera().snapshotState();
    for (int i = 0; i < 500 && (state.optBoolean("busy") || !state.optBoolean("connected")
        && (state.optString("error").isEmpty() || state.optString("error").equals(previousError))); i++) {
      Thread.sleep(20);
      state = camera().snapshotState();
    }
    ShadowLooper.idleMainLooper();
    return state;
  }

  void close() {
    controller.pause().stop().destroy();
    session.onDestroy();
  }
}
