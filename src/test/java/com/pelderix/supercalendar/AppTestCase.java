/*
 * Base class for the Robolectric tests. Before each test it starts and resets StubServer, nulls
 * the static instance fields of the three singletons and clears MainActivity.isUpdated; after each
 * test it stops the static request queue. The wait helpers pump the main looper in 10 ms steps
 * until a condition holds, so that work posted from other threads gets delivered. loginAndOpenMain
 * goes through the entry screen and hands back a MainActivity controller already set up.
 */
package com.pelderix.supercalendar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.util.NetApi;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Runs each test in a fresh app against the backend stand-in. The app keeps singletons in statics
 * (DBManager, NetApi with its request queue, SysApplication); they are dropped between tests, as a
 * new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshProcess() throws Exception {
        StubServer.ensureRunning();
        StubServer.reset();
        // Each class must declare a static field named exactly instance, or getDeclaredField
        // throws and every test fails during setup.
        for (Class<?> c : new Class<?>[]{DBManager.class, NetApi.class, SysApplication.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // A null receiver is allowed because the field is static.
            f.set(null, null);
        }
        // Reset so that a test waiting for this flag does not see a true left over from an earlier
        // test.
        MainActivity.isUpdated = false;
    }

    @After
    public void stopRequestQueue() {
        // The queue is static, so it is stopped here to keep one test's requests from running into
        // the next.
        DingdingApplication.mQueue.stop();
    }

    /** Lets the main looper run until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 500 rounds of 10 ms, about five seconds plus idle time, before failing; the
        // looper always idles once before the first check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** Waits until the server has recorded more requests to path than before. */
    protected static List<Map<String, String>> waitForRequest(final String path, final int before) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // before is the count the caller saw earlier, so only a newer request ends the
                // wait; the returned list holds every request recorded for the path.
                return StubServer.recorded(path).size() > before;
            }
        });
        return StubServer.recorded(path);
    }

    /** Skips login through the entry page ("跳过此步") and returns the MainActivity it opens. */
    protected static ActivityController<MainActivity> loginAndOpenMain() throws Exception {
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ViewPager pager = (ViewPager) launch.findViewById(R.id.viewpager);
        // Pages to the last entry page before clicking nologinTV, as a user paging through would.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        launch.findViewById(R.id.nologinTV).performClick();
        // The launch screen finishing shows that the skip has gone through; the intent it started
        // is then used to build MainActivity.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return launch.isFinishing();
            }
        });
        Intent next = shadowOf(launch).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Waits until a failed load has hidden the screen's spinner and told the user so. */
    protected static void waitForFailureShown(final Activity screen, final int spinner, final String toast) throws Exception {
        // Both conditions must hold in the same check, so a toast left over from an earlier action
        // is not enough while the spinner still shows.
        waitFor(() -> screen.findViewById(spinner).getVisibility() == View.GONE
                && toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
