/*
 * Collects named values into one HashMap. addParam returns this so calls chain, a repeated field
 * replaces its earlier value, and getParams hands back the map itself.
 */
package com.norrarix.bike.resources;

import com.norrarix.bike.utils.Resource;

import java.util.HashMap;

public class Params extends Resource {
    private HashMap<String, Object> params = new HashMap<>();

    public Params addParam(String field, Object value){
        this.params.put(field, value);
        return this;
    }

    public HashMap<String, Object> getParams() {
        return this.params;
    }
}
