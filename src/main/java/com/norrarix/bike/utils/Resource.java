/*
 * Holds the server base addresses and the API endpoint paths; Api_Url selects the active base,
 * production by default, and setUrl replaces it for all later endpoint uses.
 */
package com.norrarix.bike.utils;

public abstract class Resource {
    public static final String PRODUCTION_URL = "https://www.bikeserver.example/app5/index.php/api";
    public static final String DEVELOPMENT_URL = "http://203.0.113.94/app/index.php/api";
    public static final String TEST_URL = "http://bikeserver.example";
    public static String Api_Url = PRODUCTION_URL;

    public static void setUrl(String url) {
        Api_Url = url;
    }
    /**
     * UserLogin renders as Api_Url followed by /user/login, while GoogleElevation is absolute and
     * ignores Api_Url.
     */
    public enum ApiEndpoint {
        UserLogin("/user/login"),
        LogUpload ("/logger/upload"),
        LogDownloads ("/logger/download"),
        FileUpload("/file/upload"),
        FileDownload("/file/download"),
        GoogleElevation("https://maps.googleapis.com/maps/api/elevation/json");

        private String url;

        ApiEndpoint(String value) {
            this.url =value;
        }

        // A path follows the address that setUrl set last.
        @Override
        public String toString() {
            return this.url.startsWith("/") ? Api_Url + this.url : this.url;
        }
    }


}
