package brasaren.com.altelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altelix.android.AltelixMain;
import com.altelix.android.altelix.events.AltelixWebEvent;
import com.altelix.android.altelix.events.AltelixWebEventExecutor;
import com.altelix.android.altelix.json.AltelixBase64;
import com.altelix.android.altelix.json.jsonstate.JSON;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;
import com.altelix.android.altelix.permissions.AltelixPermission;
import com.altelix.android.altelix.permissions.AltelixPermissionManager;
import com.altelix.android.altelix.settings.AltelixSettings;
import com.altelix.android.altelix.webview.interfaces.AltelixWebView;
import com.altelix.android.altelix.webview.jsonstack.AppEventStack;
import com.altelix.android.altelix.webview.jsonstack.AppJSONStack;
import com.altelix.android.cvengine.CompressedData;
import com.altelix.android.cvengine.CompressorUtil;
import com.altelix.android.cvengine.managers.util.FeatureFlags;
import com.altelix.android.cvengine.managers.webview.bridge.CVDirectBridge;

import org.joml.Matrix4f;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void settingsAreReadFromBase64Json() {
        AltelixSettings settings = new AltelixSettings(Phone.settings("altelix-demo"));
        assertEquals("altelix-demo", settings.getAppID());
        // The base URL keeps only scheme, host and port of the template URL, so
        // ".../templates/demo/index.html" is dropped.
        assertEquals("https://localhost:8443", settings.getBaseUrl());

        // A plain http template URL comes back as https.
        assertEquals("https://example.test/a", new AltelixSettings(Phone.base64("{\"baseUrl\":\"http://example.test/a\"}")).getTemplateUrl());
        AltelixSettings bare = new AltelixSettings(Phone.base64("{\"baseUrl\":\"example.test:81/t\"}"));
        // With no scheme, https is added and the port 81 is kept.
        assertEquals("https://example.test:81", bare.getBaseUrl());
        assertNull(bare.getTemplateCommand());
        // A missing appID reads as the four-letter string "null", not as a Java null.
        assertEquals("null", bare.getAppID());
    }

    @Test
    public void jsonNodesGiveDefaultsInsteadOfFailing() {
        // Missing paths chain without failing: each lookup on an absent node returns another null
        // node.
        JSONValue root = JSON.getNewReader().parse("{\"n\":3.0,\"s\":\"7\",\"o\":{\"a\":[1,\"x\",3]},\"z\":null,\"l\":[null]}");
        assertTrue(root.getNode("missing").getNode(2).getNode("deeper").isNull());
        assertEquals(5, root.getNode("missing").getInt(5));
        // "n" holds 3.0, so getInt falls back to the given 9, while getFloat below reads it; the
        // string "7" on the next lines does parse as an int.
        assertEquals(9, root.getNode("n").getInt(9));
        assertEquals(3.0f, root.getNode("n").getFloat(), 0);
        assertEquals(7, root.getNode("s").getInt());
        assertTrue(root.getNode("z").isNull());
        assertEquals("null", root.getNode("l").getNode(0).getString());
        assertEquals("null", root.getNode("l").getNode(0).toString());
        // getString on an object returns its JSON text.
        assertEquals("{\"a\":[1,\"x\",3]}", root.getNode("o").getString());

        // an array converts all or nothing, a list element by element
        assertEquals(0, root.getNode("o").getNode("a").getIntArray().length);
        // The list form converts element by element, so "x" becomes 0 while 1 and 3 survive; a
        // null list argument is accepted.
        assertEquals(List.of(1, 0, 3), root.getNode("o").getNode("a").getIntList(null));
        List<String> kept = new ArrayList<>(List.of("first"));
        // getStringList appends to the list it is given, so "first" stays at the head.
        assertEquals(List.of("first", "1", "x", "3"), root.getNode("o").getNode("a").getStringList(kept));
        // length counts array elements only; an object with one key reports 0.
        assertEquals(0, root.getNode("o").length());

        assertTrue(JSON.getNewReader().parse("{broken").isNull());
        // parse64 decodes the Base64 before parsing, giving the two-element array.
        assertEquals(2, JSON.getNewReader().parse64(Phone.base64("[1,2]")).length());
    }

    @Test
    public void base64FallsBackToAnEmptyObject() {
        // Null, empty and null-byte input all encode as "{}" in Base64.
        assertEquals("e30=", AltelixBase64.encode((String) null));
        assertEquals("e30=", AltelixBase64.encode(""));
        assertEquals("e30=", AltelixBase64.encode((byte[]) null));
        assertEquals("{}", AltelixBase64.decode(null));
        // "a" is not valid Base64, so decoding falls back to "{}".
        assertEquals("{}", AltelixBase64.decode("a"));
        // A non-ASCII character survives the round trip, so both directions use the same charset.
        assertEquals("é", AltelixBase64.decode(AltelixBase64.encode("é")));
    }

    @Test
    public void eventsReachTheirListenersInOrderPastAFailingOne() {
        AltelixWebEventExecutor executor = new AltelixWebEventExecutor();
        List<String> calls = new ArrayList<>();
        executor.registerForEvent(AltelixWebEvent.WebEvent.onVibrate, (e, v) -> calls.add("first"));
        // This listener throws; the assertion below shows "third" still runs after it.
        executor.registerForEvent(AltelixWebEvent.WebEvent.onVibrate, (e, v) -> { throw new IllegalStateException("fails"); });
        executor.registerForEvent(AltelixWebEvent.WebEvent.onVibrate, (e, v) -> calls.add("third"));
        executor.registerForEvent(AltelixWebEvent.WebEvent.onUndefinedEvent, (e, v) -> calls.add("unknown"));
        executor.onWebEvent(AltelixWebEvent.WebEvent.onVibrate, null);
        // Unknown names and null both map to onUndefinedEvent, giving "unknown" twice.
        executor.onWebEvent(AltelixWebEvent.stringToEvent("onNoSuchEvent"), null);
        executor.onWebEvent(AltelixWebEvent.stringToEvent(null), null);
        assertEquals(List.of("first", "third", "unknown", "unknown"), calls);

        // clear drops every listener, so the next onVibrate adds nothing and calls stays at four.
        executor.clear();
        executor.onWebEvent(AltelixWebEvent.WebEvent.onVibrate, null);
        assertEquals(4, calls.size());
    }

    @Test
    public void permissionsAreAskedOnlyWhenNotGrantedAndAnsweredByRequestCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AltelixMain.init(activity);
        // Only INTERNET is granted; CAMERA stays denied for the second request.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.INTERNET);
        List<Boolean> answers = new ArrayList<>();

        AltelixPermissionManager granted = AltelixPermission.getInstance("RulesGranted");
        granted.pushPermission(AltelixPermissionManager.Permission.INTERNET);
        // Everything pushed is already granted, so the callback answers true at once and no
        // request reaches the activity.
        granted.ask(answers::add);
        assertEquals(List.of(true), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AltelixPermissionManager camera = AltelixPermission.getInstance("RulesCamera");
        camera.pushPermission(AltelixPermissionManager.Permission.INTERNET);
        camera.pushPermission(AltelixPermissionManager.Permission.CAMERA);
        camera.ask(answers::add);
        // The request lists every pushed permission, INTERNET included, not only the missing
        // CAMERA.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] asked = {Manifest.permission.INTERNET, Manifest.permission.CAMERA};
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A request code that matches no pending request is ignored, so answers stays at one
        // entry.
        AltelixPermission.onRequestPermissionsResult(code + 1000, asked, new int[] {0, 0});
        assertEquals(1, answers.size());
        // One denied result (-1) makes the whole answer false.
        AltelixPermission.onRequestPermissionsResult(code, asked, new int[] {0, -1});
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void featureFlagsIgnoreCaseAndAFailedSyncLeavesNone() {
        // The Phone is built only for waitFor; loading its class also starts the web API server
        // that sync contacts.
        Phone phone = new Phone();
        FeatureFlags flags = FeatureFlags.getInstance();
        boolean[] done = {false};
        flags.sync("https://localhost:8443", "altelix-planes");
        // The callback is registered after sync starts; waitFor idles the looper until it fires.
        flags.syncCallback(() -> done[0] = true);
        phone.waitFor(() -> done[0]);
        assertTrue(flags.contains("HorizontalPlanes"));
        // Names match whole, ignoring case: "horizontal" is not taken as a prefix of
        // "HorizontalPlanes".
        assertFalse(flags.contains("horizontal"));

        done[0] = false;
        flags.sync("https://localhost:8443", "no-such-app");
        flags.syncCallback(() -> done[0] = true);
        phone.waitFor(() -> done[0]);
        // A sync for an unknown app leaves no flags, removing the ones the earlier sync set.
        assertFalse(flags.contains("horizontalplanes"));
        assertEquals(Phone.base64("[]"), flags.toJson());
    }

    @Test
    public void theOutboxQueuesEventsUntilTaken() {
        List<String> calls = new ArrayList<>();
        // The proxy stands for the page, records each call as "name arg0 arg1" and returns null.
        AltelixWebView page = (AltelixWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AltelixWebView.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0] + " " + args[1]);
                    return null;
                });
        AppJSONStack stack = new AppJSONStack(page);
        // An empty queue yields null rather than an empty batch.
        assertNull(stack.update());

        AppEventStack first = stack.push("First");
        stack.pushVar("n", 1, first);
        stack.deploy(first, false);
        stack.deploy(stack.push("Second"), false);
        AppEventStack critical = stack.push("Critical");
        // Deploying with true puts "Critical" in its own queue, kept out of the regular batch.
        stack.deploy(critical, true);
        // update drains the regular queue as one Base64 JSON array in push order; the second call
        // finds it empty.
        assertEquals("[{\"data\":{\"n\":1},\"eventName\":\"First\"},{\"data\":{},\"eventName\":\"Second\"}]", Phone.decode(stack.update()));
        assertNull(stack.update());
        assertEquals("[{\"data\":{},\"eventName\":\"Critical\"}]", Phone.decode(stack.updateCritical()));
        assertNull(stack.updateCritical());

        stack.deployDirect("W10=");
        // deployDirect hands the payload unchanged to callJs with the page's event-handler name.
        assertEquals(List.of("callJs window.brasaRenEventHandler W10="), calls);
    }

    @Test
    public void trackingDataIsLittleEndianInCallOrder() {
        CompressedData matrix = CompressedData.getForMatrix4();
        CompressorUtil.compressMatrix(new Matrix4f().translation(4, 5, 6), matrix);
        float[] m = Phone.floats("atob('" + matrix.toBase64() + "')");
        assertEquals(16, m.length);
        // The translation lands in indices 12 to 14, column-major order: 4 at 12, 6 at 14.
        assertEquals(4f, m[12], 0);
        assertEquals(6f, m[14], 0);

        CompressedData pose = CompressedData.getForPoseDt();
        CompressorUtil.compressVectorDt(new float[] {1, 2, 3}, new float[] {4, 5, 6, 7}, 8, pose);
        // Position (3 floats), rotation (4) and the time step (1) are packed in call order, 8
        // floats in all.
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6, 7, 8}, Phone.floats("atob('" + pose.toBase64() + "')"), 0);

        CompressedData ints = CompressedData.getFor32Array(2);
        CompressorUtil.compressArray(new int[] {1, 258}, ints);
        // 258 is 0x0102, so its little-endian bytes are 2, 1, 0, 0.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 1, 0, 0}, android.util.Base64.decode(ints.toBase64(), 0));
    }

    @Test
    public void scanCropsTheGivenOrDefaultRegion() {
        Phone phone = Phone.launch();
        phone.ready();
        // Empty data makes the scan crop the default region; the first uploaded form below holds
        // that 240 by 117 image.
        phone.post("{\"eventName\":\"onScanMarker\",\"data\":{}}");
        phone.waitFor(() -> phone.event("ScanMarkerResult") != null);
        // An explicit region gives a crop of exactly its width and height, 100 by 50.
        phone.post("{\"eventName\":\"onScanMarker\",\"data\":{\"startX\":10,\"startY\":20,\"width\":100,\"height\":50}}");
        phone.waitFor(() -> Phone.api.forms.size() == 2);
        assertArrayEquals(new int[] {240, 117}, size(Phone.api.forms.get(0).get("file")));
        assertArrayEquals(new int[] {100, 50}, size(Phone.api.forms.get(1).get("file")));
        // Waits for at least three events before closing the activity.
        phone.waitFor(() -> phone.events().size() >= 3);
        phone.close();
    }

    /**
     * Decodes a Base64 JPEG to read its pixel size.
     */
    private static int[] size(String jpeg) {
        byte[] bytes = android.util.Base64.decode(jpeg, 0);
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new int[] {picture.getWidth(), picture.getHeight()};
    }

    @Test
    public void theCameraPoseBridgeWaitsOnlyWhileLocked() throws Exception {
        CVDirectBridge bridge = CVDirectBridge.getInstance();
        bridge.unlock();
        long start = System.currentTimeMillis();
        // While unlocked, waitUpdate returns long before its 5000 ms limit.
        bridge.waitUpdate(5000);
        assertTrue(System.currentTimeMillis() - start < 1000);

        bridge.lock();
        long[] waited = {0};
        // Blocks on the locked bridge from another thread until onUpdate wakes it.
        Thread renderer = new Thread(() -> {
            long begin = System.currentTimeMillis();
            bridge.waitUpdate(5000);
            waited[0] = System.currentTimeMillis() - begin;
        });
        renderer.start();
        Thread.sleep(100);
        bridge.onUpdate();
        renderer.join();
        bridge.unlock();
        // At least 90 ms allows for timer slack after the 100 ms sleep; under 2000 ms shows
        // onUpdate woke the wait rather than the 5000 ms timeout.
        assertTrue(waited[0] >= 90 && waited[0] < 2000);
    }
}
