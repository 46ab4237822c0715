// Stand-in for the hosting platform's missing object error.
package com.torneno.exceptions;

public class ObjectNotFoundException extends Exception {
    public ObjectNotFoundException(String message) {
        super(message);
    }
}
