/*
 * Handles the server reply to the trigger-snap image POST from onScanTriggerSnap by sending the
 * page a ScanMarkerResult with either the raw response or rawData none plus the error. Either path
 * recycles the captured frame and refreshes the web view; unlike the marker listener it has no
 * crop and no timer.
 */
package com.altelix.android;

import android.graphics.Bitmap;

import com.altelix.android.http.post.HttpPost;
import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.webview.jsonstack.AppEventStack;

class ScanTriggerPostListener implements HttpPost.OnPostListener
{
	final AltelixView altelixView;
	final Bitmap bitmap;

	ScanTriggerPostListener( AltelixView aAltelixView, Bitmap aBitmap )
	{
		altelixView = aAltelixView;
		bitmap = aBitmap;
	}

	@Override
	public void onFinished(final String aResponse)
	{
		Debug.LogError("onScanTriggerSnap::onFinished->" + aResponse);

		final AppEventStack eventStack = altelixView.webview.getJsonStack().push("ScanMarkerResult");
		altelixView.webview.getJsonStack().pushVar("rawData",aResponse, eventStack);
		altelixView.webview.getJsonStack().pushVar("error", "", eventStack);
		altelixView.webview.getJsonStack().deploy(eventStack, false);

		// Recycled only after the reply has been deployed, since the frame is not read again.
		bitmap.recycle();
		altelixView.webview.update();
	}

	@Override
	public void onError(final String aError)
	{
		Debug.LogError("onScanTriggerSnap::onError->" + aError);

		final AppEventStack eventStack = altelixView.webview.getJsonStack().push("ScanMarkerResult");
		altelixView.webview.getJsonStack().pushVar("rawData","none", eventStack);
		altelixView.webview.getJsonStack().pushVar("error", aError, eventStack);
		altelixView.webview.getJsonStack().deploy(eventStack, false);

		bitmap.recycle();
		altelixView.webview.update();
	}
}
