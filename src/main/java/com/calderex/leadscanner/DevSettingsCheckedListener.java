/*
 * One listener shared by the development settings switches. It finds the switch that fired by
 * comparing references against the activity's switch fields, then writes the new state to the
 * matching CameraSettings or UIUtil setting. A switch that matches no field is ignored.
 */
package com.calderex.leadscanner;

import android.widget.CompoundButton;

class DevSettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final UIDevelopmentSettingsActivity activity;
	
	DevSettingsCheckedListener(UIDevelopmentSettingsActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	if (buttonView == activity.mirrorSwitch) {
    		CameraSettings.setMirror(isChecked);
    	}
    	else if (buttonView == activity.scanButtonSwitch) {
    		CameraSettings.setUiScanButtonVisible(isChecked);
    	}
    	else if (buttonView == activity.liveVideoSwitch) {
    		CameraSettings.setShowLiveVideo(isChecked);
    	}
    	else if (buttonView == activity.liveInfoOverlaySwitch) {
    		CameraSettings.setShowLiveInfo(isChecked);
    	}
    	else if (buttonView == activity.keepDecodingSwitch) {
    		CameraSettings.setKeepDecoding(isChecked);
    		// Storing the keep-decoding value also refreshes the stopwatch switch on the activity,
    		// right after the setting is saved.
    		activity.updateStopwatchSwitch();
    	}
    	else if (buttonView == activity.stopwatchSwitch) {
    		UIUtil.setUiStopwatchEnabled(isChecked);
    	}
    	else if (buttonView == activity.focusOnScanAreaSwitch) {
    		CameraSettings.setFocusOnScanArea("SETTING_CONTAINS_VALUE", isChecked);
    	}
    	else if (buttonView == activity.meteringOnScanAreaSwitch) {
    		CameraSettings.setMeteringOnScanArea("SETTING_CONTAINS_VALUE", isChecked);
    	}
    	else if (buttonView == activity.videoStabilizationSwitch) {
    		CameraSettings.setVideoStabilization("SETTING_CONTAINS_VALUE", isChecked);
    	}
    }
	
}
