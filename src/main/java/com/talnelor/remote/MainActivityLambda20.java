package com.talnelor.remote;

import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivityLambda20 implements CameraSheet.OnActionListener {
    public final MainActivity activity;
    public final EditText text;
    public final JSONObject object;
    public final CameraSheet sheet;
    public final int index;

    public MainActivityLambda20(MainActivity activity, EditText text, JSONObject object,
                                CameraSheet sheet, int index) {
        this.activity = activity;
        this.text = text;
        this.object = object;
        this.sheet = sheet;
        this.index = index;
    }

    @Override
    public final void onAction(String key) {
        MainActivity.handleAction(activity, text, object, sheet, index, key);
    }
}
