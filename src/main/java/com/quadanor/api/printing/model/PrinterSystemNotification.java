/*
 * A PrinterNotification subtype that adds no fields or behavior of its own.
 */
package com.quadanor.api.printing.model;

public class PrinterSystemNotification extends PrinterNotification {

}
