package com.calderex.leadscanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Developer settings screen. Camera options come from the device's supported values, and every
 * change is written to CameraSettings as soon as it is made. The class is its own listener for all
 * seven spinners.
 */
public class UIDevelopmentSettingsActivity extends Activity implements OnItemSelectedListener {

	private static final String TAG = UIDevelopmentSettingsActivity.class.getSimpleName();

	// UI controls
	Spinner sceneModeSpinner;
	Spinner previewSizeSpinner;
	ArrayAdapter focusModeAdapter;
	ArrayAdapter flashModeAdapter;
	ArrayAdapter whiteBalanceAdapter;
	ArrayAdapter antibandingAdapter;
	ArrayAdapter colorEffectAdapter;
	ArrayAdapter sceneModeAdapter;
	ArrayAdapter previewSizeAdapter;

	EditText scanAreaSizeEdit;
	EditText dimensionFactorEdit;

	Switch mirrorSwitch;
	Switch scanButtonSwitch;
	Switch liveVideoSwitch;
	Switch liveInfoOverlaySwitch;
	Switch keepDecodingSwitch;
	Switch stopwatchSwitch;
	Switch focusOnScanAreaSwitch;
	Switch meteringOnScanAreaSwitch;
	Switch videoStabilizationSwitch;
	
	Button removeStoredButton;
	

	// Runtime data
	Camera.Parameters cameraParameters;
	List focusModes;
	List flashModes;
	List whiteBalanceModes;
	List antibandingModes;
	List colorEffectModes;
	List sceneModes;
	List previewSizes;
	List previewSizeLabels;

	Spinner focusModeSpinner;
	Spinner flashModeSpinner;
	Spinner whiteBalanceSpinner;
	Spinner antibandingSpinner;
	Spinner colorEffectSpinner;

	/**
	 * finish() plus a zero transition closes the screen without an exit animation.
	 */
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		finish();
        overridePendingTransition(0, 0);
	}

	/**
	 * Reads the stored keep-decoding value, so call it only after that setting has been written.
	 */
	final void updateStopwatchSwitch() {
		if (CameraSettings.isKeepDecoding()) {
			stopwatchSwitch.setEnabled(false);
		} else {
			stopwatchSwitch.setEnabled(true);
		}
	}

	/**
	 * Falls back to the stored size, or -1 if none, when the field does not parse as an int. With
	 * a stored preview size, the value passes through UICamera.chooseDimension. Without one, 600
	 * is stored whatever was typed.
	 */
	final void saveScanAreaSize() {
		int curAreaSize = -1;
		
		if (CameraSettings.hasScanSizeValue()) {
			curAreaSize = CameraSettings.getScanSize();
		}
		
		String size = scanAreaSizeEdit.getText().toString();
		try {
			curAreaSize = Integer.parseInt(size);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		int scanSize;
		if (CameraSettings.hasPreviewSizeValue()) {
			int previewWidth = CameraSettings.getPreviewWidth();
			int previewHeight = CameraSettings.getPreviewHeight();				
			scanSize = UICamera.chooseDimension(previewWidth, previewHeight, curAreaSize);
		} else {
			scanSize = 600; 
		}
		
		CameraSettings.setScanSize("SETTING_CONTAINS_VALUE", scanSize);
		
		// The field is rewritten from the stored value, so it shows what was actually saved rather
		// than what was typed.
		scanAreaSizeEdit.setText(Integer.toString(CameraSettings.getScanSize()));
		
		
	}

	private final static float DIMENSION_FACTOR_MIN = 0.1f;
	private final static float DIMENSION_FACTOR_MAX = 10f;
	
	/**
	 * Unparseable text keeps the stored factor, or 1.0 if none. The result is clamped to the
	 * limits above.
	 */
	final void saveDimensionFactor() {
		float curDimensionFactor = 1.0f;
		
		if (CameraSettings.hasDimensionCorrectionValue()) {
			curDimensionFactor = CameraSettings.getDimensionCorrectionFactor();
		}
		
		String factor = dimensionFactorEdit.getText().toString();
		try {
			curDimensionFactor = Float.parseFloat(factor);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// For example, 0.05 becomes 0.1 and 25 becomes 10.
		curDimensionFactor = Math.max(curDimensionFactor, DIMENSION_FACTOR_MIN);
		curDimensionFactor = Math.min(curDimensionFactor, DIMENSION_FACTOR_MAX);
		CameraSettings.setDimensionCorrectionFactor("SETTING_CONTAINS_VALUE", curDimensionFactor);
		dimensionFactorEdit.setText(Float.toString(CameraSettings.getDimensionCorrectionFactor()));
	}

	/**
	 * Fills cameraParameters and the supported-mode lists that onCreate and onItemSelected read.
	 * Any of the lists may be null.
	 */
	private void loadCameraParameters() {
		Camera camera = null;
		try {
			camera = Camera.open(CameraSettings.getCameraId());
		} catch (Exception e) {
			Log.e(TAG, "getInstance() exception: " + e);
			// Without a camera the parameters and every list stay null.
			return;
		}
		cameraParameters = camera.getParameters();
		
		focusModes = cameraParameters.getSupportedFocusModes();
		flashModes = cameraParameters.getSupportedFlashModes();
		whiteBalanceModes = cameraParameters.getSupportedWhiteBalance();
		antibandingModes = cameraParameters.getSupportedAntibanding();
		colorEffectModes = cameraParameters.getSupportedColorEffects();
		sceneModes = cameraParameters.getSupportedSceneModes();
		previewSizes = cameraParameters.getSupportedPreviewSizes();
		
		// The parameters are read once and the camera is released right away, so this screen does
		// not keep the device open.
		camera.release();
	}
	
	
	public void updateRemoveStoredButton() {
		
		// Only enabled while stored settings exist
		if (CameraSettingsReporter.isSettingsSaved()) {
			removeStoredButton.setEnabled(true);
		} else {
			removeStoredButton.setEnabled(false);
		}
	}

	
	
	/**
	 * Same path as the back key, including the suppressed transition.
	 */
	public void backToMbr2(View view) {
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_development_settings);

		// UI controls specific to camera parameters
		focusModeSpinner = (Spinner) findViewById(R.id.camera_focus_mode_spinner);
		flashModeSpinner = (Spinner) findViewById(R.id.camera_flash_mode_spinner);
		whiteBalanceSpinner = (Spinner) findViewById(R.id.camera_white_balance_spinner);
		antibandingSpinner = (Spinner) findViewById(R.id.camera_antibanding_spinner);
		colorEffectSpinner = (Spinner) findViewById(R.id.camera_color_effect_spinner);
		sceneModeSpinner = (Spinner) findViewById(R.id.camera_scene_mode_spinner);
		previewSizeSpinner = (Spinner) findViewById(R.id.camera_preview_size_spinner);
		scanAreaSizeEdit = (EditText) findViewById(R.id.scan_area_size);
		dimensionFactorEdit = (EditText) findViewById(R.id.dimension_correction_factor);
		
		// The back button is hidden here, so the screen is left with the back key or backToMbr2.
		Button back = (Button) findViewById(R.id.ui_back_button);
		back.setVisibility(View.GONE);

		// UI controls specific to preferences
		mirrorSwitch = (Switch) findViewById(R.id.mirror_switch);
		scanButtonSwitch = (Switch) findViewById(R.id.scan_button_switch);
		liveVideoSwitch = (Switch) findViewById(R.id.live_video_switch);
		liveInfoOverlaySwitch = (Switch) findViewById(R.id.live_info_overlay_switch);
		keepDecodingSwitch = (Switch) findViewById(R.id.keep_decoding_switch);
		stopwatchSwitch = (Switch) findViewById(R.id.stopwatch_switch);
		focusOnScanAreaSwitch = (Switch) findViewById(R.id.camera_focus_on_scan_area_switch);
		meteringOnScanAreaSwitch = (Switch) findViewById(R.id.camera_metering_on_scan_area_switch);
		videoStabilizationSwitch = (Switch) findViewById(R.id.camera_video_stabilization_switch);
		
		
		

		TextView probeDataView = (TextView) findViewById(R.id.probe_data_text);
		
		removeStoredButton = (Button) findViewById(R.id.button_remove_stored);
		updateRemoveStoredButton();
		
		
		
		TextView squareView;

		squareView = (TextView) findViewById(R.id.corrected_90mm_square);
		// Each side is a float truncated to whole pixels, so 354.9 becomes 354.
		int ninetySquareSide = (int) DimensionLoader.device90mmUncorrected;
		squareView.setWidth(ninetySquareSide);
		squareView.setHeight(ninetySquareSide);
		
		squareView = (TextView) findViewById(R.id.corrected_70mm_square);
		int seventySquareSide = (int) DimensionLoader.device70mmUncorrected;
		squareView.setWidth(seventySquareSide);
		squareView.setHeight(seventySquareSide);
		
		squareView = (TextView) findViewById(R.id.corrected_50mm_square);
		int fiftySquareSide = (int) DimensionLoader.device50mmUncorrected;
		squareView.setWidth(fiftySquareSide);
		squareView.setHeight(fiftySquareSide);
		
		squareView = (TextView) findViewById(R.id.corrected_30mm_square);
		int thirtySquareSide = (int) DimensionLoader.device30mmUncorrected;
		squareView.setWidth(thirtySquareSide);
		squareView.setHeight(thirtySquareSide);
		
		squareView = (TextView) findViewById(R.id.corrected_10mm_square);
		int tenSquareSide = (int) DimensionLoader.device10mmUncorrected;
		squareView.setWidth(tenSquareSide);
		squareView.setHeight(tenSquareSide);
		
		
		
		// GETTING CAMERA PARAMETERS
		loadCameraParameters();

		// FOCUS MODE ********************************************************
		int focusModeIndex = 0;
		String focusMode = "";
		// cameraParameters and the mode lists must already be loaded by loadCameraParameters
		// above. A null or empty list hides and disables the spinner.
		if (focusModes != null && focusModes.size() != 0) {

			focusMode = cameraParameters.getFocusMode();

			// Determine array index: the stored setting if there is one,
			// else the current mode in the parameters
			focusModeIndex = 0;
			// The stored setting wins over the camera's current mode. The loop stops at the first
			// equal label.
			for (Object mode : focusModes) {
				
				String curLabel = (String) mode;
				String wantedLabel;

				if (CameraSettings.hasFocusModeValue()) {
					wantedLabel = CameraSettings.getFocusMode();
				} else {
					wantedLabel = focusMode;
				}

				if (curLabel.equals(wantedLabel)) {
					break;
				}
				focusModeIndex++;
			}
			// No match: first entry
			if (focusModeIndex == focusModes.size()) {
				// The loop ran to the end without a break. A stored value missing from 3 supported
				// modes leaves the index at 3, which is out of range.
				focusModeIndex = 0;
			}

			// FILL THE SPINNER UI

			// Create an ArrayAdapter using a simple spinner layout and our list
			// of options
			focusModeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, focusModes);

			// Apply the adapter to the spinner
			// Specify the layout to use when the list of choices appears
			focusModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			focusModeSpinner.setAdapter(focusModeAdapter);
			// The listener is attached before setSelection, so the initial selection can also
			// reach onItemSelected and be written to CameraSettings.
			focusModeSpinner.setOnItemSelectedListener(this);
			focusModeSpinner.setSelection(focusModeIndex);

		} else {
			focusModeSpinner.setVisibility(View.INVISIBLE);
			focusModeSpinner.setEnabled(false);
		}

		// FLASH MODE ********************************************************
		int flashModeIndex = 0;
		String flashMode = "";
		// Same lookup and fallback as focus mode.
		if (flashModes != null && flashModes.size() != 0) {

			flashMode = cameraParameters.getFlashMode();

			// Determine array index: the stored setting if there is one,
			// else the current mode in the parameters
			flashModeIndex = 0;
			for (Object mode : flashModes) {
				
				String curLabel = (String) mode;
				String wantedLabel;

				if (CameraSettings.hasFlashModeValue()) {
					wantedLabel = CameraSettings.getFlashMode();
				} else {
					wantedLabel = flashMode;
				}
				
				if (curLabel.equals(wantedLabel)) {
					break;
				}
				flashModeIndex++;
			}
			// No match: first entry
			if (flashModeIndex == flashModes.size()) {
				flashModeIndex = 0;
			}

			// FILL THE SPINNER UI

			// Create an ArrayAdapter using a simple spinner layout and our list
			// of options
			flashModeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, flashModes);

			// Apply the adapter to the spinner
			// Specify the layout to use when the list of choices appears
			flashModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			flashModeSpinner.setAdapter(flashModeAdapter);
			flashModeSpinner.setOnItemSelectedListener(this);
			flashModeSpinner.setSelection(flashModeIndex);
		} else {
			flashModeSpinner.setVisibility(View.INVISIBLE);
			flashModeSpinner.setEnabled(false);
		}

		// WHITE BALANCE ********************************************************
		int whiteBalanceIndex = 0;
		String whiteBalance = "";
		if (whiteBalanceModes != null && whiteBalanceModes.size() != 0) {

			whiteBalance = cameraParameters.getWhiteBalance();

			// Determine array index: the stored setting if there is one,
			// else the current mode in the parameters
			whiteBalanceIndex = 0;
			for (Object mode : whiteBalanceModes) {
				
				String curLabel = (String) mode;
				String wantedLabel;

				if (CameraSettings.hasWhiteBalanceValue()) {
					wantedLabel = CameraSettings.getWhiteBalance();
				} else {
					wantedLabel = whiteBalance;
				}

				if (curLabel.equals(wantedLabel)) {
					break;
				}
				whiteBalanceIndex++;
			}
			// No match: first entry
			if (whiteBalanceIndex == whiteBalanceModes.size()) {
				whiteBalanceIndex = 0;
			}

			// FILL THE SPINNER UI

			// Create an ArrayAdapter using a simple spinner layout and our list
			// of options
			whiteBalanceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, whiteBalanceModes);

			// Apply the adapter to the spinner
			// Specify the layout to use when the list of choices appears
			whiteBalanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			whiteBalanceSpinner.setAdapter(whiteBalanceAdapter);
			whiteBalanceSpinner.setOnItemSelectedListener(this);
			whiteBalanceSpinner.setSelection(whiteBalanceIndex);
		} else {									
			whiteBalanceSpinner.setVisibility(View.INVISIBLE);
			
						whiteBalanceSpinner.setEnabled(false);
		}

		// ANTIBANDING ********************************************************
		int antibandingIndex = 0;
		String antibanding = "";
		if (antibandingModes != null && antibandingModes.size() != 0) {

			antibanding = cameraParameters.getAntibanding();

			// Determine array index: the stored setting if there is one,
			// else the current mode in the parameters
			antibandingIndex = 0;
			for (Object mode : antibandingModes) {
				
				String curLabel = (String) mode;
				String wantedLabel;

				if (CameraSettings.hasAntibandingValue()) {
					wantedLabel = CameraSettings.getAntibanding();
				} else {
					wantedLabel = antibanding;
				}
				
				if (curLabel.equals(wantedLabel)) {
					break;
				}
				antibandingIndex++;
			}
			// No match: first entry
			if (antibandingIndex == antibandingModes.size()) {
				antibandingIndex = 0;
			}

			// FILL THE SPINNER UI

			// Create an ArrayAdapter using a simple spinner layout and our list
			// of options
			antibandingAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, antibandingModes);

			// Apply the adapter to the spinner
			// Specify the layout to use when the list of choices appears
			antibandingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			antibandingSpinner.setAdapter(antibandingAdapter);
			antibandingSpinner.setOnItemSelectedListener(this);
			antibandingSpinner.setSelection(antibandingIndex);
		} else {
			antibandingSpinner.setVisibility(View.INVISIBLE);
			antibandingSpinner.setEnabled(false);
		}

		// COLOR EFFECT ********************************************************
		int colorEffectIndex = 0;
		String colorEffect = "";
		if (colorEffectModes != null && colorEffectModes.size() != 0) {

			colorEffect = cameraParameters.getColorEffect();

			// Determine array index: the stored setting if there is one,
			// else the current mode in the parameters
			colorEffectIndex = 0;
			for (Object mode : colorEffectModes) {
				
				String curLabel = (String) mode;
				String wantedLabel;

				if (CameraSettings.hasColorEffectValue()) {
					wantedLabel = CameraSettings.getColorEffect();
				} else {
					wantedLabel = colorEffect;
				}

				if (curLabel.equals(wantedLabel)) {
					break;
				}
				colorEffectIndex++;
			}
			// No match: first entry
			if (colorEffectIndex == colorEffectModes.size()) {
				colorEffectIndex = 0;
			}

			// FILL THE SPINNER UI

			// Create an ArrayAdapter using a simple spinner layout and our list
			// of options
			colorEffectAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, colorEffectModes);

			// Apply the adapter to the spinner
			// Specify the layout to use when the list of choices appears
			colorEffectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			colorEffectSpinner.setAdapter(colorEffectAdapter);
			colorEffectSpinner.setOnItemSelectedListener(this);
			colorEffectSpinner.setSelection(colorEffectIndex);
		} else {
			colorEffectSpinner.setVisibility(View.INVISIBLE);
			colorEffectSpinner.setEnabled(false);
		}

		// SCENE MODE ********************************************************
		int sceneModeIndex = 0;
		String sceneMode = "";
		if (sceneModes != null && sceneModes.size() != 0) {

			sceneMode = cameraParameters.getSceneMode();

			// Determine array index: the stored setting if there is one,
			// else the current mode in the parameters
			sceneModeIndex = 0;
			for (Object mode : sceneModes) {
								
				String curLabel = (String) mode;
				String wantedLabel;

				if (CameraSettings.hasSceneModeValue()) {
					wantedLabel = CameraSettings.getSceneMode();
				} else {
					wantedLabel = sceneMode;
				}
				
				if (curLabel.equals(wantedLabel)) {
					break;
				}
				sceneModeIndex++;
			}
			// No match: first entry
			if (sceneModeIndex == sceneModes.size()) {
				sceneModeIndex = 0;
			}

			// FILL THE SPINNER UI

			// Create an ArrayAdapter using a simple spinner layout and our list
			// of options
			sceneModeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, sceneModes);

			// Apply the adapter to the spinner
			// Specify the layout to use when the list of choices appears
			sceneModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sceneModeSpinner.setAdapter(sceneModeAdapter);
			sceneModeSpinner.setOnItemSelectedListener(this);
			sceneModeSpinner.setSelection(sceneModeIndex);
		} else {
			sceneModeSpinner.setVisibility(View.INVISIBLE);
			sceneModeSpinner.setEnabled(false);
		}

		// PREVIEW SIZES ********************************************************

		if (previewSizes != null && previewSizes.size() != 0) {

			int previewSizeIndex = 0;
			
			// Labels are built in the same order as previewSizes, so one spinner position indexes
			// both lists in onItemSelected.
			previewSizeLabels = new ArrayList<String>();
			int idx = 0;
			int currentPreviewWidth = cameraParameters.getPreviewSize().width;
			int currentPreviewHeight = cameraParameters.getPreviewSize().height;
			// There is no break, so with duplicate sizes the last match is selected. With no match
			// the index stays 0.
			for (Camera.Size size : (List<Camera.Size>) previewSizes) {
									
				final int previewWidth = size.width;
				final int previewHeight = size.height;

				// TWO DECIMAL PLACES
				final String ratioStr = String.format(Locale.US, "%.2f", (double) previewWidth / previewHeight);

				// A size of 1280x720 gives "1280x720  (1.78)". Locale.US keeps the decimal point
				// independent of the device locale.
				previewSizeLabels.add(previewWidth + "x" + previewHeight + "  (" + ratioStr + ")");

				// Select the stored size if there is one, else the current size in the parameters
				if (CameraSettings.hasPreviewSizeValue()) {
					if (previewWidth == CameraSettings.getPreviewWidth() 
							&& previewHeight == CameraSettings.getPreviewHeight() ) {
						previewSizeIndex = idx;
					} 
				} else {
					if (previewWidth == currentPreviewWidth
							&& previewHeight == currentPreviewHeight) {
						previewSizeIndex = idx;
					} 
				}				
				idx++;
			}

			// FILL THE SPINNER UI

			// Create an ArrayAdapter using a simple spinner layout and our list
			// of options
			previewSizeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, previewSizeLabels);

			// Apply the adapter to the spinner
			// Specify the layout to use when the list of choices appears
			previewSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			previewSizeSpinner.setAdapter(previewSizeAdapter);
			previewSizeSpinner.setOnItemSelectedListener(this);
			previewSizeSpinner.setSelection(previewSizeIndex);
		} else {
			previewSizeSpinner.setVisibility(View.INVISIBLE);
			previewSizeSpinner.setEnabled(false);
		}

		
		
		// SCAN AREA SIZE ****************************************************
		
		if ( CameraSettings.hasScanSizeValue() ) {
			scanAreaSizeEdit.setText(Integer.toString(CameraSettings.getScanSize()));		
		} else {
			// -1 is shown when no scan area size is stored.
			scanAreaSizeEdit.setText(Integer.toString(-1));
		}		
		
		// Editing alone saves nothing; the value is saved only through this listener.
		scanAreaSizeEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, final int actionId, KeyEvent keyEvent) {


				// Only IME_NULL saves. Every other action ID is still consumed because the method
				// returns true.
				switch (actionId) {
				case EditorInfo.IME_NULL:
					
					// User preference/intent as stored
					saveScanAreaSize();
				
					
					break;
				default:

					break;
				}

				// YES this event has been consumed...
				return true;
			}
		});

		
		
		// DIMENSION CORRECTION FACTOR ****************************************************
		
		if ( CameraSettings.hasDimensionCorrectionValue() ) {
			dimensionFactorEdit.setText(Float.toString(CameraSettings.getDimensionCorrectionFactor()));		
		} else {
			dimensionFactorEdit.setText(Float.toString(1.0f));
		}		
		
		// Same save rule as the scan area field: only IME_NULL saves.
		dimensionFactorEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, final int actionId, KeyEvent keyEvent) {


				switch (actionId) {
				case EditorInfo.IME_NULL:
					
					// User preference/intent as stored
					saveDimensionFactor();
				
					
					break;
				default:

					break;
				}

				// YES this event has been consumed...
				return true;
			}
		});

		
		
		// UIPreferences ****************************************************
		mirrorSwitch.setChecked(CameraSettings.isMirror());
		// All switch states are set before the listeners are attached further down, so these
		// setChecked calls never write back to CameraSettings.
		scanButtonSwitch.setChecked(CameraSettings.isUiScanButtonVisible());
		liveVideoSwitch.setChecked(CameraSettings.isShowLiveVideo());
		liveInfoOverlaySwitch.setChecked(CameraSettings.isShowLiveInfo());
		keepDecodingSwitch.setChecked(CameraSettings.isKeepDecoding());
		stopwatchSwitch.setChecked(UIUtil.isUiStopwatchEnabled());
		
		
		// Must follow the keep-decoding setChecked so the stopwatch switch starts in the matching
		// enabled state.
		updateStopwatchSwitch();

		
		// Focus/metering on the scan area can only be enabled where the camera supports it;
		// otherwise the stored user preference (if any) is shown
		
		if ( UICamera.focusAreaSupported ) {
			
			if (CameraSettings.hasFocusOnScanAreaValue()) {
				focusOnScanAreaSwitch.setChecked(CameraSettings.isFocusOnScanArea());
			} else {
				focusOnScanAreaSwitch.setChecked(false);
			}
		
		} else {
			// An unsupported option is hidden, unchecked and disabled. The stored preference is
			// left untouched because no listener is attached yet.
			focusOnScanAreaSwitch.setVisibility(View.INVISIBLE);
			focusOnScanAreaSwitch.setChecked(false);
			focusOnScanAreaSwitch.setEnabled(false);
		}
	
	
		
		if ( UICamera.meteringAreaSupported ) {
			
			if (CameraSettings.hasMeteringOnScanAreaValue() ) {
				meteringOnScanAreaSwitch.setChecked(CameraSettings.isMeteringOnScanArea());
			} else {
				meteringOnScanAreaSwitch.setChecked(false);
			}

		} else {
			meteringOnScanAreaSwitch.setVisibility(View.INVISIBLE);
			meteringOnScanAreaSwitch.setChecked(false);
			meteringOnScanAreaSwitch.setEnabled(false);
		}

		
		// Support comes from the parameters read in loadCameraParameters, not from UICamera like
		// the two options above.
		if ( cameraParameters != null && cameraParameters.isVideoStabilizationSupported() ) {
			
			if (CameraSettings.hasVideoStabilizationValue() ) {
				videoStabilizationSwitch.setChecked(CameraSettings.isVideoStabilization());
			} else {
				videoStabilizationSwitch.setChecked(false);
			}

		} else {
			videoStabilizationSwitch.setVisibility(View.INVISIBLE);
			videoStabilizationSwitch.setChecked(false);
			videoStabilizationSwitch.setEnabled(false);
		}

		// One listener for every switch. It tells them apart by identity against the fields.
		OnCheckedChangeListener uiSwitchListener = new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (buttonView == mirrorSwitch || buttonView == scanButtonSwitch || buttonView == liveVideoSwitch
						|| buttonView == liveInfoOverlaySwitch) {

					// A change to any one of these four switches rewrites all four values, then
					// refreshes the probe text.
					CameraSettings.setMirror(mirrorSwitch.isChecked());
					CameraSettings.setUiScanButtonVisible(scanButtonSwitch.isChecked());
					CameraSettings.setShowLiveVideo(liveVideoSwitch.isChecked());
					CameraSettings.setShowLiveInfo(liveInfoOverlaySwitch.isChecked());

					probeDataView.setText(UIUtil.getProbeReport());
					
					
				} else if ( buttonView == keepDecodingSwitch ) {
					
					CameraSettings.setKeepDecoding(keepDecodingSwitch.isChecked());

					// Runs after the store because updateStopwatchSwitch reads the stored value.
					updateStopwatchSwitch();
					
					
				} else if ( buttonView == stopwatchSwitch ) {
										
					UIUtil.setUiStopwatchEnabled(stopwatchSwitch.isChecked());

					
				} else if ( buttonView == focusOnScanAreaSwitch ) {
					
					CameraSettings.setFocusOnScanArea("SETTING_CONTAINS_VALUE", focusOnScanAreaSwitch.isChecked());

					
				} else if ( buttonView == meteringOnScanAreaSwitch ) {
					
					CameraSettings.setMeteringOnScanArea("SETTING_CONTAINS_VALUE", meteringOnScanAreaSwitch.isChecked());

					
				} else if ( buttonView == videoStabilizationSwitch) {
					
					CameraSettings.setVideoStabilization("SETTING_CONTAINS_VALUE", videoStabilizationSwitch.isChecked());

				}
				
				
			}
		};
		
		// Attached last so the initial setChecked calls above do not fire it.
		mirrorSwitch.setOnCheckedChangeListener(uiSwitchListener);
		scanButtonSwitch.setOnCheckedChangeListener(uiSwitchListener);
		liveVideoSwitch.setOnCheckedChangeListener(uiSwitchListener);
		liveInfoOverlaySwitch.setOnCheckedChangeListener(uiSwitchListener);
		keepDecodingSwitch.setOnCheckedChangeListener(uiSwitchListener);
		stopwatchSwitch.setOnCheckedChangeListener(uiSwitchListener);
		focusOnScanAreaSwitch.setOnCheckedChangeListener(uiSwitchListener);
		meteringOnScanAreaSwitch.setOnCheckedChangeListener(uiSwitchListener);
		videoStabilizationSwitch.setOnCheckedChangeListener(uiSwitchListener);
		

		// PROBE **************************************************************************
		
		// INIT
		probeDataView.setText(UIUtil.getProbeReport());




		
		
	}

	
	
	/**
	 * pos indexes the same list that backs the spinner's adapter, so it maps directly to a
	 * supported value.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		if (parent == focusModeSpinner) {
			String choice = (String) focusModes.get(pos);
			Utils.logInfo(TAG, "onItemSelected(): " + "camera_" + "focus" + "_mode_" + "spinner" + ": setting mode " + "\""
					+ choice + "\"");
			CameraSettings.setFocusMode("SETTING_CONTAINS_VALUE", choice);

		} else if (parent == flashModeSpinner) {
			String choice = (String) flashModes.get(pos);
			Utils.logInfo(TAG, "onItemSelected(): " + "camera_" + "flash" + "_mode_" + "spinner" + ": setting mode " + "\"" + choice
					+ "\"");
			CameraSettings.setFlashMode("SETTING_CONTAINS_VALUE", choice);

		} else if (parent == whiteBalanceSpinner) {
			String choice = (String) whiteBalanceModes.get(pos);
			Utils.logInfo(TAG, "onItemSelected(): " + "camera_" + "white_balance" + "_" + "spinner" + ": setting mode " + "\""
					+ choice + "\"");
			CameraSettings.setWhiteBalance("SETTING_CONTAINS_VALUE", choice);

		} else if (parent == antibandingSpinner) {
			String choice = (String) antibandingModes.get(pos);
			Utils.logInfo(TAG, "onItemSelected(): " + "camera_" + "antibanding" + "_" + "spinner" + ": setting mode " + "\""
					+ choice + "\"");
			CameraSettings.setAntibanding("SETTING_CONTAINS_VALUE", choice);

		} else if (parent == colorEffectSpinner) {
			String choice = (String) colorEffectModes.get(pos);
			Utils.logInfo(TAG, "onItemSelected(): " + "camera_" + "color_effect" + "_" + "spinner" + ": setting mode " + "\""
					+ choice + "\"");
			CameraSettings.setColorEffect("SETTING_CONTAINS_VALUE", choice);

		} else if (parent == sceneModeSpinner) {
			String choice = (String) sceneModes.get(pos);
			Utils.logInfo(TAG, "onItemSelected(): " + "camera_" + "scene" + "_mode_" + "spinner" + ": setting mode " + "\""
					+ choice + "\"");
			CameraSettings.setSceneMode("SETTING_CONTAINS_VALUE", choice);

		} else if (parent == previewSizeSpinner) {
			String choice = (String) previewSizeLabels.get(pos);
			Utils.logInfo(TAG, "onItemSelected(): " + "camera_" + "preview_size" + "_" + "spinner" + ": setting mode " + "\""
					+ choice + "\"");

			// previewSizes and previewSizeLabels share order, so pos picks the matching
			// Camera.Size.
			Camera.Size size = (Camera.Size) previewSizes.get(pos);
			CameraSettings.setPreviewSize("SETTING_CONTAINS_VALUE", size.width, size.height);
			
			// We must check scan area size here just in case
			int storedScanSize = -1;
			
			if ( CameraSettings.hasScanSizeValue() ) {
				storedScanSize = CameraSettings.getScanSize();
			}
			
			// When no scan size is stored, -1 is passed and compared.
			int acceptableScanSize =  UICamera.chooseDimension(size.width, size.height, storedScanSize );
			
			// The scan size is persisted and shown only when chooseDimension returns a different
			// value for the new preview size.
			if ( storedScanSize != acceptableScanSize ) {
				
				// New dimension has been found, persist
				CameraSettings.setScanSize("SETTING_CONTAINS_VALUE", acceptableScanSize);
				
				// Update UI
				scanAreaSizeEdit.setText(Integer.toString(CameraSettings.getScanSize()));
				
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Another interface callback
		Utils.logInfo(TAG, "onItemSelected() is called!");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void removeStoredSettings(View view) {

		Utils.logInfo(TAG, "removeStoredSettings() clicked\n");
		
		// The button is refreshed after clearing so its enabled state follows
		// CameraSettingsReporter.isSettingsSaved.
		CameraSettingsReporter.clearSettings();
		
		updateRemoveStoredButton();
		
	}

	public void restartApp(View view) {

		Utils.logInfo(TAG, "restartApp() clicked\n");
		
		BaseApplication.getInstance().restartApplication();
	}

	public void storeSettings(View view) {

		Utils.logInfo(TAG, "storeSettings() clicked\n");
		
		// Storing enables the remove button through the same refresh.
		CameraSettingsReporter.reportSettings();
		
		updateRemoveStoredButton();
		
	}

}
