package com.quadanor.api.printing.model;

import com.google.gson.annotations.SerializedName;

/**
 * One printer of the reflector's printer list. It carries the same machine fields as a
 * discovered Printer plus the printer's last reported status.
 */
public class ReflectorPrinter {

    @SerializedName("ip")
    String ipAddress;
    @SerializedName("api_version")
    String apiVersion;
    @SerializedName("firmware_version")
    Printer.FirmwareVersion firmwareVersion;
    @SerializedName("machine_type")
    Printer.PrinterType machineType;
    @SerializedName("pid")
    Printer.PrinterTypeID machineID;
    @SerializedName("machine_name")
    String machineName;
    @SerializedName("status")
    PrinterNotification status;

    /**
     * The serial and the reflector flag are left to the caller. A missing API version counts as
     * "1.8.0", as for device-registration printers, and a missing machine ID is taken from the
     * machine type (both enums use the same constant names).
     */
    public Printer convertToPrinter() {
        Printer printer = new Printer();
        printer.setMachineType(machineType);
        if (machineID == null && machineType != null) {
            // valueOf throws IllegalArgumentException when the type's name has no PrinterTypeID
            // constant. The derived ID is kept in this object.
            machineID = Printer.PrinterTypeID.valueOf(machineType.name());
        }
        // With neither an ID nor a type, the printer gets kInvalidType.
        printer.setMachineId(machineID != null ? machineID : Printer.PrinterTypeID.kInvalidType);
        printer.setMachineName(machineName);
        printer.setApiVersion(apiVersion != null ? apiVersion : "1.8.0");
        // Set on the field directly, without a setter.
        printer.firmwareVersion = firmwareVersion;
        printer.setIpAddress(ipAddress);
        // The last reported status becomes the reflector status.
        printer.setReflectorStatus(status);
        return printer;
    }
}
