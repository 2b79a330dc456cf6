/*
 * Keeps at most one sync running: run starts the task on the thread pool and finished clears the
 * slot just before the closing broadcast. In the background the task uploads first and downloads
 * only if the upload succeeded. Both steps go through send, which records whether a failure was a
 * 401. Downloaded entries are turned into maps and handed to apply, which calls the model class's
 * static writer by reflection. The per-user position of the last applied entry is kept in the app
 * preferences.
 */
package com.norrarix.bike.internet;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norrarix.bike.data.AppLog;
import com.norrarix.bike.data.DbHelper;
import com.norrarix.bike.data.User;
import com.norrarix.bike.resources.ErrorResponse;
import com.norrarix.bike.resources.Params;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.DownloadQueue;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uploads the signed-in user's AppLog entries and removes those the server took, then applies the
 * entries of other devices and users that concern this user, through the models' own writers and
 * without logging them again. Ends with the reload broadcast; an unauthorised answer sends the
 * relogin broadcast instead. Entries the server did not take stay for the next sync.
 */
public class CloudSyncTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = "CloudSyncTask";
    /**
     * The task in flight, or null; only read and written inside the class-synchronized run and
     * finished.
     */
    private static CloudSyncTask running;
    /**
     * Fetches the pictures of the bikes that arrive; each one shown reloads the lists.
     */
    private static final DownloadQueue pictures = new DownloadQueue();
    private static final DownloadQueue.DownloadTask.Callback pictureShown = new DownloadQueue.DownloadTask.Callback() {
        @Override
        public void onDone() {
            Application.sendIntent(new Intent("com.norrarix.bike.reload"));
        }

        @Override
        public void onFail() {
        }
    };

    /**
     * Set by send on every failed request, so it reflects the request that stopped the sync.
     */
    private boolean unauthorised;

    /**
     * A call while a sync is running returns without queueing another, so repeated triggers
     * collapse into the running one.
     */
    public static synchronized void run() {
        if (running != null) {
            return;
        }
        running = new CloudSyncTask();
        running.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static synchronized void finished() {
        running = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Stays the reload action when there is no signed-in user or an exception is thrown, so
        // listeners always hear one broadcast.
        String action = "com.norrarix.bike.reload";
        try {
            User user = User.getCurrentUser();
            // The && skips the download when the upload failed, and a null user skips both steps.
            if (user != null && !(upload(user) && download(user))) {
                action = unauthorised ? "com.norrarix.bike.relogin" : action;
            }
        } catch (Exception e) {
            Logger2.writeExceptionLog(e);
        }
        // The slot is cleared before the broadcast goes out, so a run() made in answer to it
        // starts a new sync instead of being dropped.
        finished();
        Application.sendIntent(new Intent(action));
        return null;
    }

    private boolean send(WebAsyncTask request) {
        if (request.request()) {
            return true;
        }
        // A connection failure reports status 0 and so never counts as unauthorised.
        unauthorised = request.getStatusCode() == ErrorResponse.ERROR_CODE_401;
        return false;
    }

    private boolean upload(User user) throws Exception {
        // Every stored entry of this user goes up, including entries a previous sync sent that the
        // server did not take.
        List<AppLog> logs = AppLog.listBy("email", user.email);
        if (logs.isEmpty()) {
            return true;
        }
        List<HashMap<String, Object>> entries = new ArrayList<>();
        for (AppLog log : logs) {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("id", log.id);
            entry.put("model", log.model);
            entry.put("action", log.action);
            entry.put("jConditions", log.jConditions);
            entry.put("jValues", log.jValues);
            entries.add(entry);
        }
        WebAsyncTask request = new WebAsyncTask(Resource.ApiEndpoint.LogUpload, new Params()
                .addParam("token", user.token)
                .addParam("device", DeviceInfo.getMacAddress())
                .addParam("logs", entries));
        if (!send(request)) {
            return false;
        }
        // The answer is a JSON array of the ids the server took; each matching local entry is
        // deleted, and entries whose id is absent stay for the next sync.
        for (JsonElement id : JsonParser.parseString(request.getResponse().getData()).getAsJsonArray()) {
            for (AppLog log : logs) {
                if (log.id == id.getAsInt()) {
                    log.delete();
                }
            }
        }
        return true;
    }

    private boolean download(User user) throws Exception {
        // The key includes the email, so each user who signs in on this device keeps a separate
        // position; the first sync sends 0.
        String lastKey = user.email + "LASTSYNCID";
        WebAsyncTask request = new WebAsyncTask(Resource.ApiEndpoint.LogDownloads, new Params()
                .addParam("token", user.token)
                .addParam("device", DeviceInfo.getMacAddress())
                .addParam("since", Application.getAppPreferences().getLong(lastKey, 0)));
        if (!send(request)) {
            return false;
        }
        JsonArray entries = JsonParser.parseString(request.getResponse().getData()).getAsJsonArray();
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            try {
                // A failing entry is only logged, so one bad entry does not stop the entries after
                // it.
                apply(entry.get("model").getAsString(), entry.get("action").getAsInt(),
                        map(entry.get("jConditions").getAsString()), map(entry.get("jValues").getAsString()));
            } catch (Exception e) {
                Logger2.error(TAG, "Entry " + entry + " not applied: " + e);
            }
            // The position moves past every entry, applied or not, and is committed one entry at a
            // time, so an interrupted sync resumes after the last handled entry and a failed entry
            // is not fetched again.
            Application.getPreferencesEditor().putLong(lastKey, entry.get("id").getAsLong()).commit();
        }
        return true;
    }

    /**
     * Reads a JSON object held as a string into a map whose values are all strings.
     */
    private static HashMap<String, String> map(String json) {
        return WebAsyncTask.gson.fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    private static void apply(String model, int action, HashMap<String, String> conditions,
                              HashMap<String, String> values) throws Exception {
        // An unknown model name gives a null class; the getMethod call then throws, and download
        // logs and skips the entry.
        Class<?> clazz = DbHelper.getTableClasses().get(model);
        // Action codes 1, 2 and 3 pick the create, update and delete writers; any other code
        // leaves the database as it is.
        switch (action) {
            case 1:
                clazz.getMethod("createFromHashMap", HashMap.class, boolean.class).invoke(null, values, true);
                // Only a new bike that names a picture queues a download; updates never fetch
                // pictures.
                if (model.equals("bike") && values.get("picName") != null) {
                    pictures.enqueue(new DownloadQueue.DownloadTask(values.get("picName"), pictureShown));
                }
                break;
            case 2:
                clazz.getMethod("updateByHashMap", HashMap.class, HashMap.class, boolean.class, boolean.class)
                        .invoke(null, conditions, values, true, false);
                break;
            case 3:
                clazz.getMethod("deleteByHashMap", HashMap.class, boolean.class, boolean.class)
                        .invoke(null, conditions, true, false);
                break;
        }
    }
}
