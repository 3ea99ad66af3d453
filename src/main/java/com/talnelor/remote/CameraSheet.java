/*
 * Builds a bottom-anchored dialog sheet for camera actions. It has a header with a title, an
 * optional subtitle and a close button, and below it a scrollable body. The body holds either one
 * supplied view or titled four-column grids of tappable action tiles. SheetLayout measures the
 * header first and gives the scroll area the height that remains under a cap, which
 * updatePlacement sets from the activity's window bounds and insets on show and after
 * configuration changes. Text is painted by RotatingTextSlot and icons by IconView, and the sheet
 * keeps both in lists so setContentRotation can turn every glyph to a quarter-turn angle while the
 * layout itself stays upright.
 */
package com.talnelor.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.text.LineBreaker;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public final class CameraSheet extends Dialog {
    /**
     * Icon kinds understood by IconView.onDraw; ICON_NONE and any unmatched value fall through to
     * the default circle with a dash.
     */
    public static final int ICON_NONE = 0, ICON_ISO = 1, ICON_SHUTTER = 2, ICON_APERTURE = 3,
            ICON_EV = 4, ICON_WB = 5, ICON_FOCUS = 6, ICON_FORMAT = 7, ICON_TIMER = 8,
            ICON_GRID = 9, ICON_SAVE = 10, ICON_SETTINGS = 11, ICON_VIDEO = 12,
            ICON_METERING = 13, ICON_RATIO = 14, ICON_ZOOM = 15, ICON_CONNECTION = 16,
            ICON_HISTOGRAM = 17;
    /**
     * Receives the id of an enabled tile when it is tapped.
     */
    public interface OnActionListener { void onAction(String id); }
    public static final class ActionItem {
        public final String id, label, value; public final int icon; public final boolean selected, enabled;
        /**
         * Null label and value become empty strings so later isEmpty checks and concatenation
         * work; id is kept as given and handed to the listener unchanged.
         */
        public ActionItem(String id, String label, String value, int icon, boolean selected, boolean enabled){
            this.id = id; this.label = label == null ? "" : label; this.value = value == null ? "" : value;
            this.icon = icon; this.selected = selected; this.enabled = enabled;
        }
    }

    private final Activity activity;
    /**
     * Field initializers run after the Dialog super constructor, so getContext() already returns a
     * usable context here.
     */
    private final AppAppearance.Palette palette = AppAppearance.palette(getContext());
    /**
     * Role aliases for palette entries; the names do not fix the actual colors, which come from
     * the palette.
     */
    private final int WHITE = palette.text, MUTED = palette.muted, RED = palette.accent;
    private final SheetLayout sheet;
    private final LinearLayout body;
    private final RotatingTextSlot titleView, subtitleView, closeView;
    private final List<RotatingTextSlot> bodyTextSlots = new ArrayList<>();
    private final List<IconView> bodyIcons = new ArrayList<>();
    /**
     * Always one of 0, 90, 180 or 270 after quarterTurn, and applied to views that addActionGroup
     * creates later.
     */
    private int contentRotation;

    /**
     * Expects exactly two children in a fixed order: the header at index 0 and the scroll view at
     * index 1.
     */
    private static final class SheetLayout extends ViewGroup {
        int maxHeight;
        /**
         * Posted rather than run directly so placement is recomputed after the new configuration
         * has been applied.
         */
        Runnable placementUpdater;
        SheetLayout(Context context){super(context);}
        @Override protected void onConfigurationChanged(Configuration newConfig){
            super.onConfigurationChanged(newConfig);
            if(placementUpdater != null) post(placementUpdater);
        }
        @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams(){
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        /**
         * Caps height at maxHeight when it is set, and also at the parent's limit unless that is
         * UNSPECIFIED. Example: maxHeight 1000, parent AT_MOST 1200 and a 200px header leave the
         * scroller at most 800, and the sheet reports min(1000, 200 + scroller height).
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int maximumHeight = maxHeight > 0 ? maxHeight : MeasureSpec.getSize(heightMeasureSpec);
            if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
                maximumHeight = Math.min(maximumHeight, MeasureSpec.getSize(heightMeasureSpec));
            View header = getChildAt(0), scroll = getChildAt(1);
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, maximumHeight), MeasureSpec.AT_MOST));
            scroll.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, maximumHeight - header.getMeasuredHeight()),
                            MeasureSpec.AT_MOST));
            setMeasuredDimension(width, Math.min(maximumHeight,
                    header.getMeasuredHeight() + scroll.getMeasuredHeight()));
        }
        /**
         * The header sits at the top and the scroller fills below it, but it is never laid out
         * past this view's own bottom.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom){
            View header = getChildAt(0), scroll = getChildAt(1);
            int headerHeight = header.getMeasuredHeight();
            header.layout(0, 0, right - left, headerHeight);
            scroll.layout(0, headerHeight, right - left,
                    Math.min(bottom - top, headerHeight + scroll.getMeasuredHeight()));
        }
    }

    /**
     * Draws a line icon on a 30 by 30 design grid scaled to the view's size; it is hidden from
     * accessibility because the tile carries the description.
     */
    private static final class IconView extends View {
        private final int kind, color; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        IconView(Context context,int kind,int color){super(context);this.kind=kind;this.color=color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas); canvas.save();
            // Scaling maps design units to pixels, so the 1.45 stroke width also scales with the
            // view.
            canvas.scale(getWidth()/30f,getHeight()/30f); paint.setColor(color); paint.setStrokeWidth(1.45f);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            switch(kind){
                case ICON_APERTURE:
                    // Hexagon with radius 12, starting at the top (-90°) and stepping 60° per
                    // vertex.
                    path.reset(); for(int i=0;i<6;i++){double a=Math.toRadians(-90+i*60);float x=15+(float)Math.cos(a)*12,y=15+(float)Math.sin(a)*12;if(i==0)path.moveTo(x,y);else path.lineTo(x,y);}
                    // Each blade runs from a vertex to a point at radius 5 one step further
                    // around, which gives the swirl of an iris.
                    path.close(); canvas.drawPath(path,paint); for(int i=0;i<6;i++){double a=Math.toRadians(-90+i*60),next=a+Math.PI/3;canvas.drawLine(15+(float)Math.cos(a)*12,15+(float)Math.sin(a)*12,15+(float)Math.cos(next)*5,15+(float)Math.sin(next)*5,paint);} break;
                case ICON_EV: canvas.drawRoundRect(3,3,27,27,3,3,paint); canvas.drawLine(7,11,15,11,paint); canvas.drawLine(11,7,11,15,paint); canvas.drawLine(17,21,24,21,paint); canvas.drawLine(8,24,23,8,paint); break;
                case ICON_WB: canvas.drawCircle(15,15,5,paint); for(int i=0;i<8;i++){double a=Math.PI*i/4;canvas.drawLine(15+(float)Math.cos(a)*9,15+(float)Math.sin(a)*9,15+(float)Math.cos(a)*12,15+(float)Math.sin(a)*12,paint);} break;
                case ICON_FOCUS: corners(canvas,4,4,26,26); canvas.drawCircle(15,15,4,paint); break;
                case ICON_TIMER: canvas.drawCircle(15,17,10,paint); canvas.drawLine(11,2,19,2,paint); canvas.drawLine(15,2,15,7,paint); canvas.drawLine(15,11,15,17,paint); canvas.drawLine(24,6,27,9,paint); break;
                case ICON_GRID: canvas.drawRoundRect(3,4,27,26,2,2,paint); canvas.drawLine(11,4,11,26,paint); canvas.drawLine(19,4,19,26,paint); canvas.drawLine(3,11,27,11,paint); canvas.drawLine(3,19,27,19,paint); break;
                case ICON_SAVE: path.reset(); path.moveTo(7,3); path.lineTo(21,3); path.lineTo(25,7); path.lineTo(25,27); path.lineTo(5,27); path.lineTo(5,5); path.close(); canvas.drawPath(path,paint); canvas.drawRoundRect(10,6,20,12,1,1,paint); canvas.drawRoundRect(9,18,21,25,1,1,paint); break;
                case ICON_SETTINGS: canvas.drawCircle(15,15,10,paint); canvas.drawCircle(15,15,4,paint); for(int i=0;i<8;i++){double a=Math.PI*i/4; canvas.drawLine(15+(float)Math.cos(a)*10,15+(float)Math.sin(a)*10,15+(float)Math.cos(a)*13,15+(float)Math.sin(a)*13,paint);} break;
                case ICON_VIDEO: canvas.drawRoundRect(3,7,21,23,3,3,paint); path.reset(); path.moveTo(21,12); path.lineTo(28,8); path.lineTo(28,22); path.lineTo(21,18); canvas.drawPath(path,paint); break;
                case ICON_SHUTTER: canvas.drawCircle(15,15,11,paint); canvas.drawLine(15,7,15,15,paint); canvas.drawLine(15,15,21,18,paint); break;
                case ICON_METERING: corners(canvas,3,4,27,26); canvas.drawCircle(15,15,7,paint); canvas.drawCircle(15,15,1,paint); break;
                case ICON_RATIO: canvas.drawRoundRect(5,2,25,28,2,2,paint); word(canvas,"3:4",9); break;
                case ICON_FORMAT: canvas.drawRoundRect(3,5,27,25,3,3,paint); word(canvas,"RAW",8); break;
                case ICON_ISO: canvas.drawRoundRect(2,5,28,25,4,4,paint); word(canvas,"ISO",10); break;
                case ICON_ZOOM: canvas.drawCircle(12,12,8,paint); canvas.drawLine(18,18,27,27,paint); canvas.drawLine(8,12,16,12,paint); canvas.drawLine(12,8,12,16,paint); break;
                case ICON_CONNECTION: canvas.drawArc(2,3,28,29,220,100,false,paint); canvas.drawArc(7,8,23,25,220,100,false,paint); canvas.drawCircle(15,23,1.5f,paint); break;
                case ICON_HISTOGRAM: canvas.drawRoundRect(2,4,28,26,2,2,paint); path.reset(); path.moveTo(5,23); path.lineTo(7,19); path.lineTo(10,20); path.lineTo(12,8); path.lineTo(15,15); path.lineTo(18,12); path.lineTo(21,21); path.lineTo(25,16); canvas.drawPath(path,paint); break;
                // Fallback glyph for ICON_NONE and unknown kinds.
                default: canvas.drawCircle(15,15,10,paint); canvas.drawLine(11,15,19,15,paint); break;
            }
            canvas.restore();
        }
        /**
         * Switches to fill for text and restores stroke afterward. The baseline is shifted by half
         * of ascent plus descent to centre the glyphs vertically; for example, ascent -8 and
         * descent 2 put the baseline at 15 + 3 = 18.
         */
        private void word(Canvas canvas,String text,float size){paint.setStyle(Paint.Style.FILL);paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(text,15,15-(paint.ascent()+paint.descent())/2f,paint);paint.setStyle(Paint.Style.STROKE);}
        /**
         * Draws 6-unit L-shaped brackets at the four corners of the given box, with no full
         * outline.
         */
        private void corners(Canvas canvas,float l,float t,float r,float b){float s=6;canvas.drawLine(l,t,l+s,t,paint);canvas.drawLine(l,t,l,t+s,paint);canvas.drawLine(r-s,t,r,t,paint);canvas.drawLine(r,t,r,t+s,paint);canvas.drawLine(l,b-s,l,b,paint);canvas.drawLine(l,b,l+s,b,paint);canvas.drawLine(r-s,b,r,b,paint);canvas.drawLine(r,b-s,r,b,paint);}
    }

    /**
     * Draws centered, ellipsized text turned by the content rotation within its own bounds.
     */
    private static final class RotatingTextSlot extends View {
        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final int maximumLines;
        private final float textSize;
        private String text;
        private int rotation;
        private StaticLayout layout;
        /**
         * Logical size of the last built layout; -1 forces a build on the first draw.
         */
        private int cachedWidth = -1, cachedHeight = -1;

        RotatingTextSlot(Context context, String text, float sp, int color,
                         int maximumLines, boolean bold) {
            super(context);
            this.text = text;
            this.maximumLines = maximumLines;
            // Converts sp to pixels so the text follows the user's font scale.
            textSize = sp * getResources().getDisplayMetrics().scaledDensity;
            paint.setTextSize(textSize);
            paint.setColor(color);
            // Requests tabular figures so digits share one width and changing values do not
            // jitter.
            paint.setFontFeatureSettings("tnum");
            paint.setTypeface(Typeface.create("sans-serif",
                    bold ? Typeface.BOLD : Typeface.NORMAL));
            // The text is painted rather than held in a TextView, so the content description is
            // what exposes it to accessibility services.
            setContentDescription(text);
        }

        void setText(String newText) {
            text = newText;
            // Dropping the layout makes the next onDraw rebuild it from the new text.
            layout = null;
            setContentDescription(text);
            invalidate();
        }

        void setContentRotation(int degrees) {
            // Returning early on an unchanged angle avoids a pointless rebuild and redraw.
            if (rotation == degrees) return;
            rotation = degrees;
            layout = null;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // At 90 or 270 degrees the text runs along the view's height, so width and height
            // swap. For example, a 60x40 view at 90° wraps text to a logical width of 40 and a
            // height of 60.
            boolean quarterTurn = rotation == 90 || rotation == 270;
            int logicalWidth = quarterTurn ? getHeight() : getWidth();
            int logicalHeight = quarterTurn ? getWidth() : getHeight();
            int horizontalPadding = Math.round(2 * getResources()
                    .getDisplayMetrics().density);
            // Leaves 2dp on each side and never drops below 1, because StaticLayout needs a
            // positive width.
            int wrappingWidth = Math.max(1, logicalWidth - horizontalPadding * 2);
            // Rebuilds only when the layout was cleared or the logical box changed size since the
            // last build.
            if (layout == null || cachedWidth != logicalWidth
                    || cachedHeight != logicalHeight) {
                paint.setTextSize(textSize);
                StaticLayout.Builder builder = StaticLayout.Builder
                        .obtain(text, 0, text.length(), paint, wrappingWidth)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setIncludePad(false)
                        .setMaxLines(maximumLines)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE)
                        .setHyphenationFrequency(LineBreaker.HYPHENATION_FREQUENCY_NONE);
                layout = builder.build();
                cachedWidth = logicalWidth;
                cachedHeight = logicalHeight;
            }
            canvas.save();
            // The clip keeps rotated or overlong text inside the slot's bounds.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            // Rotates about the centre, then moves to the top-left of the logical box, inset by
            // the padding and centred on the layout's height.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.rotate(rotation);
            canvas.translate(-logicalWidth / 2f + horizontalPadding,
                    -layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    public CameraSheet(Activity activity, String titleText, String subtitle) {
        super(activity);
        this.activity = activity;
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        sheet = new SheetLayout(activity);
        sheet.placementUpdater = this::updatePlacement;
        // Clipping to the outline rounds the children's drawing to the background's 24dp corners.
        sheet.setBackground(shape(palette.raised, 24)); sheet.setClipToOutline(true);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(18), dp(10), dp(6), dp(6));
        LinearLayout titleColumn = new LinearLayout(activity); titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleView = new RotatingTextSlot(activity, titleText == null ? "" : titleText,
                17, WHITE, 2, true);
        // Fixed row heights let the two-line title and subtitle keep their size when rotated.
        titleColumn.addView(titleView, new LinearLayout.LayoutParams(-1, dp(48)));
        subtitleView = new RotatingTextSlot(activity, "", 11, MUTED, 2, false);
        titleColumn.addView(subtitleView, new LinearLayout.LayoutParams(-1, dp(36)));
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
        closeView = new RotatingTextSlot(activity, "×", 28,
                MUTED, 1, false);
        // Replaces the description taken from the glyph with a spoken label for the button.
        closeView.setContentDescription("关闭菜单");
        // The white rounded shape is only a ripple mask, so it bounds the touch feedback to a
        // rounded area without painting the button.
        closeView.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22ffffff), null, shape(Color.WHITE,24)));
        closeView.setOnClickListener(value -> dismiss());
        header.addView(closeView, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // Without fillViewport the body wraps its content, so short menus keep the sheet short.
        ScrollView scroller = new ScrollView(activity); scroller.setFillViewport(false); scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS); scroller.setClipToPadding(false); scroller.setPadding(dp(10),0,dp(10),dp(14));
        body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); scroller.addView(body,new FrameLayout.LayoutParams(-1,-2));
        // Adding the header before the scroller matches the child indices SheetLayout reads.
        sheet.addView(header); sheet.addView(scroller); setContentView(sheet);
        // Runs after the views exist, and hides the subtitle row when the text is empty.
        setSubtitle(subtitle);
        // A transparent window background lets only the rounded sheet show; dimming starts off.
        Window window=getWindow(); if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);}
    }

    /**
     * Null is treated as empty, and an empty subtitle is GONE so the header shrinks by its 36dp
     * row.
     */
    public void setSubtitle(String subtitle){String value=subtitle==null?"":subtitle;subtitleView.setText(value);subtitleView.setVisibility(value.isEmpty()?View.GONE:View.VISIBLE);}

    public void setOpaqueBackground(boolean opaque){
        // The translucent variant keeps the palette RGB and sets alpha to 0xf0; for example,
        // 0xff202020 becomes 0xf0202020.
        sheet.setBackground(shape(opaque?palette.raised:(palette.raised & 0x00ffffff)|0xf0000000,24));
        Window window=getWindow(); if(window==null)return;
        // Only the opaque mode dims what lies behind the dialog, at 45 percent.
        if(opaque){window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);window.setDimAmount(0.45f);}
        else window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Text slots turn their drawing inside fixed bounds, while the square icons are turned whole
     * with View.setRotation.
     */
    public void setContentRotation(int degrees){
        contentRotation=quarterTurn(degrees);
        titleView.setContentRotation(contentRotation);
        subtitleView.setContentRotation(contentRotation);
        closeView.setContentRotation(contentRotation);
        for(RotatingTextSlot slot:bodyTextSlots)slot.setContentRotation(contentRotation);
        for(IconView icon:bodyIcons)icon.setRotation(contentRotation);
    }

    /**
     * Clears the body and both tracking lists, so later rotation changes no longer reach earlier
     * tiles; null leaves the body empty. The view is detached from any old parent first, because a
     * view with a parent cannot be added again.
     */
    public void setContent(View content){
        body.removeAllViews(); bodyTextSlots.clear(); bodyIcons.clear(); if(content==null)return; ViewParent parent=content.getParent(); if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(content);
        body.addView(content,new LinearLayout.LayoutParams(-1,-2));
    }

    /**
     * Appends a heading (when the title is non-empty) and a grid to the body; a null or empty item
     * list adds nothing, not even the heading.
     */
    public void addActionGroup(String title, List<ActionItem> items, OnActionListener listener){
        if(items==null||items.isEmpty())return;
        if(title!=null&&!title.isEmpty()){RotatingTextSlot heading=new RotatingTextSlot(activity,title,11,
                MUTED,2,false);heading.setContentRotation(contentRotation);
            bodyTextSlots.add(heading);body.addView(heading,new LinearLayout.LayoutParams(-1,dp(36)));}
        // Four equal columns on a rounded muted backing.
        GridLayout grid=new GridLayout(activity);grid.setColumnCount(4);grid.setUseDefaultMargins(false);grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);grid.setBackground(shape(palette.mutedSurface,14));
        // Null items are skipped without using an index, so tiles stay packed. Disabled tiles are
        // drawn at 35% opacity. Selected tiles use the accent color for the icon, label and value
        // and get a soft accent fill under the ripple; unselected tiles have a transparent fill.
        int index=0; for(ActionItem item:items){if(item==null)continue;LinearLayout tile=new LinearLayout(activity);tile.setOrientation(LinearLayout.VERTICAL);tile.setGravity(Gravity.CENTER);tile.setPadding(dp(3),dp(9),dp(3),dp(9));tile.setMinimumHeight(dp(92));tile.setEnabled(item.enabled);tile.setAlpha(item.enabled?1f:.35f);tile.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2affffff),shape(item.selected?palette.accentSoft:0,12),shape(Color.WHITE,12)));IconView icon=new IconView(activity,item.icon,item.selected?RED:WHITE);icon.setRotation(contentRotation);bodyIcons.add(icon);tile.addView(icon,new LinearLayout.LayoutParams(dp(30),dp(30)));RotatingTextSlot label=new RotatingTextSlot(activity,item.label,11,item.selected?RED:WHITE,2,false);
            label.setContentRotation(contentRotation);bodyTextSlots.add(label);tile.addView(label,new LinearLayout.LayoutParams(-1,dp(44)));if(!item.value.isEmpty()){RotatingTextSlot valueView=new RotatingTextSlot(activity,item.value,10,item.selected?RED:MUTED,2,false);
                // The description joins label, value and a selected marker for accessibility.
                // Cells are placed by index: index 5 gives row 5/4 = 1 and column 5%4 = 1. Zero
                // width with column weight 1 splits the width evenly. The click also rechecks
                // enabled, so disabled tiles never reach the listener.
                valueView.setContentRotation(contentRotation);bodyTextSlots.add(valueView);tile.addView(valueView,new LinearLayout.LayoutParams(-1,dp(36)));}tile.setContentDescription(item.label+(item.value.isEmpty()?"":"，"+item.value)+(item.selected?"，已选择":""));tile.setFocusable(item.enabled);tile.setOnClickListener(value->{if(item.enabled&&listener!=null)listener.onAction(item.id);});GridLayout.LayoutParams params=new GridLayout.LayoutParams(GridLayout.spec(index/4,GridLayout.FILL),GridLayout.spec(index%4,1,GridLayout.FILL,1));params.width=0;params.height=GridLayout.LayoutParams.WRAP_CONTENT;params.setMargins(dp(2),dp(2),dp(2),dp(2));grid.addView(tile,params);index++;}body.addView(grid,new LinearLayout.LayoutParams(-1,-2));
    }

    /**
     * super.show() runs first so the window exists before its attributes are changed.
     */
    @Override public void show(){super.show();updatePlacement();}
    private void updatePlacement(){
        // Usable space is the window bounds minus system bars and cutout, with floors of 200dp
        // width and 160dp height.
        Window window=getWindow(); if(window==null)return; Rect bounds=activity.getWindowManager().getCurrentWindowMetrics().getBounds(); Insets insets=activity.getWindow().getDecorView().getRootWindowInsets()==null?Insets.NONE:activity.getWindow().getDecorView().getRootWindowInsets().getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); int available=Math.max(dp(200),bounds.width()-insets.left-insets.right),height=Math.max(dp(160),bounds.height()-insets.top-insets.bottom);
        // Landscape means wider than tall. Landscape uses 48% of the width capped at 420dp;
        // portrait uses the full width less 24dp; tablets are capped at 560dp. Example at density
        // 3: landscape width 2400px gives min(1260, 1152) = 1152px.
        boolean landscape=available>height; int width=landscape?Math.min(dp(420),Math.round(available*.48f)):(available-dp(24)); if(AdaptiveLayout.tablet(activity))width=Math.min(width,dp(560));
        // Height is capped at 82% of usable height in landscape and 60% in portrait. The window is
        // at least 184dp wide and anchored bottom-right with 12dp offsets in landscape, or
        // bottom-centre 12dp above the edge in portrait.
        sheet.maxHeight=Math.round(height*(landscape?.82f:.60f)); sheet.requestLayout(); WindowManager.LayoutParams params=window.getAttributes(); params.width=Math.max(dp(184),width); params.height=WindowManager.LayoutParams.WRAP_CONTENT; params.gravity=landscape?Gravity.RIGHT|Gravity.BOTTOM:Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM; params.x=landscape?dp(12):0; params.y=dp(12); window.setAttributes(params);
    }
    /**
     * Rounds to whole pixels using the activity's display density.
     */
    private int dp(float value){return Math.round(activity.getResources().getDisplayMetrics().density*value);}
    // Snaps any angle to the nearest multiple of 90 degrees in [0, 360).
    private static int quarterTurn(int degrees){int turn=Math.floorMod(degrees,360);return((turn+45)/90*90)%360;}
    /**
     * The radius is given in dp and converted before use.
     */
    private GradientDrawable shape(int color,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(radius));return drawable;}
}
