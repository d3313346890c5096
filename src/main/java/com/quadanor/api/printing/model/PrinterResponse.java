/*
 * Holds the Gson-mapped models of a printer's JSON replies: machine status, toolhead and extruder
 * readings, error codes, Wi-Fi access points and running processes. Gson fills the public fields
 * from snake_case keys, and any key that is absent leaves the field at its Java default. Process
 * turns its raw step, name and setup_step strings into enum values on demand and caches each
 * result. Its printer status comes from name and step, and step parsing in turn reads that status
 * for "downloading" and "transfer". ExtruderMassDeserializer runs the default Gson parse first and
 * then reads the first value of extrusion_mass_g by hand.
 */
package com.quadanor.api.printing.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanor.api.printing.model.Printer.PrinterStatus;
import com.quadanor.api.printing.model.Printer.ProcessSetupStep;
import com.quadanor.api.printing.model.Printer.ProcessStep;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

import static com.quadanor.api.printing.model.Printer.ProcessSetupStep.*;
import static com.quadanor.api.printing.model.Printer.ProcessStep.*;

public class PrinterResponse {
    /**
     * Sentinel meaning "no error". Toolhead and Process return it when no error is present, and
     * extractErrorCode skips any extruder whose code equals it.
     */
    public static final int INVALID_ERROR_CODE = 0;

    /**
     * Status snapshot of the machine as a whole. It has no custom logic beyond toString.
     */
    public static class Machine {
        public String state;
        public String step;

        @SerializedName("machine_error")
        public int machineError;

        @SerializedName("toolhead_0_heating_status")
        public ToolheadHeatingStatus toolhead0HeatingStatus;

        @SerializedName("toolhead_0_status")
        public ToolheadStatus toolheadStatus0;

        @SerializedName("extruder_temp")
        public float extruderTemp;

        @SerializedName("preheat_percent")
        public int preheatPercent;

        @SerializedName("move_buffer_available_state")
        public int moveBufferAvailableState;

        @Override
        public String toString() {
            // For example, step "printing", state "running", 215.0 and error 0 give
            // "printing/running, 215.0°; error 0".
            return step + "/" + state + ", " + extruderTemp + "°; error " + machineError;
        }
    }

    /**
     * Wraps the list under the "extruder" key. The error code derived from that list is cached in
     * errorCode.
     */
    public static class Toolhead {
        @SerializedName("extruder")
        public List<Extruder> extruders;
        /**
         * Null means the code has not been computed yet, which is why this is an Integer rather
         * than an int. It is left out of equals and hashCode.
         */
        private Integer errorCode;

        public Extruder getExtruder() {
            // A null or empty list gives null rather than throwing.
            if (extruders != null && extruders.size() > 0) {
                return extruders.get(0);
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            String result = "";

            // A null list gives "". Otherwise each extruder's toString ends in a newline,
            // including the last one.
            if (extruders == null) {
                return result;
            }
            for (Extruder extruder : extruders) {
                result += extruder + "\n";
            }

            return result;
        }

        public int getErrorCode() {
            // Computed once. Later changes to extruders are not picked up.
            if (errorCode == null) {
                errorCode = extractErrorCode();
            }
            return errorCode;
        }

        /**
         * Returns the first nonzero extruder error in list order, so with errors [0, 54, 12] the
         * result is 54; an absent or empty list gives INVALID_ERROR_CODE.
         */
        private Integer extractErrorCode() {
            if (extruders == null) {
                return INVALID_ERROR_CODE;
            }
            for (Extruder extruder : extruders) {
                if (extruder.errCode != INVALID_ERROR_CODE) {
                    return extruder.errCode;
                }
            }
            return INVALID_ERROR_CODE;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Requires the exact same class, so an instance of a subclass never equals a Toolhead.
            if (o == null || getClass() != o.getClass()) return false;

            Toolhead toolhead = (Toolhead) o;

            // Equality rests only on the extruder list, compared element by element through
            // Extruder.equals. The cached error code plays no part.
            return extruders != null ?
                    extruders.equals(toolhead.extruders) : toolhead.extruders == null;
        }

        @Override
        public int hashCode() {
            return extruders != null ? extruders.hashCode() : 0;
        }
    }

    /**
     * Unlike Extruder, this type holds its temperatures as ints, so Gson parses these keys as
     * integers.
     */
    public static class ToolheadHeatingStatus {
        @SerializedName("target_temperature")
        public int targetTemperature;

        @SerializedName("current_temperature")
        public int currentTemperature;

        public int preheating;
    }

    public static class ToolheadStatus {
        @SerializedName("tool_id")
        public int toolId;

        @SerializedName("filament_presence")
        public boolean filamentPresence;

        public int error;

        @SerializedName("current_mag")
        public int currentMag;

        @SerializedName("encoder_adc")
        public int encoderAdc;

        @SerializedName("filament_jam")
        public boolean filamentJam;

        @SerializedName("extrusion_percent")
        public float extrusionPercent;

        @SerializedName("filament_fan_running")
        public boolean filamentFanRunning;

        @Override
        public String toString() {
            // Reports only the jam flag.
            return "filamentJam: " + filamentJam;
        }
    }

    /**
     * Pairs an object id with a state string.
     */
    public static class StateChange {
        @SerializedName("object_id")
        public int objectId;

        public String state;
    }

    /**
     * One Wi-Fi network entry, as found in the "aps" list of Process.
     */
    public static class AccessPoint {
        public String name;
        public String password;
        public String path;
        public int strength;

        public boolean isPasswordRequired() {
            // This field holds a marker, not the password itself. Only the exact, case-sensitive
            // text "required" gives true.
            return password.equals("required");
        }

        public String getPath() {
            return path;
        }

        public String getSsid() {
            return name;
        }

        public int getSignalStrength() {
            return strength;
        }
    }

    public static class Process {
        private static final String TAG = "PrinterResponse$Process";

        /**
         * Steps for which isPausable returns false. The set is built once when the class loads.
         */
        private static final HashSet<ProcessStep> unpausableSteps;

        static {
            unpausableSteps = new HashSet<>(Arrays.asList(
                    kStepStartSequence,
                    kStepSliceQueue,
                    kStepSlicing,
                    kStepDownloading,
                    kStepClearBuildPlate,
                    kStepCalibrating,
                    kStepCooling,
                    kStepPreheating,
                    kStepPreheatingFilament,
                    kStepUnloading,
                    kStepExtrusion,
                    kStepCleaningUp,
                    kStepPositionFound,
                    kStepHoming,
                    kStepCancelled,
                    kStepCancelling,
                    kStepUnSuspending,
                    kStepError,
                    kStepPrintComplete
            ));
        }

        /**
         * Must be registered for Process on the Gson instance that parses it. Only then is
         * extrusionMassGrams filled from the "extrusion_mass_g" key.
         */
        public static class ExtruderMassDeserializer implements JsonDeserializer<Process> {
            @Override
            public Process deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext
                    jsonDeserializationContext) {
                // A fresh Gson without this deserializer does the plain field mapping, so the call
                // does not recurse. That plain parse only fills extrusionMassGrams from a key
                // named exactly "extrusionMassGrams", because the field has no SerializedName.
                Process process = new Gson().fromJson(jsonElement, Process.class);

                // Assumes the element is a JSON object. Gson's getAsJsonObject throws
                // IllegalStateException otherwise.
                JsonObject params = jsonElement.getAsJsonObject();

                if (params.has("extrusion_mass_g")) {

                    JsonElement extrusion = params.get("extrusion_mass_g");

                    // A missing key or a JSON null leaves the default 0. Otherwise the value must
                    // be an array, and only its first number is kept: [12.5, 3.0] gives 12.5.
                    if (extrusion != null && !extrusion.isJsonNull()) {
                        process.setExtrusionMassGrams(extrusion.getAsJsonArray().get(0).getAsFloat());
                    }
                }

                return process;
            }
        }

        @SerializedName("thing_id")
        public int thingId;

        /**
         * Raw step string. It drives isSuspended, isSuspending, getStep and both parse methods.
         */
        public String step;

        public Error error;

        public int id;

        public String name;

        public boolean cancelled;

        public boolean cancellable;

        @SerializedName("elapsed_time")
        public int elapsedTime;

        @SerializedName("time_remaining")
        public int timeRemaining;

        public boolean complete;

        public float progress;

        @SerializedName("time_estimation")
        public float timeEstimation;

        public String username;

        public String filepath;

        @SerializedName("setup_step")
        public String setupStep;

        @SerializedName("filament_extruded")
        public int filamentExtruded;

        @SerializedName("can_print_again")
        public boolean canPrintAgain;

        @SerializedName("extrusion_distance_a_mm")
        public float extrusionDistanceAMM;

        /**
         * Filled by ExtruderMassDeserializer, or through setExtrusionMassGrams.
         */
        public float extrusionMassGrams;

        /**
         * Names of the actions the process currently offers. isResumable, isFilamentLoadable and
         * isFilamentUnloadable test this list for membership.
         */
        public List<String> methods;

        @SerializedName("aps")
        public ArrayList<AccessPoint> accessPoints;

        @SerializedName("print_temperatures")
        public PrintTemperatures printTemperatures;

        /**
         * Lazy caches, null until the matching getter first runs. They are not reset if step, name
         * or setupStep change later, and equals ignores them.
         */
        private ProcessStep processStep;
        private PrinterStatus printerStatus;
        private ProcessSetupStep processSetupStep;

        public String reason;

        public boolean isSuspended() {
            // Putting the constant first means a null step gives false instead of throwing.
            return "suspended".equals(step);
        }

        public boolean isSuspending() {
            return "suspending".equals(step);
        }

        public boolean isResumable() {
            return methods != null && methods.contains("resume");
        }

        public String getName() {
            return name;
        }

        public void setExtrusionMassGrams(float extrusionMassGrams) {
            this.extrusionMassGrams = extrusionMassGrams;
        }

        public String getStep() {
            // The raw step with its underscores turned into spaces, for display; WordUtils.capitalize is applied
            // first using '_' as the delimiter.
            String translatedStep = WordUtils.capitalize(step, '_');
            // For "preheating_loading", capitalize gives "Preheating_Loading", and this replace
            // yields "Preheating Loading".
            translatedStep = translatedStep.replace("_", " ");

            return translatedStep;
        }

        public String getFilename() {
            // Method to return a filename from the path

            if (filepath == null) {
                return null;
            }

            // When there is no slash, lastIndexOf returns -1 and substring(0) keeps the whole
            // path. "/jobs/cube.print" gives "cube.print", and a path ending in '/' gives "".
            int index = filepath.lastIndexOf('/');
            return filepath.substring(index + 1);
        }

        @Override
        public String toString() {
            // Progress is printed with a "%" sign. The complete and cancelled words are appended
            // directly, with no separator.
            String process = name + "#" + id + ": " + step + ", , " + progress + "%" +
                    (complete ? "complete" : "") +
                    (cancelled ? "cancelled" : "");

            process += "\nerror: " + error;
            return process;
        }

        public int getErrorCode() {
            // A process with no error object reports INVALID_ERROR_CODE.
            return error == null ? INVALID_ERROR_CODE : error.code;
        }

        public boolean isPausable() {
            // Any step missing from the set counts as pausable. That includes kStepInvalid for
            // unknown strings and kFirmwareUpdateDownload.
            return !unpausableSteps.contains(getProcessStep());
        }

        public ProcessStep getProcessStep() {
            // Parsing runs once. Its side effects, such as the cancellable change below, happen
            // only on this first call.
            if (processStep == null) {
                processStep = parseProcessStep();
            }

            return processStep;
        }

        private ProcessStep parseProcessStep() {
            // Java's string switch matches exact, case-sensitive text through equals.
            switch (step) {
                case "slice_queued": {
                    return kStepSliceQueue;
                }
                case "slicing": {
                    return kStepSlicing;
                }
                case "downloading": {
                    // The same step string means two things. Under FirmwareBurningProcess, whose
                    // status is kFirmwareUpdate, it is a firmware download. Any other process gets
                    // the ordinary download step.
                    if (getPrinterStatus() == PrinterStatus.kFirmwareUpdate) {
                        return kFirmwareUpdateDownload;
                    }
                    return kStepDownloading;
                }
                case "clear_build_plate": {
                    return kStepClearBuildPlate;
                }
                case "calibrating": {
                    return kStepCalibrating;
                }
                case "cooling": {
                    return kStepCooling;
                }
                case "preheating":
                case "preheating_loading":
                case "preheating_resuming":
                case "preheating_unloading": {
                    // For ZCalibrationProcess, "preheating_loading" gives kZCalibrationPreheating
                    // but "preheating_unloading" gives kStepPreheatingFilament. Every other
                    // process name always gets kStepPreheatingFilament.
                    if ("ZCalibrationProcess".equals(name) &&
                            !"preheating_unloading".equals(step)) {
                        return kZCalibrationPreheating;
                    } else {
                        return kStepPreheatingFilament;
                    }
                }
                case "unloading_filament": {
                    return kStepUnloading;
                }
                case "extrusion":
                case "loading_filament": {
                    // An unload process is not cancellable once it is extruding
                    if ("UnloadFilamentProcess".equals(name)) {
                        // This runs only when the step is first parsed, because the result is
                        // cached. It changes a field that equals and hashCode both compare.
                        cancellable = false;
                    }
                    return kStepExtrusion;
                }
                case "cleaning_up":
                case "stopping_filament": {
                    return kStepCleaningUp;
                }
                case "awaiting_client": {
                    return kAwaitingClient;
                }
                case "client_connected": {
                    return kClientConnected;
                }
                case "wifi_setup_ethernet_connected": {
                    return kWifiSetupEthernetConnected;
                }
                case "name_machine": {
                    return kNameMachine;
                }
                case "configure": {
                    return kConfigureHotspot;
                }
                case "connecting": {
                    return kConnectingHotspot;
                }
                case "connect_error": {
                    return kConnectError;
                }
                case "connected": {
                    return kConnectedHotspot;
                }
                case "loading_print_tool_intro": {
                    return kLoadingPrintToolIntro;
                }
                case "loading_print_tool": {
                    return kLoadingPrintTool;
                }
                case "loading_print_tool_error": {
                    return kLoadingPrintToolError;
                }
                case "loading_print_tool_complete": {
                    return kLoadingPrintToolComplete;
                }
                case "z_calibration_intro": {
                    return kZCalibrationIntro;
                }
                case "clear_filament": {
                    return kZCalibrationClearFilament;
                }
                case "remove_filament": {
                    return kZCalibrationRemoveFilament;
                }
                case "calibrate_z_cancelled": {
                    return kCalibrateZCancelled;
                }
                case "calibrate_z_error": {
                    return kCalibrateZError;
                }
                case "z_calibration_complete": {
                    return kZCalibrationComplete;
                }
                case "load_filament_intro": {
                    return kLoadFilamentIntro;
                }
                case "load_filament_timeout": {
                    return kLoadFilamentTimeout;
                }
                case "load_filament_cancelled": {
                    return kLoadingFilamentCancelled;
                }
                case "load_filament_error": {
                    return kLoadingFilamentError;
                }
                case "load_filament_complete": {
                    return kLoadFilamentComplete;
                }
                case "test_print_intro": {
                    return kTestPrintIntro;
                }
                case "test_print_cancelled": {
                    return kTestPrintCancelled;
                }
                case "test_print_error": {
                    return kTestPrintError;
                }
                case "test_print_complete": {
                    return kTestPrintComplete;
                }

                case "completed": {
                    return kStepPrintComplete;
                }
                case "done": {
                    return kStepDone;
                }
                case "failed":
                case "error": {
                    return kStepError;
                }
                case "running": {
                    return kStepRunning;
                }
                case "end_sequence": {
                    return kStepEndSequence;
                }
                case "final_heating": {
                    return kStepFinalHeating;
                }
                case "unsuspending": {
                    return kStepUnSuspending;
                }
                case "suspending": {
                    return kStepSuspending;
                }
                case "suspended": {
                    return kStepSuspended;
                }
                case "printing": {
                    return kStepPrinting;
                }
                case "homing": {
                    return kStepHoming;
                }

                case "metadone": {
                    return kMetadone;
                }

                case "position_found": {
                    return kStepPositionFound;
                }

                case "initial_heating": {
                    return kStepPreheating;
                }

                case "cancelling": {
                    return kStepCancelling;
                }

                case "initializing": {
                    return kStepStartSequence;
                }

                case "setup_complete": {
                    return kSetupComplete;
                }

                // Two different strings both map to kSetupComplete.
                case "firmware_updates_checked": {
                    return kSetupComplete;
                }

                case "firmware_update_intro": {
                    return kFirmwareUpdateIntro;
                }
                case "firmware_update_ReleaseNotes": {
                    return kFirmwareUpdateReleaseNotes;
                }
                case "transfer": {
                    // Outside a firmware update, the break leaves the switch. The method then
                    // falls through to the warning and returns kStepInvalid.
                    if (getPrinterStatus() == PrinterStatus.kFirmwareUpdate) {
                        return kFirmwareUpdateDownload;
                    }
                    break;
                }
                case "verify_firmware": {
                    return kFirmwareUpdateVerify;
                }
                case "writing": {
                    return kFirmwareUpdateInstalling;
                }
                case "firmware_update_complete": {
                    return kFirmwareUpdateComplete;
                }
                case "firmware_download_error": {
                    return kFirmwareUpdateError;
                }
            }

            // Reached for every unmatched step string, and for "transfer" when the process is not
            // a firmware update.
            Log.w(TAG, "UNKNOWN STEP: " + step + " for " + name);
            return ProcessStep.kStepInvalid;
        }

        public boolean isSilentlyCancellable() {
            // Unlike the exact name checks elsewhere, this comparison ignores case.
            return "UnloadFilamentProcess".equalsIgnoreCase(name) ||
                    "LoadFilamentProcess".equalsIgnoreCase(name);
        }

        public PrinterStatus getPrinterStatus() {
            if (printerStatus == null) {
                printerStatus = parsePrinterStatus();
            }
            return printerStatus;
        }

        private PrinterStatus parsePrinterStatus() {
            // An "error" step overrides the process name. A "failed" step does not, so its status
            // still comes from the name.
            if ("error".equals(step)) {
                return PrinterStatus.kError;
            }
            switch (name) {
                case "PrintProcess":
                    // Only a step of exactly "suspended" counts as paused. A "suspending" print
                    // still reports kPrinting.
                    return isSuspended() ? PrinterStatus.kPaused : PrinterStatus.kPrinting;
                case "UnloadFilamentProcess":
                    return PrinterStatus.kUnloadingFilament;
                case "LoadFilamentProcess":
                    return PrinterStatus.kLoadingFilament;
                case "LoadPrintTool":
                    return PrinterStatus.kLoadingPrintTool;
                case "ZCalibrationProcess":
                    return PrinterStatus.kZCalibrationProcess;
                case "WifiSetupProcess":
                    return PrinterStatus.kWifiSetup;
                case "SetupProcess":
                    return PrinterStatus.kSetupProcess;
                case "FirmwareBurningProcess":
                    return PrinterStatus.kFirmwareUpdate;
            }

            // Any process name not listed above gives kUnknown.
            return PrinterStatus.kUnknown;
        }

        public boolean isDoneable() {
            // True only while filament is extruding or loading outside an unload process.
            // LoadFilamentProcess at "extrusion" gives true, and UnloadFilamentProcess at
            // "loading_filament" gives false.
            return getPrinterStatus() != PrinterStatus.kUnloadingFilament && getProcessStep() ==
                    kStepExtrusion;
        }

        public ProcessSetupStep getProcessSetupStep() {
            if (processSetupStep == null) {
                processSetupStep = parseProcessSetupStep();
            }
            return processSetupStep;
        }

        private ProcessSetupStep parseProcessSetupStep() {
            // A missing setup_step key gives the invalid value without entering the switch.
            if (setupStep == null) {
                return ProcessSetupStep.kSetupStepInvalid;
            }

            // Uses its own string table for a different enum. "loading_print_tool" here gives
            // kSetupStepLoadingPrintTool, while in parseProcessStep it gives kLoadingPrintTool.
            switch (setupStep) {
                case "cleaning_up": {
                    return kSetupStepCleaningUp;
                }
                case "metadone": {
                    return kSetupStepMetadone;
                }
                case "wifi_setup": {
                    return kSetupStepSetupWifi;
                }
                case "client_specific_configuration": {
                    return kSetupStepClientSpecificConfiguration;
                }
                case "wifi_setup_ethernet_connected": {
                    return kSetupStepWifiSetupEthernetConnected;
                }
                case "loading_print_tool_intro": {
                    return kSetupStepLoadingPrintToolIntro;
                }
                case "loading_print_tool": {
                    return kSetupStepLoadingPrintTool;
                }
                case "loading_print_tool_error": {
                    return kSetupStepLoadingPrintToolError;
                }
                case "loading_print_tool_complete": {
                    return kSetupStepLoadingPrintToolComplete;
                }
                case "z_calibration_intro": {
                    return kSetupStepZCalibrationIntro;
                }
                case "z_calibration": {
                    return kSetupStepZCalibration;
                }
                case "z_calibration_complete": {
                    return kSetupStepZCalibrationComplete;
                }
                case "load_filament_intro": {
                    return kSetupStepLoadFilamentIntro;
                }
                case "load_filament": {
                    return kSetupStepLoadFilament;
                }
                case "load_filament_timeout": {
                    return kSetupStepLoadFilamentTimeout;
                }
                case "load_filament_complete": {
                    return kSetupStepLoadFilamentComplete;
                }
                case "test_print_intro": {
                    return kSetupStepTestPrintIntro;
                }
                case "test_print": {
                    return kSetupStepTestPrint;
                }
                case "test_print_complete": {
                    return kSetupStepTestPrintComplete;
                }
            }

            // Unmatched strings return the invalid value silently, with no log line as
            // parseProcessStep writes.
            return ProcessSetupStep.kSetupStepInvalid;
        }

        public boolean isFilamentLoadable() {
            return methods != null && methods.contains("load_filament");
        }

        public boolean isFilamentUnloadable() {
            return methods != null && methods.contains("unload_filament");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Requires the exact same class, so subclass instances never compare equal.
            if (o == null || getClass() != o.getClass()) return false;

            Process process = (Process) o;

            // Only this subset of fields is compared. Progress, thingId, filepath, username, the
            // temperatures and the cached enums are ignored.
            if (cancelled != process.cancelled) return false;
            if (cancellable != process.cancellable) return false;
            if (elapsedTime != process.elapsedTime) return false;
            if (id != process.id) return false;
            if (timeRemaining != process.timeRemaining) return false;
            if (complete != process.complete) return false;
            if (step != null ? !step.equals(process.step) : process.step != null) return false;
            // Error does not override equals, so this compares error objects by reference. Two
            // separately parsed errors with the same code are unequal.
            if (error != null ? !error.equals(process.error) : process.error != null) return false;
            if (name != null ? !name.equals(process.name) : process.name != null) return false;
            if (setupStep != null ? !setupStep.equals(process.setupStep) : process.setupStep !=
                    null)
                return false;
            return methods != null ? methods.equals(process.methods) : process.methods == null;

        }

        @Override
        public int hashCode() {
            // Covers the same fields as equals and folds them with the usual multiplier of 31. The
            // error part uses Error's identity hash, which matches equals comparing it by
            // reference.
            int result = step != null ? step.hashCode() : 0;
            result = 31 * result + (error != null ? error.hashCode() : 0);
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (setupStep != null ? setupStep.hashCode() : 0);
            result = 31 * result + (cancelled ? 1 : 0);
            result = 31 * result + (cancellable ? 1 : 0);
            result = 31 * result + elapsedTime;
            result = 31 * result + id;
            result = 31 * result + (methods != null ? methods.hashCode() : 0);
            result = 31 * result + timeRemaining;
            result = 31 * result + (complete ? 1 : 0);
            return result;
        }


        /**
         * Maps the JSON keys "0" and "1" to one temperature per toolhead.
         */
        public static class PrintTemperatures {

            @SerializedName("0")
            public float toolhead0Temperature;

            @SerializedName("1")
            public float toolhead1Temperature;
        }
    }

    /**
     * Error code plus an optional source describing where it arose.
     */
    public static class Error {
        @SerializedName("code")
        public int code;

        public Source source;

        @Override
        public String toString() {
            // A null source prints nothing after "source: ", for example "54, source: ".
            return code + ", source: " + ((source != null) ? source.type : "");
        }

        public static class Source {
            public String type;
            public int index;
        }
    }

    /**
     * Per-extruder readings. Toolhead.extractErrorCode reads errCode from each one.
     */
    public static class Extruder {
        @SerializedName("target_temperature")
        public float targetTemperature;

        public int index;

        @SerializedName("current_temperature")
        public float currentTemperature;

        @SerializedName("tool_id")
        public int toolId;

        public boolean preheating;

        @SerializedName("tool_present")
        public boolean toolPresent;

        @SerializedName("error")
        public int errCode;

        @Override
        public String toString() {
            // Example output: "0.3: target/current: 215.0/180.5, preheating, present, Error: 0".
            // When preheating is false, the slot between the commas is left empty.
            return
                    index + "." + toolId + ": target/current: " + targetTemperature + "/" +
                            currentTemperature +
                            ", " + (preheating ? "preheating" : "") +
                            ", " + (toolPresent ? "present" : "absent") +
                            ", Error: " + errCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Extruder extruder = (Extruder) o;

            // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike
            // the == operator.
            if (Float.compare(extruder.targetTemperature, targetTemperature) != 0) return false;
            if (index != extruder.index) return false;
            if (Float.compare(extruder.currentTemperature, currentTemperature) != 0) return false;
            if (toolId != extruder.toolId) return false;
            if (preheating != extruder.preheating) return false;
            if (toolPresent != extruder.toolPresent) return false;
            return errCode == extruder.errCode;

        }

        @Override
        public int hashCode() {
            // Since -0.0f == +0.0f holds in float comparison, both zeros hash to 0 and other
            // values hash to their bit pattern. Objects that differ only in the sign of zero share
            // a hash, which stays consistent with equals.
            int result = (targetTemperature != +0.0f ? Float.floatToIntBits(targetTemperature) :
                    0);
            result = 31 * result + index;
            result = 31 * result + (currentTemperature != +0.0f ?
                    Float.floatToIntBits(currentTemperature) : 0);
            result = 31 * result + toolId;
            result = 31 * result + (preheating ? 1 : 0);
            result = 31 * result + (toolPresent ? 1 : 0);
            result = 31 * result + errCode;
            return result;
        }
    }
}
