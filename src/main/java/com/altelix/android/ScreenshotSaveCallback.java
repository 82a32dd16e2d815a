/*
 * Last step of the screenshot chain: after ImageSaver stores the stitched image, the saved URI is
 * shown in the share preview only when the photoshare feature flag is set, and the other outcomes
 * do nothing.
 */
package com.altelix.android;

import android.net.Uri;

import com.altelix.android.cvengine.managers.util.FeatureFlags;
import com.altelix.android.cvengine.managers.util.ImageSaver;

class ScreenshotSaveCallback implements ImageSaver.OnCompleteCallback
{
	final ScreenshotStitchCallback stitchCallback;

	ScreenshotSaveCallback( ScreenshotStitchCallback aStitchCallback )
	{
		stitchCallback = aStitchCallback;
	}

	@Override
	public void onComplete(final Uri theUri)
	{
		// show preview window
		if ( FeatureFlags.getInstance().contains("photoshare") ) {
			stitchCallback.altelixView.previewBrowser.setPreviewImage(theUri);
		}
	}

	@Override
	public void onCompleteScanned(final Uri theUri)
	{

	}

	@Override
	public void onError(final String aMessage)
	{

	}
}
