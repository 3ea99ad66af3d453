/*
 * Builds the feedback form shown in the given sheet: a hint, a multi-line input capped at
 * FeedbackText.MAX_LENGTH code points, a live counter, a status line, a submit button and a
 * privacy note, stacked vertically. Every edit is saved as a draft in the private "feedback_draft"
 * preferences, and the draft is restored when the panel is built. Submitting validates the text,
 * reuses or creates a request id tied to that exact content, and locks the form while the
 * activation manager sends it. The callback clears the saved draft and id only if they still match
 * what was sent, and touches views only while the activity and sheet are alive.
 */
package com.talnelor.remote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

final class FeedbackPanel {
    FeedbackPanel(Activity activity, CameraSheet sheet) {
        AppAppearance.Palette c = AppAppearance.palette(activity);
        SharedPreferences prefs = activity.getSharedPreferences("feedback_draft", Activity.MODE_PRIVATE);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(activity, 8), dp(activity, 12), dp(activity, 8), dp(activity, 12));
        TextView hint = new TextView(activity);
        hint.setText("请描述遇到的问题或改进建议，最多 150 字。请勿填写密码或支付信息。");
        hint.setTextColor(c.muted);
        hint.setTextSize(13);
        body.addView(hint);
        EditText input = new EditText(activity);
        input.setHint("例如：连接相机后没有显示取景画面……");
        input.setHintTextColor(c.muted);
        input.setTextColor(c.text);
        input.setTextSize(15);
        input.setGravity(Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(5);
        input.setMaxLines(8);
        input.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        input.setBackground(AppAppearance.shape(activity, c.surface, c.border, 12));
        input.setContentDescription("反馈内容，最多150字");
        // Room left is the limit minus the existing text plus whatever the edit replaces. For
        // example, with 148 code points present and 2 selected, 150 - 148 + 2 = 4, so a
        // 6-character paste is cut to its first 4. Returning null accepts the source unchanged,
        // and "" drops it.
        input.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            int maxCodePoints = FeedbackText.MAX_LENGTH
                    - FeedbackText.length(dest)
                    + FeedbackText.length(dest.subSequence(dstart, dend));
            String addition = source.subSequence(start, end).toString();
            if (FeedbackText.length(addition) <= maxCodePoints) return null;
            if (maxCodePoints <= 0) return "";
            // Cutting by code point offset keeps a surrogate pair from being split in half.
            return addition.substring(0, addition.offsetByCodePoints(0, maxCodePoints));
        }});
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLp.topMargin = dp(activity, 14);
        body.addView(input, inputLp);
        TextView counter = new TextView(activity);
        counter.setTextColor(c.muted);
        counter.setTextSize(12);
        counter.setGravity(Gravity.END);
        body.addView(counter);
        TextView status = new TextView(activity);
        status.setTextColor(c.muted);
        status.setTextSize(12);
        status.setPadding(0, dp(activity, 10), 0, dp(activity, 10));
        body.addView(status);
        Button submit = new Button(activity);
        submit.setText("提交反馈");
        AppAppearance.button(submit, true);
        body.addView(submit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 50)));
        TextView privacy = new TextView(activity);
        privacy.setText("提交文字、APP 版本与设备标识，用于排查问题。不自动附带照片、相机热点信息或日志。");
        privacy.setTextColor(c.muted);
        privacy.setTextSize(11);
        privacy.setPadding(0, dp(activity, 12), 0, 0);
        body.addView(privacy);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Each change refreshes the counter and saves the whole text as the draft with an
            // asynchronous apply, so a crash or reopen keeps unsent text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                counter.setText(FeedbackText.length(s) + " / " + FeedbackText.MAX_LENGTH);
                prefs.edit().putString("draft", s.toString()).apply();
            }

            public void afterTextChanged(Editable s) {}
        });
        // The watcher is attached before this restore, so loading the draft also fills in the
        // counter.
        input.setText(prefs.getString("draft", ""));
        ActivationManager manager = ActivationManager.get(activity);
        // Submission is possible only when the manager reports it is configured; otherwise the
        // status line explains that the service is unavailable.
        submit.setEnabled(manager.isConfigured());
        if (!submit.isEnabled()) status.setText("反馈服务暂不可用，请稍后重试");
        submit.setOnClickListener(v -> {
            final String content;
            try {
                // validate returns the stripped text, so the stored content and the request hold
                // no surrounding whitespace. On failure its message is shown and nothing is sent.
                content = FeedbackText.validate(input.getText().toString());
            } catch (IllegalArgumentException e) {
                status.setText(e.getMessage());
                return;
            }
            String requestId = prefs.getString("request_id", "");
            // Reuse the pending request id unless the content changed.
            if (requestId.isEmpty() || !content.equals(prefs.getString("request_content", ""))) {
                requestId = UUID.randomUUID().toString();
                prefs.edit().putString("request_id", requestId)
                        .putString("request_content", content).apply();
            }
            final String selectedId = requestId;
            // Both controls stay locked until a callback arrives, which blocks a second submit or
            // edits while a request is in flight.
            submit.setEnabled(false);
            input.setEnabled(false);
            status.setText("正在提交…");
            manager.submitFeedback(selectedId, content, new ActivationManager.Callback() {
                public void onSuccess(JSONObject data) {
                    // Stored state counts as current only if no newer request id replaced this one
                    // and the saved draft, stripped, still equals what was sent. Only then are the
                    // draft and id removed.
                    boolean current = selectedId.equals(prefs.getString("request_id", ""))
                            && content.equals(prefs.getString("draft", "").strip());
                    if (current) prefs.edit().remove("draft")
                            .remove("request_id").remove("request_content").apply();
                    // Preference cleanup above runs even when the screen is gone. View updates are
                    // skipped if the activity is destroyed or the sheet is no longer showing.
                    if (activity.isDestroyed() || !sheet.isShowing()) return;
                    input.setEnabled(true);
                    if (current) input.setText("");
                    submit.setEnabled(true);
                    status.setText("已收到反馈，谢谢你的建议。");
                }

                public void onError(String message) {
                    // The draft and request id are left in place, so a later tap resends the same
                    // content under the same id.
                    if (activity.isDestroyed() || !sheet.isShowing()) return;
                    submit.setEnabled(true);
                    input.setEnabled(true);
                    status.setText(message + "，内容已保留，可稍后重试。");
                }
            });
        });
        sheet.setContent(body);
    }

    private static int dp(Activity a, int value) {
        // Converts dp to pixels by the screen density, rounded to the nearest pixel. For example,
        // 12 dp at density 2.75 is 33 px.
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }
}
