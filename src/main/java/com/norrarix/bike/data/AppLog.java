/*
 * Holds the entries of the pending-change log. A new entry takes the current user's e-mail and the
 * time. From the model it is given, it also takes the lower-cased class name and the model's
 * condition fields as JSON, which later identify the row. Entries are listed and deleted by field,
 * with no change handler involved.
 */
package com.norrarix.bike.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One change waiting for the cloud sync: the model's table, the action (1 create, 2 update,
 * 3 delete), the row's conditions and its values as JSON, and the user it belongs to.
 */
@DatabaseTable
public class AppLog extends BaseModel<AppLog> {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String model = null;

    @DatabaseField
    public Integer action;

    @DatabaseField
    public String jConditions = null;

    @DatabaseField
    public String jValues = null;

    @DatabaseField
    public String email = null;

    @DatabaseField
    public Long createdOn = 0L;

    /**
     * Empty, so asking AppLog itself for its condition fields gives none.
     */
    private static List<String> jConditionFields = new ArrayList<>();

    @Override
    protected List<String> getJConditionFields() {
        return jConditionFields;
    }

    public AppLog() {
    }

    /**
     * An entry for the model's table and the current user, identifying the row by the model's
     * condition fields.
     */
    public AppLog(BaseModel<?> instance) throws SQLException {
        User user = User.getCurrentUser();
        // With no current user, the entry belongs to no e-mail.
        this.email = user == null ? null : user.email;
        this.createdOn = System.currentTimeMillis();
        if (instance != null) {
            // The key under which DbHelper registers the model's table.
            this.model = instance.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
            // Only condition fields that have values go in, so a Bike gives its airpair and email
            // as strings. A null instance leaves model and jConditions null.
            this.jConditions = instance.tokenize(false, true, true);
        }
    }

    public static List<AppLog> listBy(String field, Object value) throws SQLException {
        return BaseModel.listBy(AppLog.class, field, value);
    }

    public static void deleteBy(String field, Object value) throws SQLException {
        // Deletes without notify, so no CrudHandler is used and deleting log entries logs nothing.
        BaseModel.deleteBy(AppLog.class, field, value, false, false);
    }
}
