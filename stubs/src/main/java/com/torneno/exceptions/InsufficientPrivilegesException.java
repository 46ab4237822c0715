// Stand-in for the hosting platform's missing rights error.
package com.torneno.exceptions;

public class InsufficientPrivilegesException extends Exception {
    public InsufficientPrivilegesException(String message) {
        super(message);
    }
}
