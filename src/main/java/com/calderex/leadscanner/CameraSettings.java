/*
 * Holds the scanner's camera configuration as process-wide static state. Most camera parameters
 * are paired with a meta string, and only the meta value "SETTING_CONTAINS_VALUE" marks the stored
 * value as meaningful. Setters store and log, has-methods test the meta, and getters return the
 * raw value whatever the meta says. resetSettings puts every paired parameter back to an
 * uninitialised meta with placeholders, derives the dimension correction factor from a preference,
 * and restores the plain flags. describeSettings turns the whole state into an indented multi-line
 * text report. No method synchronises, so all callers share these fields without locking.
 */
package com.calderex.leadscanner;

import java.util.Locale;

public class CameraSettings
{
	/**
	 * Log tag passed to Utils.logInfo by the logging setters; the package-level runtime-state
	 * setters do not log.
	 */
	private static final String TAG = CameraSettings.class.getSimpleName();
	/**
	 * Compared against "SETTING_CONTAINS_VALUE" by containsValue, like every other Meta field; any
	 * other text, or null before the first reset, means the paired value is not set and
	 * describeSettings prints this meta text instead.
	 */
	private static String dimensionCorrectionMeta;
	private static float dimensionCorrectionFactor;
	/**
	 * -1 means no camera has been chosen; resetSettings puts it back to -1.
	 */
	private static int cameraId = -1;
	/**
	 * The flags from here through keepDecoding have no meta string, so describeSettings always
	 * prints them and resetSettings gives each a fixed default: mirror false, scan button visible,
	 * live video shown, live info hidden, one-time video off, keep decoding off.
	 */
	private static boolean mirror;
	private static boolean uiScanButtonVisible;
	private static boolean showLiveVideo;
	private static boolean showLiveInfo;
	private static boolean showLiveVideoOneTime;
	private static boolean keepDecoding;
	private static String previewSizeMeta;
	/**
	 * Preview width and height in pixels; both are -1 after a reset and count as real sizes only
	 * when previewSizeMeta holds the value marker.
	 */
	private static int previewWidth;
	private static int previewHeight;
	private static String previewFpsRangeMeta;
	/**
	 * Lower and upper preview frame-rate bounds, each -1 after a reset.
	 */
	private static int previewFpsMin;
	private static int previewFpsMax;
	private static String flashModeMeta;
	/**
	 * Each string parameter from here on is null after a reset until a setter stores a real value.
	 */
	private static String flashMode;
	private static String focusModeMeta;
	private static String focusMode;
	private static String focusOnScanAreaMeta;
	private static boolean focusOnScanArea;
	private static String meteringOnScanAreaMeta;
	private static boolean meteringOnScanArea;
	private static String whiteBalanceMeta;
	private static String whiteBalance;
	private static String antibandingMeta;
	private static String antibanding;
	private static String colorEffectMeta;
	private static String colorEffect;
	private static String sceneModeMeta;
	private static String sceneMode;
	private static String videoStabilizationMeta;
	private static boolean videoStabilization;
	private static String scanSizeMeta;
	/**
	 * -1 after a reset.
	 */
	private static int scanSize;

	/**
	 * Runtime state read and written inside the package; resetSettings leaves these untouched, so
	 * they keep their values across a settings reset.
	 */
	private static boolean uiReady = false;
	private static boolean scanPaused = false;
	private static boolean decodeBusy = false;

	/**
	 * Returns 0.0f before the first reset; after any reset the factor is always marked as holding
	 * a value.
	 */
	public static float getDimensionCorrectionFactor()
	{
		return dimensionCorrectionFactor;
	} //**** END *** getDimensionCorrectionFactor()


	public static boolean hasDimensionCorrectionValue()
	{
		return containsValue(dimensionCorrectionMeta);
	}


	public static int getCameraId()
	{
		return cameraId;
	} //**** END *** getCameraId()


	public static boolean isMirror()
	{
		return mirror;
	} //**** END *** isMirror()


	public static boolean isUiScanButtonVisible()
	{
		return uiScanButtonVisible;
	} //**** END *** isUiScanButtonVisible()


	public static boolean isShowLiveVideo()
	{
		return showLiveVideo;
	} //**** END *** isShowLiveVideo()


	public static boolean isShowLiveInfo()
	{
		return showLiveInfo;
	} //**** END *** isShowLiveInfo()


	public static boolean isShowLiveVideoOneTime()
	{
		return showLiveVideoOneTime;
	} //**** END *** isShowLiveVideoOneTime()


	public static boolean isKeepDecoding()
	{
		return keepDecoding;
	} //**** END *** isKeepDecoding()


	static boolean isUiReady()
	{
		return uiReady;
	} //**** END *** isUiReady()


	static boolean isScanPaused()
	{
		return scanPaused;
	} //**** END *** isScanPaused()


	/**
	 * Puts every meta-paired setting back to "SETTING_UNINITIALIZED" with -1, null or false
	 * placeholders, then sets the dimension correction factor, which always ends up marked as
	 * holding a value, and finally restores the camera id and the plain flags.
	 */
	public static void resetSettings()
	{
		setPreviewSize("SETTING_UNINITIALIZED", -1, -1);
		setPreviewFpsRange("SETTING_UNINITIALIZED", -1, -1);
		setFlashMode("SETTING_UNINITIALIZED", null);
		setFocusMode("SETTING_UNINITIALIZED", null);
		setFocusOnScanArea("SETTING_UNINITIALIZED", false);
		setMeteringOnScanArea("SETTING_UNINITIALIZED", false);
		setWhiteBalance("SETTING_UNINITIALIZED", null);
		setAntibanding("SETTING_UNINITIALIZED", null);
		setColorEffect("SETTING_UNINITIALIZED", null);
		setSceneMode("SETTING_UNINITIALIZED", null);
		setVideoStabilization("SETTING_UNINITIALIZED", false);
		setScanSize("SETTING_UNINITIALIZED", -1);


		// The preference is either "PREF_AUTO" or text parsed as a float; text that is neither
		// makes Float.parseFloat throw NumberFormatException, which leaves the camera id and plain
		// flags below unreset because they come later in this method.
		String dimCorrPref = CameraParams.getDimensionCorrectionFactor();
		if ("PREF_AUTO".equals(dimCorrPref))
		{
			// Auto mode takes the physical screen width in inches over 6 and clamps it to the
			// range 0.6 to 1.1: a 3-inch width gives 0.5, raised to 0.6; 5.4 inches gives 0.9
			// unchanged; 7.2 inches gives 1.2, capped at 1.1.
			setDimensionCorrectionFactor("SETTING_CONTAINS_VALUE", Math.max(Math.min((float) (UIUtil.mPhysicalWidthInches / 6.0), 1.1f), 0.6f));
		} // auto
		else
		{
			setDimensionCorrectionFactor("SETTING_CONTAINS_VALUE", Float.parseFloat(dimCorrPref));
		}

		cameraId = -1;
		mirror = false;
		uiScanButtonVisible = true;
		showLiveVideo = true;
		showLiveInfo = false;
		showLiveVideoOneTime = false;
		keepDecoding = false;
	} //**** END *** resetSettings()


	/**
	 * Builds one line per setting, each prefixed with UIUtil.indentation and ended by a newline; a
	 * meta-paired setting prints its value when marked as set and otherwise prints its meta text,
	 * such as "SETTING_UNINITIALIZED".
	 */
	static String describeSettings()
	{
		StringBuilder report = new StringBuilder(5000);

		if (CameraSettings.hasPreviewSizeValue())
		{
			int width = CameraSettings.getPreviewWidth();
			int height = CameraSettings.getPreviewHeight();
			// The ratio is appended only when both sides are positive, which avoids dividing by
			// zero and skips the -1 placeholders; 1280x720 gives " (1.78)". Locale.US keeps the
			// decimal separator a dot whatever the device locale is.
			String widthOverHeight = (width > 0 && height > 0) ? String.format(Locale.US, " (%.2f)", ((double) width / height)) : "";
			report.append(UIUtil.indentation + "preview size: " + width + "x" + height + widthOverHeight + "\n");
		}
		else
		{
			report.append(UIUtil.indentation + "preview size: " + CameraSettings.previewSizeMeta + "\n");
		}

		if (CameraSettings.hasPreviewFpsRangeValue())
			report.append(UIUtil.indentation + "preview fps range: " + CameraSettings.previewFpsMin + "," + CameraSettings.previewFpsMax + "\n");
		else
		{
			report.append(UIUtil.indentation + "preview fps range: " + CameraSettings.previewFpsRangeMeta + "\n");
		}

		if (CameraSettings.hasFlashModeValue())
			report.append(UIUtil.indentation + "flash mode: " + CameraSettings.flashMode + "\n");
		else
		{
			report.append(UIUtil.indentation + "flash mode: " + CameraSettings.flashModeMeta + "\n");
		}

		if (CameraSettings.hasFocusModeValue())
			report.append(UIUtil.indentation + "focus mode: " + CameraSettings.focusMode + "\n");
		else
		{
			report.append(UIUtil.indentation + "focus mode: " + CameraSettings.focusModeMeta + "\n");
		}

		if (CameraSettings.hasFocusOnScanAreaValue())
			report.append(UIUtil.indentation + "focus on scan area: " + CameraSettings.focusOnScanArea + "\n");
		else
		{
			report.append(UIUtil.indentation + "focus on scan area: " + CameraSettings.focusOnScanAreaMeta + "\n");
		}

		if (CameraSettings.hasMeteringOnScanAreaValue())
			report.append(UIUtil.indentation + "metering on scan area: " + CameraSettings.meteringOnScanArea + "\n");
		else
		{
			report.append(UIUtil.indentation + "metering on scan area: " + CameraSettings.meteringOnScanAreaMeta + "\n");
		}

		if (CameraSettings.hasWhiteBalanceValue())
			report.append(UIUtil.indentation + "white balance: " + CameraSettings.whiteBalance + "\n");
		else
		{
			report.append(UIUtil.indentation + "white balance: " + CameraSettings.whiteBalanceMeta + "\n");
		}

		if (CameraSettings.hasAntibandingValue())
			report.append(UIUtil.indentation + "antibanding: " + CameraSettings.antibanding + "\n");
		else
		{
			report.append(UIUtil.indentation + "antibanding: " + CameraSettings.antibandingMeta + "\n");
		}

		if (CameraSettings.hasColorEffectValue())
			report.append(UIUtil.indentation + "color effect: " + CameraSettings.colorEffect + "\n");
		else
		{
			report.append(UIUtil.indentation + "color effect: " + CameraSettings.colorEffectMeta + "\n");
		}

		if (CameraSettings.hasSceneModeValue())
			report.append(UIUtil.indentation + "scene mode: " + CameraSettings.sceneMode + "\n");
		else
		{
			report.append(UIUtil.indentation + "scene mode: " + CameraSettings.sceneModeMeta + "\n");
		}

		if (CameraSettings.hasVideoStabilizationValue())
			report.append(UIUtil.indentation + "video stabilization: " + CameraSettings.videoStabilization + "\n");
		else
		{
			report.append(UIUtil.indentation + "video stabilization: " + CameraSettings.videoStabilizationMeta + "\n");
		}

		if (CameraSettings.hasScanSizeValue())
			report.append(UIUtil.indentation + "scan size: " + scanSize + "\n");
		else
		{
			report.append(UIUtil.indentation + "scan size: " + CameraSettings.scanSizeMeta + "\n");
		}
		if (CameraSettings.hasDimensionCorrectionValue())
			report.append(UIUtil.indentation + "dimension correction factor: " + dimensionCorrectionFactor + "\n");
		else
		{
			report.append(UIUtil.indentation + "dimension correction factor: " + dimensionCorrectionMeta + "\n");
		}

		// The camera id and plain flags have no meta, so they are printed unconditionally,
		// placeholders included.
		report.append(UIUtil.indentation + "camera id: " + cameraId + "\n");
		report.append(UIUtil.indentation + "mirror: " + mirror + "\n");
		report.append(UIUtil.indentation + "scan button visible: " + uiScanButtonVisible + "\n");
		report.append(UIUtil.indentation + "show live video: " + showLiveVideo + "\n");
		report.append(UIUtil.indentation + "show live info: " + showLiveInfo + "\n");
		report.append(UIUtil.indentation + "show live video one time: " + showLiveVideoOneTime + "\n");
		report.append(UIUtil.indentation + "keep decoding: " + keepDecoding + "\n");

		return report.toString();
	} //**** END *** describeSettings()


	public static int getPreviewWidth()
	{
		return previewWidth;
	} //**** END *** getPreviewWidth()


	public static void setCameraId(int id)
	{
		cameraId = id;
		Utils.logInfo(TAG, "setCameraId(): CameraId = " + cameraId);
	} //**** END *** setCameraId()


	/**
	 * Calling this always triggers DimensionLoader.loadDimensions, so every resetSettings also
	 * reloads dimensions; the other setters only store and log.
	 */
	public static void setDimensionCorrectionFactor(String meta, float value)
	{
		dimensionCorrectionMeta = meta;
		dimensionCorrectionFactor = value;
		Utils.logInfo(TAG, "setDimensionCorrectionFactor(): meta=\"" + meta + "\", value=\"" + value + "\"");
		DimensionLoader.loadDimensions(); // pick up new factor
	} //**** END *** setDimensionCorrectionFactor()


	public static void setScanSize(String meta, int value)
	{
		scanSizeMeta = meta;
		scanSize = value;
		Utils.logInfo(TAG, "setScanSize(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setScanSize()


	/**
	 * Width and height are stored whatever the meta says; callers pass "SETTING_CONTAINS_VALUE" to
	 * make hasPreviewSizeValue report them as set.
	 */
	public static void setPreviewSize(String meta, int width, int height)
	{
		previewSizeMeta = meta;
		previewWidth = width;
		previewHeight = height;
		Utils.logInfo(TAG, "setPreviewSize(): meta=\"" + meta + "\", value=\"" + width + "x" + height + "\"");
	} //**** END *** setPreviewSize()


	public static void setFlashMode(String meta, String value)
	{
		flashModeMeta = meta;
		flashMode = value;
		Utils.logInfo(TAG, "setFlashMode(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setFlashMode()


	public static void setFocusOnScanArea(String meta, boolean value)
	{
		focusOnScanAreaMeta = meta;
		focusOnScanArea = value;
		Utils.logInfo(TAG, "setFocusOnScanArea(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setFocusOnScanArea()


	public static void setMirror(boolean value)
	{
		mirror = value;
		Utils.logInfo(TAG, "setMirror(): Mirror = \"" + mirror + "\"");
	} //**** END *** setMirror()


	/**
	 * The constant-first equals makes a null meta, as seen before any reset, read as not set
	 * instead of throwing.
	 */
	private static boolean containsValue(String meta)
	{
		return "SETTING_CONTAINS_VALUE".equals(meta);
	} //**** END *** containsValue()


	public static int getPreviewHeight()
	{
		return previewHeight;
	} //**** END *** getPreviewHeight()


	public static void setPreviewFpsRange(String meta, int min, int max)
	{
		previewFpsRangeMeta = meta;
		previewFpsMin = min;
		previewFpsMax = max;
		Utils.logInfo(TAG, "setPreviewFpsRange(): meta=\"" + meta + "\", value=\"" + min + "-" + max + "\"");
	} //**** END *** setPreviewFpsRange()


	public static void setFocusMode(String meta, String value)
	{
		focusModeMeta = meta;
		focusMode = value;
		Utils.logInfo(TAG, "setFocusMode(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setFocusMode()


	public static void setMeteringOnScanArea(String meta, boolean value)
	{
		meteringOnScanAreaMeta = meta;
		meteringOnScanArea = value;
		Utils.logInfo(TAG, "setMeteringOnScanArea(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setMeteringOnScanArea()


	public static void setUiScanButtonVisible(boolean value)
	{
		uiScanButtonVisible = value;
		Utils.logInfo(TAG, "setUiScanButtonVisible(): mUiScanButtonVisible = \"" + uiScanButtonVisible + "\"");
	} //**** END *** setUiScanButtonVisible()


	public static void setWhiteBalance(String meta, String value)
	{
		whiteBalanceMeta = meta;
		whiteBalance = value;
		Utils.logInfo(TAG, "setWhiteBalance(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setWhiteBalance()


	public static void setVideoStabilization(String meta, boolean value)
	{
		videoStabilizationMeta = meta;
		videoStabilization = value;
		Utils.logInfo(TAG, "setVideoStabilization(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setVideoStabilization()


	public static void setShowLiveVideo(boolean value)
	{
		showLiveVideo = value;
		Utils.logInfo(TAG, "setShowLiveVideo(): ShowLiveVideo = \"" + showLiveVideo + "\"");
	} //**** END *** setShowLiveVideo()


	public static boolean hasPreviewSizeValue()
	{
		return containsValue(previewSizeMeta);
	} //**** END *** hasPreviewSizeValue()


	public static int getPreviewFpsMin()
	{
		return previewFpsMin;
	} //**** END *** getPreviewFpsMin()


	public static void setAntibanding(String meta, String value)
	{
		antibandingMeta = meta;
		antibanding = value;
		Utils.logInfo(TAG, "setAntibanding(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setAntibanding()


	public static void setShowLiveInfo(boolean value)
	{
		showLiveInfo = value;
		Utils.logInfo(TAG, "setShowLiveInfo(): ShowLiveInfo = \"" + showLiveInfo + "\"");
	} //**** END *** setShowLiveInfo()


	public static int getPreviewFpsMax()
	{
		return previewFpsMax;
	} //**** END *** getPreviewFpsMax()


	public static void setColorEffect(String meta, String value)
	{
		colorEffectMeta = meta;
		colorEffect = value;
		Utils.logInfo(TAG, "setColorEffect(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setColorEffect()


	public static void setShowLiveVideoOneTime(boolean value)
	{
		showLiveVideoOneTime = value;
		Utils.logInfo(TAG, "setShowLiveVideoOneTime(): ShowLiveVideoOneTime = \"" + showLiveVideoOneTime + "\"");
	} //**** END *** setShowLiveVideoOneTime()


	public static void setSceneMode(String meta, String value)
	{
		sceneModeMeta = meta;
		sceneMode = value;
		Utils.logInfo(TAG, "setSceneMode(): meta=\"" + meta + "\", value=\"" + value + "\"");
	} //**** END *** setSceneMode()


	public static void setKeepDecoding(boolean value)
	{
		keepDecoding = value;
		Utils.logInfo(TAG, "setKeepDecoding(): KeepDecoding = \"" + keepDecoding + "\"");
	} //**** END *** setKeepDecoding()


	public static boolean hasPreviewFpsRangeValue()
	{
		return containsValue(previewFpsRangeMeta);
	} //**** END *** hasPreviewFpsRangeValue()


	/**
	 * Null after a reset, so callers that need a real mode test hasFlashModeValue first.
	 */
	public static String getFlashMode()
	{
		return flashMode;
	} //**** END *** getFlashMode()


	/**
	 * The runtime-state setters store without logging, unlike the public camera setters.
	 */
	static void setUiReady(boolean value)
	{
		uiReady = value;
	} //**** END *** setUiReady()


	static void setScanPaused(boolean value)
	{
		scanPaused = value;
	} //**** END *** setScanPaused()


	public static boolean hasFlashModeValue()
	{
		return containsValue(flashModeMeta);
	} //**** END *** hasFlashModeValue()


	public static String getFocusMode()
	{
		return focusMode;
	} //**** END *** getFocusMode()


	static void setDecodeBusy(boolean value)
	{
		decodeBusy = value;
	} //**** END *** setDecodeBusy()


	public static boolean hasFocusModeValue()
	{
		return containsValue(focusModeMeta);
	} //**** END *** hasFocusModeValue()


	public static boolean isFocusOnScanArea()
	{
		return focusOnScanArea;
	} //**** END *** isFocusOnScanArea()


	public static boolean hasFocusOnScanAreaValue()
	{
		return containsValue(focusOnScanAreaMeta);
	} //**** END *** hasFocusOnScanAreaValue()


	public static boolean isMeteringOnScanArea()
	{
		return meteringOnScanArea;
	} //**** END *** isMeteringOnScanArea()


	public static boolean hasMeteringOnScanAreaValue()
	{
		return containsValue(meteringOnScanAreaMeta);
	} //**** END *** hasMeteringOnScanAreaValue()


	public static String getWhiteBalance()
	{
		return whiteBalance;
	} //**** END *** getWhiteBalance()


	public static boolean hasWhiteBalanceValue()
	{
		return containsValue(whiteBalanceMeta);
	} //**** END *** hasWhiteBalanceValue()


	public static String getAntibanding()
	{
		return antibanding;
	} //**** END *** getAntibanding()


	public static boolean hasAntibandingValue()
	{
		return containsValue(antibandingMeta);
	} //**** END *** hasAntibandingValue()


	public static String getColorEffect()
	{
		return colorEffect;
	} //**** END *** getColorEffect()


	public static boolean hasColorEffectValue()
	{
		return containsValue(colorEffectMeta);
	} //**** END *** hasColorEffectValue()


	public static String getSceneMode()
	{
		return sceneMode;
	} //**** END *** getSceneMode()


	public static boolean hasSceneModeValue()
	{
		return containsValue(sceneModeMeta);
	} //**** END *** hasSceneModeValue()


	public static boolean isVideoStabilization()
	{
		return videoStabilization;
	} //**** END *** isVideoStabilization()


	public static boolean hasVideoStabilizationValue()
	{
		return containsValue(videoStabilizationMeta);
	} //**** END *** hasVideoStabilizationValue()


	/**
	 * -1 after a reset until setScanSize stores a real size.
	 */
	public static int getScanSize()
	{
		return scanSize;
	} //**** END *** getScanSize()


	public static boolean hasScanSizeValue()
	{
		return containsValue(scanSizeMeta);
	} //**** END *** hasScanSizeValue()
}
