/*
 * Runs the app's cloud sync against a local BackendServer that each test starts fresh and tearDown
 * stops. The tests check that a shared bike reaches the other user with its sensors and picture,
 * and that removing it there removes the share at the owner. They also check that an uploaded
 * picture can be downloaded again, and that a failed sync keeps the pending log while an
 * unauthorised one leads to Login. Users sign in through the Login screen so they hold the
 * server's token, and sync drives a pull-to-refresh on Main.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;

import com.norrarix.bike.activities.Login;
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.data.AppLog;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.Share;
import com.norrarix.bike.data.User;
import com.norrarix.bike.internet.CloudSyncTask;
import com.norrarix.bike.internet.FileUploadTask;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Resource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Reassigned when a test restarts the server, so tearDown stops whichever instance is current.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneReady();
        backend = TestSupport.backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void sync() throws Exception {
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        SwipeRefreshLayout spinner = screen.get().findViewById(R.id.refreshLayout);
        // The spinner is switched on by hand, as a swipe would, because the wait below ends when
        // the refresh turns it off; left off, the wait would end at once.
        spinner.setRefreshing(true);
        screen.get().onRefresh();
        TestSupport.waitFor(() -> !spinner.isRefreshing());
        assertFalse(spinner.isRefreshing());
        // The screen is paused and stopped after each sync before the test opens another Main.
        screen.pause().stop();
    }

    @Test
    public void aSharedBikeArrivesAtTheOtherUser() throws Exception {
        User owner = TestSupport.signInAt("anna@example.com", "secret1");
        Bike bike = new Bike();
        bike.airpair = "Q7";
        bike.name = "Road";
        bike.picName = "Q7";
        bike.email = owner.email;
        bike.createAndNotify(true);
        File picture = DeviceInfo.getExternalFile("Q7");
        Files.write(picture.toPath(), new byte[]{7});
        new FileUploadTask(RuntimeEnvironment.getApplication(), "Q7").request();
        // The local file is deleted after the upload, so its reappearance later shows it was
        // downloaded for the other user.
        picture.delete();
        Share share = new Share();
        share.email = "bob@example.com";
        share.airpair = "Q7";
        share.createAndNotify(true);
        // A share for another user, removed before bob syncs: its removal reaches only carl and the owner.
        Share removed = new Share();
        removed.email = "carl@example.com";
        removed.airpair = "Q7";
        removed.createAndNotify(true);
        Share.deleteByHashMap(new HashMap<>(Map.of("email", removed.email, "airpair", "Q7")), true, true);
        sync();
        // An empty log for the owner shows every local change was accepted by the server.
        assertTrue(AppLog.listBy("email", owner.email).isEmpty());

        // The owner is deactivated before the second sign-in, so only the new user is active for
        // the next sync.
        owner.deactivate();
        User other = TestSupport.signInAt("bob@example.com", "secret2");
        sync();

        Bike shared = Bike.getOneBy(false, true, "airpair", "Q7", "email", other.email);
        assertEquals("Road", shared.name);
        // The synced copy has ownership 0 at the receiving user, while the owner's bike is checked
        // for 1 below.
        assertEquals(Integer.valueOf(0), shared.ownership);
        // Four sensor rows arrive with the bike though this test creates none itself.
        assertEquals(4, BikeSensor.listBy(false, true, "airpair", "Q7", "email", other.email).size());
        assertTrue(Application.getAppPreferences().getBoolean("Q7INSTALLED", false));
        // The picture download finishes after the sync returns, so the test waits for the file.
        TestSupport.waitFor(picture::exists);
        assertTrue(picture.exists());

        // Removing the shared bike at the other user removes the share at the owner too.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The row is null and position 0, so the first listed bike is removed as a shared one.
        main.removeBike(TestSupport.contextItem(R.id.deleteSharedIncar, null, 0));
        sync();
        other.deactivate();
        TestSupport.signInAt("anna@example.com", "secret1");
        // The owner must sync after the other user's removal was sent for the share's removal to
        // reach this phone.
        sync();
        assertTrue(Share.listBy("airpair", "Q7").isEmpty());
        assertEquals(Integer.valueOf(1), Bike.getOneBy("airpair", "Q7").ownership);
    }

    @Test
    public void thePictureUploadReachesTheServer() throws Exception {
        User owner = TestSupport.signInAt("anna@example.com", "secret1");
        byte[] picture = {1, 2, 3, 4, 5};
        Files.write(DeviceInfo.getExternalFile("P1").toPath(), picture);
        FileUploadTask task = new FileUploadTask(RuntimeEnvironment.getApplication(), "P1");
        task.execute();
        // execute runs the upload in the background, so the test waits for the task to finish
        // before downloading.
        TestSupport.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);

        // Reads the file back by name with the owner's token and expects the same five bytes.
        try (InputStream in = new URL(Resource.ApiEndpoint.FileDownload + "?token=" + owner.token + "&name=P1").openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }

    @Test
    public void aFailedSyncKeepsTheEntriesAndAnUnauthorisedOneAsksToSignIn() throws Exception {
        User owner = TestSupport.signInAt("anna@example.com", "secret1");
        TestSupport.bike(owner, "Q8", "Road", 2);
        backend.stop();
        // With the server stopped the sync fails, and the pending entries stay in AppLog: one for
        // the bike and four for its sensors.
        sync();
        assertEquals(1, AppLog.listBy("model", "bike").size());
        assertEquals(4, AppLog.listBy("model", "bikesensor").size());

        // A new server holds none of the earlier sign-in, so the next sync is unauthorised.
        backend = TestSupport.backend();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        CloudSyncTask.run();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(main::isFinishing);
        assertTrue(TestSupport.next(main) instanceof Login);
    }
}
