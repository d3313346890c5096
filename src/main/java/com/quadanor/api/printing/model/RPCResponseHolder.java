package com.quadanor.api.printing.model;

import com.google.gson.JsonObject;

/**
 * One decoded JSON-RPC frame from the printer. The codec fills id and method from the frame,
 * sets printerResponse for notifications and system information, and stores the error object.
 */
public class RPCResponseHolder {

    /**
     * The request id the printer echoes; a frame without one (a notification) reads as 0.
     */
    public int id;

    /**
     * Null when the frame has no method member.
     */
    public String method;

    /**
     * Set by the codec, never read from the JSON directly.
     */
    public transient PrinterResponse printerResponse;

    /**
     * Transient, so Gson skips it. hasError is true only after the codec calls setError with a
     * non-null object.
     */
    private transient JsonObject error;

    public void setError(JsonObject error) {
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public JsonObject getError() {
        return error;
    }

    @Override
    public String toString() {
        return "id=" + id + ", method=" + method + ", error=" + error + ", response=" + printerResponse;
    }
}
