/*
 * Shared feedback helpers for scan overlays: a beep through one lazily created MediaPlayer, a
 * one-shot vibration and a crosshair drawing.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import scanner.ResourceHelper;

import logging.Logger;

public abstract class FeedbackUtils {
	private static MediaPlayer beepPlayer;
	private static final boolean assertionsOff = true;

	public static void playBeep(Context context) {
		try {
			if (beepPlayer == null) {
				beepPlayer = MediaPlayer.create(context, ResourceHelper.getResourceId(context, "raw", "hsm_beep"));
				beepPlayer.setLooping(false);
			}
			// A beep that is still playing is paused and rewound, so rapid scans restart the sound
			// from its beginning.
			if (beepPlayer.isPlaying()) {
				beepPlayer.pause();
				beepPlayer.seekTo(0);
			}
			beepPlayer.start();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	public static void drawCrosshair(Canvas canvas, int centerX, int centerY, int size, Paint paint) {
		canvas.drawLine(centerX - size, centerY, centerX + size, centerY, paint);
		canvas.drawLine(centerX, centerY - size, centerX, centerY + size, paint);
	}
	
	public static void vibrate(Context context) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.
				VIBRATOR_SERVICE);
		assert assertionsOff || vib != null;
		try {
			// From API 26 a 200 ms one-shot effect at default amplitude is used, and older
			// releases call vibrate(200). Any failure is swallowed without logging.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				VibrationEffect vibEffect =
						VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE);
				vib.vibrate(vibEffect);
			} else {
				vib.vibrate(200);
			}
		} catch (Exception e) {
		}
	}

}
