/*
 * Draws a horizontal ruler of text choices and lets the user pick one by dragging, tapping, arrow
 * keys or accessibility actions. A pick first changes only selectedIndex, which is tentative.
 * visualIndex is a float that animates toward it and drives drawing. Once no further input arrives
 * for CONFIRM_IDLE_MS, idleConfirmation copies the pick into confirmedIndex and notifies the
 * listener. Cancelled gestures, disabling and detaching restore selectedIndex to confirmedIndex.
 * setChoices and setSelection set both indices directly and never notify the listener.
 */
package com.talnelor.remote;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 参数水平标尺与吸附动画；暂选后停留 1 秒才正式选择。 */
public final class ParameterRulerView extends View {
    public interface OnSelectionListener { void onSelection(int index); }
    private static final int TICK_SPACING_DP = 9;
    private static final int RULER_HEIGHT_DP = 160;
    private static final long CONFIRM_IDLE_MS = 1000L;

    /**
     * Field initialisers run after the View constructor returns, so getContext() is already set
     * here.
     */
    private final AppAppearance.Palette palette = AppAppearance.palette(getContext());
    private final int RED = palette.accent;
    private final int WHITE = palette.text;
    private final int MUTED = palette.muted;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private List<String> labels = Collections.emptyList();
    private OnSelectionListener listener;
    /**
     * Stays -1 only while there are no choices; otherwise it is always a valid index.
     */
    private int selectedIndex = -1;
    private int confirmedIndex = -1;
    private int contentRotation;
    private ValueAnimator snapAnimator;
    /**
     * Fractional ruler position shown at the centre mark; it differs from selectedIndex while
     * dragging or animating.
     */
    private float visualIndex;
    private boolean dragging;
    /**
     * Stays true from ACTION_DOWN until the gesture ends; while true, no confirmation is scheduled
     * or delivered.
     */
    private boolean touching;
    private float downX;
    private float downY;
    private float downIndex;
    private boolean confirmationPending;

    /**
     * The flag is checked again because the callback may already be queued when a cancel clears
     * it. Confirmation is also dropped if the view cannot be seen or a finger is down. Re-picking
     * the confirmed index never notifies the listener.
     */
    private final Runnable idleConfirmation = () -> {
        if (!confirmationPending) return;
        confirmationPending = false;
        if (!isEnabled() || !isAttachedToWindow() || !isShown() || touching || labels.isEmpty()) {
            return;
        }
        int index = clamp(selectedIndex);
        if (index == confirmedIndex) return;
        confirmedIndex = index;
        updateAccessibility();
        if (listener != null) listener.onSelection(index);
    };

    public ParameterRulerView(Context context) { this(context, null); }

    public ParameterRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParameterRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setMinimumHeight(dp(RULER_HEIGHT_DP));
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /**
     * Replaces the choices and treats the clamped selection as already confirmed, so the listener
     * is not called. Null entries become empty strings. For example, with five choices and
     * selected 9, both indices become 4.
     */
    public void setChoices(List<String> choices, int selected, OnSelectionListener next) {
        cancelConfirmation();
        cancelAnimation();
        List<String> copy = new ArrayList<>();
        if (choices != null) for (String choice:choices) copy.add(choice == null ? "" : choice);
        labels = Collections.unmodifiableList(copy);
        listener = next;
        selectedIndex = labels.isEmpty() ? -1 : clamp(selected);
        confirmedIndex = selectedIndex;
        visualIndex = Math.max(0, selectedIndex);
        dragging = false;
        touching = false;
        // Releases any parent intercept lock left from a drag that these choice changes interrupt.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        updateAccessibility();
        invalidate();
    }

    public void setSelection(int index) {
        cancelConfirmation();
        cancelAnimation();
        selectedIndex = labels.isEmpty() ? -1 : clamp(index);
        confirmedIndex = selectedIndex;
        visualIndex = Math.max(0, selectedIndex);
        dragging = false;
        touching = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        updateAccessibility();
        invalidate();
    }

    public int getSelectedIndex() { return selectedIndex; }

    /**
     * Drops a pending confirmation, so an unconfirmed pick stays tentative until the next
     * selection.
     */
    public void setOnSelectionListener(OnSelectionListener next) {
        cancelConfirmation();
        listener = next;
    }

    public void setContentRotation(int clockwiseDegrees) {
        // Rounds to the nearest quarter turn. For example, -100 gives floorMod 260, plus 45 is
        // 305, divided by 90 gives 3, which becomes 270. A value of 350 gives 395, then 4, then
        // 360 % 360, which is 0.
        int next = (Math.floorMod(clockwiseDegrees, 360) + 45) / 90 * 90 % 360;
        if (next != contentRotation) {
            contentRotation = next;
            invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling puts back the confirmed choice without animation.
        if (!enabled && labels != null) cancelUnconfirmedSelection(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Uses 280dp wide and at least 160dp tall unless the parent constrains the size.
        setMeasuredDimension(resolveSize(dp(280), widthSpec),
                resolveSize(Math.max(dp(RULER_HEIGHT_DP), getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        // Vertical scale below 1 when content is shorter than 160dp. For example, 120dp of content
        // gives 0.75, and every vertical offset below shrinks with it.
        float compact = Math.min(1f, (getHeight() - getPaddingTop() - getPaddingBottom())
                / (density * RULER_HEIGHT_DP));
        float lineY = getPaddingTop() + dp(100) * compact;
        float spacing = dp(TICK_SPACING_DP);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        if (labels.isEmpty()) {
            paint.setColor(MUTED);
            paint.setTextSize(sp(13));
            drawTextSlot(canvas, "暂无可选参数", centerX, getHeight() / 2f,
                    getWidth() - getPaddingLeft() - getPaddingRight(), dp(96) * compact);
            return;
        }

        // Rounding visualIndex lets the big label and the white tick follow the drag before the
        // finger lifts.
        int centerIndex = clamp(Math.round(visualIndex));
        paint.setColor(isEnabled() ? RED : MUTED);
        paint.setTextSize(sp(27));
        drawTextSlot(canvas, labels.get(centerIndex), centerX, getPaddingTop() + dp(24) * compact,
                getWidth() - getPaddingLeft() - getPaddingRight(), dp(48) * compact);

        // Range of ticks that can be on screen, widened by one on each side. Labels use the full
        // loop instead.
        int first = Math.max(0, (int)Math.floor(visualIndex - (centerX - getPaddingLeft()) / spacing) - 1);
        int last = Math.min(labels.size() - 1,
                (int)Math.ceil(visualIndex + (getWidth() - getPaddingRight() - centerX) / spacing) + 1);
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(1));
        // Keeps one entry per label row. Each holds the logical right edge of the last label
        // placed in that row.
        float[] lastLabelRight = { Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };
        boolean turned = contentRotation == 90 || contentRotation == 270;
        // Every label is visited, not only visible ones. Gap checks use logical positions (i *
        // spacing), which do not depend on scrolling, so the same labels stay shown while the
        // ruler moves.
        for (int i = 0; i < labels.size(); i++) {
            float x = centerX + (i - visualIndex) * spacing;
            // Even indices put their label above the line with a long upper tick. Odd indices put
            // theirs below with a long lower tick.
            boolean primary = i % 2 == 0;
            int labelRow = i % 2;
            float upperTick = dp(primary ? 14 : 5) * compact;
            float lowerTick = dp(primary ? 5 : 14) * compact;
            if (i >= first && i <= last) {
                paint.setColor(i == centerIndex ? WHITE : palette.muted);
                canvas.drawLine(x, lineY - upperTick, x, lineY + lowerTick, paint);
            }

            paint.setTextSize(sp(10));
            paint.setColor(MUTED);
            String choice = labels.get(i);
            float labelWidth = paint.measureText(choice);
            float labelHeight = paint.descent() - paint.ascent();
            // At 90° or 270° the text is turned, so its height runs along the ruler.
            float orientedWidth = turned ? labelHeight : labelWidth;
            float paddedWidth = orientedWidth + dp(4);
            float paddedHeight = (turned ? labelWidth : labelHeight) + dp(4);
            float logicalLeft = i * spacing - paddedWidth / 2f;
            float logicalRight = i * spacing + paddedWidth / 2f;
            // A label is placed only if it starts at least 2dp past the previous placed label in
            // its row. Placed labels still count even when off screen.
            boolean sufficientGap = logicalLeft >= lastLabelRight[labelRow] + dp(2);
            if (sufficientGap) lastLabelRight[labelRow] = logicalRight;
            float left = x - paddedWidth / 2f;
            float right = x + paddedWidth / 2f;
            float labelTop = labelRow == 0 ? lineY - upperTick - dp(3) - paddedHeight / 2f
                    : lineY + lowerTick + dp(3) + paddedHeight / 2f;
            // The label must also lie horizontally and vertically inside the padded area.
            if (sufficientGap && right >= getPaddingLeft() && left <= getWidth() - getPaddingRight()
                    && labelTop - paddedHeight / 2f >= getPaddingTop()
                    && labelTop + paddedHeight / 2f <= getHeight() - getPaddingBottom()) {
                drawTextSlot(canvas, choice, x, labelTop, paddedWidth, paddedHeight);
            }
        }

        // The centre marker is drawn last, so it sits over the ticks.
        paint.setColor(isEnabled() ? RED : MUTED);
        paint.setStrokeWidth(dp(2));
        canvas.drawLine(centerX, lineY - dp(8) * compact, centerX, lineY + dp(8) * compact, paint);
        canvas.restore();
    }

    /**
     * Draws text centred in a slot and rotated by contentRotation. paint's text size is the same
     * afterwards.
     */
    private void drawTextSlot(Canvas canvas, String text, float centerX, float centerY,
                              float slotWidth, float slotHeight) {
        float originalTextSize = paint.getTextSize();
        boolean turned = contentRotation == 90 || contentRotation == 270;
        // When the text is turned, the slot height limits the text length.
        float available = Math.max(1f, (turned ? slotHeight : slotWidth) - dp(4));
        float natural = paint.measureText(text);
        // Scales the size to fit, but not below 8sp. For example, 27sp text that is 300px wide in
        // 150px becomes 13.5sp.
        if (natural > available) {
            paint.setTextSize(Math.max(sp(8), originalTextSize * available / natural));
        }
        // If the 8sp floor still overflows, text that was 10sp or smaller is not drawn. Larger
        // text is scaled below the floor to fit.
        if (paint.measureText(text) > available) {
            if (originalTextSize <= sp(10)) {
                paint.setTextSize(originalTextSize);
                return;
            }
            paint.setTextSize(originalTextSize * available / Math.max(1f, natural));
        }
        canvas.save();
        canvas.clipRect(centerX - slotWidth / 2f, centerY - slotHeight / 2f,
                centerX + slotWidth / 2f, centerY + slotHeight / 2f);
        canvas.translate(centerX, centerY);
        canvas.rotate(contentRotation);
        // Shifts the baseline so the text is centred vertically on the slot centre.
        canvas.drawText(text, 0, -(paint.ascent() + paint.descent()) / 2f, paint);
        canvas.restore();
        paint.setTextSize(originalTextSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || labels.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a pending confirmation and any snap, and jumps visualIndex
                // back to selectedIndex.
                cancelConfirmation();
                cancelAnimation();
                downX = event.getX();
                downY = event.getY();
                downIndex = selectedIndex;
                visualIndex = selectedIndex;
                dragging = false;
                touching = true;
                requestFocus();
                updateAccessibility();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touching) return false;
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A drag starts only when horizontal travel passes the touch slop and exceeds
                // vertical travel. Until then the parent can still take the gesture as a scroll.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Dragging right lowers the index. For example, with 18px spacing, dx = +36
                    // from index 5 gives 3. The result is kept within the first and last choice.
                    visualIndex = Math.max(0f, Math.min(labels.size() - 1, downIndex - dx / dp(TICK_SPACING_DP)));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!touching) return false;
                int finalIndex;
                if (dragging) {
                    finalIndex = clamp(Math.round(visualIndex));
                } else if (Math.abs(event.getY() - downY) > touchSlop) {
                    cancelUnconfirmedSelection(true);
                    return true;
                } else {
                    float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
                    // A tap moves by the tap's distance from the centre divided by the spacing.
                    // For example, 45px right at 18px spacing is 2.5, which rounds to +3.
                    finalIndex = clamp(Math.round(selectedIndex
                            + (event.getX() - centerX) / dp(TICK_SPACING_DP)));
                    performClick();
                }
                dragging = false;
                // touching must be false before selectTentatively, or no confirmation would be
                // scheduled.
                touching = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                selectTentatively(finalIndex, true);
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger aborts the gesture the same way a cancel does.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelUnconfirmedSelection(true);
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Navigation keys are consumed on key down, which only stops a pending confirmation. The
        // move itself happens on key up.
        if (isEnabled() && !labels.isEmpty() && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_MOVE_HOME
                || keyCode == KeyEvent.KEYCODE_MOVE_END)) {
            cancelConfirmation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isEnabled() && !labels.isEmpty()) {
            int target = -1;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) target = selectedIndex - 1;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) target = selectedIndex + 1;
            else if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) target = 0;
            else if (keyCode == KeyEvent.KEYCODE_MOVE_END) target = labels.size() - 1;
            // Left from index 0 gives -1, the same as the "no key" value, so the key code keeps
            // that case handled; clamp(-1) stays at 0.
            if (target != -1 || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                selectTentatively(clamp(target), true);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports as a SeekBar so accessibility services present the range 0..size-1 with
        // selectedIndex as its value.
        info.setClassName("android.widget.SeekBar");
        info.setScrollable(isEnabled() && labels.size() > 1);
        if (labels.isEmpty()) return;
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, labels.size() - 1, selectedIndex));
        // Scroll actions are offered only where a move in that direction is possible.
        if (isEnabled() && selectedIndex < labels.size() - 1)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        if (isEnabled() && selectedIndex > 0)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        if (isEnabled()) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (isEnabled() && !labels.isEmpty()) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                selectTentatively(clamp(selectedIndex + 1), true);
                return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                selectTentatively(clamp(selectedIndex - 1), true);
                return true;
            }
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()
                    && arguments != null && arguments.containsKey(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
                float requested = arguments.getFloat(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
                // Non-finite values fall through to super. A value such as 2.6 rounds to 3, and
                // values out of range are clamped.
                if (Float.isFinite(requested)) {
                    selectTentatively(clamp(Math.round(requested)), true);
                    return true;
                }
            }
        }
        return super.performAccessibilityAction(action, arguments);
    }

    /**
     * Every selection path goes through here. The confirmation timer restarts, so only the last
     * pick after one idle second is confirmed. Returning to the confirmed index leaves nothing
     * pending.
     */
    private void selectTentatively(int index, boolean smooth) {
        cancelConfirmation();
        selectedIndex = clamp(index);
        int target = selectedIndex;
        if (smooth) snapTo(target); else { visualIndex = target; invalidate(); }
        updateAccessibility();
        if (selectedIndex != confirmedIndex && isEnabled() && !touching) {
            confirmationPending = true;
            postDelayed(idleConfirmation, CONFIRM_IDLE_MS);
        }
    }

    private void cancelConfirmation() {
        confirmationPending = false;
        if (idleConfirmation != null) removeCallbacks(idleConfirmation);
    }

    /**
     * Restores confirmedIndex and ends any touch state. With animate false it jumps straight to
     * it.
     */
    private void cancelUnconfirmedSelection(boolean animate) {
        cancelConfirmation();
        dragging = false;
        touching = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        selectedIndex = confirmedIndex;
        if (animate) snapTo(selectedIndex); else {
            cancelAnimation();
            visualIndex = Math.max(0, selectedIndex);
            invalidate();
        }
        updateAccessibility();
    }

    private void snapTo(int target) {
        cancelAnimation();
        // A target of -1 (no choices) only stops the animation.
        if (target < 0) return;
        // Targets within 0.005 are set directly instead of starting a 150ms animation.
        if (Math.abs(visualIndex - target) < 0.005f) {
            visualIndex = target;
            invalidate();
            return;
        }
        snapAnimator = ValueAnimator.ofFloat(visualIndex, target);
        snapAnimator.setDuration(150);
        snapAnimator.setInterpolator(new DecelerateInterpolator());
        snapAnimator.addUpdateListener(a -> { visualIndex = (Float)a.getAnimatedValue(); invalidate(); });
        snapAnimator.start();
    }

    private void cancelAnimation() {
        if (snapAnimator != null) { snapAnimator.cancel(); snapAnimator = null; }
    }

    /**
     * With no choices this returns 0, so callers check for empty labels first.
     */
    private int clamp(int index) { return Math.max(0, Math.min(labels.size() - 1, index)); }

    private void updateAccessibility() {
        // Adds a tentative marker to the spoken state while the pick differs from the confirmed
        // one.
        setStateDescription(selectedIndex < 0 ? "暂无可选参数" :
                labels.get(selectedIndex) + (selectedIndex != confirmedIndex ? "，暂选" : ""));
    }

    /**
     * dp rounds to whole pixels; sp does not, and reads the scaled density on each call.
     */
    private int dp(float value) { return Math.round(value * density); }

    private float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity; }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the posted confirmation and restores the confirmed choice, so the listener
        // cannot fire after detach.
        cancelUnconfirmedSelection(false);
        super.onDetachedFromWindow();
    }
}
