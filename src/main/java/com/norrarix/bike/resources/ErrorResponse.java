/*
 * A Resource describing a failed call as nested error, message and detail objects, plus constants
 * for status codes 500, 404 and 401. Error and Message are inner, not static, classes, so each
 * instance belongs to an enclosing object.
 */
package com.norrarix.bike.resources;

import com.norrarix.bike.utils.Resource;

public class ErrorResponse extends Resource {
    public static final int ERROR_CODE_500 = 500;
    public static final int ERROR_CODE_404 = 404;
    public static final int ERROR_CODE_401 = 401;
    
    private Error error;

    /**
     * Chains straight through error and message, so a response lacking either throws
     * NullPointerException instead of returning null.
     */
    public String getDetail(){
        return error.message.detail;
    }

    public Error getError() {
        return error;
    }

    public class Error {
        int code;
        Message message;
        String type;

        public int getCode() {
            return code;
        }

        public Message getMessage() {
            return message;
        }

        public String getType() {
            return type;
        }

        public class Message {
            String cause;
            public String detail;
            String root;

            public String getCause() {
                return cause;
            }

            public String getDetail() {
                return detail;
            }

            public String getRoot() {
                return root;
            }
        }
    }
}
