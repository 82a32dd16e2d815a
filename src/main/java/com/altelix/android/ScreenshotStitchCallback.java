/*
 * Middle step of the screenshot chain: takes the bitmap ImageStitcher produced and passes it to
 * ImageSaver with a ScreenshotSaveCallback tied to the same AltelixView; stitch errors are
 * ignored.
 */
package com.altelix.android;

import android.graphics.Bitmap;

import com.altelix.android.cvengine.managers.util.ImageSaver;
import com.altelix.android.cvengine.managers.util.ImageStitcher;

class ScreenshotStitchCallback implements ImageStitcher.OnCompleteCallback
{
	final AltelixView altelixView;

	ScreenshotStitchCallback( AltelixView aAltelixView )
	{
		altelixView = aAltelixView;
	}

	@Override
	public void onComplete(final Bitmap theBitmap)
	{
		// and now save that off
		ImageSaver.save(theBitmap, new ScreenshotSaveCallback(this));
	}

	@Override
	public void onError(final String aMessage)
	{

	}
}
