/*
 * A standalone Java program that writes ORMLite's ormlite_config.txt table configuration from the
 * annotated model classes.
 */
package com.norrarix.bike.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DbUtility extends OrmLiteConfigUtil {
    public static void main(String[] args) throws IOException, SQLException {
        writeConfigFile("ormlite_config.txt");
    }
}
