/*
 * Holds a status reply made of an ok string, an error and a result. isOk is true only when the ok
 * string is exactly "ok".
 */
package com.quadanor.api.model;

import com.google.gson.annotations.Expose;

public class Ok {

    public Ok(boolean ok) {
        // true maps to "ok", which isOk recognizes, and false maps to "Not ok".
        this.ok = ok ? "ok" : "Not ok";
    }

    public Ok(boolean ok, String result) {
        this.result = result;
    }

    public String getOk() {
        return ok;
    }

    public boolean isOk() {
        return ("ok".equals(ok));
    }

    public void setOk(String ok) {
        this.ok = ok;
    }

    public String getError() {
        return error;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return super.toString()+", ok " + isOk() +", error "+ error+", result: "+result;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Expose
    private String ok;
    @Expose
    private String error;
    private String result;
}
