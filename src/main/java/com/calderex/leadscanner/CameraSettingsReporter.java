/*
 * Mirrors the camera settings that currently hold values into a static map and persists it through
 * the application config. reportSettings rebuilds the map from CameraSettings, skipping every
 * setting whose meta is not marked as set, and writes it; loadSettings replaces the map with what
 * the config reads back; clearSettings empties both. The map is public and static, so all callers
 * share one instance until loadSettings swaps it.
 */
package com.calderex.leadscanner;

import java.util.HashMap;


public class CameraSettingsReporter
{
	private static final String TAG = CameraSettingsReporter.class.getSimpleName();

	public static HashMap settingsMap = new HashMap();


	public static void reportSettings()
	{
		settingsMap.clear();

		if (CameraSettings.hasPreviewSizeValue())
			settingsMap.put("PreviewSize", CameraSettings.getPreviewWidth() + "x" + CameraSettings.getPreviewHeight());

		if (CameraSettings.hasPreviewFpsRangeValue())
			settingsMap.put("PreviewFpsRange", CameraSettings.getPreviewFpsMin() + "-" + CameraSettings.getPreviewFpsMax());

		if (CameraSettings.hasFlashModeValue())
			settingsMap.put("FlashMode", CameraSettings.getFlashMode());

		if (CameraSettings.hasFocusModeValue())
			settingsMap.put("FocusMode", CameraSettings.getFocusMode());

		if (CameraSettings.hasFocusOnScanAreaValue())
			settingsMap.put("FocusOnScanArea", (CameraSettings.isFocusOnScanArea() ? "PREF_ENABLE" : "PREF_DISABLE"));

		if (CameraSettings.hasMeteringOnScanAreaValue())
			settingsMap.put("MeteringOnScanArea", (CameraSettings.isMeteringOnScanArea() ? "PREF_ENABLE" : "PREF_DISABLE"));

		if (CameraSettings.hasWhiteBalanceValue())
			settingsMap.put("WhiteBalance", CameraSettings.getWhiteBalance());

		if (CameraSettings.hasAntibandingValue())
			settingsMap.put("Antibanding", CameraSettings.getAntibanding());

		if (CameraSettings.hasColorEffectValue())
			settingsMap.put("ColorEffect", CameraSettings.getColorEffect());

		if (CameraSettings.hasSceneModeValue())
			settingsMap.put("SceneMode", CameraSettings.getSceneMode());

		if (CameraSettings.hasVideoStabilizationValue())
			settingsMap.put("VideoStabilization", CameraSettings.isVideoStabilization() ? "PREF_ENABLE" : "PREF_DISABLE");

		if (CameraSettings.hasScanSizeValue())
			settingsMap.put("ScanSize", CameraSettings.getScanSize() + "");

		if (CameraSettings.hasDimensionCorrectionValue())
			settingsMap.put("DimensionCorrectionFactor", CameraSettings.getDimensionCorrectionFactor() + "");

		BaseApplication.getInstance().getConfig().writeDeviceSettings(settingsMap);
	} //**** END *** reportSettings()


	public static void loadSettings()
	{
		settingsMap.clear();
		HashMap map = BaseApplication.getInstance().getConfig().readDeviceSettings();
		// A null or empty read leaves the freshly cleared map in place, so no stale entries
		// survive; a non-empty result replaces the map object itself.
		if (map != null)
		{
			if (map.size() > 0)
				settingsMap = map;
		}
	} //**** END *** loadSettings()


	public static void clearSettings()
	{
		settingsMap.clear();
		BaseApplication.getInstance().getConfig().eraseDeviceSettings();
	} //**** END *** clearSettings()


	public static boolean isSettingsSaved()
	{
		return BaseApplication.getInstance().getConfig().hasDeviceSettings();
	} //**** END *** isSettingsSaved()


}
