/*
 * Draws temperature markers for a thermal frame onto a transparent bitmap the size of this view
 * and shows it as the view's image. drawTemp takes a SeekImage and the thermal rotation angle and
 * builds an XTemperature in the unit read from SharedTools. It maps the centre, maximum and
 * minimum points from the unrotated colour bitmap, first through the rotation and then through the
 * scaling into canvas coordinates. Each point gets a cursor icon and a label on a rounded
 * translucent box, placed toward the canvas centre and turned to match mDeviceAngle. The open and
 * close methods choose which markers appear on the next draw.
 */
package com.belreza.action.thermal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.belreza.action.thermal.bean.XTemperature;
import com.belreza.action.thermal.utils.BitmapUtils;
import com.belreza.action.thermal.utils.SharedTools;
import com.belreza.action.thermal.utils.XHUtils;
import com.elbenex.seekware.SeekImage;

public class ThermalCanvasView extends AppCompatImageView {
    private Context mContext;
    public enum TempType {
        MAX, MIN, SPOT
    }
    private Paint mPaint, mRoundPaint;
    private SeekImage mSeekImage = null;
    private int mRoundRadius = 0;// 圆角度数
    /**
     * mThermalAngle rotates the thermal image's coordinates; mDeviceAngle is expected to be 0, 90,
     * 180 or 270 and turns only the labels.
     */
    private int fontSize = 30, mThermalAngle = 0, mDeviceAngle = 0;// 设备的角度
    /**
     * drawSpot controls the centre spot marker and drawMinmax both extreme markers; with both
     * false a draw shows a fully transparent overlay.
     */
    private boolean drawSpot = false, drawMinmax = false;
    private Bitmap mSpotBitmap, mMaxBitmap, mMinBitmap;

    public ThermalCanvasView(Context context) {
        this(context,null);
    }

    public ThermalCanvasView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ThermalCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initPaint();
        initCursor();
    }

    public void openDrawSpot(){
        drawSpot = true;
    }

    public void closeDrawSpot(){
        drawSpot = false;
    }

    public void setDeviceAngle(int angle){
        mDeviceAngle = angle;
    }

    public void openDrawMinmax(){
        drawMinmax = true;
    }

    public void closeDrawMinmax(){
        drawMinmax = false;
    }

    public void drawTemp(SeekImage seekImage, int angle) {
        // drawTemp() clears mSeekImage when it finishes, so a call is ignored only while an
        // earlier one has not completed.
        if (mSeekImage !=null) return;
        mSeekImage = seekImage;
        mThermalAngle = angle;
        drawTemp();
    }

    public void setFontSize(int size){
        fontSize = size;
        // Affects only later draws; the overlay already shown is not redrawn.
        if (mPaint != null) mPaint.setTextSize(fontSize);
    }

    private void drawTemp(){
        // Needs the view to be laid out, because Bitmap.createBitmap rejects a zero width or
        // height; every call allocates a new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);// 透明背景

        if (drawMinmax || drawSpot){
            if (mSeekImage != null){
                // 原图的rect
                RectF orgRect = new RectF(0,0,mSeekImage.getColorBitmap().getWidth(),mSeekImage.getColorBitmap().getHeight());
                // The three rects describe the same image in three frames: orgRect is the
                // unrotated colour bitmap where XTemperature's points live, roRect is that bitmap
                // after rotation by mThermalAngle, and canvasRect is the overlay. Points are
                // mapped from the first frame to the second, then to the third.
                Bitmap roBitmap = BitmapUtils.rotateBitmap(mSeekImage.getColorBitmap(), mThermalAngle);// 旋转后的热图
                // 旋转后的rect
                RectF roRect = new RectF(0,0,roBitmap.getWidth(),roBitmap.getHeight());
                // 画布的rect
                RectF canvasRect = new RectF(0,0,canvas.getWidth(),canvas.getHeight());
                XTemperature xTemperature = new XTemperature(mSeekImage, SharedTools.getTemperatureUnit(mContext));
                if (drawSpot) {// 中心点
                    // The spot marks the image centre, e.g. (80, 60) for a 160x120 colour bitmap,
                    // before rotation and scaling.
                    Point roCenter = XHUtils.adjustPointByAngle(orgRect, new Point((int)(orgRect.width() / 2d), (int)(orgRect.height() / 2d)), mThermalAngle);// 旋转后的位置点
                    Point center = XHUtils.adjustPointBySize(roRect, canvasRect, roCenter);
                    drawPointTemp(canvas, TempType.SPOT, center, xTemperature.centerTs);
                }
                if (drawMinmax) {// 最大值
                    Point roMaxp = XHUtils.adjustPointByAngle(orgRect, xTemperature.maxP, mThermalAngle);
                    Point maxp = XHUtils.adjustPointBySize(roRect, canvasRect, roMaxp);
                    drawPointTemp(canvas, TempType.MAX, maxp, xTemperature.maxTs);
                }
                if (drawMinmax) {// 最小值
                    Point roMinp = XHUtils.adjustPointByAngle(orgRect, xTemperature.minP, mThermalAngle);
                    Point minp = XHUtils.adjustPointBySize(roRect, canvasRect, roMinp);
                    drawPointTemp(canvas, TempType.MIN, minp, xTemperature.minTs);
                }
            }
        }
        // Dropping the reference releases the frame and lets drawTemp(SeekImage, int) accept the
        // next one.
        mSeekImage = null;// 显示热图后内存释放热图;
        // 显示热图
        setImageBitmap(bitmap);
    }

    /**
     * @param canvas
     * @param text
     * @param x 在手机上的x坐标
     * @param y 在手机上的y坐标
     * @param cursorBitmap
     */
    private void drawRotateText(Canvas canvas, String text, float x, float y, Bitmap cursorBitmap, Paint paint) {
        // Turns the canvas about the point itself by the opposite of the device angle, e.g. 270
        // for 90, so the label reads upright while the point stays fixed. Each rotation is undone
        // afterwards so later markers are drawn unrotated. Any other angle draws no label.
        switch (mDeviceAngle) {// 判断显示界面方向
            case 0:
                drawText2(canvas, text, x, y, cursorBitmap, paint);
                break;
            case 90:
                canvas.rotate(270, x, y);
                drawText2(canvas, text, x, y, cursorBitmap, paint);
                canvas.rotate(-270, x, y);
                break;
            case 180:
                canvas.rotate(180, x, y);
                drawText2(canvas, text, x, y, cursorBitmap, paint);
                canvas.rotate(-180, x, y);
                break;
            case 270:
                canvas.rotate(90, x, y);
                drawText2(canvas, text, x, y, cursorBitmap, paint);
                canvas.rotate(-90, x, y);
                break;
        }
    }

    /**
     * 为了防止温度说明和温度被遮挡，根据点所在的位置和设备方向调整文本的位置
     */
    // canvas:画板  text:要画的点的温度   x  y:手机上的点的坐标  cursorBitmap:画板中光标点的图片  paint:画笔
    private void drawText2(Canvas canvas,String text,float x,float y,Bitmap cursorBitmap,Paint paint) {
        // canvas画布中央的x和y
        float w2 = canvas.getWidth()/2f;
        // w2 and h2 split the canvas into quarters, and the quarter holding the point decides
        // which side of the cursor the label goes on.
        float h2 = canvas.getHeight()/2f;
        // 要画的点的文本长度
        float textWidth = paint.measureText(text);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        // 文本基线
        float baseLine = getBaseline(paint);
        // baseLine is the distance from the text's vertical centre down to its baseline, so each
        // textY below is an intended centre plus baseLine.
        float textX = 0;
        float textY = 0;
        // 要画的点在第一象限
        if(x<w2&&y<h2){
            // For every quarter and angle the offsets, read in the rotated canvas, push the label
            // toward the canvas centre, a quarter of the cursor size away from the point. Example
            // at angle 0 with a 40x40 cursor: point (100, 50) on a 400x300 canvas gives textX =
            // 110, so the text runs rightward and its centre sits 10 plus half a text height below
            // the point.
            switch (mDeviceAngle) {// 判断显示界面方向
                case 0:
                    textX = x+(cursorBitmap.getWidth()/4f);
                    textY = y+(cursorBitmap.getHeight()/4f)+(textHeight/2f)+baseLine;
                    break;
                case 90:
                    textX = x-(cursorBitmap.getWidth()/4f)-textWidth;
                    textY = y+(cursorBitmap.getHeight()/4f)+(textHeight/2f)+baseLine;
                    break;
                case 180:
                    textX = x-(cursorBitmap.getWidth()/4f)-textWidth;
                    textY = y-(cursorBitmap.getHeight()/4f)-(textHeight/2f)+baseLine;
                    break;
                case 270:
                    textX = x+(cursorBitmap.getWidth()/4f);
                    textY = y-(cursorBitmap.getHeight()/4f)-(textHeight/2f)+baseLine;
                    break;
            }
        }
        // 要画的点在第二象限
        else if(x<(canvas.getWidth()/2f)&&y>(canvas.getHeight()/2f)){
            switch (mDeviceAngle) {// 判断显示界面方向
                case 0:
                    textX = x+(cursorBitmap.getWidth()/4f);
                    textY = y-(cursorBitmap.getHeight()/4f)-(textHeight/2f)+baseLine;
                    break;
                case 90:
                    textX = x+(cursorBitmap.getWidth()/4f);
                    textY = y+(cursorBitmap.getHeight()/4f)+(textHeight/2f)+baseLine;
                    break;
                case 180:
                    textX = x-(cursorBitmap.getWidth()/4f)-textWidth;
                    textY = y+(cursorBitmap.getHeight()/4f)+(textHeight/2f)+baseLine;
                    break;
                case 270:
                    textX = x-(cursorBitmap.getWidth()/4f)-textWidth;
                    textY = y-(cursorBitmap.getHeight()/4f)-(textHeight/2f)+baseLine;
                    break;
            }
        }
        // 要画的点在第三象限
        else if(x>(canvas.getWidth()/2f)&&y<(canvas.getHeight()/2f)){
            switch (mDeviceAngle) {// 判断显示界面方向
                case 0:
                    textX = x-(cursorBitmap.getWidth()/4f)-textWidth;
                    textY = y+(cursorBitmap.getHeight()/4f)+(textHeight/2f)+baseLine;
                    break;
                case 90:
                    textX = x-(cursorBitmap.getWidth()/4f)-textWidth;
                    textY = y-(cursorBitmap.getHeight()/4f)-(textHeight/2f)+baseLine;
                    break;
                case 180:
                    textX = x+(cursorBitmap.getWidth()/4f);
                    textY = y-(cursorBitmap.getHeight()/4f)-(textHeight/2f)+baseLine;
                    break;
                case 270:
                    textX = x+(cursorBitmap.getWidth()/4f);
                    textY = y+(cursorBitmap.getHeight()/4f)+(textHeight/2f)+baseLine;
                    break;
            }
        }
        // 要画的点在第四象限
        else if(x>(canvas.getWidth()/2f)&&y>(canvas.getHeight()/2f)){
            switch (mDeviceAngle) {// 判断显示界面方向
                case 0:
                    textX = x-(cursorBitmap.getWidth()/4f)-textWidth;
                    textY = y-(cursorBitmap.getHeight()/4f)-(textHeight/2f)+baseLine;
                    break;
                case 90:
                    textX = x+(cursorBitmap.getWidth()/4f);
                    textY = y-(cursorBitmap.getHeight()/4f)-(textHeight/2f)+baseLine;
                    break;
                case 180:
                    textX = x+(cursorBitmap.getWidth()/4f);
                    textY = y+(cursorBitmap.getHeight()/4f)+(textHeight/2f)+baseLine;
                    break;
                case 270:
                    textX = x-(cursorBitmap.getWidth()/4f)-textWidth;
                    textY = y+(cursorBitmap.getHeight()/4f)+(textHeight/2f)+baseLine;
                    break;
            }
        }
        // 点在画布中线上：文本居中显示在光标下方
        else {
            // A point exactly on either midline, e.g. x equal to w2, reaches here; the label is
            // centred horizontally below the whole cursor.
            textX = x-(textWidth/2f);
            textY = y+(cursorBitmap.getHeight()/2f)+(textHeight/2f)+baseLine;
        }
        float rw = textWidth;// 矩形宽为text宽
        // 矩形的长和温度文本的长相同
        float rh = textHeight;
        // textY - baseLine is the text's vertical centre, so the box spans exactly one text height
        // around the glyphs and the full text width.
        RectF rect = new RectF(textX, textY-baseLine-(rh/2), textX+rw, textY-baseLine+(rh/2));
        drawRoundRectLayer(canvas,rect);
        canvas.drawText(text, textX, textY, paint);
    }

    /**
     * 绘制温度点
     * @param canvas
     * @param type 哪一种点
     * @param point 点的坐标
     * @param strTemp 温度文本
     */
    private void drawPointTemp(Canvas canvas, TempType type, Point point, String strTemp) {
        // point 是相对于坐标系而言的
        Bitmap cursorBitmap = mMaxBitmap;
        // MAX is also the fallback cursor. The colour set here becomes this marker's label colour
        // and stays set until the next marker changes it.
        if (type == TempType.MAX){
            cursorBitmap = mMaxBitmap;
            mPaint.setColor(Color.RED);
        }
        else if (type == TempType.MIN){
            cursorBitmap = mMinBitmap;
            mPaint.setColor(Color.GREEN);
        }
        else if (type == TempType.SPOT){
            cursorBitmap = mSpotBitmap;
            mPaint.setColor(Color.WHITE);
        }
        // Centres the icon on the point, e.g. a 40x40 icon at (100, 50) is drawn from (80, 30).
        canvas.drawBitmap(cursorBitmap,(int)(point.x - cursorBitmap.getWidth() / 2d), (int)(point.y - cursorBitmap.getHeight() / 2d),mPaint);
        drawRotateText(canvas, strTemp, point.x, point.y, cursorBitmap, mPaint);
    }

    private void drawRoundRectLayer(Canvas canvas, RectF rect) {
        // Empty text gives a zero-width rect, so no box is drawn for it.
        if (canvas == null || rect.width()*rect.height() == 0) {
            return;
        }
        canvas.drawRoundRect(rect,mRoundRadius,mRoundRadius,mRoundPaint);
    }

    /**
     * Loaded once when the view is constructed and reused for every frame.
     */
    private void initCursor(){
        mSpotBitmap = BitmapUtils.getAssetsBitmap(mContext, "icon/ic_cursor_white2.png");
        mMaxBitmap = BitmapUtils.getAssetsBitmap(mContext, "icon/ic_cursor_red2.png");
        mMinBitmap = BitmapUtils.getAssetsBitmap(mContext, "icon/ic_cursor_green2.png");
    }

    private void initPaint(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setTextSize(fontSize);
        mRoundPaint = new Paint();
        mRoundPaint.setAntiAlias(true);
        mRoundPaint.setDither(true);
        mRoundPaint.setStyle(Paint.Style.FILL);
        mRoundPaint.setColor(Color.parseColor("#66000000"));// 透明黑色背景
    }

    /**
     * 文本的基线
     * @param p 画笔
     * @return
     */
    private float getBaseline(Paint p) {
        // Example: ascent -28 and descent 7 give 35/2 - 7 = 10.5, the distance from the centre of
        // the glyph box down to the baseline.
        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        return (fontMetrics.descent-fontMetrics.ascent)/2f-fontMetrics.descent;
    }

}
