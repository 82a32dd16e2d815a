/*
 * Receives the outcome of the marker-scan image POST started by AltelixView's onScanMarker handler
 * and forwards it to the page as a ScanMarkerResult. On success it sends the raw response with an
 * empty error; on failure it sends rawData none with the error text. Both paths then recycle the
 * cropped and full bitmaps, refresh the web view and stop the TimeToPOST timer started just before
 * the post.
 */
package com.altelix.android;

import android.graphics.Bitmap;

import com.altelix.android.http.post.HttpPost;
import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.webview.jsonstack.AppEventStack;
import com.altelix.android.util.Timer;

class ScanMarkerPostListener implements HttpPost.OnPostListener
{
	/**
	 * Once the post starts, both bitmaps belong to this listener and are recycled in either
	 * callback, so each listener serves one response.
	 */
	final AltelixView altelixView;
	final Bitmap cropped;
	final Bitmap bitmap;

	ScanMarkerPostListener( AltelixView aAltelixView, Bitmap theCropped, Bitmap theBitmap )
	{
		altelixView = aAltelixView;
		cropped = theCropped;
		bitmap = theBitmap;
	}

	@Override
	public void onFinished(final String aResponse)
	{
		Debug.Log("AltelixWebEvent.WebEvent.onScanMarker::Listener::sendImageAync::Response = " + aResponse);

		final AppEventStack eventStack = altelixView.webview.getJsonStack().push("ScanMarkerResult");
		altelixView.webview.getJsonStack().pushVar("rawData",aResponse, eventStack);
		altelixView.webview.getJsonStack().pushVar("error", "", eventStack);
		altelixView.webview.getJsonStack().deploy(eventStack, false);

		cropped.recycle();
		bitmap.recycle();
		altelixView.webview.update();

		Debug.LogWarning("TimeToPOST:onFinished: " + Timer.stop("TimeToPOST"));
	}

	@Override
	public void onError(final String aError)
	{
		Debug.LogError("AltelixWebEvent.WebEvent.onScanMarker::Listener::sendImageAync::onError::Error = " + aError);

		final AppEventStack eventStack = altelixView.webview.getJsonStack().push("ScanMarkerResult");
		altelixView.webview.getJsonStack().pushVar("rawData","none", eventStack);
		altelixView.webview.getJsonStack().pushVar("error", aError, eventStack);
		altelixView.webview.getJsonStack().deploy(eventStack, false);

		cropped.recycle();
		bitmap.recycle();
		altelixView.webview.update();

		Debug.LogWarning("TimeToPOST:onError: " + Timer.stop("TimeToPOST"));
	}
}
