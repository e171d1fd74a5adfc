/*
 * Draws a sound level as a filled orange circle centred in the view, whose radius grows linearly
 * with the dB reading. It can also draw a ring at the running maximum, a cross-shaped dB scale and
 * coloured marker rings. setDbValue stores a reading and raises the maximum, and the setters
 * request a redraw so onDraw recomputes every radius from the current width and offset. All radii
 * use one mapping: half the offset plus value/120 of the half-width left after the offset. Markers
 * are kept unique by value alone.
 */
package com.velnotec.sound.meter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class AudioViz extends View {
	
	private static final int TEXT_SIZE = 16;
	/**
	 * Top of the scale: a value of 120 reaches the horizontal edge of the view, and larger values
	 * draw past it.
	 */
	private static final int MAX_DB_VALUE = 120;
	private static final int LIGHT_ORANGE = 0xAFFFA50F;
	private static final int DARK_ORANGE = 0xAFFE480E;
	private double dbValue;
	private double maxValue = 0;
	private RadialGradient radialGradient;
	private Paint visPaint = new Paint();
	private Paint maxPaint = new Paint();
	private Paint txtPaint = new Paint();
	private boolean showNoiseMeter = true;
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	// The offset for the drawn circles
	private float offset;
	
	public AudioViz(Context context){
		super(context);
		init();
	}
	
	public AudioViz(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public AudioViz(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Duplicates are detected by value only, so re-adding 85.0 with a new color keeps the first
	 * marker and its color.
	 */
	public void addMarker(double value, int color){
		if (!markers.contains(new Marker(value, color))){
			markers.add(new Marker(value, color));
		}
		invalidate();
	}
	
	public void removeMarker(double value){
		// The key's color does not matter because Marker equality compares only the value.
		Marker key = new Marker(value, 0);
		if (markers.contains(key)){
			markers.remove(key);
		}
		invalidate();	
	}
	
	public void clearMarkers(){
		markers.clear();
		invalidate();
	}
	
	public boolean isShowNoiseMeter() {
		return showNoiseMeter;
	}

	/**
	 * invalidate only schedules a redraw, so calling it before the flag is stored still draws with
	 * the new flag.
	 */
	public void setShowNoiseMeter(boolean showNoiseMeter) {
		if (this.showNoiseMeter != showNoiseMeter){
			invalidate();
		}
		this.showNoiseMeter = showNoiseMeter;
	}

	public float getOffset() {
		return offset;
	}

	public void setOffset(float offset) {
		this.offset = offset;
		invalidate();
	}


	private void init()
	{
		visPaint.setColor(Color.argb(127, 0, 0, 127));
		maxPaint.setColor(0xffffa50f);
		maxPaint.setStrokeWidth(2);
		maxPaint.setStyle(Paint.Style.STROKE);
		txtPaint.setColor(0xffcccccc);
		txtPaint.setTextSize(TEXT_SIZE);
	}
	
	/**
	 * No redraw is requested here, and onDraw installs a gradient shader on this paint before
	 * filling.
	 */
	public void setColor(int c){
		visPaint.setColor(c);
	}
	
	public double getDbValue() {
		return dbValue;
	}	
	
	public double getMaxValue() {
		return maxValue;
	}
	
	/**
	 * Unlike setDbValue this can lower the maximum; setting 0 hides the maximum ring.
	 */
	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
		this.invalidate();
	}

	/**
	 * The maximum only rises here: readings 50, 70, 60 leave maxValue at 70.
	 */
	public void setDbValue(double dbValue) {
		this.dbValue = dbValue;
		if (maxValue < this.dbValue){
			maxValue = this.dbValue;
		}
		this.invalidate();
	}
	
	private void drawMeter(Canvas canvas){

		float nCenterY = getHeight() / 2.0f;
		float nCenterX = getWidth() / 2.0f;
		// Pixels available for 0..120 dB, e.g. width 400 and offset 40 give 180.
		float lefWidth = getWidth() / 2.0f - offset / 2;

		canvas.drawLine(0, nCenterY, getWidth(), nCenterY, txtPaint);
		canvas.drawLine(nCenterX, 0, nCenterX, getHeight(), txtPaint);
		// Six ticks per direction at 20..120; at width 400, offset 40 and i = 60 the right tick is
		// at 200 + 20 + 90 = 310. Vertical ticks reuse the horizontal length so all directions
		// share one scale.
		for (int i = 20; i <= MAX_DB_VALUE; i += 20){
			
			// to the right
			canvas.drawLine(nCenterX + offset / 2 + i / (float)MAX_DB_VALUE * lefWidth, nCenterY, 
					 nCenterX + offset / 2 + i / (float)MAX_DB_VALUE * lefWidth, nCenterY + TEXT_SIZE, txtPaint);
			canvas.drawText("" + i, nCenterX + offset / 2 + i / (float)MAX_DB_VALUE * lefWidth , nCenterY + 2 * TEXT_SIZE, txtPaint);
			
			// to the left
			canvas.drawLine(nCenterX - offset / 2 - i / (float)MAX_DB_VALUE * lefWidth, nCenterY, 
					 nCenterX - offset / 2 - i / (float)MAX_DB_VALUE * lefWidth, nCenterY + TEXT_SIZE, txtPaint);
			canvas.drawText("" + i, nCenterX - offset / 2 - i / (float)MAX_DB_VALUE * lefWidth , nCenterY + 2 * TEXT_SIZE, txtPaint);

			// to the bottom
			canvas.drawLine(nCenterX, nCenterY + offset / 2 + i / (float)MAX_DB_VALUE * lefWidth, 
					nCenterX + TEXT_SIZE, nCenterY + offset / 2 + i / (float)MAX_DB_VALUE * lefWidth, txtPaint);
			canvas.drawText("" + i,nCenterX + 2 * TEXT_SIZE, nCenterY + offset / 2 + i / (float)MAX_DB_VALUE * lefWidth, txtPaint);
			
			// to the top
			canvas.drawLine(nCenterX, nCenterY - offset / 2 - i / (float)MAX_DB_VALUE * lefWidth, 
					nCenterX + TEXT_SIZE, nCenterY - offset / 2 - i / (float)MAX_DB_VALUE * lefWidth, txtPaint);
			canvas.drawText("" + i,nCenterX + 2 * TEXT_SIZE, nCenterY - offset / 2 - i / (float)MAX_DB_VALUE * lefWidth, txtPaint);
		}
		
	}
	
	private void drawMarkers(int x, int y, float leftWidth, Canvas canvas){
		for (Marker m : markers) {
			// Same mapping as the level circle, so a marker ring meets the matching tick.
			float fRadius = offset / 2 + (float)m.value / (float)MAX_DB_VALUE * leftWidth;
			canvas.drawCircle(x, y, fRadius, m.paint);
		}
	}
	
	/**
	 * The gradient is rebuilt on each draw because its radius follows the current reading.
	 */
	@SuppressLint("DrawAllocation")
	@Override 
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);

		int nX = getWidth() / 2;
		int nY = getHeight() / 2;
		float leftWidth = getWidth() / 2.0f - offset / 2;

		// A reading of zero or below, including the initial value, draws no level circle.
		if (dbValue > 0){
			float fRadius = offset / 2 + (float)dbValue / (float)MAX_DB_VALUE * leftWidth;
			radialGradient = new RadialGradient(nX, nY, fRadius, LIGHT_ORANGE, DARK_ORANGE, Shader.TileMode.CLAMP);
			visPaint.setShader(radialGradient);
			canvas.drawCircle(nX, nY, fRadius, visPaint);
		}
		
		// Only the level circle ignores this flag; maximum ring, scale and markers are hidden with
		// it.
		if (isShowNoiseMeter()){
			if (maxValue > 0){
				float fRadiusMax = offset / 2 + (float)maxValue / (float)MAX_DB_VALUE * leftWidth;
				canvas.drawCircle(nX, nY, fRadiusMax, maxPaint);
			}
			drawMeter(canvas);
			drawMarkers(nX, nY, leftWidth, canvas);
		}
	} 
	
	/**
	 * Equality and hashCode use only the value's bits, which lets removeMarker find a marker
	 * without its color.
	 */
	private static class Marker{
		double value;
		Paint paint;
		
		public Marker(double value, int color){
			super();
			this.value = value;
			
			paint = new Paint();
			paint.setColor(color);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			long temp;
			// Bit comparison treats 0.0 and -0.0 as different and NaN as equal to NaN, matching
			// equals.
			temp = Double.doubleToLongBits(value);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Marker other = (Marker) obj;
			if (Double.doubleToLongBits(value) != Double
					.doubleToLongBits(other.value))
				return false;
			return true;
		}
		
		
	}
}
