/*
 * Stores a user's bike: its name, type, picture, ownership and the pressure limits of each tire
 * position. Every Bike gets a BikeCrudHandler in its constructor, so the notifying writes work on
 * any instance. airpair together with email identifies a row in the sync log. The static methods
 * only fix the model class for BaseModel's generic finders and writers.
 */
package com.norrarix.bike.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A bike of a user, keyed for sync by airpair and email. Its four tire positions carry the
 * recommended, minimum and maximum pressure in stored form (0 = fr, 1 = rr, 2 = rl, 3 = fl).
 */
@DatabaseTable
public class Bike extends BaseModel<Bike> {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String airpair = null;

    @DatabaseField
    public String name = null;

    @DatabaseField
    public String email = null;

    /**
     * Starts at 1; screens read tire labels under "tirePosLabel" followed by this number.
     */
    @DatabaseField
    public Integer type = 1;

    @DatabaseField
    public String picName = null;

    @DatabaseField
    public String createdOn = null;

    /**
     * 1 for the user's own bike, 0 for a bike shared with the user.
     */
    @DatabaseField
    public Integer ownership = 1;

    /**
     * Because these columns are Long, toFieldValue parses their text with Long.valueOf.
     */
    @DatabaseField
    public Long frRec = 0L, frMin = 0L, frMax = 0L;

    @DatabaseField
    public Long rrRec = 0L, rrMin = 0L, rrMax = 0L;

    @DatabaseField
    public Long rlRec = 0L, rlMin = 0L, rlMax = 0L;

    @DatabaseField
    public Long flRec = 0L, flMin = 0L, flMax = 0L;

    private static List<String> jConditionFields = new ArrayList<>();

    static {
        // tokenize puts these two fields into an AppLog entry's conditions for a Bike.
        jConditionFields.add("airpair");
        jConditionFields.add("email");
    }

    @Override
    protected List<String> getJConditionFields() {
        return jConditionFields;
    }

    public Bike() {
        // ORMLite builds the rows it reads through this constructor, so bikes that are read have a
        // handler too.
        setCrudListener(new BikeCrudHandler());
    }

    public static void createFromHashMap(HashMap<String, String> hashMap, boolean notify)
            throws IllegalAccessException, InstantiationException, SQLException {
        // remote is always false here, so a create from a map is not logged for sync, even with
        // notify.
        createFromHashMap(Bike.class, hashMap, notify, false);
    }

    public static void updateByHashMap(HashMap<String, String> hashMap1, HashMap<String, String> hashMap2,
                                       boolean requireAll, boolean notify)
            throws IllegalAccessException, SQLException {
        BaseModel.updateByHashMap(Bike.class, hashMap1, hashMap2, requireAll, notify);
    }

    public static void deleteByHashMap(HashMap<String, String> hashMap, boolean requireAll, boolean notify) throws SQLException {
        BaseModel.deleteByHashMap(Bike.class, hashMap, requireAll, notify);
    }

    public static void deleteAndNotify(String field, Object value, boolean notify) throws SQLException {
        // The handler is always told, and the notify argument is passed on as remote, so it
        // decides whether each delete is logged.
        BaseModel.deleteBy(Bike.class, field, value, true, notify);
    }

    public static Bike getOneBy(String field, Object value) throws SQLException {
        return BaseModel.getOneBy(Bike.class, field, value);
    }

    public static Bike getOneBy(boolean useOR_withHashMap, boolean requireAll, Object... keysNvalues) throws SQLException {
        return BaseModel.getOneBy(Bike.class, useOR_withHashMap, requireAll, keysNvalues);
    }

    public static Bike getOneAndNotify(String field, Object value, boolean notify) throws SQLException {
        return BaseModel.getOneAndNotify(Bike.class, field, value, notify);
    }

    public static List<Bike> listBy(String field, Object value) throws SQLException {
        return BaseModel.listBy(Bike.class, field, value);
    }

    public static List<Bike> listBy(String field1, Object value1, String field2, Object value2) throws SQLException {
        // Both field pairs must match.
        return BaseModel.listBy(Bike.class, false, true, field1, value1, field2, value2);
    }
}
