/*
 * Robolectric tests launch the app and drive it the way the page, the user and the device do: page
 * events posted as JSON, bridge calls made from a separate thread, permission answers, lifecycle
 * changes and simulated ARCore frames. Each test checks the visible views, the scripts sent to the
 * page, the requests made to the local API and the log. The phone field holds the launched app and
 * is closed after each test.
 */
package brasaren.com.altelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.altelix.android.AltelixMain;
import com.altelix.android.altelix.webview.bridge.InjectedNativeJavaBridge;
import com.altelix.android.cvengine.managers.util.FeatureFlags;
import com.altelix.android.cvengine.managers.webview.bridge.CVDirectBridge;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

import brasaren.com.altelix.splash.SplashManager;

/** One test a job of the app, driven as its users drive it: the page, the user and the phone. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The template page the app is expected to load at launch.
     */
    private static final String URL = "https://localhost:8443/templates/demo/index.html";
    // the camera sees the red trigger poster
    private static final int POSTER_RED = Color.rgb(0xd3, 0x2f, 0x2f);
    /**
     * Set by each test that launches the app and left null by the one that doesn't, which is why
     * close checks it.
     */
    private Phone phone;

    @After
    public void close() {
        if (phone != null) phone.close();
    }

    @Test
    public void launchShowsTheVideoSplashUntilThePageIsReady() {
        phone = Phone.launch();
        VideoView video = phone.view(R.id.splashVideo);
        // The splash plays the bundled raw video, addressed by its android.resource URI under the
        // app's package.
        assertEquals("android.resource://brasaren.com.altelix/" + R.raw.splash_black, shadowOf(video).getVideoURIString());
        // The splash text shows the version, which BuildConfig's non-zero ALTELIX_VERSION switches
        // on.
        assertEquals("1.0.0", ((TextView) phone.view(R.id.splashText)).getText().toString());
        ProgressBar progress = phone.view(R.id.progress);
        // Waits until loading progress has started; by then init has stored the Activity and the
        // page URL is set.
        phone.waitFor(() -> progress.getProgress() > 0);
        assertEquals(phone.activity, AltelixMain.getActivity());
        assertEquals(URL, phone.pageUrl());
        assertEquals(View.VISIBLE, phone.view(R.id.loading_view).getVisibility());

        // onWebGLReady is the page saying it is ready. The 1100 ms idle gives the splash time to
        // go, after which its video view can't be found.
        phone.post("{\"eventName\":\"onWebGLReady\",\"data\":{}}");
        Phone.idle(1100);
        assertNull(phone.view(R.id.splashVideo));
    }

    @Test
    public void imageSplashShowsTheVersionAndGoes() {
        // Runs the static splash on a bare Activity with no app launched, so phone stays null in
        // this test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = {false};
        SplashManager splash = new SplashManager(SplashManager.SplashType.STATIC_BLACK, activity, () -> done[0] = true);
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.splashText)).getText().toString());
        // After 2000 ms the splash's completion callback has run.
        Phone.idle(2000);
        assertTrue(done[0]);
        // remove takes the splash away, and 1100 ms later its text view is gone from the Activity.
        splash.remove(() -> {});
        Phone.idle(1100);
        assertNull(activity.findViewById(R.id.splashText));
    }

    @Test
    public void noConnectionShowsItsError() {
        // With no active network, the start stops at the connection check: the error shows and no
        // page is loaded.
        shadowOf(Phone.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        phone = Phone.launch(Phone.PERMISSIONS);
        assertError("no Internet Connection");
        assertNull(phone.pageUrl());
    }

    @Test
    public void unsupportedDeviceShowsItsError() {
        // The device is reported as unable to run ARCore before the launch, so the start ends in
        // the device error.
        ArCoreApk.deviceAvailability = ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        phone = Phone.launch(Phone.PERMISSIONS);
        assertError("does not support this Augmented Reality experience");
    }

    @Test
    public void deniedCameraShowsItsError() {
        // The camera permission is left out of the grant, and the request is then answered with a
        // denial.
        phone = Phone.launch(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        phone.answer(false);
        assertError("access to your camera");
        // The loading overlay is made invisible while the error shows.
        assertEquals(View.INVISIBLE, phone.view(R.id.loading_view).getVisibility());

        // the user allows the camera in the settings and comes back: the start runs again
        shadowOf(Phone.app()).grantPermissions(Phone.PERMISSIONS);
        phone.controller.pause().resume();
        // The page loads once the rerun finds the camera granted, and the error view is hidden
        // again.
        phone.waitFor(() -> phone.pageUrl() != null);
        assertEquals(View.INVISIBLE, phone.view(R.id.error_view).getVisibility());
    }

    @Test
    public void deniedStorageShowsItsErrorWhenTriggersAreSupported() {
        // Camera and network are granted but not storage. Because this app has triggers, the start
        // asks for storage next.
        phone = Phone.launch(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        phone.waitFor(() -> shadowOf(phone.activity).getLastRequestedPermission() != null);
        // The first permission of the last request must be external storage read.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
        phone.answer(false);
        assertError("access to your storage");
        // Denying storage stops the start before any page loads.
        assertNull(phone.pageUrl());
    }

    /**
     * Shared check for start errors. After the 1100 ms removal of the splash, the error view shows
     * a fixed title and content containing the given phrase, and the splash video is gone.
     */
    private void assertError(String content) {
        Phone.idle(1100);
        assertEquals(View.VISIBLE, phone.view(R.id.error_view).getVisibility());
        assertEquals("Uh Oh!", ((TextView) phone.view(R.id.error_title)).getText().toString());
        assertTrue(((TextView) phone.view(R.id.error_content)).getText().toString().contains(content));
        assertNull(phone.view(R.id.splashVideo));
    }

    @Test
    public void featureFlagsAreSyncedAndSentToThePage() {
        phone = Phone.launch();
        // The launch fetches the app's settings from the API. The flags match regardless of case:
        // TriggerImage finds the triggerimage flag the page receives below.
        assertTrue(Phone.api.requests.contains("GET /api/v2/application/altelix-demo"));
        assertTrue(FeatureFlags.getInstance().contains("TriggerImage"));
        assertFalse(FeatureFlags.getInstance().contains("horizontalplanes"));

        // Starting the engine pushes the flag list to the page as a Base64 JSON array that the
        // page decodes with atob.
        phone.post("{\"eventName\":\"onStartAREngine\",\"data\":{}}");
        String flags = Phone.base64("[\"triggers\",\"triggerimage\",\"photoshare\"]");
        assertTrue(Phone.scripts().contains("window.__PJS_Native_IN.onFeatureFlagsUpdate(atob('" + flags + "'))"));
    }

    @Test
    public void triggerImagesAreDownloadedAndBuiltIntoTheDatabase() {
        phone = Phone.launch();
        // The marker loading overlay shows while trigger images download, then fades to alpha 0
        // and is set to GONE.
        assertEquals(View.VISIBLE, phone.view(R.id.marker_loading_view).getVisibility());
        phone.waitFor(() -> phone.view(R.id.marker_loading_view).getVisibility() == View.GONE);
        assertEquals(0f, phone.view(R.id.marker_loading_view).getAlpha(), 0);
        assertTrue(Phone.api.requests.contains("GET /api/v2/application/altelix-demo/triggers"));
        assertTrue(Phone.api.requests.contains("GET /images/blue.png"));
        // Each trigger image is cached under altelix_data in external storage by its trigger id,
        // and the cached file decodes to the served colour.
        File cached = new File(Environment.getExternalStorageDirectory(), "altelix_data/poster-blue");
        assertEquals(Color.rgb(0x1e, 0x50, 0xc8), BitmapFactory.decodeFile(cached.getPath()).getPixel(0, 0));
        // The log reports how many images went into the ARCore database.
        assertTrue(Phone.log.contains("ARCore - Loading Marker Database with images = 3"));
    }

    @Test
    public void pageEventsReachTheirListenersAndQueuedEventsReachThePage() throws Exception {
        phone = Phone.launch();
        phone.post("{\"eventName\":\"onResumeAREngine\",\"data\":{}}");
        // the page's bridge calls arrive on the WebView's JavaScript thread
        InjectedNativeJavaBridge bridge = (InjectedNativeJavaBridge) shadowOf(phone.page()).getJavascriptInterface("altelixAndroid");
        // Starts as a non-null marker, so the assert below shows that postMessage really returned
        // null.
        String[] reply = {"unset"};
        Thread page = new Thread(() -> reply[0] = bridge.postMessage(Phone.base64(
                "[{\"eventName\":\"onVibrate\",\"data\":{\"ms\":40}},{\"eventName\":\"onWebGLReady\",\"data\":{}}]")));
        page.start();
        page.join();
        // Idling the main looper runs whatever the bridge call left for the main thread, such as
        // the vibration.
        Phone.idle(0);
        assertNull(reply[0]);
        assertEquals(40, shadowOf(Phone.app().getSystemService(Vibrator.class)).getMilliseconds());
        // DeviceInfo is queued rather than sent at once, and it reaches the page only on the next
        // frame.
        assertNull(phone.event("DeviceInfo"));

        phone.frames(1);
        assertEquals("NATIVEAR", phone.event("DeviceInfo").get("engine"));
    }

    @Test
    public void webGLReadySendsDeviceInfoAndTakesTheLoadingAway() {
        phone = Phone.launch();
        // Here the reply to the post carries the DeviceInfo event directly: a JSON array whose
        // first item's data holds the info.
        String reply = phone.post("{\"eventName\":\"onWebGLReady\",\"data\":{}}");
        JSONObject info = (JSONObject) ((JSONObject) ((java.util.List<?>) JSONValue.parse(reply)).get(0)).get("data");
        assertEquals("1.0.0", info.get("sdkVersion"));
        assertEquals("NATIVEAR", info.get("engine"));
        // app_change_from is absent because no app change has happened yet.
        assertFalse(info.containsKey("app_change_from"));
        Phone.idle(1100);
        // After 1100 ms both the loading overlay and the splash are gone.
        assertEquals(View.GONE, phone.view(R.id.loading_view).getVisibility());
        assertNull(phone.view(R.id.splashVideo));
    }

    @Test
    public void requestApplicationSendsTheTemplateCommand() {
        phone = Phone.launch();
        // The page asks for its application and gets loadApplication with the app id and its
        // theme.
        phone.post("{\"eventName\":\"onRequestApplication\",\"data\":{}}");
        JSONObject data = phone.event("loadApplication");
        assertEquals("altelix-demo", data.get("appID"));
        assertEquals("demo", data.get("theme"));
    }

    @Test
    public void changeAppSwitchesSettingsAndRestarts() {
        phone = Phone.launch();
        phone.ready();
        // Clearing the log makes the waits below count only the messages caused by the change.
        Phone.log.clear();
        phone.post("{\"eventName\":\"onChangeApp\",\"data\":{\"data\":\"" + Phone.settings("altelix-planes") + "\"}}");
        phone.waitFor(() -> Phone.log.contains("AltelixView - start() - all setup completed, forking web processes."));
        // the loading overlay, faded out after the first page, shows again
        assertEquals(View.VISIBLE, phone.view(R.id.loading_view).getVisibility());
        // The overlay is back at full alpha, not just made visible.
        assertEquals(1f, phone.view(R.id.loading_view).getAlpha(), 0);
        // the listener and the restart each sync the flags
        phone.waitFor(() -> java.util.Collections.frequency(Phone.log, "FeatureFlags - Synced feature list, these values can be changed via the CMS.") == 2);
        // The new app's settings are fetched; its flags replace the old ones, so planegeometry is
        // on and triggers is off.
        assertTrue(Phone.api.requests.contains("GET /api/v2/application/altelix-planes"));
        assertTrue(FeatureFlags.getInstance().contains("planegeometry"));
        assertFalse(FeatureFlags.getInstance().contains("triggers"));

        phone.post("{\"eventName\":\"onWebGLReady\",\"data\":{}}");
        JSONObject info = phone.event("DeviceInfo");
        // The next DeviceInfo names both the app changed from and the app changed into.
        assertEquals("altelix-demo", info.get("app_change_from"));
        assertEquals("altelix-planes", info.get("app_change_into"));
    }

    @Test
    public void vibrateVibratesForTheGivenTime() {
        phone = Phone.launch();
        phone.post("{\"eventName\":\"onVibrate\",\"data\":{\"ms\":250}}");
        assertEquals(250, shadowOf(Phone.app().getSystemService(Vibrator.class)).getMilliseconds());
        // A fractional duration is cut to whole milliseconds: 120.7 becomes 120.
        phone.post("{\"eventName\":\"onVibrate\",\"data\":{\"ms\":120.7}}");
        assertEquals(120, shadowOf(Phone.app().getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void externalUrlsOpenInThePopUpBrowserOrOutside() throws Exception {
        phone = Phone.launch();
        // The first link opens the pop-up browser.
        phone.post("{\"eventName\":\"onOpenExternalUrl\",\"data\":{\"url\":\"https://localhost:8443/news\"}}");
        // a second link, from the page's JavaScript thread, while the pop-up still shows loads in it
        InjectedNativeJavaBridge bridge = (InjectedNativeJavaBridge) shadowOf(phone.page()).getJavascriptInterface("altelixAndroid");
        Thread page = new Thread(() -> bridge.postMessage(Phone.base64(
                "{\"eventName\":\"onOpenExternalUrl\",\"data\":{\"url\":\"https://localhost:8443/about\"}}")));
        page.start();
        page.join();
        Phone.idle(0);
        // Only the later URL is shown, so the second link loaded in the pop-up that was already
        // open.
        WebView popup = phone.view(R.id.popup_webview);
        assertEquals("https://localhost:8443/about", shadowOf(popup).getLastLoadedUrl());
        // The title reads a loading text until the page finishes, then takes the WebView's title.
        assertEquals("Loading.. Please Wait!", ((TextView) phone.view(R.id.popup_title)).getText().toString());
        shadowOf(popup).getWebViewClient().onPageFinished(popup, "https://localhost:8443/about");
        assertEquals(popup.getTitle(), ((TextView) phone.view(R.id.popup_title)).getText().toString());
        // Close removes the pop-up from the views.
        phone.view(R.id.popup_close).performClick();
        assertNull(phone.view(R.id.popup_webview));

        // A URL ending in :external opens outside the app through ACTION_VIEW, with the suffix
        // taken off.
        phone.post("{\"eventName\":\"onOpenExternalUrl\",\"data\":{\"url\":\"https://localhost:8443/shop:external\"}}");
        Intent shop = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://localhost:8443/shop", shop.getDataString());
        // A non-web scheme such as tel: also goes outside, and neither link brings up a pop-up.
        phone.post("{\"eventName\":\"onOpenExternalUrl\",\"data\":{\"url\":\"tel:123\"}}");
        assertEquals("tel:123", shadowOf(phone.activity).getNextStartedActivity().getDataString());
        assertNull(phone.view(R.id.popup_webview));
    }

    /** A picture as the page hands it over: transparent, with a blue square in its top left corner. */
    private static String pageImage() {
        // Same size as the viewport the tests report, 320 by 470, so the page image covers the
        // whole screen.
        Bitmap image = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.TRANSPARENT);
        for (int x = 0; x < 50; x++) for (int y = 0; y < 50; y++) image.setPixel(x, y, Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP);
    }

    @Test
    public void screenshotIsStitchedSavedAndPreviewed() {
        phone = Phone.launch();
        phone.ready();
        // The camera view is painted the red poster colour, giving the stitched picture a known
        // background.
        phone.view(R.id.camera_view).setBackgroundColor(POSTER_RED);
        phone.post("{\"eventName\":\"onCaptureScreenshot\",\"data\":{\"image\":\"" + pageImage() + "\"}}");
        // Waits until the preview overlay has been attached.
        phone.waitFor(() -> phone.view(R.id.preview_image) != null);

        phone.view(R.id.preview_share).performClick();
        Intent chooser = shadowOf(phone.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The saved picture is handed to the share as a media content URI.
        assertEquals("media", saved.getAuthority());

        phone.view(R.id.preview_close).performClick();
        // Close detaches the overlay, so its image view can no longer be found.
        assertNull(phone.view(R.id.preview_image));
    }

    @Test
    public void screenshotShareWritesThePictureAndOpensAChooser() {
        phone = Phone.launch();
        phone.ready();
        phone.view(R.id.camera_view).setBackgroundColor(POSTER_RED);
        phone.post("{\"eventName\":\"onCaptureScreenshotShare\",\"data\":{\"image\":\"" + pageImage()
                + "\",\"text\":\"Look\",\"subject\":\"My AR\",\"title\":\"Share it\"}}");
        // Saving and sharing finish asynchronously, so the test waits for the chooser activity to
        // start.
        phone.waitFor(() -> shadowOf(phone.activity).peekNextStartedActivity() != null);

        Intent share = shadowOf(phone.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My AR", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Share it", share.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is written under the public Pictures folder.
        assertTrue(uri.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        // named by the date, with no colon, which external storage refuses
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpeg"));
        Bitmap written = BitmapFactory.decodeFile(uri.getPath());
        // At (10, 10) the page's blue square covers the camera. At (200, 300) the page is
        // transparent and the red camera colour shows through, so the page was drawn over the
        // camera picture. The loose bounds allow for JPEG.
        assertTrue(Color.blue(written.getPixel(10, 10)) > 200 && Color.red(written.getPixel(10, 10)) < 60);
        assertTrue(Color.red(written.getPixel(200, 300)) > 180 && Color.blue(written.getPixel(200, 300)) < 90);
    }

    @Test
    public void scanMarkerPostsTheCroppedPictureAndReportsTheTrigger() {
        phone = Phone.launch();
        phone.ready();
        phone.view(R.id.camera_view).setBackgroundColor(POSTER_RED);
        phone.post("{\"eventName\":\"onScanMarker\",\"data\":{}}");
        phone.waitFor(() -> phone.event("ScanMarkerResult") != null);
        // The scan's last request posts the cropped picture to the text trigger finder.
        assertEquals("POST /api/v2/triggertext/find", Phone.api.requests.get(Phone.api.requests.size() - 1));
        JSONObject result = phone.event("ScanMarkerResult");
        // rawData holds the server's JSON, whose id names the red poster, and error is empty on
        // success.
        assertEquals("poster-red", ((JSONObject) JSONValue.parse((String) result.get("rawData"))).get("id"));
        assertEquals("", result.get("error"));

        // A yellow view matches no trigger, so rawData becomes none.
        phone.view(R.id.camera_view).setBackgroundColor(Color.YELLOW);
        phone.post("{\"eventName\":\"onScanMarker\",\"data\":{}}");
        phone.waitFor(() -> "none".equals(phone.event("ScanMarkerResult").get("rawData")));
    }

    @Test
    public void scanTriggerSnapPicksTheTrackedImageNatively() {
        phone = Phone.launch();
        phone.ready();
        // A tracked image is placed in the ARCore session, and two frames let the engine see it.
        Session.placeImage("poster-blue", new Pose(new float[] {0, 0, -1}, new float[] {0, 0, 0, 1}), 0.3f, 0.2f);
        phone.frames(2);
        phone.post("{\"eventName\":\"onScanTriggerSnap\",\"data\":{}}");
        assertEquals("{\"id\":\"poster-blue\",\"type\":\"trigger\"}", phone.event("ScanMarkerResult").get("rawData"));
        // With an image being tracked, the snap is answered natively and no request goes to the
        // snap finder.
        assertFalse(Phone.api.requests.contains("POST /api/v2/triggersnap/find"));
    }

    @Test
    public void scanTriggerSnapPostsThePictureWithoutTriggers() {
        // Starts the engine with different settings, then posts a snap that names the app id to
        // send.
        phone = Phone.engine(Phone.settings("altelix-plain"));
        phone.view(R.id.camera_view).setBackgroundColor(POSTER_RED);
        phone.post("{\"eventName\":\"onScanTriggerSnap\",\"data\":{\"appId\":\"altelix-demo\"}}");
        phone.waitFor(() -> phone.event("ScanMarkerResult") != null);
        // The posted form carries the app id the page gave, and the result names the red poster.
        assertEquals("altelix-demo", Phone.api.forms.get(0).get("application_id"));
        assertTrue(((String) phone.event("ScanMarkerResult").get("rawData")).contains("poster-red"));
    }

    @Test
    public void thePageControlsTheEngine() {
        phone = Phone.launch();
        phone.ready();
        Session.placeImage("poster-red", new Pose(new float[] {0, 0, -1}, new float[] {0, 0, 0, 1}), 0.3f, 0.2f);
        phone.frames(1);
        // One frame with a visible poster sends exactly one trigger update.
        assertEquals(1, Phone.scripts("onTriggerUpdate").size());
        int clears = Phone.scripts("onTriggerClear").size();

        phone.post("{\"eventName\":\"onPauseAREngine\",\"data\":{}}");
        // Pausing clears the triggers once and stops updates: three more frames add none.
        assertEquals(clears + 1, Phone.scripts("onTriggerClear").size());
        phone.frames(3);
        assertEquals(1, Phone.scripts("onTriggerUpdate").size());

        phone.post("{\"eventName\":\"onResumeAREngine\",\"data\":{}}");
        phone.frames(1);
        // Resuming lets the next frame send an update again.
        assertEquals(2, Phone.scripts("onTriggerUpdate").size());

        phone.post("{\"eventName\":\"onStartAREngine\",\"data\":{}}");
        // Starting adds two more clears, for three in all since the pause, and sends the flags
        // once.
        assertEquals(clears + 3, Phone.scripts("onTriggerClear").size());
        assertEquals(1, Phone.scripts("onFeatureFlagsUpdate").size());

        phone.post("{\"eventName\":\"onResumeAREngine\",\"data\":{}}");
        phone.post("{\"eventName\":\"onStopAREngine\",\"data\":{}}");
        // Resume and then stop add two more clears, and stopping removes the camera view.
        assertEquals(clears + 5, Phone.scripts("onTriggerClear").size());
        assertNull(phone.view(R.id.camera_view));
    }

    @Test
    public void planesReachThePage() {
        phone = Phone.engine(Phone.settings("altelix-planes"));
        phone.ready();
        // A floor plane at y -1 and z -2, 1 by 2 in extent, with its boundary given as x, z pairs.
        Plane floor = Session.placePlane(new Pose(new float[] {0, -1, -2}, new float[] {0, 0, 0, 1}), 1f, 2f,
                new float[] {-0.5f, -1, 0.5f, -1, 0.5f, 1, -0.5f, 1});
        phone.frames(1);
        assertEquals(1, Phone.scripts("onPlaneStart").size());
        String added = Phone.scripts("onPlaneUpdate").get(0);
        // The update names the plane by its hashCode and ends with its extents 1.0 and 2.0. In the
        // decoded floats, slot 2 is z (-2) and slot 6 is the rotation's w (1).
        assertTrue(added.startsWith("window.__PJS_Native_IN.onPlaneUpdate(" + floor.hashCode() + ",") && added.endsWith(",1.0,2.0)"));
        assertEquals(-2f, Phone.floats(added)[2], 0);
        assertEquals(1f, Phone.floats(added)[6], 0);
        // Geometry is sent once, when the plane is first seen.
        assertEquals(1, Phone.scripts("onPlaneGeometry").size());

        for (int i = 0; i < 3; i++) {
            phone.frames(1);
            Phone.idle(1000);
        }
        // the plane was added once and then kept being updated
        assertTrue(Phone.scripts("onPlaneUpdate").size() >= 3);
        // Geometry is still sent only once, however many updates follow.
        assertEquals(1, Phone.scripts("onPlaneGeometry").size());
        for (String update : Phone.scripts("onPlaneUpdate")) assertTrue(update.startsWith("window.__PJS_Native_IN.onPlaneUpdate(" + floor.hashCode() + ","));

        // A larger plane subsumes the floor, so the page is told to remove the floor.
        Session.subsume(floor, Session.placePlane(new Pose(new float[] {0, -1, -3}, new float[] {0, 0, 0, 1}), 3f, 3f,
                new float[] {-1.5f, -1.5f, 1.5f, -1.5f, 1.5f, 1.5f}));
        phone.frames(3);
        assertEquals(1, Phone.scripts("onPlaneRemove").size());

        int clears = Phone.scripts("onPlaneClear").size();
        phone.post("{\"eventName\":\"onPauseAREngine\",\"data\":{}}");
        // Pausing clears the planes once.
        assertEquals(clears + 1, Phone.scripts("onPlaneClear").size());
    }

    @Test
    public void imagesLightProjectionAndCameraPoseReachThePage() {
        phone = Phone.launch();
        phone.ready();
        // The light level is set before any frame, but the estimate reaches the page only after
        // the one-second idle below.
        Session.setLightIntensity(0.42f);
        AugmentedImage poster = Session.placeImage("poster-green", new Pose(new float[] {0.1f, 0, -1}, new float[] {0, 0, 0, 1}), 0.3f, 0.2f);
        phone.frames(1);
        assertEquals(1, Phone.scripts("onTriggerStart").size());
        // The first decoded float of the update is the poster's x, 0.1.
        assertEquals(0.1f, Phone.floats(Phone.scripts("onTriggerUpdate").get(0))[0], 0);
        assertTrue(Phone.scripts("onTriggerUpdate").get(0).startsWith("window.__PJS_Native_IN.onTriggerUpdate('poster-green',"));
        assertEquals(16, Phone.floats(Phone.scripts("onProj").get(0)).length);
        // The viewport is sent as plain numbers, 320 by 470.
        assertEquals("window.__PJS_Native_IN.onViewportUpdate(320,470)", Phone.scripts("onViewportUpdate").get(0));

        Phone.idle(1000);
        assertEquals(0.42f, Phone.floats(Phone.scripts("onLightEstimate").get(0))[0], 0);

        // The page pulls the camera pose through the direct bridge as Base64 of eight
        // little-endian floats.
        String pose = ((CVDirectBridge) shadowOf(phone.page()).getJavascriptInterface("plattarjs")).onUpdate();
        float[] camera = Phone.floats("atob('" + pose + "')");
        // Slot 6 is the rotation's w, and slot 7 is the frame time, 0 on the first read.
        assertEquals(1f, camera[6], 0);
        assertEquals(0f, camera[7], 0);

        Session.takeAway(poster);
        phone.frames(1);
        assertEquals(1, Phone.scripts("onTriggerRemove").size());
        // frame times keep their milliseconds on a phone that has been up for hours
        float[] next = Phone.floats("atob('" + ((CVDirectBridge) shadowOf(phone.page()).getJavascriptInterface("plattarjs")).onUpdate() + "')");
        // Consecutive frames are one thirtieth of a second apart: 33.333 ms, checked to within
        // 0.001.
        assertEquals(33.333332f, next[7] - camera[7], 0.001f);
    }

    @Test
    public void activityPlumbingReachesTheSdk() {
        phone = Phone.launch();
        phone.ready();
        Uri[] chosen = {null};
        WebChromeClient chrome = shadowOf(phone.page()).getWebChromeClient();
        // onShowFileChooser starts the picker for a result. receiveResult below returns the picked
        // URI to the Activity, which passes it on to AltelixChromeClient.onActivityResult.
        chrome.onShowFileChooser(phone.page(), (ValueCallback<Uri[]>) uris -> chosen[0] = uris[0], new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        });
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(phone.activity).receiveResult(shadowOf(phone.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals(picked.getData(), chosen[0]);

        // Gaining window focus turns on fullscreen.
        phone.activity.onWindowFocusChanged(true);
        View decor = phone.activity.getWindow().getDecorView();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Clearing the flags, as happens when the system bars show, makes the app hide navigation
        // again within 500 ms.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        Phone.idle(500);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        WebView page = phone.page();
        // A gone renderer takes the content view away and shows the out-of-memory error.
        shadowOf(page).getWebViewClient().onRenderProcessGone(page, null);
        Phone.idle(0);
        assertNull(phone.view(R.id.content_view));
        assertTrue(((TextView) phone.view(R.id.error_content)).getText().toString().contains("run out of memory"));
    }
}
