/*
 * ORMLite row for one logged reading of a tire: pressure, temperature, battery, type and date,
 * stamped with the current user's email on create. Static helpers delegate to BaseModel with
 * DataLog.class. getAvg runs raw SQL to average the battery column over recent rows of one tire.
 * The row uses the base CrudHandler through an anonymous subclass, so it gets only the generic
 * remote audit logging and none of the preference bookkeeping of the bike and sensor handlers.
 */
package com.norrarix.bike.data;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class DataLog extends BaseModel<DataLog> {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String email = null;

    @DatabaseField
    public String airpair = null;

    @DatabaseField
    public Integer tirePos;

    @DatabaseField
    public Integer tireId;

    @DatabaseField
    public Integer pressure = 0;

    @DatabaseField
    public Integer temprature = 0;

    @DatabaseField
    public Integer battery = 0;

    @DatabaseField
    public Integer type;

    @DatabaseField
    public Long date;

    /**
     * Never filled, so no field is marked as an audit-log condition for DataLog.
     */
    private static List<String> jConditionFields = new ArrayList<>();

    @Override
    protected List<String> getJConditionFields() {

        return jConditionFields;
    }

    public DataLog() {
        // CrudHandler is abstract, so an empty anonymous subclass is needed; it keeps all base
        // behaviour.
        setCrudListener(new CrudHandler() {});
    }

    public static void createFromHashMap(HashMap<String, String> hashMap, boolean notify)
            throws IllegalAccessException, InstantiationException, SQLException {

        createFromHashMap(DataLog.class, hashMap);
    }

    public static void deleteByHashMap(HashMap<String, String> hashMap, boolean requireAll, boolean notify) throws SQLException {

        BaseModel.deleteByHashMap(DataLog.class, hashMap, requireAll, notify);
    }

    public static void deleteOneBy(String field, Object value, boolean requireAll, boolean notify) throws SQLException {

        BaseModel.deleteOneBy(DataLog.class, field, value, false, false);
    }

    public static void deleteBy(String field, Object value)
            throws SQLException {

        BaseModel.deleteBy(DataLog.class, field, value, false, false);
    }

    public static void deleteAndNotify(String field, Object value, boolean notify)
            throws SQLException {

        BaseModel.deleteBy(DataLog.class, field, value, true, notify);
    }

    public static DataLog getOneBy(String field, Object value)
            throws SQLException {

        return BaseModel.getOneBy(DataLog.class, field, value);
    }

    public static DataLog getOneAndNotify(String field, Object value, boolean notify)
            throws SQLException {

        return BaseModel.getOneAndNotify(DataLog.class, field, value, notify);
    }

    public static List<DataLog> listAll()
            throws SQLException {

        return BaseModel.listAll(DataLog.class);
    }

    public static List<DataLog> listBy(String field, Object value)
            throws SQLException {

        return BaseModel.listBy(DataLog.class, field, value);
    }

    public static void updateByHashMap(HashMap<String, String> hashMap1, HashMap<String, String> hashMap2,
                                       boolean requireAll, boolean notify)
            throws IllegalAccessException, SQLException {

        BaseModel.updateByHashMap(DataLog.class, hashMap1, hashMap2, requireAll, notify);
    }

    public static List<DataLog> listBy(boolean useOR_withHashMap, boolean requireAll, Object... keysNvalues) throws SQLException {

        return BaseModel.listBy(DataLog.class, useOR_withHashMap, requireAll, keysNvalues);
    }

    public static boolean existsWith(String field, Object value)
            throws SQLException {

        return BaseModel.existsWith(DataLog.class, field, value);
    }

    public DataLog getOneBy(Object... values) {
        return BaseModel.getOneBy(DataLog.class, values);
    }

    public static DataLog getOneByHashMap(HashMap<String, String> hashMap, boolean requireAll) throws SQLException {

        return BaseModel.getOneByHashMap(DataLog.class, hashMap);
    }

    // average battery level over the last 80 log entries of one tire
    public static int getAvg(String airpair, int tirePos) throws SQLException {
        // The inner select picks up to 80 highest ids that match airpair and tireId, and the outer
        // avg runs over just those rows; fewer matches are averaged as they are.
        StringBuilder query = new StringBuilder();
        query.append("select avg(`battery`) from DataLog where id IN ");
        query.append("(select id from DataLog where airpair = ? AND tireId = ?");
        query.append(" order by id desc limit 80)");
        // Both parameters are bound as strings, with tirePos matched against the tireId column; a
        // null airpair becomes the text null.
        GenericRawResults<String[]> rawResults = getDao(DataLog.class).queryRaw(query.toString(),
                String.valueOf(airpair), String.valueOf(tirePos));
        List<String[]> results = rawResults.getResults();
        // An aggregate query returns one row even with no matches, and its avg is then null.
        String[] resultsString = results.get(0);
        String avg = resultsString[0];
        // With no matching rows the method returns -1 instead of throwing.
        if (avg == null) {
            avg = String.valueOf(-1);
        }

        // The average arrives as text: batteries 80 and 81 give 80.5, which Math.round turns into
        // 81.
        return Math.round(Float.valueOf(avg));
    }

    @Override
    public boolean exists() throws SQLException {

        // Existence is checked by airpair alone, so any log row of the bike counts.
        return existsWith("airpair", airpair);
    }

    @Override
    public int create() throws SQLException {
        // The email always comes from the current user, replacing any caller value.
        this.email = User.getCurrentUser().email;
        return super.create();
    }

    @Override
    public int createAndNotify(boolean remote) throws SQLException {
        this.email = User.getCurrentUser().email;
        return super.createAndNotify(remote);
    }
}
