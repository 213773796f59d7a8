package com.sollator.zqxy.response;

import java.io.Serializable;

/**
 * The reply every devices-server call shares: error_code ("0" success, "7" login expired) and a
 * message. The replies that carry nothing else are this class under their own names.
 */
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String error_code;
    private String message;

    public String getError_code() {
        return error_code;
    }

    public String getMessage() {
        return message;
    }
}
