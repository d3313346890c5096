package com.quadanor.api.printing.model;

/**
 * The reply to the "handshake" request; its result describes the printer.
 */
public class PrinterStatusResult {

    /**
     * Named result to match the result member of the reply frame.
     */
    public Printer result;

}
