/*
 * A Resource wrapping a Portion that holds a Fault. getMessage reaches through both, so it throws
 * NullPointerException when error is unset.
 */
package com.norrarix.bike.resources;

import com.norrarix.bike.utils.Resource;

public class Error extends Resource {
    public static final int ERROR_CODE_403 = 403;

    private Portion error;

    public Portion.Fault getMessage(){
        return error.getFault();
    }

    public Portion getPortions(){
        return error;
    }

    public static class Portion{
        private Fault fault;
        public Fault getFault() {
            return fault;
        }

        public static class Fault {
        }

    }
}
