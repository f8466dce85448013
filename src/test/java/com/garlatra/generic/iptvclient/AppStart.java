package com.garlatra.generic.iptvclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in Robolectric, its host here; not a test, so `mvn test` leaves it out (README:
 * `mvn -B test -Dtest=AppStart`). Like a device, it creates the Application from the manifest,
 * starts the launcher SplashActivity, then each activity that the app starts in turn. Each screen
 * is saved as target/screens/NN-Name.png and its visible texts printed. It ends once MainActivity
 * shows the channel list or the login screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestIPTVPlayer.class, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int mScreens = 0;

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(activity);
        long deadline = System.currentTimeMillis() + 60000;
        while (!(activity instanceof LoginActivity)
                && !(activity instanceof MainActivity && ((ListView) activity.findViewById(R.id.channels)).getCount() > 0)) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the app showed no channels in time");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // Robolectric hands the started intents back newest first.
            LinkedList<Intent> started = new LinkedList<>();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) started.addFirst(next);
            for (Intent intent : started) {
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                show(activity);
            }
        }
    }

    private void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        TestIPTVPlayer.drawFrames(root, 60);
        String name = String.format("%02d-%s", ++mScreens, activity.getClass().getSimpleName());
        System.out.println("== Screen " + name + " (" + activity.getTitle() + ")");
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
