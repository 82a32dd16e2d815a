/*
 * Hosts the AR experience by inflating one overlay view, attaching it to the current activity's
 * content, and connecting a web view (ARWebView) to a camera and vision manager (CVManager).
 * setup() must run before start(), because start() and every event handler use settings, webview
 * and cv. start() checks connectivity, polls ARCore support, asks for network and camera
 * permissions and syncs feature flags. When triggers are supported it also asks for storage
 * permissions, and then launchFinal() loads the template URL and initialises cv. After that,
 * events from the web page drive the work through the handlers in registerCallbacks(), which
 * answer by pushing ScanMarkerResult or DeviceInfo stacks back to the page.
 */
package com.altelix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altelix.android.cvengine.managers.core.CVManager;
import com.altelix.android.cvengine.managers.sharepreview.SharePreview;
import com.altelix.android.cvengine.managers.triggers.AltelixTriggerList;
import com.altelix.android.cvengine.managers.util.FeatureFlags;
import com.altelix.android.cvengine.managers.util.ImageStitcher;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.cvengine.managers.webview.ARWebView;
import com.altelix.android.http.post.HttpPost;
import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.events.AltelixWebEvent;
import com.altelix.android.altelix.events.interfaces.WebEventListener;
import com.altelix.android.altelix.interfaces.AltelixEngine;
import com.altelix.android.altelix.permissions.AltelixPermission;
import com.altelix.android.altelix.permissions.AltelixPermissionManager;
import com.altelix.android.altelix.settings.AltelixSettings;
import com.altelix.android.altelix.webview.jsonstack.AppEventStack;
import com.altelix.android.altelix.webview.popbrowser.PopBrowser;
import com.altelix.android.ui.ErrorUI;
import com.altelix.android.ui.LoadingUI;
import com.altelix.android.ui.MarkerLoadingUI;
import com.altelix.android.util.ConnectionChecker;
import com.altelix.android.util.DeviceInfo;
import com.altelix.android.util.ScreenshotManager;
import com.altelix.android.util.ShareData;
import com.altelix.android.util.ShareManager;
import com.altelix.android.util.Timer;

import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/*
The Altelix View.
Attaches itself to the content view of the current application. So that
the main starting Activity of the application is used by Altelix
 */
public final class AltelixView implements AltelixEngine
{
	/**
	 * Created once in setup() and null until then, so pause(), resume() and the event handlers
	 * expect setup() to have run.
	 */
	private CVManager cv;
	/**
	 * Replaced by onChangeApp events and by the local feature flag in launchFinal(), so later
	 * reads see whichever app was set last.
	 */
	private AltelixSettings settings;

	// app ids reported to the web view after an onChangeApp event
	private String change_from = null;
	/**
	 * Both stay null until the first onChangeApp; onWebGLReady reports them only when both are
	 * set.
	 */
	private String change_into = null;

	/**
	 * Makes registerCallbacks() register its handlers once per executor; setup() resets it to
	 * false when it builds a new webview, whose executor starts empty.
	 */
	private boolean isCallbacksAdded = false;
	/**
	 * Set once the ARCore check succeeds, and cleared on a denied permission, an ARCore install
	 * deferral or an app change. It is volatile so that writes from callbacks posted to the UI
	 * thread are visible to start() and resume() on other threads.
	 */
	private volatile boolean isStarted = false;

	// keeps a reference to the initial parent view to detect whether to attach or detach from parent activity
	private final View parentView;

	// UI Objects
	final private DeviceInfo deviceInfo = new DeviceInfo();
	/**
	 * Opens the URLs sent by onOpenExternalUrl events.
	 */
	final private PopBrowser popBrowser = new PopBrowser();

	/**
	 * Package-visible so the post listeners and screenshot callbacks can push results to the page;
	 * null until setup().
	 */
	ARWebView webview;

	/**
	 * Receives the saved screenshot URI from ScreenshotSaveCallback when the photoshare flag is
	 * set.
	 */
	final SharePreview previewBrowser = new SharePreview();

	/**
	 * Needs AltelixMain to hold an activity, because its application context is used to inflate
	 * the overlay.
	 */
	public AltelixView()
	{
		// Inflated with a null root, so the view stays detached until show() adds it to the
		// activity content.
		parentView = LayoutInflater.from( AltelixMain.getActivity().getApplicationContext() ).inflate(R.layout.altelix_view, null);
		// Each UI singleton is bound to this overlay and hidden at once, so nothing is visible
		// before start().
		ErrorUI.setInstance(parentView);
		ErrorUI.getInstance().hide();

		LoadingUI.setInstance(parentView);
		LoadingUI.getInstance().hide();

		MarkerLoadingUI.setInstance(parentView);
		MarkerLoadingUI.getInstance().hide();

		Debug.Log("Detecting Device");
		Debug.Log(deviceInfo.toString());
	}

	/**
	 * Can be called repeatedly: webview and cv are created only when null, and registerCallbacks()
	 * returns early once the handlers exist. The webview's out-of-memory callback pauses cv and
	 * shows an error.
	 */
	@Override
	public void setup( AltelixSettings _settings)
	{
		settings = _settings;

		if ( webview == null ) {
			webview = new ARWebView(parentView, () -> {
				pause();
				ErrorUI.getInstance().print("Uh Oh!",
						"It looks like your device has run out of memory, please close and restart the app.");
			});
			// A freshly built webview gets an empty executor and a reset flag, so
			// registerCallbacks() below adds every handler to it.
			webview.getMainEventExecutor().clear();
			isCallbacksAdded = false;
		}

		if ( cv == null ) {
			// cv is created after webview because both its update callback and addCallback use the
			// webview.
			cv = new CVManager(parentView, () -> webview.update() );
			cv.addCallback(webview);
		}

		registerCallbacks();
	}

	@Override
	public void start()
	{
		// The default failure callback only logs an error, so a caller using start() without
		// arguments is not told about failures.
		start( () -> {
			Debug.LogError("Altelix Failed - Empty Callback. use start(AltelixFailedCallback) to catch this.");
		} );
	}

	/**
	 * Calls aCallback.onStartFailed() on no network, unsupported ARCore, denied camera permission
	 * or denied storage permission. An ARCore install in progress does not call it, and start()
	 * must be called again once the install is done.
	 */
	@Override
	public void start( final AltelixFailedCallback aCallback )
	{
		// The overlay is attached even when startup fails, so the error message can be seen.
		show();

		// A repeat call after a successful start does not show the loading screen again.
		if ( !isStarted ) {
			ErrorUI.getInstance().hide();
			LoadingUI.getInstance().show();
		}

		// Each of the three listed non-success types prints the same message; any other
		// non-success type prints nothing but still fails.
		ConnectionChecker.ConnectionType type = ConnectionChecker.checkConnection();
		if ( type != ConnectionChecker.ConnectionType.SUCCESS ) {
			if ( type == ConnectionChecker.ConnectionType.FLIGHT_MODE_ENABLED ) {
				ErrorUI.getInstance().print("Uh Oh!", "It appears you have no Internet Connection available. Please connect to the internet and relaunch the app.");
			}

			if ( type == ConnectionChecker.ConnectionType.NO_INTERNET_CONNECTION ) {
				ErrorUI.getInstance().print("Uh Oh!", "It appears you have no Internet Connection available. Please connect to the internet and relaunch the app.");
			}

			if ( type == ConnectionChecker.ConnectionType.NO_CONNECTION_AVAILABLE ) {
				ErrorUI.getInstance().print("Uh Oh!", "It appears you have no Internet Connection available. Please connect to the internet and relaunch the app.");
			}

			aCallback.onStartFailed();
			return;
		}

		Debug.Log("AltelixView - start() - checking ARCore compat.");
		// checkARCoreStatus posts the first lambda on support, the second while ARCore is
		// installing and the third on failure.
		checkARCoreStatus(()-> {
			// Several start() calls can each queue this lambda; the first one sets isStarted and
			// the later ones return here.
			if ( isStarted ) {
				Debug.Log("AltelixView - start() - ARCore detected. It seems multiple instances have been called. Ignoring this version.");
				return;
			}
			isStarted = true;
			Debug.Log("AltelixView - start() - ARCore detected, asking for further permissions.");

			AltelixPermissionManager manager = AltelixPermission.getInstance("StartPermission");
			manager.pushPermission(AltelixPermissionManager.Permission.INTERNET);
			manager.pushPermission(AltelixPermissionManager.Permission.ACCESS_NETWORK_STATE);
			manager.pushPermission(AltelixPermissionManager.Permission.CAMERA);

			manager.ask( ( granted ) -> {
				if ( !granted ) {
					ErrorUI.getInstance().print("Uh Oh!",
							"We don’t have access to your camera and need this to make Augmented Reality function.");
					LoadingUI.getInstance().hide();

					// Clearing the flag lets a later start() or resume() run the whole sequence
					// again.
					isStarted = false;
					aCallback.onStartFailed();
					return;
				}

				Debug.Log("AltelixView - start() - permissions granted, proceeding with startup.");
				// The rest of startup waits in syncCallback() for this app's flags, because
				// launchFinal() reads the local flag.
				FeatureFlags.getInstance().sync(settings.getBaseUrl(), settings.getAppID());
				FeatureFlags.getInstance().syncCallback( () -> {
					// Storage permissions are requested only when triggers are supported;
					// otherwise the view launches directly.
					if ( AltelixTriggerList.getInstance().isSupported() ) {
						AltelixPermissionManager manager2 = AltelixPermission.getInstance("ImageReadWritePermission");
						manager2.pushPermission(AltelixPermissionManager.Permission.READ_EXTERNAL_STORAGE);
						manager2.pushPermission(AltelixPermissionManager.Permission.WRITE_EXTERNAL_STORAGE);
						manager2.ask( (granted2) -> {
							if (granted2) {
								launchFinal();
							} else {
								ErrorUI.getInstance().print("Uh Oh!",
										"We don’t have access to your storage and need this to load your Augmented Reality markers.");
								LoadingUI.getInstance().hide();

								isStarted = false;
								aCallback.onStartFailed();
							}
						} );
					} else {
						launchFinal();
					}
				} );
			});
		}, () -> {
			// Cleared so the next start() repeats the ARCore check after the install finishes.
			isStarted = false;
			Debug.Log("AltelixView - start() - ARCore install requested, calling start() will resume this process. Deferring for now.");
		}, aCallback::onStartFailed );
	}

	// Called after we have permissions and know ARCore is installed
	private final void launchFinal( )
	{
		// now we fetch all the markers to snapshot with
		AltelixTriggerList.getInstance().loadFromAPIForARCore(settings.getBaseUrl(), settings.getAppID());

		// Trigger loading is started before the template is loaded and cv is initialised.
		Debug.Log("AltelixView - start() - ARCore detected, launching view.");

		// the "local" feature flag switches to the local template
		if ( FeatureFlags.getInstance().contains("local") ) {
			// Replaces the process-wide default socket factory used by HttpsURLConnection before
			// the local template is loaded.
			handleSSLHandshake();

			// Overrides the settings from setup() with fixed settings built from an encoded
			// string, so the template URL and app ID then come from it.
			settings = new AltelixSettings("eyJiYXNlVXJsIjoiaHR0cHM6Ly9hcHAucGxhdHRhci5jb20vdGhlbWVzL3Nka0xpdmUvbG9jYWwuaHRtbCIsImJhc2VDb21tYW5kIjoiVzNzaVpYWmxiblJPWVcxbElqb2ljMlJyYkc5aFpHRndjR3hwWTJGMGFXOXVJaXdpWkdGMFlTSTZleUpoY0hCSlJDSTZJbU5sT1RFMk1EZ3pMVFExWXpJdE5HVTVNaTA1TW1VMkxUQXhNR1JrTkRaalpUTmpPQ0lzSW5Sb1pXMWxJam9pWTJGeVpETXZkM2QzSW4xOVhRPT0ifQ==");
		}

		// The page is loaded before cv.init(); page events such as onWebGLReady arrive through the
		// handlers already registered in setup().
		webview.loadUrl(settings.getTemplateUrl());
		cv.init();

		Debug.Log("AltelixView - start() - all setup completed, forking web processes.");
	}

	/**
	 * Builds an SSL context with null key and trust managers, which selects the defaults, and
	 * installs its factory as HttpsURLConnection's default for later connections. Any exception is
	 * ignored, which leaves the previous default in place.
	 */
	@SuppressLint("TrulyRandom")
	private final static void handleSSLHandshake()
	{
		try {
			final SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Posts to the UI thread, so cv pauses after this call returns; cv must already exist.
	 */
	@Override
	public void pause()
	{
		ThreadManager.runOnUiThread(() -> cv.pause());
	}

	/**
	 * When not started, start() runs first, but cv.resume() is still posted right away, before the
	 * asynchronous startup has finished.
	 */
	@Override
	public void resume()
	{
		// start first if not yet started
		if ( !isStarted ) {
			start();
		}

		ThreadManager.runOnUiThread(() -> cv.resume());
	}

	/**
	 * Only pauses cv and detaches the overlay; webview, cv and the registered handlers remain, so
	 * a later start() reattaches the same view.
	 */
	@Override
	public void destroy()
	{
		pause();
		hide();
	}

	@Override
	public View getParentView()
	{
		return parentView;
	}

	@Override
	public void show()
	{
		addView(getParentView());
	}

	/**
	 * The parent check and the add both run on the UI thread, so repeated show() calls add the
	 * view to the content only once.
	 */
	private void addView( final View aView  )
	{
		ThreadManager.runOnUiThread(() -> {
			if ( !hasParent(aView) ) {
				AltelixMain.getActivity().addContentView(aView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				aView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * A null view, or a view without a parent, is left as it is.
	 */
	private static final void popView( final View aView )
	{
		if ( aView == null ) {
			return;
		}

		ViewGroup parent = (ViewGroup) aView.getParent();
		if ( parent != null ) {
			parent.removeView(aView);
		}
	}

	@Override
	public void addToParentView(View aView)
	{

	}

	@Override
	public void removeFromParentView()
	{

	}

	/**
	 * Posted to the UI thread, so the overlay detaches after this call returns.
	 */
	@Override
	public void hide()
	{
		ThreadManager.runOnUiThread(() -> {
			popView(getParentView());
		});
	}

	@Override
	public void resizeToScreenSize()
	{

	}

	@Override
	public void resize(float aX, float aY)
	{

	}

	@Override
	public void clipToParent()
	{

	}

	private static final boolean hasParent( final View aView )
	{
		if ( aView == null ) {
			return false;
		}

		return aView.getParent() != null;
	}

	/**
	 * Before setup() there is no webview, and the listener is dropped without notice.
	 */
	@Override
	public void registerForEventCallback(AltelixWebEvent.WebEvent theEvent, WebEventListener theListener)
	{
		if ( webview != null ) {
			webview.getMainEventExecutor().registerForEvent(theEvent, theListener);
		}
	}

	/**
	 * Binds each web event to native work. Some handlers post their work to the UI thread through
	 * ThreadManager and others run on the executor's own thread.
	 */
	private final void registerCallbacks()
	{
		if ( isCallbacksAdded ) {
			return;
		}

		isCallbacksAdded = true;
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onVibrate, (theEvent, theJSONValue) -> {
			// If the int read yields 0, the value is read again as a float and truncated, so 120.7
			// becomes 120; if the value is absent from both reads, -1 is used.
			int ms = theJSONValue.getNode("data").getNode("ms").getInt(0);
			if (ms == 0) {
				ms = (int) theJSONValue.getNode("data").getNode("ms").getFloat(-1.0f);
			}

			Vibrator vibrator = (Vibrator) AltelixMain.getActivity().getSystemService(Context.VIBRATOR_SERVICE);

			if ( vibrator != null ) {
				vibrator.vibrate(ms);
			}
		});

		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onChangeApp, (theEvent, theJSONValue) -> {
			// data.data holds an encoded settings string of the kind AltelixSettings takes in
			// launchFinal().
			final String data = theJSONValue.getNode("data").getNode("data").getString();

			Debug.Log("Changing Target Application Template via - onChangeApp");
			ThreadManager.runOnUiThread( ()-> {
				AltelixSettings settings = new AltelixSettings(data);
				// The old and new app IDs are recorded before the settings are swapped, so the
				// next onWebGLReady can report the change.
				change_from = this.settings.getAppID();
				change_into = settings.getAppID();
				this.settings = settings;

				FeatureFlags.getInstance().sync(this.settings.getBaseUrl(), this.settings.getAppID());

				if ( cv != null ) {
					cv.pause();
				}

				// Cleared so start() runs the full startup for the new app. setup() is not called,
				// so the existing webview, cv and handlers are reused.
				isStarted = false;

				start();
			});
		});

		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onWebGLReady, (theEvent, theJSONValue) -> {
			ThreadManager.runOnUiThread(()->{
				// Sends a DeviceInfo stack with device, OS and SDK details; both name and model
				// carry the model string.
				AppEventStack appStack = webview.getJsonStack().push("DeviceInfo");

				webview.getJsonStack().pushVar("name", deviceInfo.getModel(), appStack);
				webview.getJsonStack().pushVar("systemName", deviceInfo.getDevice(), appStack);
				webview.getJsonStack().pushVar("model", deviceInfo.getModel(), appStack);
				webview.getJsonStack().pushVar("systemVersion", deviceInfo.getOS(), appStack);
				webview.getJsonStack().pushVar("sdkVersion", deviceInfo.getVersion(), appStack);
				webview.getJsonStack().pushVar("engine", "NATIVEAR", appStack);

				// The app_change fields are added only after an onChangeApp, and they stay on
				// every later DeviceInfo.
				if ( change_from != null && change_into != null ) {
					webview.getJsonStack().pushVar("app_change_from", change_from, appStack);
					webview.getJsonStack().pushVar("app_change_into", change_into, appStack);
				}

				webview.getJsonStack().deploy(appStack, false);

				// The loading screen fades only once the page reports WebGL is ready.
				LoadingUI.getInstance().fadeOut();
			});

			// show() runs outside the UI-thread post because addView posts its own work.
			show();
		});

		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onOpenExternalUrl, (theEvent, theJSONValue) -> {
			ThreadManager.runOnUiThread(() -> {
				final String url = theJSONValue.getNode("data").getNode("url").getString();

				Debug.Log("Opening External URL: " + url);
				popBrowser.open(url);
			});
		});

		// The chain is: camera frame from cv, then storage permission, then ImageStitcher combines
		// the frame with the page image, then ScreenshotStitchCallback saves the result, and
		// ScreenshotSaveCallback may preview it. Nothing is reported to the page when the frame is
		// null or permission is denied.
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onCaptureScreenshot, (theEvent, theJSONValue) -> {
			final String url = theJSONValue.getNode("data").getNode("image").getString();
			theJSONValue.getNode("data").getNode("share").isNull();

			theJSONValue.getNode("data").getNode("share").getNode("text").getString(null);
			theJSONValue.getNode("data").getNode("share").getNode("subject").getString(null);
			theJSONValue.getNode("data").getNode("share").getNode("title").getString(null);

			// used to grab the screenshot from the camera feed
			cv.getScreenshot((cameraBitmap)->{
				if ( cameraBitmap == null ) {
					return;
				}

				AltelixPermissionManager manager = AltelixPermission.getInstance("ScreenshotPermission");
				manager.pushPermission(AltelixPermissionManager.Permission.READ_EXTERNAL_STORAGE);
				manager.pushPermission(AltelixPermissionManager.Permission.WRITE_EXTERNAL_STORAGE);
				manager.ask( granted -> {
					if ( !granted ) {
						return;
					}

					// once we have the image, we stack both
					ScreenshotStitchCallback callback = new ScreenshotStitchCallback(this);
					ImageStitcher.stitch(cameraBitmap, url, callback);
				});
			});
		});

		// Works like onCaptureScreenshot but shares instead of saving. Text, subject and title are
		// read directly under data and may be null.
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onCaptureScreenshotShare, (theEvent, theJSONValue) -> {
			final StringBuilder url = new StringBuilder(theJSONValue.getNode("data").getNode("image").getString());
			final String text = theJSONValue.getNode("data").getNode("text").getString(null);
			final String subject = theJSONValue.getNode("data").getNode("subject").getString(null);
			final String title = theJSONValue.getNode("data").getNode("title").getString(null);

			// will be used to overlay the image-from-web on-top
			cv.getScreenshot((cameraBitmap)-> {
				if ( cameraBitmap == null ) {
					return;
				}

				AltelixPermissionManager manager = AltelixPermission.getInstance("ScreenshotPermission");
				manager.pushPermission(AltelixPermissionManager.Permission.READ_EXTERNAL_STORAGE);
				manager.pushPermission(AltelixPermissionManager.Permission.WRITE_EXTERNAL_STORAGE);
				manager.ask( granted -> {
					if ( !granted ) {
						return;
					}

					ShareManager.share(cameraBitmap, url, new ShareData(title, subject, text));
				});
			});
		});

		// reads optional "postURL" and "appId" from data
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onScanTriggerSnap, (theEvent, theJSONValue) -> {
			// With trigger support the snap is matched on the device through nativeSnap; otherwise
			// the camera frame is posted to a server.
			Debug.Log("onScanTriggerSnap - Performing snap operation.");

			if ( AltelixTriggerList.getInstance().isSupported() ) {
				nativeSnap(0);
				return;
			}

			String postURL = "";
			try {
				URL aURL = new URL(settings.getTemplateUrl());
				// Keeps the template URL's scheme and authority, drops its path and query, and
				// appends the triggersnap path. For a malformed URL, postURL stays empty unless
				// data.postURL supplies one.
				postURL = aURL.getProtocol() + "://" + aURL.getAuthority() + "/api/v2/triggersnap/find";
			} catch (Exception e) {
				Debug.LogError("AltelixWebEvent.WebEvent.onScanTriggerSnap::Listener::aURL::" + e.getMessage());
			}

			Debug.LogError("onScanTriggerSnap::" + postURL);

			final String postURL_data = theJSONValue.getNode("data").getNode("postURL").getString(postURL);
			// Missing values fall back to the derived endpoint and the current app ID.
			final String appID_data = theJSONValue.getNode("data").getNode("appId").getString(settings.getAppID());

			// Create a map for the parameters
			final Map<String, String> params = new HashMap<>();
			params.put("application_id", appID_data);

			// A null frame is reported to the page as a ScanMarkerResult with a Camera Image
			// Failure error, and no request is sent.
			cv.getScreenshot((fullBitmap) -> {
				if ( fullBitmap == null )  {
					Debug.LogError("onScanTriggerSnap::camera fail");

					final AppEventStack eventStack = webview.getJsonStack().push("ScanMarkerResult");
					webview.getJsonStack().pushVar("rawData","none", eventStack);
					webview.getJsonStack().pushVar("error", "Camera Image Failure", eventStack);
					webview.getJsonStack().deploy(eventStack, false);

					webview.update();
					return;
				}

				// The listener recycles fullBitmap after it replies, so the frame must not be used
				// once the post has been sent.
				ScanTriggerPostListener listener = new ScanTriggerPostListener(this, fullBitmap);
				HttpPost.sendImageAsync(postURL_data, fullBitmap, params, listener);
			});
		});


		// reads optional "postURL", "startX", "startY", "width" and "height" from data;
		// missing crop values default to a region relative to the screenshot size
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onScanMarker, (theEvent, theJSONValue) -> {
			// Derived the same way as in onScanTriggerSnap, but with the triggertext path.
			String postURL = "";
			try {
				URL aURL = new URL(settings.getTemplateUrl());
				postURL = aURL.getProtocol() + "://" + aURL.getAuthority() + "/api/v2/triggertext/find";
			} catch (Exception e) {
				Debug.LogError("AltelixWebEvent.WebEvent.onScanMarker::Listener::aURL::" + e.getMessage());
			}

			// -1 marks an absent value and selects the default crop below; each of the four values
			// is taken or defaulted independently.
			final int startX = theJSONValue.getNode("data").getNode("startX").getInt(-1);
			final int startY = theJSONValue.getNode("data").getNode("startY").getInt(-1);
			final int width = theJSONValue.getNode("data").getNode("width").getInt(-1);
			final int height = theJSONValue.getNode("data").getNode("height").getInt(-1);
			final String postURL_data = theJSONValue.getNode("data").getNode("postURL").getString(postURL);

			cv.getScreenshot((fullBitmap) -> {
				if ( fullBitmap == null ) {
					Debug.LogWarning("TimeToSnapshot:Failed: " + Timer.stop("TimeToSnapshot"));
					Debug.LogError("AltelixWebEvent.WebEvent.onScanMarker::Listener::onImageFailed");

					final AppEventStack eventStack = webview.getJsonStack().push("ScanMarkerResult");
					webview.getJsonStack().pushVar("rawData","none", eventStack);
					webview.getJsonStack().pushVar("error", "Camera Image Failure", eventStack);
					webview.getJsonStack().deploy(eventStack, false);

					webview.update();
					return;
				} else {
					Debug.LogWarning("TimeToSnapshot:Success: " + Timer.stop("TimeToSnapshot"));
				}

				Debug.Log("AltelixWebEvent.WebEvent.onScanMarker::Listener::onImageAvailable - width: " + fullBitmap.getWidth() + " height: " + fullBitmap.getHeight());

				// Defaults are fractions of the frame: x at 13% and width 75% of the frame width,
				// y at 33% and height 25% of the frame height. For a 1080x1920 frame that gives x
				// 140, y 633, width 810 and height 480.
				Bitmap result = ScreenshotManager.crop(fullBitmap,
						startX == -1 ? (int)((((float) fullBitmap.getWidth() / 100.0f) * 13.0f)) : startX,
						startY == -1 ? (int)((((float) fullBitmap.getHeight() / 100.0f) * 33.0f)) : startY,
						width == -1 ? (int)((((float) fullBitmap.getWidth() / 100.0f) * 75.0f)) : width,
						height == -1 ? (int)((((float) fullBitmap.getHeight() / 100.0f) * 25.0f)) : height
				);

				Debug.Log("Sending Search Into = " + postURL_data);

				// TimeToPOST is stopped by ScanMarkerPostListener whether the post succeeds or
				// fails.
				Timer.start("TimeToPOST");
				// Both the crop and the full frame go to the listener, which recycles both after
				// it replies.
				HttpPost.sendImageAsync(postURL_data, result, new ScanMarkerPostListener(this, result, fullBitmap));
			});
		});

		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onStartMarkerless, (theEvent, theJSONValue) -> Debug.LogWarning("onStartMarkerless Event Deprecated"));
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onStartMarkerlessPlacement, (theEvent, theJSONValue) -> Debug.LogWarning("onStartMarkerlessPlacement Event Deprecated"));

		// Pauses cv and sends the current feature flags to the page as JSON.
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onStartAREngine, (theEvent, theJSONValue) -> {
			cv.pause();

			webview.sendFeatureFlags(FeatureFlags.getInstance().toJson());
		});

		// Maps to destroy(), which pauses cv and detaches the overlay but keeps the handlers.
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onStopAREngine, (theEvent, theJSONValue) -> destroy());

		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onPauseAREngine, (theEvent, theJSONValue) -> pause());

		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onResumeAREngine, (theEvent, theJSONValue) -> resume());

		// Answers with the current settings' template command, deployed directly rather than
		// through a stack.
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onRequestApplication, (theEvent, theJSONValue) -> webview.getJsonStack().deployDirect(settings.getTemplateCommand()));
		webview.getMainEventExecutor().registerForEvent(AltelixWebEvent.WebEvent.onForceLoseTracking, (theEvent, theJSONValue) -> Debug.LogWarning("onForceLoseTracking Event Deprecated"));
	}

	/**
	 * Calls cv.snapMarker() up to 8 times, counting from 0 to 7, with each retry posted to the UI
	 * thread after a delay of 100; an exception counts as no match. A match sends the trigger id,
	 * and after the last miss the page receives rawData none with the error null.
	 */
	private final void nativeSnap( final int aRetryCount )
	{
		String triggerId = null;
		try {
			triggerId = cv.snapMarker();
		} catch (Exception e) {
			Debug.LogError("onScanTriggerSnap - Exception::" + e.getMessage());
		}

		Debug.Log("onScanTriggerSnap - Native Snap - ID = " + triggerId);
		if ( triggerId != null ) {
			final AppEventStack eventStack = webview.getJsonStack().push("ScanMarkerResult");
			// For example, id abc gives {"id":"abc","type":"trigger"}.
			String rawData = "{\"id\":\"" + triggerId + "\",\"type\":\"trigger\"}";

			webview.getJsonStack().pushVar("rawData",rawData, eventStack);
			webview.getJsonStack().pushVar("error", "", eventStack);
			webview.getJsonStack().deploy(eventStack, false);
		} else {
			ThreadManager.runOnUiThread(()-> {
						if ( aRetryCount < 7 ) {
							// retry
							nativeSnap( aRetryCount + 1 );
						} else {
							final AppEventStack eventStack = webview.getJsonStack().push("ScanMarkerResult");
							webview.getJsonStack().pushVar("rawData","none", eventStack);
							webview.getJsonStack().pushVar("error", "null", eventStack);
							webview.getJsonStack().deploy(eventStack, false);
						}
					} , 100
			);
		}
	}

	/**
	 * CHECKING re-queues this method with a delay of 200 until the status settles, while SUPPORTED
	 * and INSTALLING post their runnables. Any other status shows the unsupported-device error,
	 * hides the loading screen and posts onFailed.
	 */
	private void checkARCoreStatus( Runnable onSupported, Runnable onInstalling, Runnable onFailed )
	{
		final CVManager.SupportStatus status = CVManager.isARCoreSupported();

		if ( status == CVManager.SupportStatus.SUPPORTED ) {
			// all conditions are satisfied
			ThreadManager.runOnUiThread( onSupported );
		} else if ( status == CVManager.SupportStatus.INSTALLING ) {
			// installing
			ThreadManager.runOnUiThread( onInstalling );
		} else if ( status == CVManager.SupportStatus.CHECKING ) {
			// still checking - query again later
			ThreadManager.runOnUiThread(()-> {
				checkARCoreStatus( onSupported, onInstalling, onFailed );
			}, 200);
		} else {
			ErrorUI.getInstance().print("Uh Oh!",
					"Sorry your mobile device does not support this Augmented Reality experience. We are unable to launch the experience.");

			LoadingUI.getInstance().hide();
			ThreadManager.runOnUiThread( onFailed );
		}
	}
}
