package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.pelderix.supercalendar.entity.Constants;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class UpdateTest extends AppTestCase {

    private static int laterButton(AlertDialog dialog) {
        return dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility();
    }

    @Test
    public void newerVersionDownloadsButDropsPackageNotSignedLikeTheApp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        new File(Constants.APP_DIRNAME).getParentFile().mkdirs();
        loginAndOpenMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, laterButton(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("下载异常"));
        assertEquals(1, StubServer.recorded("/download/supercalendar.apk").size());
        assertEquals("100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progress)).getText().toString());
        assertFalse(new File(Constants.APP_DIRNAME, "dingding.apk").exists());
    }

    @Test
    public void onlyNewerVersionAsksAndForcedUpdateHasNoLater() throws Exception {
        loginAndOpenMain();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StubServer.setVersion("1.1", "2", "1.0.2");
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, laterButton(forced));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("没有找到SD卡，无法下载"));
        StubServer.setVersion("1.0", "1", "");
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
