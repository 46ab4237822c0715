// Stand-in for the hosting platform's error codes.
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
    GENERIC_RUNTIME_ERROR
}
