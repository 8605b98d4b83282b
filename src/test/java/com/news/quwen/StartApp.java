package com.news.quwen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.BrowserSteps;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServers;
import stub.Waits;

/**
 * The start command of the README, not a test: mvn test -Dtest=StartApp. It starts the app from
 * its launcher as Android would, with the stand-in servers running, follows the screens it opens,
 * prints the texts of each window and writes a picture of it to target/start-N.png. At the first
 * start the consent screen comes first; the user's Accept leads on to the browser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers.start();
        BrowserSteps.allowPermissions();
        Activity screen = BrowserSteps.follow(BrowserSteps.launch());
        show(screen, 1);
        if (screen instanceof ProtocolActivity) {
            screen.findViewById(R.id.bt_accept).performClick();
            screen = BrowserSteps.follow(BrowserSteps.follow(screen));
            show(screen, 2);
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        // 25 rounds of 200 ms of looper clock and 200 ms of real sleep give each about five
        // seconds before the window is read.
        for (int i = 0; i < 25; i++) {
            // lets the pages load from the stand-in servers
            Waits.idle(200);
            Thread.sleep(200);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; with the qualifiers above, a
        // full-screen window is 720x1280 pixels, that is 360x640dp at the 2x of xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/start-" + n + ".png");
    }

    /**
     * Walks depth-first in child order; isShown is false when the view or any ancestor is hidden,
     * so a hidden branch is skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
