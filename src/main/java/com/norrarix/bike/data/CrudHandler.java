/*
 * Base CRUD listener that records remote create, update and delete events as AppLog rows with
 * action 1, 2 or 3; local events are not logged. The appLog field is state shared across calls on
 * one handler. onCreate and onRead build a new AppLog, and onRead does not save it. onUpdate and
 * onDelete reuse the AppLog already there, so an update needs a prior create or read on the same
 * handler.
 */
package com.norrarix.bike.data;

import com.norrarix.bike.utils.Messages;

public abstract class CrudHandler {

    String tag = this.getClass().getSimpleName();
    protected AppLog appLog = null;
    /**
     * Assigned inline as named arguments to tokenize, so they only hold the flags of the last
     * call.
     */
    boolean returnEmpty, nullFieldsNotIncluded, forJConditions;

    public void onCreate(BaseModel<?> instance, boolean remote) {
        if (remote) {
            try {
                appLog = new AppLog(instance);
                appLog.action = 1;
                appLog.jConditions = instance.tokenize(returnEmpty = true, nullFieldsNotIncluded = false, forJConditions = true);
                appLog.jValues = instance.tokenize(returnEmpty = false, nullFieldsNotIncluded = false, forJConditions = false);

                appLog.create();

            } catch (Exception e) {
                Messages.logError(tag + ".onCreate()", e);
            }
        }
    }

    public void onUpdate(BaseModel<?> instance, boolean remote) {
        if (remote) {
            // log this
            try {
                appLog.action = 2;
                // An update with no changed fields writes no log row.
                if (!instance.hasChangedFields()) {
                    return;
                }
                // Only changed fields go into jValues, with nulls left out; jConditions stay as
                // the earlier create or read set them.
                appLog.jValues = (instance.getChangedFields()).tokenize(returnEmpty = false, nullFieldsNotIncluded = true, forJConditions = false);
                appLog.create();

            } catch (Exception e) {
                Messages.logError(tag + ".onUpdate()", e);
            }
        }
    }

    public void onRead(BaseModel<?> instance, boolean remote) {
        if (remote) {
            try {
                appLog = new AppLog(instance);

                if (instance != null) {
                    instance.cloneModel();
                    appLog.jConditions = instance.tokenize(returnEmpty = false, nullFieldsNotIncluded = true, forJConditions = true);
                }
            } catch (Exception e) {
                Messages.logError(tag + ".onRead()", e);
            }
        }
    }

    public void onDelete(BaseModel<?> instance, boolean remote) {
        if (remote) {
            try {
                // A delete with no prior create or read still gets a fresh AppLog.
                if (appLog == null) {
                    appLog = new AppLog(instance);
                }

                appLog.action = 3;
                appLog.jValues = instance.tokenize(returnEmpty = true, nullFieldsNotIncluded = false, forJConditions = false);
                appLog.create();

            } catch (Exception e) {
                Messages.logError(tag + ".onDelete()", e);
            }
        }
    }
}
