/*
 * Forwards each action key from a CameraSheet to MainActivity.handleAction, along with the
 * activity, text field, state object, sheet and page index captured at construction.
 */
package com.talnelor.remote;

import android.widget.EditText;

import org.json.JSONObject;

public final class SheetActionHandler implements CameraSheet.OnActionListener {
    public final MainActivity activity;
    public final EditText text;
    public final JSONObject state;
    public final CameraSheet sheet;
    public final int page;

    public SheetActionHandler(MainActivity activity, EditText text, JSONObject state,
                              CameraSheet sheet, int page) {
        this.activity = activity;
        this.text = text;
        this.state = state;
        this.sheet = sheet;
        this.page = page;
    }

    @Override
    public final void onAction(String key) {
        // The same state object is passed on every action, so any change handleAction makes to it
        // is visible to the next action from this handler.
        MainActivity.handleAction(activity, text, state, sheet, page, key);
    }
}
