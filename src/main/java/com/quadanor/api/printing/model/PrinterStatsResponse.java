/*
 * An empty type with no fields, so it carries no reply data.
 */
package com.quadanor.api.printing.model;

public class PrinterStatsResponse {

}
