/*
 * Draws a navigation button whose icon and label are painted entirely by onDraw, which never calls
 * super.onDraw. The icon code picks links, camera, picture frame or, for any other value, a gear.
 * The active flag fixes the stroke and text color at construction. setContentRotation turns all
 * drawn content about the view's center and redraws.
 */
package com.talnelor.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.Button;

public final class NavigationButton extends Button {
    /**
     * One paint is reused for every icon stroke and the label; style and color are set again on
     * each draw.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int icon,color; private final String label; private int rotation;
    public NavigationButton(Context context,int icon,String label,boolean active){
        super(context); this.icon=icon; this.label=label;
        // Color and background depend only on the constructor's active flag, so switching the
        // active state needs a new instance.
        AppAppearance.Palette palette=AppAppearance.palette(context); color=active?palette.accent:palette.muted;
        // The label is also set as the button text, but only the custom-drawn copy appears on
        // screen.
        setText(label); setAllCaps(false); setPadding(0,0,0,0);
        setMinWidth(0); setMinimumWidth(0); setMinHeight(dp(48)); setMinimumHeight(dp(48));
        setStateListAnimator(null); setElevation(0f);
        setBackground(AppAppearance.shape(context,active?palette.accentSoft:palette.surface,0,16));
    }
    public void setContentRotation(int value){rotation=value; invalidate();}
    private int dp(float value){return Math.round(getResources().getDisplayMetrics().density*value);}
    @Override protected void onDraw(Canvas canvas){
        // The returned save count is restored at the end, undoing both this rotation and any
        // nested saves.
        int save=canvas.save(); canvas.rotate(rotation,getWidth()/2f,getHeight()/2f);
        // Centers the icon 9dp above the middle with a half-size s of 11dp. The label baseline
        // sits 20dp below the middle.
        float cx=getWidth()/2f, cy=getHeight()/2f-dp(9), s=dp(11);
        paint.setColor(color); paint.setStrokeWidth(dp(1.7f)); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        if(icon==0){ // two overlapping rounded links, tilted
            // A nested save limits the −38° tilt to the two link shapes.
            canvas.save(); canvas.rotate(-38f,cx,cy);
            canvas.drawRoundRect(cx-s,cy-s*.5f,cx+s*.25f,cy+s*.5f,dp(5),dp(5),paint);
            canvas.drawRoundRect(cx-s*.25f,cy-s*.5f,cx+s,cy+s*.5f,dp(5),dp(5),paint);
            canvas.restore();
        } else if(icon==1){ // camera body with lens
            canvas.drawRoundRect(cx-s,cy-s*.65f,cx+s,cy+s*.75f,dp(3),dp(3),paint);
            canvas.drawCircle(cx,cy,dp(4),paint); canvas.drawLine(cx-s*.5f,cy-s*.65f,cx-s*.2f,cy-s,paint); canvas.drawLine(cx-s*.2f,cy-s,cx+s*.4f,cy-s,paint);
        } else if(icon==2){ // picture frame
            canvas.drawRoundRect(cx-s,cy-s,cx+s,cy+s,dp(3),dp(3),paint); canvas.drawCircle(cx-s*.4f,cy-s*.4f,dp(1.5f),paint);
            Path p=new Path(); p.moveTo(cx-s,cy+s*.6f); p.lineTo(cx-s*.2f,cy-s*.1f); p.lineTo(cx+s*.25f,cy+s*.4f); p.lineTo(cx+s*.6f,cy); p.lineTo(cx+s,cy+s*.6f); canvas.drawPath(p,paint);
        } else { // gear
            canvas.drawCircle(cx,cy,s*.7f,paint); canvas.drawCircle(cx,cy,s*.25f,paint);
            // Draws eight spokes at 45° steps, each running from the outer circle at 0.7s out to
            // s.
            for(int i=0;i<8;i++){double a=i*Math.PI/4; canvas.drawLine(cx+(float)Math.cos(a)*s*.7f,cy+(float)Math.sin(a)*s*.7f,cx+(float)Math.cos(a)*s,cy+(float)Math.sin(a)*s,paint);}        }
        // FILL is needed here, because the STROKE style left from the icon would draw outlined
        // text. The size is 11sp via scaledDensity.
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(11*getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText(label,cx,getHeight()/2f+dp(20),paint); canvas.restoreToCount(save);
    }
}
