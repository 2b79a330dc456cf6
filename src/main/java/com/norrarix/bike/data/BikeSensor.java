/*
 * Maps one tire sensor of a bike to an ORMLite row, and routes each static query helper through
 * BaseModel with BikeSensor.class. Each instance registers a BikeSensorCrudHandler. Both create
 * and createAndNotify stamp the row with the current user's email, so sensors are looked up by
 * email plus airpair. A sensor's audit-log conditions are its airpair and tirePos.
 * canFoboSignalPlus reads a two-digit number out of the firmware version string.
 */
package com.norrarix.bike.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class BikeSensor extends BaseModel<BikeSensor> {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String email = null;

    @DatabaseField
    public String airpair = null;

    @DatabaseField
    public String tireAirpair = null;

    @DatabaseField
    public String macAddr = null;

    @DatabaseField
    public String fwVersion = null;

    @DatabaseField
    public String hwVersion = null;

    @DatabaseField
    public Integer pressure = 0;

    @DatabaseField
    public Integer temprature = 0;

    @DatabaseField
    public Integer btrReadLevel = 0;

    @DatabaseField
    public Long btrReadOn = 0L;

    @DatabaseField
    public Integer tirePos;

    @DatabaseField
    public Integer status;

    @DatabaseField
    public Integer mode;

    @DatabaseField
    public Integer tireId;

    @DatabaseField
    public Long createdOn = 0L;

    /**
     * Fields that identify a sensor when it is tokenized as audit-log conditions; the four sensors
     * of one bike share an airpair and differ only by tirePos.
     */
    private static List<String> jConditionFields = new ArrayList<>();

    static {
        jConditionFields.add("airpair");
        jConditionFields.add("tirePos");
    }

    @Override
    protected List<String> getJConditionFields() {

        return jConditionFields;
    }

    public BikeSensor() {
        // ORMLite builds loaded rows through this no-arg constructor, so sensors read from the
        // database carry the handler too.
        setCrudListener(new BikeSensorCrudHandler());
    }

    public static void createFromHashMap(HashMap<String, String> hashMap, boolean notify)
            throws IllegalAccessException, InstantiationException, SQLException {

        createFromHashMap(BikeSensor.class, hashMap, notify, false);
    }

    public static void deleteByHashMap(HashMap<String, String> hashMap, boolean requireAll, boolean notify) throws SQLException {

        BaseModel.deleteByHashMap(BikeSensor.class, hashMap, requireAll, notify);
    }

    public static void deleteOneBy(String field, Object value, boolean requireAll, boolean notify) throws SQLException {

        BaseModel.deleteOneBy(BikeSensor.class, field, value, false, false);
    }

    public static void deleteBy(String field, Object value)
            throws SQLException {

        BaseModel.deleteBy(BikeSensor.class, field, value, false, false);
    }

    public static void deleteAndNotify(String field, Object value, boolean notify)
            throws SQLException {

        BaseModel.deleteBy(BikeSensor.class, field, value, true, notify);
    }

    public static BikeSensor getOneBy(String field, Object value)
            throws SQLException {

        return BaseModel.getOneBy(BikeSensor.class, field, value);
    }

    public static BikeSensor getOneAndNotify(String field, Object value, boolean notify)
            throws SQLException {

        return BaseModel.getOneAndNotify(BikeSensor.class, field, value, notify);
    }

    public static List<BikeSensor> listAll()
            throws SQLException {

        return BaseModel.listAll(BikeSensor.class);
    }

    public static List<BikeSensor> listBy(String field, Object value)
            throws SQLException {

        return BaseModel.listBy(BikeSensor.class, field, value);
    }

    public static void updateByHashMap(HashMap<String, String> hashMap1, HashMap<String, String> hashMap2,
                                       boolean requireAll, boolean notify)
            throws IllegalAccessException, SQLException {

        BaseModel.updateByHashMap(BikeSensor.class, hashMap1, hashMap2, requireAll, notify);
    }

    /**
     * keysNvalues alternates field names and values, as in the email and airpair lookup in
     * BikeCrudHandler.onDelete.
     */
    public static List<BikeSensor> listBy(boolean useOR_withHashMap, boolean requireAll, Object... keysNvalues) throws SQLException {

        return BaseModel.listBy(BikeSensor.class, useOR_withHashMap, requireAll, keysNvalues);
    }

    public static boolean existsWith(String field, Object value)
            throws SQLException {

        return BaseModel.existsWith(BikeSensor.class, field, value);
    }

    public static BikeSensor getOneBy(boolean useOR_withHashMap, boolean requireAll, Object... keysNvalues) throws SQLException {

        return BaseModel.getOneBy(BikeSensor.class, useOR_withHashMap, requireAll, keysNvalues);
    }

    public static BikeSensor getOneByHashMap(HashMap<String, String> hashMap, boolean requireAll) throws SQLException {

        return BaseModel.getOneByHashMap(BikeSensor.class, hashMap);
    }

    public boolean canFoboSignalPlus() {
        int version = 0;

        if (fwVersion == null) {
            return false;
        }

        // Takes characters 12 and 13 of fwVersion. A string longer than 14 uses substring(12, 14),
        // one of exactly 14 uses substring(12), and one of 13 or fewer gives null. For a
        // 16-character version whose positions 12 and 13 read 07, version becomes 7 and the method
        // returns true.
        String minorVersion = ((fwVersion.length() > 14 ? fwVersion.substring(12, 14) : (fwVersion.length() > 13 ? fwVersion.substring(12) : null)));
        // firmware strings too short to carry a minor version cannot do signal plus
        if (minorVersion == null) {
            return false;
        }
        // Non-digit characters in that slice make parseInt throw NumberFormatException to the
        // caller.
        version = Integer.parseInt(minorVersion);

        // 04 gives false; 05 or higher gives true.
        return version >= 5;
    }

    @Override
    public boolean exists() throws SQLException {

        // Existence is checked by airpair alone, so any sensor of the same bike counts as
        // existing.
        return existsWith("airpair", airpair);
    }

    @Override
    public int create() throws SQLException {
        // Any email the caller set is replaced by the current user's.
        this.email = User.getCurrentUser().email;
        return super.create();
    }

    @Override
    public int createAndNotify(boolean remote) throws SQLException {
        // Same stamping for the notifying create, which BikeCrudHandler uses for the four
        // placeholder sensors.
        this.email = User.getCurrentUser().email;
        return super.createAndNotify(remote);
    }
}
