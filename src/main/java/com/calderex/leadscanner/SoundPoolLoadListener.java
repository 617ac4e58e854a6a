package com.calderex.leadscanner;

import android.media.SoundPool;

class SoundPoolLoadListener implements SoundPool.OnLoadCompleteListener {
	
	final BaseApplication application;
	
	SoundPoolLoadListener(BaseApplication application) {
		this.application = application;
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Records each sample id as loaded once its load succeeds (status 0).
		if (status == 0)
			application.soundLoaded.put(sampleId, true);
	}

}
