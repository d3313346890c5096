/*
 * Represents a printer status message, read from JSON through Gson's field-name mapping, and
 * derives printer state from its nested process and toolhead. getErrorCode picks the error source:
 * the current process if there is one, otherwise the toolhead. getPrinterStatus builds on that
 * error code, and the filament and calibration checks build on getPrinterStatus. When there is no
 * current process, most queries fall back to an idle status, an invalid step, false or -1. The
 * connection-error and authentication flags are set by callers through setters.
 */
package com.quadanor.api.printing.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PrinterNotification extends PrinterResponse {
    /**
     * Null means the printer reports no running process, and most derived getters in this class
     * treat that as idle or not allowed.
     */
    @SerializedName("current_process")
    public Process currentProcess;

    @SerializedName("has_been_connected_to")
    public boolean hasBeenConnectedTo;

    @SerializedName("firmware_version")
    public Printer.FirmwareVersion firmwareVersion;

    @SerializedName("api_version")
    public String apiVersion;

    /**
     * The JSON key is plural but maps to a single Toolhead object, which supplies the error code
     * when there is no process and supplies all the extruder readings.
     */
    @SerializedName("toolheads")
    public Toolhead toolhead;

    @SerializedName("machine_name")
    public String machineName;

    @SerializedName("machine_type")
    public String machineType;

    public String ip;

    @SerializedName("disabled_errors")
    public ArrayList<String> disabledErrors; // list of disabled errors, from Firmware

    public String version;


    boolean connectionError;
    /**
     * Starts as true and changes only through setAuthenticatedState.
     */
    private boolean authenticated = true;  // assume is true unless set to false

    public PrinterNotification() {
        super();
    }

    public Process getCurrentProcess() {
        return currentProcess;
    }

    public void setCurrentProcess(Process process) {
        currentProcess = process;
    }

    public boolean hasCurrentProcess() {
        return (currentProcess != null);
    }

    public void setIsConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public void setAuthenticatedState(boolean isAuthenticated) {
        this.authenticated = isAuthenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public ArrayList<String> getDisabledErrors() {
        return disabledErrors;
    }

    /**
     * Goes through getPrinterStatus, so any non-zero error code makes this false even when the
     * process step is kStepDone.
     */
    public boolean isFilamentUnloadingDone() {
        return getPrinterStatus() == Printer.PrinterStatus.kUnloadingFilament &&
                getProcessStep() == Printer.ProcessStep.kStepDone;
    }

    public String getIpAddress() {
        return ip;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public Printer.FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * With no current process nothing blocks loading, so this returns true; the unload check below
     * follows the same rule.
     */
    public boolean isFilamentLoadable() {
        return (currentProcess == null || currentProcess.isFilamentLoadable());
    }

    public boolean isFilamentUnloadable() {
        return (currentProcess == null || currentProcess.isFilamentUnloadable());
    }

    /**
     * As with unloading, an active error code turns the status into kError, so calibration is not
     * reported complete.
     */
    public boolean isZCalibrationComplete() {
        return getPrinterStatus() == Printer.PrinterStatus.kZCalibrationProcess &&
                getProcessStep() == Printer.ProcessStep.kStepDone;
    }

    /**
     * Codes 0 and the listed ones get fixed messages, and any other code falls through to a
     * generic text, e.g. code 77 gives "Error code: 77".
     */
    public String getErrorMessage() {
        int errorCode = getErrorCode();
        switch ( errorCode ) {
            case 0:
                return "No error";
            case 54:
                return "Your Smart Extruder is not connected (Error 54). Please reconnect your " +
                        "Smart Extruder.";

            case 1014:
                return "Smart Extruder Connect Failed (Error " + errorCode + ").  Please " +
                        "disconnect your Smart Extruder and try again.";
            case 1042:
                return "There was a problem communicating with QuadaNor Cloud Services. Please " +
                        "try your print again later. (Warning 1042)";
            case 1057:
                return "Clearing extruder to resolve temporary filament jam.";

            case 900:
                return "There was a problem connecting to the network  (Error 900).";
            case 80:
                return "No Filament (Error 80)";
            case 81:
                return "Filament jam detected (Error 81)";
            case 901:
                return "The SSID of the wireless network must be specified  (Error 901).";
            case 902:
                return "The password specified for the wireless network is invalid (Error 902).";
            case 903:
                return "The specified wireless network requires a password (Error 903).";
            case 904:
                return "The specified wireless network could not be found (Error 904).";
            case 905:
                return "Wireless configuration cannot proceed while a network cable is plugged in.";
            default:
                return "Error code: " + errorCode;
        }
    }

    /**
     * The process error code takes precedence over the toolhead's even when it is 0, e.g. a
     * process reporting 0 and a toolhead reporting 54 gives 0. The toolhead is read only when
     * there is no process.
     */
    public int getErrorCode() {
        if ((currentProcess == null) && (toolhead == null)) {
            return 0;
        }
        if (currentProcess != null) {
            return currentProcess.getErrorCode();
        }

        return toolhead.getErrorCode();
    }

    public boolean isErrorNotification() {
        return getErrorCode() != 0;
    }

    /**
     * Returns null, never an empty list, when there is no process, no list or an empty list, so
     * callers must check for null. When present, the process's own list object is returned.
     */
    public ArrayList<AccessPoint> getAccessPoints() {
        PrinterResponse.Process process = getCurrentProcess();
        ArrayList<AccessPoint> accessPoints = null;
        if ((process != null) && (process.accessPoints != null)) {
            if( process.accessPoints.size() > 0) {
                accessPoints = process.accessPoints;
            }
        }
        return accessPoints;
    }

    /**
     * The error check comes first, so any non-zero code yields kError whatever the process says.
     * Only after that does a missing process mean idle.
     */
    public Printer.PrinterStatus getPrinterStatus() {
        if (isErrorNotification()) {
            return Printer.PrinterStatus.kError;
        }
        if (currentProcess == null) {
            return Printer.PrinterStatus.kIdle;
        }
        return currentProcess.getPrinterStatus();
    }

    /**
     * Reads the raw setupStep field, so a process whose setup step is absent gives false here,
     * while getProcessSetupStep still asks the process.
     */
    public boolean hasSetupStep() {
        if (getCurrentProcess() == null) {
            return false;
        }
        return (getCurrentProcess().setupStep != null);
    }

    public Printer.ProcessSetupStep getProcessSetupStep() {
        if (currentProcess == null) {
            return Printer.ProcessSetupStep.kSetupStepInvalid;
        }
        return currentProcess.getProcessSetupStep();
    }

    public Printer.ProcessStep getProcessStep() {
        if (currentProcess == null) {
            return Printer.ProcessStep.kStepInvalid;
        }
        return currentProcess.getProcessStep();
    }

    /**
     * Returns 0.0f when the toolhead or its extruder is missing, which cannot be told apart from a
     * real reading of zero.
     */
    public float getTemperature() {
        if (toolhead == null || toolhead.getExtruder() == null) {
            return 0.0f;
        }
        return toolhead.getExtruder().currentTemperature;
    }

    public float getTargetTemperature() {
        if (toolhead == null || toolhead.getExtruder() == null) {
            return 0.0f;
        }
        return toolhead.getExtruder().targetTemperature;
    }

    /**
     * A missing toolhead or extruder counts as no tool present.
     */
    public boolean isToolheadPresent() {
        if (toolhead == null || toolhead.getExtruder() == null) {
            return false;
        }

        return toolhead.getExtruder().toolPresent;
    }

    @Override
    public String toString() {
        // Null fields are concatenated as "null", and there is no separator between the toolhead
        // and currentProcess parts.
        String result = machineName + " is a " + machineType + "@" + ip + "\n";
        result = result + "toolhead: " + toolhead;
        result = result + "currentProcess: " + currentProcess;
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PrinterNotification that = (PrinterNotification) o;

        // Equality covers only connectionError, machine type and name, toolhead and current
        // process, and ignores ip, versions, disabled errors, authentication and superclass state.
        if (connectionError != that.connectionError) {
            return false;
        }
        if (machineType != null ? !machineType.equals(that.machineType) : that.machineType != null) {
            return false;
        }
        if (machineName != null ? !machineName.equals(that.machineName) : that.machineName != null) {
            return false;
        }
        if (toolhead != null ? !toolhead.equals(that.toolhead) : that.toolhead != null) {
            return false;
        }

        return (currentProcess != null) ? currentProcess.equals(that.currentProcess) : that.currentProcess == null;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, combined with the usual 31 multiplier, so equal
        // notifications get equal hash codes.
        int result = machineType != null ? machineType.hashCode() : 0;
        result = 31 * result + (machineName != null ? machineName.hashCode() : 0);
        result = 31 * result + (toolhead != null ? toolhead.hashCode() : 0);
        result = 31 * result + (currentProcess != null ? currentProcess.hashCode() : 0);
        result = 31 * result + (connectionError ? 1 : 0);
        return result;
    }

    public boolean isSuspendedOrSuspending() {
        // Either the suspended or the suspending state counts, and no process means false.
        return currentProcess != null && (currentProcess.isSuspended() || currentProcess.isSuspending());
    }

    public boolean isResumable() {
        return currentProcess != null && currentProcess.isResumable();
    }

    public boolean isPausable() {
        return currentProcess != null && currentProcess.isPausable();
    }

    public boolean isDoneable() {
        return currentProcess != null && currentProcess.isDoneable();
    }

    public boolean isCompletable() {
        // Checks the process step directly rather than getPrinterStatus, so a non-zero error code
        // does not hide a completed print here.
        return (currentProcess != null && currentProcess.getProcessStep() == Printer.ProcessStep.kStepPrintComplete);
    }

    public boolean isSilentlyCancellable() {
        return (currentProcess != null && currentProcess.isSilentlyCancellable());
    }

    /**
     * @return true if there is a current process and it can be cancelled.
     */

    public boolean isCancellable() {
        return (currentProcess != null && currentProcess.cancellable);
    }

    public int getCurrentProcessId() {
        // -1 stands for no current process.
        return (currentProcess == null) ? -1 : currentProcess.id;
    }

    public boolean isCancelled() {
        // Reads the process's cancelled flag, so a missing process reports false rather than
        // cancelled.
        return (currentProcess != null && currentProcess.cancelled);
    }
}
