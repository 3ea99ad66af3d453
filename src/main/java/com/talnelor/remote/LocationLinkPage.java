/*
 * Builds a settings panel that shows and controls automatic background location syncing to a
 * linked camera. The constructor lays out three rounded panels: a toggle row, the linked-device
 * row with its change button, and a recent-status block. It then calls update(null) to fill
 * default texts. After that, update(JSONObject) is the single refresh path, and the switch and
 * button send user intent back through Actions. The busy and binding flags are shared between
 * update and the listeners, so that programmatic changes and busy periods are not reported as user
 * actions.
 */
package com.talnelor.remote;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public final class LocationLinkPage extends LinearLayout {
    /**
     * Callbacks to the host. The page never changes its own displayed state in response; it waits
     * for the next update call.
     */
    public interface Actions {
        void setEnabled(boolean enabled);

        void changeDevice();
    }

    /**
     * Field initializers run after super(context), so getContext() is already valid here. Colors
     * are read once and do not follow later appearance changes.
     */
    private final AppAppearance.Palette palette = AppAppearance.palette(getContext());
    private final int PANEL = palette.surface;
    private final int WHITE = palette.text;
    private final int MUTED = palette.muted;
    private final int ACCENT = palette.accent;
    private final int ERROR = palette.danger;
    private final Actions actions;
    private final Switch linkSwitch;
    private final TextView deviceName;
    private final Button changeDevice;
    private final TextView statusView;
    private final TextView lastSyncView;
    private final TextView detailView;
    private final TextView capabilityView;
    /**
     * Mirrors the "busy" key from the last update and gates both the switch and the change-device
     * button.
     */
    private boolean busy;
    /**
     * True only while code sets the switch itself, so the change listener ignores that change
     * instead of calling actions.setEnabled.
     */
    private boolean binding;

    public LocationLinkPage(Context context, Actions actions) {
        super(context);
        this.actions = Objects.requireNonNull(actions, "Location-link actions");
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(6), dp(12), dp(8));
        setSoundEffectsEnabled(false);

        LinearLayout toggleRow = new LinearLayout(context);
        toggleRow.setOrientation(HORIZONTAL);
        toggleRow.setGravity(Gravity.CENTER_VERTICAL);
        toggleRow.setPadding(dp(12), 0, dp(4), 0);
        toggleRow.setBackground(panel());
        TextView title = text("自动后台同步", 16, WHITE);
        toggleRow.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        linkSwitch = new Switch(context);
        linkSwitch.setShowText(false);
        linkSwitch.setSoundEffectsEnabled(false);
        linkSwitch.setContentDescription("自动后台同步位置链接");
        linkSwitch.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ACCENT, MUTED}));
        // Any change made inside a binding section is dropped. While busy, a switch-on is reverted
        // without notifying the host. A switch-off still passes through, so the user can always
        // stop syncing.
        linkSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (binding) {
                return;
            }
            if (busy && checked) {
                binding = true;
                linkSwitch.setChecked(false);
                binding = false;
                return;
            }
            actions.setEnabled(checked);
        });
        toggleRow.addView(linkSwitch, new LayoutParams(
                dp(64), dp(52)));
        addView(toggleRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        LinearLayout deviceRow = new LinearLayout(context);
        deviceRow.setOrientation(VERTICAL);
        deviceRow.setGravity(Gravity.CENTER_VERTICAL);
        deviceRow.setPadding(dp(12), dp(8), dp(12), dp(8));
        deviceRow.setBackground(panel());
        deviceRow.addView(text("已关联的相机", 12, MUTED),
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        deviceName = text("尚未关联", 15, WHITE);
        deviceRow.addView(deviceName, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams deviceRowParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deviceRowParams.setMargins(0, dp(8), 0, 0);
        addView(deviceRow, deviceRowParams);
        changeDevice = new Button(context);
        changeDevice.setAllCaps(false);
        changeDevice.setText("更改设备");
        changeDevice.setTextSize(14);
        changeDevice.setTextColor(WHITE);
        changeDevice.setSoundEffectsEnabled(false);
        changeDevice.setMinHeight(dp(48));
        changeDevice.setMinimumHeight(dp(48));
        changeDevice.setPadding(dp(12), 0, dp(12), 0);
        changeDevice.setBackground(panel());
        // The click is checked against busy as well as the disabled state that update applies.
        changeDevice.setOnClickListener(view -> {
            if (!busy) {
                actions.changeDevice();
            }
        });
        LayoutParams changeDeviceParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        changeDeviceParams.setMargins(0, dp(8), 0, 0);
        addView(changeDevice, changeDeviceParams);

        LinearLayout recent = new LinearLayout(context);
        recent.setOrientation(VERTICAL);
        recent.setPadding(dp(12), dp(10), dp(12), dp(10));
        recent.setBackground(panel());
        recent.addView(text("最近同步状态", 12, MUTED),
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        statusView = text("已关闭", 14, WHITE);
        lastSyncView = text("尚无发送记录", 12, MUTED);
        detailView = text("", 12, MUTED);
        capabilityView = text("", 11, MUTED);
        recent.addView(statusView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recent.addView(lastSyncView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recent.addView(detailView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams unsupportedParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        unsupportedParams.setMargins(0, dp(8), 0, 0);
        recent.addView(capabilityView, unsupportedParams);
        LayoutParams recentParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recentParams.setMargins(0, dp(8), 0, 0);
        addView(recent, recentParams);

        // With an empty state every flag is false, so the panel starts as "closed", with no linked
        // device, no send record and the unconfirmed-capability note.
        update(null);
    }

    /**
     * Missing keys default to false, 0, NaN or "", so a partial state object is valid input.
     */
    public void update(JSONObject state) {
        if (state == null) {
            state = new JSONObject();
        }
        boolean enabled = state.optBoolean("enabled");
        boolean running = state.optBoolean("running");
        boolean connected = state.optBoolean("bluetooth_connected");
        boolean located = state.optBoolean("location_available");
        busy = state.optBoolean("busy");

        binding = true;
        linkSwitch.setChecked(enabled);
        binding = false;
        // For example, busy with the switch off disables it, while busy with it on keeps it
        // enabled so it can be turned off, matching the listener's rule.
        linkSwitch.setEnabled(!busy || enabled);
        linkSwitch.setStateDescription(enabled ? "已开启" : "已关闭");
        changeDevice.setEnabled(!busy);
        changeDevice.setAlpha(busy ? 0.4f : 1f);

        // Trimming makes a whitespace-only name show the "not linked" text.
        String targetName = state.optString("device_name", "").trim();
        setText(deviceName, targetName.isEmpty() ? "尚未关联" : targetName);

        String status;
        long lastSentMs = state.optLong("last_sent_ms", 0);
        double accuracy = state.optDouble("accuracy_m", Double.NaN);
        // The first matching condition wins. For example, enabled, not busy, running, connected
        // and located with last_sent_ms 0 gives the "waiting for first send" text.
        if (!enabled) {
            status = "已关闭";
        } else if (busy) {
            status = "正在准备同步…";
        } else if (!running) {
            status = "等待 APP 继续同步";
        } else if (!connected) {
            status = "等待相机蓝牙连接";
        } else if (!located) {
            status = "蓝牙已连接 · 等待定位";
        } else if (lastSentMs <= 0) {
            status = "定位可用 · 等待首次发送";
        } else {
            status = "蓝牙已连接 · 定位可用";
        }
        setText(statusView, status);

        String recent;
        if (lastSentMs > 0) {
            // Formats as 24-hour HH:mm in the device's default time zone.
            recent = "最近发送：" + new SimpleDateFormat("HH:mm", Locale.ROOT)
                    .format(new Date(lastSentMs));
        } else {
            recent = "尚无发送记录";
        }
        // The NaN default from a missing accuracy_m fails isFinite, so no accuracy suffix is
        // added. Negative values are skipped too.
        if (located && Double.isFinite(accuracy) && accuracy >= 0) {
            String distance;
            // Worked values: 0.3 rounds to 0 and is raised to 1 metre, 999.6 shows "1000 米", 2500
            // shows "2.5 公里", and 1,000,000 shows "1000.0 公里". Anything larger shows the "more
            // than 1000 km" text.
            if (accuracy < 1_000d) {
                distance = Math.max(1, Math.round(accuracy)) + " 米";
            } else if (accuracy <= 1_000_000d) {
                distance = String.format(Locale.ROOT, "%.1f 公里", accuracy / 1_000d);
            } else {
                distance = "大于 1000 公里";
            }
            recent += " · 定位精度约 " + distance;
        }
        setText(lastSyncView, recent);

        // Both strings are masked before display. A non-empty error replaces the message and turns
        // the text to the danger color.
        String error = safeDetail(state.optString("error", ""));
        String message = safeDetail(state.optString("message", ""));
        setText(detailView, error.isEmpty() ? message : error);
        detailView.setTextColor(error.isEmpty() ? MUTED : ERROR);
        // The row is removed from layout only when both error and message are empty.
        detailView.setVisibility(error.isEmpty() && message.isEmpty() ? GONE : VISIBLE);

        setText(capabilityView, state.optBoolean("time_area_supported")
                ? "可附手机时区信息；位置记录、自动校时和区域调整是否生效，由相机的位置链接设置决定。"
                : "时间与区域数据能力尚未确认；位置记录、自动校时和区域调整是否生效，"
                        + "由相机的位置链接设置决定。");
    }

    /**
     * Applies three regex passes, each replacing coordinate-looking numbers with a hidden-location
     * placeholder. The first matches English labels such as "lat=35.68" or "Longitude: -0.12",
     * case-insensitive. The second matches the Chinese longitude or latitude labels, with an
     * optional ASCII or full-width colon or "=". The third matches bare pairs such as "35.681,
     * 139.767", where each number has one to three integer digits and at least three decimals. A
     * pair like "12.5, 3.2" is left as is.
     */
    private static String safeDetail(String text) {
        String safe = text.replaceAll("(?i)\\b(?:latitude|longitude|lat|lon|lng)"
                + "\\s*[:=]\\s*[+-]?\\d+(?:\\.\\d+)?", "位置值已隐藏");
        safe = safe.replaceAll("(?:经度|纬度)\\s*[:：=]?\\s*[+-]?\\d+(?:\\.\\d+)?", "位置值已隐藏");
        return safe.replaceAll(
                "[+-]?\\d{1,3}\\.\\d{3,}\\s*[,，/]\\s*[+-]?\\d{1,3}\\.\\d{3,}", "位置值已隐藏");
    }

    private TextView text(String value, float sp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Tabular figures keep digits the same width, so times and distances don't shift
        // horizontally as they change.
        view.setFontFeatureSettings("tnum");
        view.setSoundEffectsEnabled(false);
        return view;
    }

    private GradientDrawable panel() {
        // A new drawable is created on each call, so every panel view gets its own background
        // instance.
        GradientDrawable value = new GradientDrawable();
        value.setColor(PANEL);
        value.setCornerRadius(dp(8));
        return value;
    }

    private static void setText(TextView view, String value) {
        // Skips setText when the text is unchanged, so repeated updates with the same state don't
        // reset identical text.
        if (!view.getText().toString().equals(value)) {
            view.setText(value);
        }
    }

    private int dp(float value) {
        // Converts dp to pixels by screen density, rounded to the nearest pixel.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
