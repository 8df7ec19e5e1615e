/*
 * Draws a viewfinder overlay on top of the camera preview: a red crosshair at the view's center
 * and a hint line near the bottom, both sized from the current width and orientation. It also acts
 * as a gesture listener that records fling direction. On resume and pause it turns the
 * ScannerController torch on or off, and subclasses get beep and vibration helpers gated by the
 * enabled and scanEnabled flags.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.scanner.ScanResult;
import app.scanner.ScannerController;

import logging.Logger;

public abstract class ViewfinderOverlay extends PluginView implements GestureDetector.OnGestureListener  {
	
	private int aimerRadius;

	private int centerX;
	private int centerY;
	private Context context;
	private Paint aimerPaint;
	private Paint aimerBorderPaint;
	private Paint textPaint;
	private Paint largeTextPaint;
	private Paint shadowPaint;
	private ScannerController cameraController;
	protected String hintText;
	protected boolean hideText;
	protected boolean flingLeft;
	protected boolean aimerVisible;
	protected boolean enabled;
    /**
     * scanEnabled is never set here, so it stays false and vibrateIfEnabled does nothing until a
     * subclass sets it.
     */
    protected boolean scanEnabled;
	protected boolean hideAimer;
	protected boolean invertTextColor;
	/**
	 * When true, onResume turns the torch on.
	 */
	protected boolean autoFocusOnStart;
	protected boolean largeAimer;

    public ViewfinderOverlay(Context context) {
		super(context);
		try {
			this.context = context;
			aimerPaint = new Paint();
			aimerPaint.setStyle(Style.FILL_AND_STROKE);
			aimerPaint.setColor(Color.argb(255, 238, 49, 36));
			aimerPaint.setStrokeWidth(2.0f);

			aimerBorderPaint = new Paint();
			aimerBorderPaint.setStyle(Style.STROKE);
			aimerBorderPaint.setColor(Color.argb(185, 40, 40, 40));
			aimerBorderPaint.setStrokeWidth(6.0f);

			largeTextPaint = new Paint();
			largeTextPaint.setStyle(Style.FILL_AND_STROKE);
			largeTextPaint.setColor(Color.WHITE);
			largeTextPaint.setStrokeWidth(1.0f);
			largeTextPaint.setTextSize(45f);
			largeTextPaint.setShadowLayer(2f, 2f, 2f, Color.BLACK);

			textPaint = new Paint();
			textPaint.setStyle(Style.FILL);
			textPaint.setColor(Color.WHITE);
			textPaint.setStrokeWidth(2.0f);
			textPaint.setTextSize(35f);
			textPaint.setShadowLayer(2f, 2f, 2f, Color.BLACK);

			shadowPaint = new Paint();
			shadowPaint.setStyle(Style.FILL_AND_STROKE);

			shadowPaint.setColor(Color.GRAY);
			shadowPaint.setAlpha(75);
			shadowPaint.setShadowLayer(6.0f, -6, 0, Color.BLACK);
			aimerVisible = true;
			enabled = true;
            autoFocusOnStart = false;
			invertTextColor = false;
			largeAimer = false;
			flingLeft = false;
			hintText = "Place barcode completely inside viewfinder";
			hideAimer = false;
			hideText = false;
			
		} catch (Exception e) {
			Logger.logException(e);
		}
		
	}

	private void updateSizes(int w, int h) {
		try {
		    
			int orientation = this.getResources().getConfiguration().orientation;
			// Portrait uses a crosshair arm of width/15 and landscape uses width/19, so a 1080 px
			// wide portrait view gets 72 px. Text size is width/25 capped at 43, which gives 43 at
			// 1080 and 28 at 720. The large text is width/42, which is 25 at 1080.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				aimerRadius = w / 15;
			} else {
				aimerRadius = w / 19;
			}
			textPaint.setTextSize(Math.min(w / 25, 43));
			largeTextPaint.setTextSize(w / 42);

			centerX = w / 2;
			centerY = h / 2;
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	
	@Override
	protected void onResults(ScanResult[] results) {
		super.onResults(results);
	}
	
	@Override
	protected void onFrame(byte[] buffer, int width, int height) {
		try {
			super.onFrame(buffer, width, height);
			if (invertTextColor) {
				// Bytes are summed from offset width × (height − text size) to the end, then
				// divided by the whole buffer length. For 640×480 with 35 px text the sum starts
				// at 284800. Java bytes are signed, so a positive result picks white text and zero
				// or less picks black.
				int bottom = (int) (width * (height - textPaint.getTextSize()));
				int lum = 0;
				for (int i = bottom; i < buffer.length; i++) {
					lum += buffer[i];
				}
				lum = lum / buffer.length;
				if (lum+127 > 127.0f) {
					textPaint.setColor(Color.WHITE);
				} else {
					textPaint.setColor(Color.BLACK);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			// The controller is fetched on every resume and kept, so onPause can turn the torch
			// off.
			cameraController = ScannerController.getInstance(context);
			if (autoFocusOnStart) {
                cameraController.setTorch(true);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			if (cameraController != null && cameraController.isRunning()) {   
                cameraController.setTorch(false);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	protected void beepIfEnabled() {
		if (isBeepEnabled()) {
			FeedbackUtils.playBeep(context);
		}
	}
	public boolean isBeepEnabled() {
		return enabled;
	}
    public boolean isScanEnabled() {
        return scanEnabled;
    }
	protected void vibrateIfEnabled() {
		// Vibration follows scanEnabled while the beep follows enabled, so the two can be switched
		// independently.
		if (isScanEnabled()) {
			FeedbackUtils.vibrate(context);
		}
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// Sizes are recomputed on every draw, so an orientation change is picked up even
			// without a size change.
			updateSizes(getWidth(), getHeight());

			if (aimerVisible && !hideAimer) {
				FeedbackUtils.drawCrosshair(canvas, centerX, centerY, aimerRadius, aimerPaint);
			}

			if (hintText.length() > 0 && !hideText) {
				int text_width = (int) textPaint.measureText(hintText);
				// The hint is centered by its measured width, and its baseline sits one text size
				// above the bottom edge.
				canvas.drawText(hintText, centerX - text_width / 2, getHeight() - textPaint.getTextSize(), textPaint);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		// invalidate runs after every draw, including one that threw, so the overlay redraws
		// continuously.
		invalidate();
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		try {
			float distance1 = event1.getRawX();
			float distance2 = event2.getRawX();
			// centerX × 2 gives the view width, so with a width of 1080 a rightward fling ending
			// at x ≥ 980 clears flingLeft, and a leftward one starting at x ≥ 980 sets it.
			// Returning false leaves the event unconsumed.
			if (distance1 < distance2 && distance2 >= (centerX * 2 - 100)) {
				flingLeft = false;
			} else if (distance1 > distance2 && distance1 >= (centerX * 2 - 100)) {
				flingLeft = true;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		updateSizes(w, h);
	}

	public void setAccentColor(int color) {

	}

	public void setAimerColor(int color) {
		aimerPaint.setColor(color);
	}

	public void setHideAimer(boolean hideAimer) {
		this.hideAimer = hideAimer;
	}

	public void setText(String text) {
		this.hintText = text;
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
	}
}
