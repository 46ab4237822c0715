// Stand-in for the hosting platform's unchecked error, with its code and parameters in the message.
package com.torneno.suiteapi.common.exceptions;

import java.util.Arrays;

public class AppianRuntimeException extends RuntimeException {
    private final ErrorCode errorCode;

    public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... params) {
        super(errorCode + ": " + Arrays.toString(params), cause);
        this.errorCode = errorCode;
    }

    public AppianRuntimeException(ErrorCode errorCode, Object... params) {
        this(null, errorCode, params);
    }
}
