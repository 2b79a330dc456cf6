/*
 * Builds the file-upload request for one bike picture: the constructor reads the whole file from
 * external storage and puts it into the Params with the current user's token. The request is then
 * sent by WebAsyncTask.
 */
package com.norrarix.bike.internet;

import android.content.Context;
import android.util.Base64;

import com.norrarix.bike.data.User;
import com.norrarix.bike.resources.Params;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Uploads a bike's picture file, named by the bike's airpair, as Base64 in the request.
 */
public class FileUploadTask extends WebAsyncTask {

    /**
     * The file is read in the constructor, so a missing or unreadable file throws here and no
     * request object is made.
     */
    public FileUploadTask(Context context, String airpair) throws SQLException, IOException {
        super(Resource.ApiEndpoint.FileUpload, new Params()
                .addParam("token", User.getCurrentUser().token)
                .addParam("name", airpair)
                .addParam("file", Base64.encodeToString(readFile(DeviceInfo.getExternalFile(airpair)), Base64.NO_WRAP)));
    }

    private static byte[] readFile(File file) throws IOException {
        // The buffer is sized once from the file's length, cast to int.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            // read may return fewer bytes than asked, so the loop continues from offset until the
            // buffer is full.
            while (offset < bytes.length) {
                int count = in.read(bytes, offset, bytes.length - offset);
                // End of stream before the buffer is full stops the loop; bytes not reached stay
                // zero.
                if (count < 0) {
                    break;
                }
                offset += count;
            }
        } finally {
            in.close();
        }
        return bytes;
    }
}
