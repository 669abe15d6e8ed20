/*
 * Tests the update tab of settings and the update dialog against StandInServer. The app's own
 * version code, either set through Robolectric's package manager shadow or left at the manifest's,
 * is compared with the latest version the server reports. An up-to-date install only shows a
 * message. An older one shows the change log, downloads in steps released by
 * Device.serveDownloads, reports progress and then starts the package installer on a content URI.
 * A download of a missing file shows a failure toast each time and keeps the retry button.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.navigation.Navigation;

import com.google.gson.Gson;
import com.tv.rophimm.Device;
import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.model.LatestVersionResponse;
import com.tv.rophimm.view.activity.MainActivity;
import com.tv.rophimm.view.dialog.UpdateDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateFragmentTest {

    @Before
    public void standIn() {
        StandInServer.start();
        StandInServer.reset();
    }

    /**
     * Opens settings, switches to the update tab and presses the check button; the callers wait
     * for the answer themselves.
     */
    private static MainActivity openUpdateTab() {
        MainActivity activity = Screens.launch().get();
        Navigation.findNavController(activity, R.id.main_content).navigate(R.id.goToSettings);
        Screens.idle();
        Screens.click("Cập nhật");
        Screens.click("Kiểm tra cập nhật");
        return activity;
    }

    @Test
    public void theLatestVersionCodeIsUpToDate() {
        Application app = RuntimeEnvironment.getApplication();
        // With version code 2 the app gets the up-to-date message, and with the manifest's 1 it
        // gets an offer. So the server's latest is above 1 and not above 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);

        openUpdateTab();

        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Bạn đang dùng phiên bản mới nhất")));
        assertFalse(Screens.shows("Cập nhật ngay"));
    }

    @Test
    public void anOldVersionDownloadsTheUpdateAndOpensTheInstaller() {
        Device.installPackageInstaller();
        openUpdateTab(); // the manifest's versionCode 1

        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Đã có phiên bản mới")));
        assertTrue(Screens.shows("Sửa lỗi phát video"));
        // The tab's button opens a dialog whose button has the same label, and only the second
        // click starts the download.
        Screens.click("Cập nhật ngay");
        Screens.click("Cập nhật ngay"); // the dialog's

        // The download is served in two steps. After the first, the label must show 1 to 99
        // percent (the pattern excludes 0 and 100), so progress is reported while the file is
        // still partial. The second step finishes it, and a second of looper time lets the
        // completion run.
        Device.serveDownloads();
        Screens.idle();
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.texts().stream().anyMatch(t -> t.matches("Đang tải\\.\\.\\. [1-9]\\d?%"))));
        Device.serveDownloads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The installer intent is started from the application context. It carries the
        // package-archive type on a content URI, and read permission is granted so the installer
        // may open the file.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.tv.rophimm.provider/updates/rophim_update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFailedDownloadSaysSo() {
        MainActivity activity = Screens.launch().get();
        // The dialog is shown directly with a response parsed from JSON. Its link points at
        // missing.bin under the URL in the rophimm.mediaUrl system property.
        LatestVersionResponse missing = new Gson().fromJson("{\"change_log\":\"x\",\"link_download\":\""
                + System.getProperty("rophimm.mediaUrl") + "/media/update/missing.bin\"}", LatestVersionResponse.class);
        UpdateDialogFragment.newInstance(missing).show(activity.getSupportFragmentManager(), "update_dialog");
        Screens.idle();
        Screens.click("Cập nhật ngay");

        Device.serveDownloads();
        Screens.idle();

        // A failed download shows the toast and puts the button back so it can be retried.
        assertEquals("Tải thất bại, vui lòng thử lại", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.shows("Cập nhật ngay"));

        Screens.click("Cập nhật ngay");                                            // a second try says so once
        Device.serveDownloads();
        Screens.idle();
        // After the retry also fails, exactly two toasts have been shown, one per failure, so the
        // first failure is not reported again.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
