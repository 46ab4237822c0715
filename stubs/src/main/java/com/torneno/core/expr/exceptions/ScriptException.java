// Stand-in for the hosting platform's checked expression evaluation error.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
}
