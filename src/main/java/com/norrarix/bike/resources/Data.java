/*
 * A Resource carrying one string field, read back through getData.
 */
package com.norrarix.bike.resources;

import com.norrarix.bike.utils.Resource;

public class Data extends Resource {

    private String data;


    public String getData() {
        return data;
    }

}
