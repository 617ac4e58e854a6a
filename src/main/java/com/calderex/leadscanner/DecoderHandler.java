/*
 * Decodes camera frames on the scanner thread and reports each outcome to the scanner activity's
 * handler as a message. A decode message carries the frame bytes, width and height. The frame is
 * cropped to a centred square by buildSource, binarized and passed to the ZXing reader. A QR
 * result is sorted by its text prefix and pattern, then posted as decode_succeeded with a tagged
 * string, while no result posts decode_failed. A quit message stops the looper of the thread that
 * owns this handler, which lets ScannerThread.run return.
 */
package com.calderex.leadscanner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DecoderHandler extends Handler {

	/**
	 * Supplies the crop size, which buildSource reads again on every frame.
	 */
	final ScannerThread scanner;
	private final com.google.zxing.MultiFormatReader reader;
	private final UIScannerActivity activity;
	/**
	 * Passed to the luminance source as its horizontal-reverse flag. It is read from
	 * CameraSettings once, at construction, so a later mirror change only takes effect in a new
	 * handler.
	 */
	private boolean invertFlag;

	
	DecoderHandler(ScannerThread scanner, UIScannerActivity activity, Map hints){
		this.scanner = scanner;
		invertFlag = false;
		reader = new com.google.zxing.MultiFormatReader();
		reader.setHints(hints);
		this.activity = activity;
		this.invertFlag = CameraSettings.isMirror();
		// Reset to -1 so that the first decode message raises the shared counter to 0.
		ScannerThread.frameCounter = -1;
	}
	
	
	/**
	 * Runs on the scanner thread. Each outcome goes to the activity's current scan handler, and
	 * nothing is posted when that handler is null.
	 */
	private void decodeFrame(byte[] data, int width, int height) {

		if (UIUtil.isUiStopwatchEnabled()) {
			UIUtil.uiStopwatch.stop("Until start decode");
		}

		com.google.zxing.Result rawResult = null;
		com.google.zxing.PlanarYUVLuminanceSource source = buildSource(data, width, height);
		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
			try {
				// A thrown ReaderException leaves rawResult null, so the frame is reported as
				// decode_failed.
				rawResult = reader.decodeWithState(bitmap);
			} catch (com.google.zxing.ReaderException re) {
				// continue
			} finally {
				// Clears the reader's state after every attempt, whether it succeeded or failed,
				// so nothing carries over into the next frame.
				reader.reset();
			}
		}
		
		Handler handler = activity.getScanHandler();
		if (rawResult != null) {
			Log.d("UIDecoderHandler", "Found barcode!");
			if (UIUtil.isUiStopwatchEnabled()) {
				UIUtil.uiStopwatch.stop("Until DM decoded");
			}
			if (handler != null) {	
				BarcodeFormat format = rawResult.getBarcodeFormat();
				// Only QR results are posted. A result in any other format ends here with no
				// message at all.
				if (format == BarcodeFormat.QR_CODE) {
				
					String resultString = rawResult.toString();
					Log.d("UIDecoderHandler", "Scanned: " + resultString);
	
					// Check if it is an MBR3 activation code
					if (resultString.startsWith("MBR3REG$")){
						// Two or three characters for the model, then 10 for the code. Greedy
						// backtracking splits 12 valid characters after the dollar sign as 2+10
						// and 13 as 3+10, and find() ignores any text after the match.
						String mbr3regRegex = "MBR3REG\\$([123456789ABCDEFGHJKLMNPRSTUVWXYZ]{2,3})([0123456789ABCDEFGHJKLMNPRSTVUWXYZ]{10})";
						Pattern p = Pattern.compile(mbr3regRegex);
						Matcher m = p.matcher(resultString);
						if (m.find()) {
				        	String model = m.group(1);
				        	String activationcode = m.group(2);
				            Log.d("UIDecoderHandler", "MBR3REG badge: activation code: " + activationcode);
				            Message.obtain(handler, R.id.decode_succeeded, "MBR3REG|" + model + "|" + activationcode).sendToTarget();
				        } else {
				        	Log.w("UIDecoderHandler", "Result '" + resultString + "' did NOT match '" + p.pattern());
				            // An unmatched badge is still posted as decode_succeeded, marked by
				            // the XX suffix and carrying the raw text after a colon.
				            Message.obtain(handler, R.id.decode_succeeded, "MBR3REGXX:" + resultString).sendToTarget();
				        }				
					}
	
					// Check if it is an MBR3 device code
					else if (resultString.startsWith("MBR3DEVS$")){
						// Requires exactly ten uppercase hex digits after the prefix. Lowercase
						// hex fails because this pattern is case-sensitive.
						String mbr3DevsRegex = "MBR3DEVS\\$([0-9A-F]{10})";
						Pattern p = Pattern.compile(mbr3DevsRegex);
						Matcher m = p.matcher(resultString);
						if (m.find()) {
				        	String activationcode = m.group(1);
				            Log.d("UIDecoderHandler", "MBR3DEVS badge: activation code: " + activationcode);
				            Message.obtain(handler, R.id.decode_succeeded, "MBR3DEVS|" + activationcode).sendToTarget();
				        } else {
				        	Log.w("UIDecoderHandler", "Result '" + resultString + "' did NOT match '" + p.pattern());
				            Message.obtain(handler, R.id.decode_succeeded, "MBR3DEVSXX:" + resultString).sendToTarget();
				        }				
					}

					// Else it is scan data; validate
					else {
	
						// The pipe is used as a field separator, so replace it with a slash.
						resultString = resultString.replace("|", "/");
			
						// Tried first. It takes a 2-3 character head, '$', 7-9 characters, '$' or
						// '%', and 8 characters. Then come one separator character, a field free
						// of $, % and *, a closing $, % or *, a field up to the next '%', and the
						// rest. CASE_INSENSITIVE lets lowercase letters match the uppercase
						// classes.
						String rev41RegExp = "(([123456789ABCDEFGHJKLMNPRSTUVWXYZ]{2,3})(\\$)([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]{7,9})([\\$%])([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]{8}))(.)([^$%\\*]*)([$%\\*])([^%]*)%(.*)";
						Pattern p = Pattern.compile(rev41RegExp, Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(resultString);
						if (m.find()) {
							Message.obtain(handler, R.id.decode_succeeded, "QR:" + resultString).sendToTarget();
							Log.d("UIDecoderHandler", "Scanned model >= 4.1 QR code");
						} else {
							// Fallback when the first pattern fails: a fixed 2+7+6 head with no
							// separators, followed by the same tail. Both patterns post the
							// pipe-free text with the same QR tag.
							String rev4RegExp = "(([123456789ABCDEFGHJKLMNPRSTUVWXYZ]{2})([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]{7})([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]{6}))(.)([^$%\\*]*)([$%\\*])([^%]*)%(.*)";
							p = Pattern.compile(rev4RegExp, Pattern.CASE_INSENSITIVE);
							m = p.matcher(resultString);
							if (m.find()) {
								Message.obtain(handler, R.id.decode_succeeded, "QR:" + resultString).sendToTarget();
								Log.d("UIDecoderHandler", "Scanned model <= 4.0 QR code");
							} else {
								Log.w("UIDecoderHandler", "Scanned QR code '" + resultString + "' not valid");
								// Text that matches neither pattern is still posted as
								// decode_succeeded, tagged QRXX.
								Message.obtain(handler, R.id.decode_succeeded, "QRXX:" + resultString).sendToTarget();
							}
						}
					}
	
	
				} // if format == QR
			}
		} else {
			// failed to scan a barcode
			Log.d("UIDecoderHandler", "No barcode found!");
			if (handler != null) {
				Message.obtain(handler, R.id.decode_failed).sendToTarget();
			}
		}
	}

	/**
	 * Crops a cropSize square centred in the frame. A 1280x720 frame with cropSize 400 gives left
	 * 440 and top 160, and integer division rounds an odd margin down. The crop must fit inside
	 * the frame, or the ZXing constructor rejects it with an IllegalArgumentException.
	 */
	public com.google.zxing.PlanarYUVLuminanceSource buildSource(byte[] data, int width, int height) {
	
		int cropWidth = scanner.cropSize;
		int cropHeight = scanner.cropSize;
		int left = (width - cropWidth) / 2;
		int top = (height - cropHeight) / 2;	
		return new com.google.zxing.PlanarYUVLuminanceSource(
					data, width, height,
					left, top, cropWidth, cropHeight,
					invertFlag);	
	}


	
	@Override
	public void handleMessage(Message message) {

		// For decode, obj must be the frame byte array, arg1 the width and arg2 the height. Other
		// message codes are ignored.
		switch (message.what) {
			case R.id.decode :
				// The counter rises before decoding, so frames that fail are counted too.
				ScannerThread.frameCounter++;
				decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
				break;
			case R.id.quit :
				// This handler was created on the scanner thread's looper, so this quits that
				// looper and drops any messages still queued.
				Looper.myLooper().quit();
				break;
		}

	}	



}
