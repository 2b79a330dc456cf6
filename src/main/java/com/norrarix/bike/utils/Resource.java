package com.norrarix.bike.utils;

public abstract class Resource {
    public static final String PRODUCTION_URL = "http://www.bikeserver.example/app5/index.php/api";
    public static final String DEVELOPMENT_URL = "http://203.0.113.94/app/index.php/api";
    public static final String TEST_URL = "http://bikeserver.example";
    public static String Api_Url = PRODUCTION_URL;

    public static void setUrl(String url) {
        Api_Url = url;
    }
    public enum ApiEndpoint {
        UserLogin(Api_Url + "/user/login"),
        LogUpload (Api_Url + "/logger/upload"),
        LogDownloads (Api_Url + "/logger/download"),
        FileUpload(Api_Url + "/file/upload"),
        FileDownload("http://www.bikeserver.example/app4/index.php/api/file/download"),
        GoogleElevation("https://maps.googleapis.com/maps/api/elevation/json");

        private String url;

        ApiEndpoint(String value) {
            this.url =value;
        }

        @Override
        public String toString() {
            return this.url;
        }
    }


}
