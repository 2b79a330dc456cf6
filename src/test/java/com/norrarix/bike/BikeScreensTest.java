/*
 * Drives the bike screens under Robolectric the way a signed-in user would. It covers adding a
 * bike from the main list's chooser and editing it, a save that fails, managing shares, removing a
 * bike, and choosing a cropped photo. Each test starts from TestSupport.phoneReady and the user
 * signed in by setUp, then checks both what the screens show and the rows left in the database.
 * The helpers dialog and press read the latest dialog and tap its buttons, and pickFront builds on
 * them to set a pressure through the picker dialog. Screens started by an activity are reached
 * through TestSupport.next.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;
import com.norrarix.bike.activities.BikeSettings;
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.activities.SensorsActivity;
import com.norrarix.bike.activities.ShareList;
import com.norrarix.bike.data.AppLog;
import com.norrarix.bike.data.BaseModel;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.Share;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.DeviceInfo;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BikeScreensTest {
    /**
     * The account signed in by setUp; its email is used to check which bikes were stored for it.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneReady();
        user = TestSupport.signedIn("anna@example.com");
    }

    /**
     * Calls TestSupport.waitFor with a condition that is already true, then returns the most
     * recently shown dialog. The cast throws ClassCastException if the latest dialog is not an
     * AlertDialog, and a null result fails at the caller's first use.
     */
    private static AlertDialog dialog() throws InterruptedException {
        TestSupport.waitFor(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps one of the dialog's buttons, such as AlertDialog.BUTTON_POSITIVE, then calls waitFor
     * again so the assertions that follow read the state after the click.
     */
    private static void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    /** Sets the front tire's recommended pressure in the picker, as a user turns it. */
    private static void pickFront(BikeSettings settings, int recIndex) throws InterruptedException {
        // The picker opens from the pressure box with id pressureBoxRR. The tests expect index 39
        // to show 230 and index 40 to save 235, so one index step is 5.
        settings.findViewById(R.id.pressureBoxRR).performClick();
        AlertDialog picker = dialog();
        ((NumberPicker) picker.findViewById(R.id.npRec)).setValue(recIndex);
        press(picker, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void addABikeThroughTheChooserThenEditIt() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_addCar);
        AlertDialog chooser = dialog();
        // Picks the chooser's second row, position 1; the form it opens is expected to carry the
        // extra type with value 2.
        chooser.getListView().performItemClick(null, 1, 1);
        BikeSettings settings = TestSupport.next(main);
        assertEquals(2, settings.getIntent().getIntExtra("type", 0));

        // Saving with no name shows msg_bikeEmptyName in a dialog and stores no bike for the user.
        shadowOf(settings).clickMenuItem(R.id.tag_save);
        assertEquals(settings.getString(R.string.msg_bikeEmptyName),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(Bike.listBy("email", user.email).isEmpty());

        ((EditText) settings.findViewById(R.id.bikeName)).setText("Road");
        // Index 39 is expected to show 230 in pressureRecRR and to be stored as rrRec.
        pickFront(settings, 39);
        assertEquals("230", ((TextView) settings.findViewById(R.id.pressureRecRR)).getText().toString());
        shadowOf(settings).clickMenuItem(R.id.tag_save);

        Bike bike = Bike.getOneBy("name", "Road");
        assertEquals(Long.valueOf(230), bike.rrRec);
        // A new bike is expected to come with four sensor rows under its airpair and one logged
        // entry with model bike.
        assertEquals(4, BikeSensor.listBy("airpair", bike.airpair).size());
        assertEquals(1, AppLog.listBy("model", "bike").size());
        // After a successful save the form starts SensorsActivity, which shows the new bike's
        // name.
        SensorsActivity sensors = TestSupport.next(settings);
        assertEquals("Road", ((TextView) sensors.findViewById(R.id.bike_name)).getText().toString());

        shadowOf(sensors).clickMenuItem(R.id.sensors_edit);
        BikeSettings edit = TestSupport.next(sensors);
        ((EditText) edit.findViewById(R.id.bikeName)).setText("Racer");
        pickFront(edit, 40);
        shadowOf(edit).clickMenuItem(R.id.tag_save);
        // Saving an existing bike shows a confirmation dialog; the change is written only after
        // its positive button is tapped.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // The bike is looked up again by airpair because its name has changed; the edit adds a
        // second log entry with model bike.
        bike = Bike.getOneBy("airpair", bike.airpair);
        assertEquals("Racer", bike.name);
        assertEquals(Long.valueOf(235), bike.rrRec);
        assertEquals(2, AppLog.listBy("model", "bike").size());
    }

    @Test
    public void aFormOpenedWithoutExtrasStaysOpenWhenTheSaveFails() throws Exception {
        // Built without any intent extras, so the form has no airpair to load.
        BikeSettings settings = Robolectric.buildActivity(BikeSettings.class).setup().get();
        ((EditText) settings.findViewById(R.id.bikeName)).setText("Road");
        // The database refuses the bike: the save fails, now and on the second tap.
        TableUtils.dropTable(BaseModel.getDao(Bike.class).getConnectionSource(), Bike.class, false);
        // Tapping save twice checks that a failed save leaves the form usable: it does not finish
        // and starts no other activity, even on the second attempt.
        shadowOf(settings).clickMenuItem(R.id.tag_save);
        shadowOf(settings).clickMenuItem(R.id.tag_save);
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void sharesAreAddedRefusedAndRemoved() throws Exception {
        // TestSupport.bike gives the user a bike with airpair S1, name Road and type 2 to share.
        TestSupport.bike(user, "S1", "Road", 2);
        ShareList shares = Robolectric.buildActivity(ShareList.class,
                new Intent().putExtra("airpair", "S1")).setup().get();
        // Five attempts are made: a new address, an invalid one, the user's own, a second new one,
        // and a repeat of the first. Only the two distinct new addresses are expected in the list.
        for (String email : new String[]{"bob@example.com", "not-an-email", "anna@example.com", "carl@example.com",
                "bob@example.com"}) {
            shadowOf(shares).clickMenuItem(R.id.addShare);
            AlertDialog dialog = dialog();
            // The address goes into the first EditText that TestSupport.firstEdit finds in the
            // dialog's view tree.
            TestSupport.firstEdit(dialog.getWindow().getDecorView()).setText(email);
            press(dialog, AlertDialog.BUTTON_POSITIVE);
        }
        ListView list = shares.findViewById(R.id.shareList);
        assertEquals(2, list.getAdapter().getCount());

        shares.onContextItemSelected(TestSupport.contextItem(R.id.unshare, null, 0));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("carl@example.com", Share.listBy("airpair", "S1").get(0).email);
    }

    @Test
    public void removingABikeAsksFirstAndIsRefusedWhileItsSensorsAreInUse() throws Exception {
        TestSupport.bike(user, "R1", "Road", 2);
        // The bike's sensor at tirePos 2. Status 1 is expected to block removal and status 3 to
        // allow it.
        BikeSensor front = BikeSensor.getOneBy(false, true, "airpair", "R1", "tirePos", 2);
        front.status = 1;
        front.update();
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // The first attempt is refused with msg_release instead of a confirmation.
        main.onContextItemSelected(TestSupport.contextItem(R.id.deleteSharedIncar, null, 0));
        assertEquals(main.getString(R.string.msg_release),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        front.status = 3;
        front.update();
        main.onContextItemSelected(TestSupport.contextItem(R.id.deleteSharedIncar, null, 0));
        // With the sensor at status 3 the confirmation appears, and its positive button deletes
        // the bike together with all of its sensor rows.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(Bike.getOneBy("airpair", "R1"));
        assertTrue(BikeSensor.listBy("airpair", "R1").isEmpty());
    }

    /**
     * Native graphics mode gives bitmaps real pixel data, which compress, decodeFile and getPixel
     * below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPhotoIsCroppedSavedAndShown() throws Exception {
        TestSupport.bike(user, "P2", "Road", 2);
        BikeSettings settings = Robolectric.buildActivity(BikeSettings.class,
                new Intent().putExtra("airpair", "P2")).setup().get();
        // Tapping the photo starts a picker for a result; its intent is kept so the result can be
        // delivered back to it.
        settings.findViewById(R.id.tagPhoto).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;

        // The gallery answers with a blue 400x300 picture.
        File picked = new File(settings.getCacheDir(), "picked.png");
        // The source is 400 by 300, so the 200 by 200 result below must come from the crop request
        // the form sends, not from the shape of the source.
        Bitmap blue = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivering the chosen file's Uri makes the form start the cropper, whose intent is taken
        // next.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Robolectric does not run started activities, so the cropper is built from that intent
        // and its result is read directly.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        Bitmap square = BitmapFactory.decodeFile(CropImage.getActivityResult(cropped).getUri().getPath());
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        // The cropper's result code and intent are handed back to the form. The form is expected
        // to save the image at DeviceInfo.getExternalFile for the bike's airpair and to show it.
        shadowOf(settings).receiveResult(crop, shadowOf(cropper).getResultCode(), cropped);

        Bitmap saved = BitmapFactory.decodeFile(DeviceInfo.getExternalFile("P2").getAbsolutePath());
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // The centre pixel of the 200 by 200 image must still be blue, and the drawable shown in
        // tagPhoto must have the saved width.
        assertEquals(Color.BLUE, saved.getPixel(100, 100));
        assertEquals(saved.getWidth(), ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.tagPhoto))
                .getDrawable()).getBitmap().getWidth());
    }
}
