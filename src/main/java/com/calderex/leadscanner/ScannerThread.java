/*
 * Runs a looper thread that owns the DecoderHandler, with ZXing hints for QR codes only and
 * ISO-8859-1 text. Other threads block in getHandler until run has built the handler, so start()
 * must be called first or getHandler waits forever.
 */
package com.calderex.leadscanner;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ScannerThread extends Thread {

	public static long frameCounter;

	private final UIScannerActivity activity;
	private Handler handler;
	private final CountDownLatch readyLatch;
	private final Map hints;
	/**
	 * Side length of the centred square crop, which DecoderHandler reads on each frame.
	 */
	int cropSize;
	
	ScannerThread(UIScannerActivity activity, int cropSize) {
		this.activity = activity;
		readyLatch = new CountDownLatch(1);
		hints = new EnumMap(com.google.zxing.DecodeHintType.class);
		hints.put(com.google.zxing.DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(com.google.zxing.DecodeHintType.CHARACTER_SET, "ISO-8859-1");
		this.cropSize = cropSize;
	}

	Handler getHandler() {
		try {
			readyLatch.await();
		} catch (InterruptedException ie) {
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecoderHandler(this, activity, hints);
		// Released only after the handler exists, so a waiting getHandler never sees a half-built
		// handler.
		readyLatch.countDown();
		Looper.loop();
	}

}
