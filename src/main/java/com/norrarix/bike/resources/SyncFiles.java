/*
 * Downloads one named file from the file endpoint into external storage and reports the outcome
 * through the task's callback. The request carries the current user's token and the file name as
 * URL-encoded query parameters. The name must pass a relative-path check before any local file is
 * opened.
 */
package com.norrarix.bike.resources;

import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.DownloadQueue;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.Resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class SyncFiles extends Resource{

    private static final String TAG = "Resource.SyncFiles";

    public static final String FILE = "file_name";

    public static final String DIR_PROFILE = "profile";
    public static final String DIR_AUDIO = "audio";
    public static final String DIR_TAG = "tags";

    public static void Download(DownloadQueue.DownloadTask task){
        try {
            Logger2.info(TAG, ApiEndpoint.FileDownload.toString());
            String params = String.format("token=%s&name=%s", URLEncoder.encode(User.getCurrentUser().token, "UTF-8"), URLEncoder.encode(task.url, "UTF-8"));
            URL u = new URL(ApiEndpoint.FileDownload.toString() + "?" + params);
            // openConnection does not yet contact the server. The request goes out at
            // getInputStream, after the name check, so a rejected name fetches nothing.
            URLConnection c = u.openConnection();

            // the query holds the user token, so only the file name is logged
            Logger2.info(TAG, "" + task.url);
            if (!isRelativeName(task.url)) {
                throw new IOException("Invalid file name: " + task.url);
            }
            File f = DeviceInfo.getExternalFile(task.url);

            // Both streams close even on failure. The copy moves up to 1024 bytes per read until
            // read returns -1.
            try (InputStream i = new BufferedInputStream(c.getInputStream());
                 OutputStream o = new FileOutputStream(f)) {
                byte[] bytes = new byte[1024];
                int count;
                while ((count = i.read(bytes)) != -1) {
                    o.write(bytes, 0, count);
                }

                o.flush();
            }

            task.callback.onDone();

        } catch (Exception e) {
            // Any failure, including a missing user, an encoding error, a bad name or an I/O
            // error, ends here in onFail.
            e.printStackTrace();
            task.callback.onFail();
        }
    }

    /**
     * Rejects null, empty, absolute or slash-led names, and any name with a .. segment between /
     * or \ separators. "audio/a.mp3" passes and "audio/../a" fails, while "a..b" passes because
     * only whole segments are compared.
     */
    private static boolean isRelativeName(String name) {
        if (name == null || name.isEmpty() || new File(name).isAbsolute()
                || name.startsWith("/") || name.startsWith("\\")) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
