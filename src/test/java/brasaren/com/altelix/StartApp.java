/*
 * Launches the app under Robolectric and prints what a user would see: the splash, three overlays
 * and their texts, both before and after the page reports onWebGLReady, along with the web API
 * requests and the scripts sent to the page. It ends by drawing the window into a PNG under
 * target.
 */
package brasaren.com.altelix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;

/** Starts the app as a user would: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Without real draw traversals Robolectric skips the views' drawing, so the saved picture
        // would hold no content.
        ShadowView.setUseRealDrawTraversals(true);
        Phone phone = Phone.launch();
        System.out.println("Page loaded: " + phone.pageUrl());
        print(phone);

        phone.waitFor(() -> phone.view(R.id.marker_loading_view).getVisibility() == View.GONE);
        System.out.println("Trigger images loaded; the web API saw " + Phone.api.requests);

        System.out.println("The page posts onWebGLReady; the app replies " + phone.post("{\"eventName\":\"onWebGLReady\",\"data\":{}}"));
        Phone.idle(1500);
        print(phone);
        for (String script : Phone.scripts()) {
            System.out.println("Sent to the page: " + script);
        }

        View window = phone.activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved a picture of the window: target/start.png");
    }

    private static void print(Phone phone) {
        System.out.println("Splash: " + (phone.view(R.id.splashVideo) != null ? "showing, version "
                + ((TextView) phone.view(R.id.splashText)).getText() : "gone"));
        for (int id : new int[] {R.id.loading_view, R.id.marker_loading_view, R.id.error_view}) {
            View view = phone.view(id);
            // Of the three overlays, the one that is not a TextView takes its text from the error
            // title and error content views.
            String text = view instanceof TextView ? ((TextView) view).getText().toString()
                    : ((TextView) phone.view(R.id.error_title)).getText() + " " + ((TextView) phone.view(R.id.error_content)).getText();
            System.out.println("Overlay " + view.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE && view.getAlpha() > 0 ? "shown" : "hidden") + " \"" + text + "\"");
        }
    }
}
