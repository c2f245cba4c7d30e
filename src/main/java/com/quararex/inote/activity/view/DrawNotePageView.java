/*
 * Scrollable page of handwritten characters laid out in a grid. Each fontList entry is one
 * character cell, made of strokes that are lists of colored Points. Cells are fontWidth by
 * fontHeight times scaleSize and fill rows left to right, charCountAtLine per row. x,y hold the
 * origin of the cell being drawn and advance as drawing proceeds. The page can be exported as a
 * bitmap or as text.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ScrollView;

import com.quararex.inote.activity.view.DrawNoteView.Point;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class DrawNotePageView extends ScrollView {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * An empty entry is a blank cell, which addBrFont uses to pad out a line.
     */
    public List<List<List<Point>>> fontList = new LinkedList<List<List<Point>>>();
    private Path mPath = new Path();

    float x = 0, y = 0;
    private float screenWidth = 0,screenHeight = 0;
	private int charIndex = 0;
	private int charCountAtLine = 0;
	private int currentColor = 0;
	/**
	 * These are static, so every instance shares them and each constructor overwrites them.
	 */
	public static float fontWidth = 80;
	public static float fontHeight = 80;
    public DrawNotePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setAntiAlias(true);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        
        // The reserved height is 25+44+44 = 113dp in pixels; it is subtracted from the view height
        // when deciding how far to scroll.
        int statusBarHight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, dm);
        int btnHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, dm);
        int otherViewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, dm);
        unUseSpaceHeight = statusBarHight + btnHeight + otherViewHeight;
        
        float xy = dm.widthPixels / (dm.heightPixels - unUseSpaceHeight);
        float tmpW = 50 * xy;
        fontWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tmpW, dm);
        fontHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm);
    }
    
    
    
    /**
     * Stamps the current color on every point before storing it, so a character keeps the color
     * chosen when it was added.
     */
    public void addFont(List<List<Point>> points) {
        for (List<Point> list : points) {
			for (Point point : list) {
				point.color = currentColor;
			}
		}
        fontList.add(points);
    }
    
    /**
     * With a single entry the whole view is invalidated; otherwise only the rectangle of the cell
     * at x,y.
     */
    public void updateDrawArea() {
    	isfontDraw = true;
    	int count = fontList.size();
        if(count == 1){
            invalidate();
        }else{
            invalidate((int)x,(int)y,(int)(x+getFontWidth()),(int)(y+getFontHeight()));
        }
        refreshDrawScrollArea();
        isfontDraw = false;
    }
    
    /**
     * Scrolls so that the current row plus one more row stay visible. For example, with y=600, a
     * cell height of 100, screenHeight=800 and 200 reserved, 800-600 gives a scroll of 200.
     */
    public void refreshDrawScrollArea(){
        float needHeight = y+getFontHeight();
        float writeHeight = needHeight+getFontHeight();
        float dxd = writeHeight - (screenHeight-unUseSpaceHeight);
        if(dxd>0){
            scrollTo((int)x, (int)dxd);
        }
    }
    
    private boolean isfontDraw;
    @Override
    protected void onDraw(Canvas canvas) {
    	screenWidth = canvas.getWidth();
    	screenHeight = canvas.getHeight();
    	super.onDraw(canvas);
    	if (isfontDraw) {
    		drawOneFont(canvas);
    	}else {
    		drawFullFont(canvas);
    	}
	}

	/**
	 * Row capacity is the canvas width divided by the cell width, rounded down and at least 1;
	 * drawing starts again from the top-left corner.
	 */
	private void drawFullFont(Canvas canvas){
    	canvas.drawColor(Color.WHITE);
    	charCountAtLine = (int)(canvas.getWidth()/getFontWidth());
    	if(charCountAtLine == 0){
    		charCountAtLine = 1;
    	}
        x = 0; y = 0;
        for (int i = 0; i < fontList.size(); i++) {
            drawFontByListIndex(canvas,i);
            refreshOffset(i);
        }
    }
    private void drawOneFont(Canvas canvas){
        int i = fontList.size()-1;
        if(i>=0){
            drawFontByListIndex(canvas,i);
            refreshOffset(i);
            
        }
    }
    private void drawFontByListIndex(Canvas canvas,int i){
        mPath.reset();
        List<List<Point>> font = fontList.get(i);        
        drawFont(canvas,font);
        canvas.drawPath(mPath, paint);
    }
    /**
     * Example: with 4 cells per row, after index 3 x returns to 0 and y moves down one cell
     * height.
     */
    private void refreshOffset(int i){
        x +=getFontWidth();
		if((i+1)%charCountAtLine == 0){
			x = 0;
			y +=getFontHeight();
		}
    }
    /**
     * A one-point stroke is drawn as a dot. Longer strokes go into mPath, where each point is the
     * quadTo control point and the next point the end point, scaled and offset by the cell origin.
     * The path is drawn with the paint color that was set last.
     */
    private void drawFont(Canvas canvas,List<List<Point>> font){
        for (List<Point> list : font) {
            int count = list.size();
            if(count == 1){
            	Point point = list.get(0);
            	refreshColor(point);
            	canvas.drawPoint(x+point.x*scaleSize, y+point.y*scaleSize, paint);
            	continue;
            }
            for (int i = 0; i < count-1; i++) {
                Point point = list.get(i);
                refreshColor(point);      
                float pointX = point.x*scaleSize;
                float pointY = point.y*scaleSize;
                if(i == 0)
                    mPath.moveTo(x+pointX, y+pointY);                
                Point n_point = list.get(i+1);
                mPath.quadTo(x+pointX, y+pointY, (n_point.x*scaleSize)+x, (n_point.y*scaleSize)+y);                
            }
        }
    }
    /**
     * Color 0 is stored back as black; the paint is changed only when its color differs from the
     * point's.
     */
    private void refreshColor(Point point) {
    	if (point.color == 0) {
    		point.color = Color.BLACK;
    	}
    	if (point.color != paint.getColor()) {
			paint.setColor(point.color);
		}
	}
    public void deleteFont(){
        int i = fontList.size()-1;
        if(i>=0){
            fontList.remove(i);
            refreshDrawScrollArea();
            invalidate();
        }
    }
    public void deleteAllFont() {
    	fontList.clear();
    	refreshDrawScrollArea();
    	invalidate();
	}
    
    /**
     * Pads with blank cells up to the start of the next row, using charCountAtLine from the last
     * full draw. For example, with 5 per row and 3 entries, charIndex=2 and stub=2. If the last
     * entry ends a row, stub is 0 and a whole blank row is added instead.
     */
    public void addBrFont(){
        refreshFontInfo();
        int stub = (charCountAtLine-charIndex)-1;
        if(stub == 0){
            stub = charCountAtLine;
        }
        for (int i = 0; i < stub; i++) {
            fontList.add(new LinkedList<List<Point>>());
        }
        refreshDrawScrollArea();
        invalidate();
    }
    
    private float scaleSize = 1;
    /**
     * Height is the larger of the last drawn screen height and the bottom of the current row;
     * everything is redrawn into an ARGB_4444 bitmap.
     */
    public Bitmap saveImage2Attach(){
    	PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    	float tmpH = y+getFontHeight() > screenHeight ? y+getFontHeight():screenHeight;
        Bitmap bm = Bitmap.createBitmap((int)screenWidth, (int)tmpH, Bitmap.Config.ARGB_4444); 
        Canvas canvas = new Canvas(bm);
        canvas.setDrawFilter(drawFilter);
        drawFullFont(canvas);
        return bm;
    }
    
    /**
     * Format: each point is "x|y|color " with a trailing space, each stroke ends with "," and each
     * character ends with "]". A blank cell gives just "]".
     */
    public String saveStr2Attach() throws JSONException  {
        StringBuilder array = new StringBuilder();
        for (List<List<Point>> fontPoint : fontList) {
            StringBuilder fontArray = new StringBuilder();
            for (List<Point> fontLine : fontPoint) {
                StringBuilder stroke = new StringBuilder();
                for (Point point : fontLine) {
                    stroke.append(point.x).append("|").append(point.y).append("|").append(point.color).append(" ");
                }
                fontArray.append(stroke.toString()).append(",");
            }
            array.append(fontArray.toString()).append("]");
        }
        return array.toString();
    }
    
    private void refreshFontInfo(){
        int lines = fontList.size()-1;
		charIndex = lines%charCountAtLine;
    }
    
    /**
     * Steps by 0.2 between 1 and 1.8; at either limit it clamps the value and returns without
     * redrawing.
     */
    public void updateFontSize(boolean isAdd){
        if(isAdd){
            if(scaleSize>=1.8){
                scaleSize = 1.8f;
                return;
            }
            scaleSize+=0.2;
        }else{
            if(scaleSize<=1){
                scaleSize = 1;
                return;
            }
            scaleSize-=0.2;
        }
        refreshDrawScrollArea();
        invalidate();
    }
    
    private float getFontWidth(){
        return fontWidth*scaleSize;
    }
    
    private float getFontHeight(){
        return fontHeight*scaleSize;
    }

    /**
     * Affects only characters added after this call; the string must be in a form Color.parseColor
     * accepts.
     */
    public void updatePaintColor(String str) {
        currentColor = Color.parseColor(str);
    }

    private float unUseSpaceHeight = 0f;
}
