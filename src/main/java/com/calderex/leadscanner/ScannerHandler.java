package com.calderex.leadscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Receives decode results from ScannerThread, plus its own timeout and live-info messages.
 */
public class ScannerHandler extends Handler
{
    final UIScannerActivity activity;

    private long decodeFailedCount = 0;
    private long decodeSucceededCount = 0;
    private long lastFailedCount = 0;
    private long lastSucceededCount = 0;

    private final ScannerThread decodeThread;

    /**
     * The two activities have separate roles: _activity gets results and UI updates, and
     * _uiScannerActivity is handed to the decode thread.
     */
    ScannerHandler(UIScannerActivity _activity, UIScannerActivity _uiScannerActivity)
    {
        super();
        activity = _activity;

        //Start the decode thread, which reports its results back to this handler:
        decodeThread = new ScannerThread(_uiScannerActivity, CameraSettings.getScanSize());
        decodeThread.start();

        // uiHandler is set to the decode thread's handler, not to this one.
        activity.uiHandler = decodeThread.getHandler();

        //If we aren't constantly running decode mode, set a timer to cancel:
        if (!CameraSettings.isKeepDecoding()) {
            Message timeout_msg = obtainMessage();
            timeout_msg.what = R.id.decode_timeout;
            // Without keep-decoding the scan gives up after 8 seconds and finishes with code 9999.
            sendMessageDelayed(timeout_msg, 8000L);
        }

        //Start updating live decoding info:
        if (CameraSettings.isShowLiveInfo()) {
            showDecodeStats();
            scheduleLiveInfoUpdate();
        }
    }
    private void showDecodeStats()
    {
        //Counts are sampled every two seconds:
        double failedFps = (double)(decodeFailedCount - lastFailedCount) / 2.0;
        double succeededFps = (double)(decodeSucceededCount - lastSucceededCount) / 2.0;
        activity.liveInfoText.setText(String.format(
                "decode_failed_count = %d (%.1f fps)\n"
                        + "decode_succeeded_count = %d (%.1f fps)",
                decodeFailedCount, failedFps, decodeSucceededCount, succeededFps));
        lastFailedCount = decodeFailedCount;
        lastSucceededCount = decodeSucceededCount;
    }
    /**
     * Re-armed from handleMessage, so updates repeat every two seconds once started.
     */
    private void scheduleLiveInfoUpdate() {
        Message update_msg = obtainMessage();
        update_msg.what = R.id.update_live_info;
        sendMessageDelayed(update_msg, 2000L);
    }
    /**
     * join may return after 500 ms with the decode thread still running. The queued results are
     * dropped afterwards either way.
     */
    public void quitSynchronously()
    {
        Log.d("UIScannerActivityHandle", "quitSynchronously() is called");
        Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
        quit.sendToTarget();
        try
        {
            // Wait at most half a second
            decodeThread.join(500L);
        }
        catch (InterruptedException e)
        {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.decode_timeout);
        removeMessages(R.id.update_live_info);
    }


    @Override
    public void handleMessage(Message _message)
    {
        //Process this message (possibly over-and-over as app runs):
        switch (_message.what)
        {
            case R.id.decode_succeeded:
                // In keep-decoding mode each success only asks for the next frame, so scanning and
                // counting continue.
                if (CameraSettings.isKeepDecoding()) {
                    //Keep trying to decode barcode:
                    UICamera.requestOneShotPreview();
                } else {	//close scanner with results
                    Intent intent = new Intent();
                    // obj must be the decoded text as a String, or the cast throws.
                    intent.putExtra("SCAN_RESULT", (String)_message.obj);
                    // cancelled is set on success as well as on timeout.
                    activity.cancelled = true;
                    activity.finishWithResult(Activity.RESULT_OK, intent);
                }

                //Update stats for live-info display:
                decodeSucceededCount++;
                break;

            case R.id.decode_failed:
                // Feed the decoder a new preview frame
                UICamera.requestOneShotPreview();

                //Update stats for live-info display:
                decodeFailedCount++;
                break;

            case R.id.decode_timeout: {
                Log.d("UIScannerActivityHandle", "Got decode_timeout message");
                // Preview requests are cleared before finishing with code 9999.
                UICamera.clearOneShotPreview();
                activity.cancelled = true;
                activity.finishWithResult(9999);
                break;
            }
            case R.id.update_live_info: {
                showDecodeStats();
                scheduleLiveInfoUpdate();
                break;
            }
            default: {
                Log.d("UIScannerActivityHandle", "Got unhandled message: " + _message.what);
                break;
            }
        }
    }
}
