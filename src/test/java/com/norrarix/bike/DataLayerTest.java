/*
 * Exercises the data layer directly, without screens. It covers sensor rows seeded when a bike is
 * created, entries logged for sync on create and update, recreation of the database at a newer
 * version, entries applied from sync, and the pressure limit levels. Every test runs with the user
 * signed in by setUp. Most checks count AppLog rows by email, action or model.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrarix.bike.data.AppLog;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.DataLog;
import com.norrarix.bike.data.DbHelper;
import com.norrarix.bike.data.Share;
import com.norrarix.bike.data.User;
import com.norrarix.bike.resources.PressureLimits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private User user;

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneReady();
        user = TestSupport.signedIn("anna@example.com");
    }

    @Test
    public void aBikeCreatedHereSeedsItsSensorsByTheTypesPositions() throws Exception {
        // Type 10 is expected to give four sensor rows. Each row is placed in the arrays below at
        // tirePos minus one, so tirePos must run from 1 to 4.
        TestSupport.bike(user, "T10", "Trike", 10);
        List<BikeSensor> sensors = BikeSensor.listBy("airpair", "T10");
        int[] statuses = new int[4];
        int[] tireIds = new int[4];
        for (BikeSensor sensor : sensors) {
            statuses[sensor.tirePos - 1] = sensor.status;
            tireIds[sensor.tirePos - 1] = sensor.tireId;
        }
        // Front right, the spare (14, waiting), no tire, front left.
        assertArrayEquals(new int[]{3, 0, 2, 3}, statuses);
        // Only the spare, at index 1, has tireId 14; the other three rows carry 127.
        assertArrayEquals(new int[]{127, 14, 127, 127}, tireIds);
        // Five logged entries are expected for this user once the bike and its sensors are
        // created.
        assertEquals(5, AppLog.listBy("email", user.email).size());
    }

    @Test
    public void anUpdateLogsOnlyTheChangedFieldsAgainstTheRowsConditions() throws Exception {
        TestSupport.bike(user, "U7", "Road", 2);
        // The update is expected to log an entry with action 2 whose jValues holds only the
        // changed name. Its jConditions identifies the row by airpair and email and leaves out the
        // changed field.
        Bike bike = Bike.getOneAndNotify("airpair", "U7", true);
        bike.name = "Racer";
        bike.updateAndNotify(true);

        AppLog update = AppLog.listBy("action", 2).get(0);
        assertEquals("bike", update.model);
        assertEquals("{\"name\":\"Racer\"}", update.jValues);
        assertTrue(update.jConditions, update.jConditions.contains("\"airpair\":\"U7\"")
                && update.jConditions.contains("\"email\":\"anna@example.com\"") && !update.jConditions.contains("name"));

        // Updating a bike with no changes is expected to add no further action 2 entry.
        Bike unchanged = Bike.getOneAndNotify("airpair", "U7", true);
        unchanged.updateAndNotify(true);
        assertEquals(1, AppLog.listBy("action", 2).size());

        // A new DataLog reading is logged once, under model datalog.
        DataLog reading = new DataLog();
        reading.airpair = "U7";
        reading.createAndNotify(true);
        assertEquals(1, AppLog.listBy("model", "datalog").size());
    }

    @Test
    public void aNewerDatabaseVersionRecreatesTheTables() throws Exception {
        TestSupport.bike(user, "V1", "Road", 2);
        // Opening the database file FBBikeDB.02 at version 3 is expected to recreate the tables,
        // so the bike added above is gone. The helper is closed afterwards to release the
        // database.
        DbHelper upgraded = DbHelper.setupDb(RuntimeEnvironment.getApplication(), "FBBikeDB.02", 3);
        assertEquals(0, upgraded.getDao(Bike.class).countOf());
        upgraded.close();
    }

    @Test
    public void entriesFromSyncAreAppliedWithoutBeingLoggedAgain() throws Exception {
        // A bike as it arrives from sync: every value is a string, and frRec and ownership are
        // expected to be stored as Long 210 and Integer 0.
        HashMap<String, String> values = new HashMap<>();
        values.put("airpair", "S9");
        values.put("email", user.email);
        values.put("name", "Shared");
        values.put("ownership", "0");
        values.put("frRec", "210");
        // The bike is stored from the map; the assertions below expect no sensor rows and no log
        // entries for it.
        Bike.createFromHashMap(values, true);

        Bike arrived = Bike.getOneBy("airpair", "S9");
        assertEquals(Long.valueOf(210), arrived.frRec);
        assertEquals(Integer.valueOf(0), arrived.ownership);
        assertTrue(BikeSensor.listBy("airpair", "S9").isEmpty());
        assertTrue(AppLog.listBy("email", user.email).isEmpty());

        // The owner's removal of the share removes the shared bike here.
        Share share = new Share();
        share.email = user.email;
        share.airpair = "S9";
        share.create();
        HashMap<String, String> conditions = new HashMap<>();
        conditions.put("email", user.email);
        conditions.put("airpair", "S9");
        // Deleting the share through deleteByHashMap with these flags is expected to remove the
        // shared bike as well, still without logging.
        Share.deleteByHashMap(conditions, true, false);
        assertEquals(null, Bike.getOneBy("airpair", "S9"));
        assertTrue(AppLog.listBy("email", user.email).isEmpty());
    }

    @Test
    public void pressureLimitsKeepTheirLevelsApartAndWithinTheSensorsRange() {
        Bike bike = new Bike();
        bike.frRec = 200L;
        bike.frMin = 185L;
        bike.frMax = 250L;
        // With rec 200, min 185 and max 250, the expected result is three pairs: the given 185 and
        // 250, then 170 and 270, then 150 and 290.
        assertArrayEquals(new long[]{185, 250, 170, 270, 150, 290}, PressureLimits.computeLimits(bike, 0));

        // Limits close to the next level push it away by 5 %, up to the sensors' 597 and 599.
        bike.frMin = 150L;
        bike.frMax = 590L;
        // In the expected values the low side steps from 150 to 143 to 136, about 5 % each time,
        // while the high side is held at 597 and 599.
        assertArrayEquals(new long[]{150, 590, 143, 597, 136, 599}, PressureLimits.computeLimits(bike, 0));
    }
}
