/*
 * Drives the app through the click list one text at a time. Each text is looked up among visible
 * TextViews, stepping a viewpager forward when needed, and is then clicked on its nearest
 * clickable ancestor. After each click the main looper is pumped until an activity start is
 * recorded, and that activity becomes the current screen. find and printTexts walk the view tree
 * depth-first and skip hidden subtrees.
 */
package com.pelderix.supercalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start command (README): boots the application and its launcher activity under Robolectric as
 * Android would, against the backend stand-in; clicks the views named in -Dapp.clicks (comma separated texts),
 * following the screens they open; then writes target/screen.png and prints the texts on screen.
 * Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.ensureRunning();
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest declares as launcher, the same one a home-screen tap
        // would open.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = start(launcher);
        // An unset or empty property splits into one empty entry, which the blank check skips, so
        // no clicks happen.
        for (String text : System.getProperty("app.clicks", "").split(",")) {
            if (text.trim().isEmpty()) {
                continue;
            }
            View root = current.getWindow().getDecorView();
            View view = find(root, text.trim());
            // as a person would, swipe a pager on to the page that shows the text
            ViewPager pager = (ViewPager) current.findViewById(R.id.viewpager);
            // Steps one page at a time without animation and settles before each search; it stops
            // once the text appears or after getCount() steps.
            for (int i = 0; view == null && pager != null && i < pager.getAdapter().getCount(); i++) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                settle();
                view = find(root, text.trim());
            }
            if (view == null) {
                System.out.println("no view shows \"" + text.trim() + "\"");
                // A text that cannot be found ends the sequence; the later texts are not tried,
                // but the current screen is still captured.
                break;
            }
            // a tap lands on the nearest clickable view around the text
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            System.out.println("click: " + text.trim());
            view.performClick();
            Intent next = null;
            // Polls up to 300 times with 10 ms sleeps, because a click may start the next activity
            // only after looper work or background answers.
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(current).getNextStartedActivity();
                Thread.sleep(10);
            }
            // An intent without a component is not followed, and the current activity stays.
            if (next != null && next.getComponent() != null) {
                current = start(next);
            }
        }
        settle();
        View root = current.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Without a basedir property, the file goes under the working directory.
        File png = new File(System.getProperty("basedir", "."), "target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + current.getClass().getSimpleName() + " -> " + png);
        printTexts(root);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // Only explicit intents work here: the component class is loaded by name, and setup() runs
        // it through create, start and resume.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("started: " + type.getSimpleName());
        return activity;
    }

    private static void settle() throws Exception {
        // Fifty rounds of idling with 10 ms sleeps give posted work and background threads about
        // half a second.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static View find(View view, String text) {
        // Views that are invisible or gone are skipped along with their children, so text inside a
        // hidden layout is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches by substring, and the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
