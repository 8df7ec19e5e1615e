// Stand-in for the Honeywell SwiftDecoder native library "jniload" (not to be had): the calls
// DecodeManager makes into it, with what they return. RemoteActivation stands for the activation
// server and always refuses, whatever the key; nothing decodes before the decoder is activated
// and created, so this build decodes nothing. An activated decoder would read the camera frame's
// luminance plane with zxing core.
package com.honeywell.barcode;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NativeDecoder {

	private boolean activated = false;
	private boolean created = false;
	private int maxResults = 1;
	private int boundCorrection = 0;
	private int[] codabarLengths = {0, 0, 0, 0};
	private final Map<Integer, Integer> properties = new HashMap<>();
	private final Map<Integer, byte[]> stringProperties = new HashMap<>();
	private final List<Result> results = new ArrayList<>();
	private final List<Boolean> discarded = new ArrayList<>();
	private double lastDecodeTime = 0;

	int LoadDecoder(Context context, String resURL) {
		return 1;
	}

	/** The activation server's answer: always 0, the activation is refused. */
	int RemoteActivation(Context context, byte[] activationKey, byte[] additionalData, byte[] deviceID, byte[] customerKey) {
		activated = false;
		return 0;
	}

	/** 1 when an activated decoder is created now; 0 when not activated or already created. */
	int CreateDecoder(int flags, int reserved) {
		if (!activated || created) {
			return 0;
		}
		created = true;
		return 1;
	}

	void DestroyDecoder() {
		created = false;
		results.clear();
		discarded.clear();
	}

	int ReleaseDecoder() {
		activated = false;
		return 1;
	}

	/** Decodes the first width*height bytes as 8-bit luminance; returns the number of symbols found. */
	int DecodeImage(byte[] imageData, int width, int height, int colorFormat) {
		results.clear();
		discarded.clear();
		if (!created) {
			return 0;
		}
		long start = System.nanoTime();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(imageData, width, height, 0, 0, width, height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
			for (int i = 0; i < found.length && i < maxResults; i++) {
				results.add(found[i]);
				discarded.add(Boolean.FALSE);
			}
		} catch (NotFoundException e) {
			// no symbol in this frame
		}
		lastDecodeTime = (System.nanoTime() - start) / 1e6;
		return results.size();
	}

	byte[] GetResultByteData(int index) {
		return results.get(index).getText().getBytes(StandardCharsets.UTF_8);
	}

	int GetLength(int index) {
		return GetResultByteData(index).length;
	}

	double GetDecodeTime(int index) {
		return lastDecodeTime;
	}

	/** The corners of the symbol's bounding box: top-left, top-right, bottom-left, bottom-right. */
	int[] GetBounds(int index) {
		ResultPoint[] points = results.get(index).getResultPoints();
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
		for (ResultPoint p : points) {
			if (p == null) {
				continue;
			}
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
			maxX = Math.max(maxX, p.getX());
			maxY = Math.max(maxY, p.getY());
		}
		if (minX > maxX) {
			minX = minY = maxX = maxY = 0;
		}
		return new int[]{(int) minX, (int) minY, (int) maxX, (int) minY, (int) minX, (int) maxY, (int) maxX, (int) maxY};
	}

	/** [0] the symbology id of SymbologyTable (0 when it has none), [1] the extended id, then zeros. */
	long[] GetSymIds(int index) {
		return new long[]{symbologyId(results.get(index).getBarcodeFormat()), 0, 0, 0, 0, 0, 0};
	}

	private static long symbologyId(BarcodeFormat format) {
		switch (format) {
			case AZTEC: return 524288;
			case CODABAR: return 64;
			case CODE_39: return 32;
			case CODE_93: return 262144;
			case CODE_128: return 16;
			case DATA_MATRIX: return 256;
			case EAN_8: case EAN_13: case UPC_A: case UPC_E: case UPC_EAN_EXTENSION: return 4;
			case ITF: return 512;
			case MAXICODE: return 2048;
			case PDF_417: return 4096;
			case QR_CODE: return 16384;
			case RSS_14: return 32768;
			case RSS_EXPANDED: return 32769;
			default: return 0;
		}
	}

	void DiscardResult(int index) {
		discarded.set(index, Boolean.TRUE);
	}

	int GetDiscardValue(int index) {
		return discarded.get(index) ? 1 : 0;
	}

	void SetMaxResults(int max) {
		maxResults = max;
	}

	int SetProperty(int parameter, int value) {
		properties.put(parameter, value);
		return 1;
	}

	int SetStringProperty(int parameter, byte[] value) {
		stringProperties.put(parameter, value);
		return 1;
	}

	int GetProperty(int property) {
		Integer value = properties.get(property);
		return value == null ? 0 : value;
	}

	void SetCodabarLengthProperty(int[] lengths) {
		codabarLengths = lengths.clone();
	}

	int[] GetCodabarLengthProperty() {
		return codabarLengths.clone();
	}

	void SetBoundCorrection(int resultNumber) {
		boundCorrection = resultNumber;
	}
}
