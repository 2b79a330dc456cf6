/*
 * ORMLite row linking a user's email to a bike's airpair, with an ownership code that the bike and
 * share handlers both test against 0. Static helpers delegate to BaseModel with Share.class. The
 * no-arg constructor wires ShareCrudHandler, which broadcasts a sync on create and, on delete,
 * removes the current user's bike when its ownership is 0. The audit-log conditions are email,
 * airpair and ownership together.
 */
package com.norrarix.bike.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class Share extends BaseModel<Share> {

    @DatabaseField(generatedId = true)
    public Integer id;

    /**
     * Email and airpair are both NOT NULL columns, so a Share missing either one fails to insert.
     */
    @DatabaseField(canBeNull = false)
    public String email = null;

    @DatabaseField(canBeNull = false)
    public String airpair = null;

    /**
     * Defaults to 0, so a Share built with the two-argument constructor starts with ownership 0.
     */
    @DatabaseField
    public Integer ownership = 0;

    private static List<String> jConditionFields = new ArrayList<>();
    static {
        jConditionFields.add("email");
        jConditionFields.add("airpair");
        jConditionFields.add("ownership");
    }

    @Override
    protected List<String> getJConditionFields() {

        return jConditionFields;
    }

    public Share() {

        // ORMLite builds loaded rows through this constructor, so those rows carry
        // ShareCrudHandler.
        setCrudListener(new ShareCrudHandler());
    }

    /**
     * Calls no setCrudListener; it only takes the bike's airpair and the given email.
     */
    public Share(Bike bike, String email) {
        this.airpair = bike.airpair;
        this.email = email;
    }

    public static void createFromHashMap(HashMap<String, String> hashMap, boolean notify)
            throws IllegalAccessException, InstantiationException, SQLException {

        createFromHashMap(Share.class, hashMap);
    }

    public static void deleteByHashMap(HashMap<String, String> hashMap, boolean requireAll, boolean notify) throws SQLException {

        BaseModel.deleteByHashMap(Share.class, hashMap, requireAll, notify);
    }

    public static void deleteBy(String field, Object value)
            throws SQLException {

        BaseModel.deleteBy(Share.class, field, value, false, false);
    }

    public static void deleteAndNotify(String field, Object value, boolean notify)
            throws SQLException {

        BaseModel.deleteBy(Share.class, field, value, true, notify);
    }

    public static Share getOneBy(String field, Object value)
            throws SQLException {

        return BaseModel.getOneBy(Share.class, field, value);
    }

    public static Share getOneAndNotify(String field, Object value, boolean notify)
            throws SQLException {

        return BaseModel.getOneAndNotify(Share.class, field, value, notify);
    }

    public static List<Share> listAll()
            throws SQLException {

        return BaseModel.listAll(Share.class);
    }

    public static List<Share> listBy(String field, Object value)
            throws SQLException {

        return BaseModel.listBy(Share.class, field, value);
    }

    public static void updateByHashMap(HashMap<String, String> hashMap1, HashMap<String, String> hashMap2,
                                       boolean requireAll, boolean notify)
            throws IllegalAccessException, SQLException {

        BaseModel.updateByHashMap(Share.class, hashMap1, hashMap2, requireAll, notify);
    }

    public static Share getOneBy(boolean useOR_withHashMap, boolean requireAll, Object... keysNvalues) throws SQLException {

        return BaseModel.getOneBy(Share.class, useOR_withHashMap, requireAll, keysNvalues);
    }

    public static Share getOneByHashMap(HashMap<String, String> hashMap, boolean requireAll) throws SQLException {

        return BaseModel.getOneByHashMap(Share.class, hashMap);
    }

    public static boolean existsWith(String field, Object value)
            throws SQLException {

        return BaseModel.existsWith(Share.class, field, value);
    }

    @Override
    public boolean exists() throws SQLException {

        // A share exists when a row matches both email and airpair, whatever its ownership.
        return BaseModel.getOneBy(Share.class, "email", email, "airpair", airpair) != null;
    }
}
