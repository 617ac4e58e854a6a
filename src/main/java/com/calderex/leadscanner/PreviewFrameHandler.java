/*
 * Hands each camera preview frame, with the preview width and height, to the scanner activity's
 * handler as a decode message. The constructor reads the preview size from the open camera, so it
 * must be created after UICamera.camera is set and configured.
 */
package com.calderex.leadscanner;

import android.hardware.Camera;
import android.os.Message;

public class PreviewFrameHandler implements Camera.PreviewCallback
{
	private static final String TAG = PreviewFrameHandler.class.getSimpleName();
	private long frameCount = 0;


	PreviewFrameHandler()
	{
		UICamera.portraitSensorSize = UICamera.camera.getParameters().getPreviewSize().width;
		UICamera.landscapeSensorSize = UICamera.camera.getParameters().getPreviewSize().height;

		if (UICamera.displayRotated == true)
		{
			// With a rotated display the ratio is height over width: a 1280x720 preview gives
			// 0.5625 rotated and about 1.78 otherwise.
			UICamera.previewAspectRatio = (double) UICamera.landscapeSensorSize / UICamera.portraitSensorSize;
		}
		else
		{
			UICamera.previewAspectRatio = (double) UICamera.portraitSensorSize / UICamera.landscapeSensorSize;
		}
	} //**** END *** CONSTRUCTOR PreviewFrameHandler()


	public void onPreviewFrame(byte[] frameBytes, Camera camera)
	{
		// The post-increment makes only the very first frame stop the startup timer, and only when
		// that timer is enabled.
		if ((frameCount++ == 0L) && (UIUtil.isUiStopwatchEnabled() == true))
		{
			UIUtil.uiStopwatch.stop("Until first frame");
		}
		// do the decode in the background
		Message message = UICamera.scannerActivity.uiHandler.obtainMessage(R.id.decode, UICamera.portraitSensorSize, UICamera.landscapeSensorSize, frameBytes);
		message.sendToTarget();
	} //**** END *** onPreviewFrame()


}
