/*
 * Gives every model its storage and sync bookkeeping. Subclasses declare ORMLite fields and their
 * condition fields. The static finders turn alternating name and value arguments into one ORMLite
 * query, converting text to each column's type, and the writers create, change or remove rows from
 * such text maps. The notifying forms work with the model's CrudHandler: a row read with notify is
 * handed to onRead, and the write then calls onCreate, onUpdate or onDelete. Change tracking
 * compares a reflective snapshot of the column fields with their current values. setupDb must run
 * before any DAO is used.
 */
package com.norrarix.bike.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table row stored through ORMLite. The *AndNotify forms tell the model's CrudHandler, which
 * logs the change in AppLog when it is remote (made on this device, to be synced).
 */
public abstract class BaseModel<T extends BaseModel<T>> {

    /**
     * Shared by all models and set by setupDb; before that, getDao dereferences a null helper and
     * throws.
     */
    private static DbHelper dbHelper;
    private static Context dbContext;

    /**
     * Each notifying method calls this handler without a null check, so a model without one can
     * only use the plain forms.
     */
    CrudHandler crudListener;

    /**
     * Field values as they were when the row was read with notify, for change tracking.
     */
    private Map<String, Object> snapshot;

    /**
     * Names the fields that identify a row for sync; tokenize with forJConditions keeps only
     * these.
     */
    protected abstract List<String> getJConditionFields();

    public static void setModel(Class<?> clazz) {
        DbHelper.register(clazz);
    }

    /**
     * Opens the database once for the application.
     */
    public static void setupDb(Context context, String dbName, int dbVersion) {
        // Comparing application contexts means another context of the same application reuses the
        // open helper. Only a different application context opens it again.
        if (dbHelper == null || dbContext != context.getApplicationContext()) {
            dbContext = context.getApplicationContext();
            dbHelper = DbHelper.setupDb(dbContext, dbName, dbVersion);
        }
    }

    public static <M> Dao<M, Integer> getDao(Class<M> clazz) throws SQLException {
        return dbHelper.getDao(clazz);
    }

    public void setCrudListener(CrudHandler crudListener) {
        this.crudListener = crudListener;
    }

    @SuppressWarnings("unchecked")
    private Dao<T, Integer> dao() throws SQLException {
        // The runtime class is the concrete model, so each instance reaches its own table's DAO.
        return getDao((Class<T>) getClass());
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    // ---- instance writes

    public int create() throws SQLException {
        return dao().create(self());
    }

    public int save() throws SQLException {
        // createOrUpdate inserts when the id is not yet stored and updates otherwise; the result
        // is the number of rows changed.
        return dao().createOrUpdate(self()).getNumLinesChanged();
    }

    public int update() throws SQLException {
        return dao().update(self());
    }

    public int delete() throws SQLException {
        return dao().delete(self());
    }

    /**
     * Each model declares its own generated id, so that only the models count as tables.
     */
    private boolean stored() throws SQLException {
        Integer id = dao().extractId(self());
        return id != null && dao().idExists(id);
    }

    public boolean exists() throws SQLException {
        return stored();
    }

    public int createAndNotify(boolean remote) throws SQLException {
        // The handler hears of the create only after the insert succeeds; a failing insert throws
        // before the handler is called.
        int rows = create();
        crudListener.onCreate(this, remote);
        return rows;
    }

    /**
     * A row that was not read with notify first gets its log entry from the row as it is now.
     */
    public int updateAndNotify(boolean remote) throws SQLException {
        if (crudListener.appLog == null) {
            crudListener.onRead(this, remote);
        }
        // ORMLite's update writes every column of this object, not only the changed ones.
        int rows = update();
        crudListener.onUpdate(this, remote);
        return rows;
    }

    public int saveAndNotify(boolean remote) throws SQLException {
        // A new object with a null or unstored id is created; a row that is already stored is
        // updated.
        return stored() ? updateAndNotify(remote) : createAndNotify(remote);
    }

    public int deleteAndNotify(boolean remote) throws SQLException {
        // As with the other writes, the row is already gone when the handler is told.
        int rows = delete();
        crudListener.onDelete(this, remote);
        return rows;
    }

    // ---- change tracking

    private static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks up from the model's class so that inherited column fields count too. It skips
        // every field named id, so ids never appear in snapshots, comparisons or JSON.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(DatabaseField.class) && !field.getName().equals("id")) {
                    // Lets values and setValues read and write private column fields as well.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private Map<String, Object> values() {
        Map<String, Object> values = new HashMap<>();
        try {
            for (Field field : columns(getClass())) {
                // A HashMap keeps null values, so a null field is compared as null rather than as
                // missing.
                values.put(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            // The checked exception is rethrown unchecked, so callers of values need not declare
            // it.
            throw new IllegalStateException(e);
        }
        return values;
    }

    public void cloneModel() {
        // Stores the values in a new map, so assigning fields afterwards leaves the snapshot as it
        // was.
        snapshot = values();
    }

    public boolean hasChangedFields() {
        // Without a snapshot nothing counts as changed. Otherwise, any field whose value no longer
        // equals the stored one makes this true.
        return snapshot != null && !snapshot.equals(values());
    }

    /**
     * A model of the same class holding only the fields changed since cloneModel; the others are
     * null.
     */
    public BaseModel<T> getChangedFields() throws IllegalAccessException, InstantiationException {
        // Needs a public no-argument constructor; for models that set a handler there, the copy
        // gets its own handler.
        BaseModel<T> changed = getClass().newInstance();
        Map<String, Object> now = values();
        for (Field field : columns(getClass())) {
            Object value = now.get(field.getName());
            Object before = snapshot == null ? null : snapshot.get(field.getName());
            // Without a snapshot every field counts as changed and is copied. Example: if name
            // changed from "A" to "B" and type stayed 1, the copy holds name "B" and type null.
            boolean same = snapshot != null && (value == null ? before == null : value.equals(before));
            field.set(changed, same ? null : value);
        }
        return changed;
    }

    /**
     * The fields as a JSON object of strings: the condition fields or all of them, without the
     * null ones when asked; "{}" when returnEmpty.
     */
    public String tokenize(boolean returnEmpty, boolean nullFieldsNotIncluded, boolean forJConditions) {
        JSONObject json = new JSONObject();
        if (returnEmpty) {
            // returnEmpty overrides every other argument.
            return json.toString();
        }
        try {
            Map<String, Object> values = values();
            for (Field field : columns(getClass())) {
                String name = field.getName();
                // Condition fields are matched by name, so a listed name that is not a column adds
                // nothing.
                if (forJConditions && !getJConditionFields().contains(name)) {
                    continue;
                }
                Object value = values.get(name);
                if (value == null && nullFieldsNotIncluded) {
                    continue;
                }
                // Values go in as their string form, so Integer 1 becomes "1". With
                // nullFieldsNotIncluded false, a null field becomes JSON null.
                json.put(name, value == null ? JSONObject.NULL : String.valueOf(value));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    // ---- values from text, as a HashMap or a sync entry carries them

    private static Field column(Class<?> clazz, String name) {
        for (Field field : columns(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        // An unknown name fails at once instead of being skipped, for finders and setters alike.
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no column " + name);
    }

    private static Object toFieldValue(Field column, Object value) {
        // A value that is not text is used as it is, so a finder given Integer 1 and one given "1"
        // match the same rows.
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        Class<?> type = column.getType();
        // A String column keeps the text unchanged, even "" and "null"; for any other type both of
        // these mean null.
        if (type == String.class) {
            return text;
        }
        if (text.isEmpty() || text.equals("null")) {
            return null;
        }
        // Text that does not parse as the number type throws NumberFormatException to the caller.
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            // "1" and "true" in any case give true; anything else, "0" included, gives false.
            return text.equals("1") || Boolean.parseBoolean(text);
        }
        if (type == Float.class || type == float.class) {
            return Float.valueOf(text);
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(text);
        }
        // Any other column type gets the text unchanged.
        return text;
    }

    private static void setValues(BaseModel<?> model, Map<String, String> values) throws IllegalAccessException {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Field field = column(model.getClass(), entry.getKey());
            // Only the keys present in the map are set; every other field keeps its current value.
            field.set(model, toFieldValue(field, entry.getValue()));
        }
    }

    // ---- finders

    private static <M> List<M> query(Class<M> clazz, boolean or, Object... keysNvalues) throws SQLException {
        QueryBuilder<M, Integer> builder = getDao(clazz).queryBuilder();
        if (keysNvalues.length > 0) {
            Where<M, Integer> where = builder.where();
            // Arguments alternate name and value, so their count must be even; an odd count makes
            // keysNvalues[i + 1] run past the end. Example: ("airpair", "A1", "email", "x") adds
            // two equality clauses.
            for (int i = 0; i < keysNvalues.length; i += 2) {
                String name = (String) keysNvalues[i];
                Object value = toFieldValue(column(clazz, name), keysNvalues[i + 1]);
                // A null value, or "" or "null" for a non-text column, matches rows where the
                // column is null, which an equality test would not.
                if (value == null) {
                    where.isNull(name);
                } else {
                    where.eq(name, new SelectArg(value));
                }
            }
            // ORMLite joins the last n clauses with and or or. One pair needs no join, and no
            // pairs at all queries the whole table. Example: four arguments give two clauses
            // joined with and(2).
            if (keysNvalues.length > 2) {
                if (or) {
                    where.or(keysNvalues.length / 2);
                } else {
                    where.and(keysNvalues.length / 2);
                }
            }
        }
        return builder.query();
    }

    private static Object[] pairs(Map<String, String> hashMap) {
        List<Object> pairs = new ArrayList<>();
        // HashMap order is arbitrary, which does not matter because every clause is joined the
        // same way.
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            pairs.add(entry.getKey());
            pairs.add(entry.getValue());
        }
        return pairs.toArray();
    }

    private static <M> M first(List<M> list) {
        // When several rows match, which one comes first is left to the database.
        return list.isEmpty() ? null : list.get(0);
    }

    public static <M> List<M> listAll(Class<M> clazz) throws SQLException {
        return getDao(clazz).queryForAll();
    }

    public static <M> List<M> listBy(Class<M> clazz, String field, Object value) throws SQLException {
        return query(clazz, false, field, value);
    }

    /**
     * Pairs of field name and value; they must all match, unless useOR_withHashMap without
     * requireAll asks for any of them.
     */
    public static <M> List<M> listBy(Class<M> clazz, boolean useOR_withHashMap, boolean requireAll,
                                     Object... keysNvalues) throws SQLException {
        // Only OR without requireAll gives an any-match; every other combination needs all pairs
        // to match.
        return query(clazz, useOR_withHashMap && !requireAll, keysNvalues);
    }

    public static <M> M getOneBy(Class<M> clazz, String field, Object value) throws SQLException {
        return first(listBy(clazz, field, value));
    }

    public static <M> M getOneBy(Class<M> clazz, boolean useOR_withHashMap, boolean requireAll,
                                 Object... keysNvalues) throws SQLException {
        return first(listBy(clazz, useOR_withHashMap, requireAll, keysNvalues));
    }

    public static <M> M getOneBy(Class<M> clazz, Object... keysNvalues) {
        try {
            // Wraps SQLException in an unchecked exception, so callers of this form need no throws
            // clause.
            return first(query(clazz, false, keysNvalues));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <M> M getOneByHashMap(Class<M> clazz, HashMap<String, String> hashMap) throws SQLException {
        return first(query(clazz, false, pairs(hashMap)));
    }

    /**
     * Reads one row and, with notify, lets its handler keep the row's conditions and values so
     * that a later update or delete is logged against them.
     */
    public static <M extends BaseModel<?>> M getOneAndNotify(Class<M> clazz, String field, Object value,
                                                             boolean notify) throws SQLException {
        M model = getOneBy(clazz, field, value);
        // When no row is found, the handler is not called and the result is null.
        if (model != null) {
            model.crudListener.onRead(model, notify);
        }
        return model;
    }

    public static boolean existsWith(Class<?> clazz, String field, Object value) throws SQLException {
        // Loads all matching rows only to see whether there is one.
        return !listBy(clazz, field, value).isEmpty();
    }

    // ---- writers by value

    public static <M extends BaseModel<?>> void createFromHashMap(Class<M> clazz, HashMap<String, String> hashMap)
            throws IllegalAccessException, InstantiationException, SQLException {
        createFromHashMap(clazz, hashMap, false, false);
    }

    public static <M extends BaseModel<?>> void createFromHashMap(Class<M> clazz, HashMap<String, String> hashMap,
                                                                  boolean notify, boolean remote)
            throws IllegalAccessException, InstantiationException, SQLException {
        // The model's constructor runs first, so a model that sets its handler there has one
        // before createAndNotify uses it.
        M model = clazz.newInstance();
        setValues(model, hashMap);
        if (notify) {
            model.createAndNotify(remote);
        } else {
            model.create();
        }
    }

    /**
     * Sets the values on every row that matches the conditions (all of them with requireAll);
     * each handler hears of it, and logs it when notify.
     */
    public static <M extends BaseModel<?>> void updateByHashMap(Class<M> clazz, HashMap<String, String> conditions,
                                                                HashMap<String, String> values, boolean requireAll,
                                                                boolean notify)
            throws IllegalAccessException, SQLException {
        // With requireAll false the query uses OR, so a row matching any condition is updated.
        // onRead gets each row before setValues changes it; with notify false the handler is still
        // called, only with remote false.
        for (M model : query(clazz, !requireAll, pairs(conditions))) {
            model.crudListener.onRead(model, notify);
            setValues(model, values);
            model.updateAndNotify(notify);
        }
    }

    public static <M extends BaseModel<?>> void deleteByHashMap(Class<M> clazz, HashMap<String, String> conditions,
                                                                boolean requireAll, boolean notify) throws SQLException {
        for (M model : query(clazz, !requireAll, pairs(conditions))) {
            // The handler is always told here; notify only decides remote.
            remove(model, true, notify);
        }
    }

    /**
     * Deletes the rows whose field has the value; with notify each handler hears of it, logging
     * it when remote.
     */
    public static <M extends BaseModel<?>> void deleteBy(Class<M> clazz, String field, Object value,
                                                         boolean notify, boolean remote) throws SQLException {
        // Rows are removed one at a time, so each row gets its own handler calls instead of one
        // bulk delete.
        for (M model : listBy(clazz, field, value)) {
            remove(model, notify, remote);
        }
    }

    public static <M extends BaseModel<?>> void deleteOneBy(Class<M> clazz, String field, Object value,
                                                            boolean notify, boolean remote) throws SQLException {
        M model = getOneBy(clazz, field, value);
        if (model != null) {
            remove(model, notify, remote);
        }
    }

    /**
     * With notify the handler reads the row first, so that its delete is logged against the row's
     * conditions when remote.
     */
    private static void remove(BaseModel<?> model, boolean notify, boolean remote) throws SQLException {
        if (notify) {
            model.crudListener.onRead(model, remote);
            model.deleteAndNotify(remote);
        } else {
            // Without notify the row is just deleted and no handler is called, so models without a
            // handler can use this path.
            model.delete();
        }
    }
}
