// Stand-in for the hosting platform's script context, made by the host for each evaluation.
package com.torneno.core.expr;

public class AppianScriptContext {
    private final String username;

    public AppianScriptContext(String username) {
        this.username = username;
    }

    /** The session is the evaluating user's name. */
    public String getSession() {
        return username;
    }

    public String getEffectiveUsername() {
        return username;
    }
}
