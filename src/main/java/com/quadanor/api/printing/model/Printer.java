/*
 * Models one network printer as the app sees it: identity, model, API and firmware versions,
 * authorization code, and how the printer can be reached. Gson fills the annotated fields from
 * JSON, and writeToParcel and the Parcel constructor carry a subset of them between Android
 * components. The three reach flags feed isAvailableOn, where LAN beats reflector and reflector
 * beats device registration, so the order of the setter calls matters. pollReflector starts a
 * Timer that repeatedly fetches this printer's status by serial number and stores it in
 * reflectorStatus until stopReflectorPoll clears the shared volatile flag.
 */
package com.quadanor.api.printing.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class representing a Printer on LAN or available through Reflector.
 */

public class Printer implements Parcelable {

    @SerializedName("ip")
    protected String ipAddress;
    protected String oneTimeToken;
    @SerializedName("iserial")
    protected String serialNumber;
    @SerializedName("api_version")
    protected String apiVersion;
    @SerializedName("firmware_version")
    public FirmwareVersion firmwareVersion;
    protected String localWifiSSID;
    @SerializedName("machine_type")
    protected PrinterType machineType;
    @SerializedName("pid")
    protected PrinterTypeID machineID;
    @SerializedName("machine_name")
    protected String machineName;
    /**
     * A non-empty value makes isAuthorized return true whatever the API version.
     */
    protected String birdwingCode;

    /**
     * Written by setReflectorStatus, which the poll callback calls on each response that carries a
     * "status" object; it is null until then and is not parceled.
     */
    protected PrinterNotification reflectorStatus;
    protected int toolID;
    // Seen on the network since the app started; not saved with the printer.
    private transient boolean isOnLAN;
    /**
     * These flags and isAvailableOn are set only through the setters below, and none of them is
     * written to the Parcel, so a parceled copy starts with all three false.
     */
    private boolean isOnReflector;
    private boolean isOnDeviceReg;
    private PrinterAvailability isAvailableOn;
    /**
     * Polling period in milliseconds, passed to Timer.scheduleAtFixedRate; 30000 means one request
     * every 30 seconds.
     */
    private int reflectorPollInterval;
    /**
     * Volatile because stopReflectorPoll writes it on the caller's thread while the Timer thread
     * reads it on each tick.
     */
    private volatile boolean pollReflector;

    protected Date lastConnectedTo;
    /**
     * Filled with the serial number by String.format and appended to the reflector base URL.
     */
    private static final String REFLECTOR_PRINTER_STATUS = "/printers/%s";
    protected PrinterStatus status;
    public static final String TAG = "Printer";
    @Override
    public String toString() {
        // Gives a one-line summary for logging; unlike longDescription it prints the auth state as
        // a word and never prints birdwingCode.
        String auth = isAuthorized() ? "Authorized" : "Unauthorized";
        String reflect = isOnReflector() ? "Reflector" : "No Reflector";
        return machineName + "@" + ipAddress + "; "
                + auth + ", " + reflect + ", " + machineType + " " + serialNumber
                + " fw " + firmwareVersion + ", api " + apiVersion + ", wifi " + localWifiSSID;
    }

    /**
     * Model identified by the numeric "pid" value in JSON; toString returns a display name, and it
     * is the enum that getDevRegType and getMachineThingiverseId check first.
     */
    public enum PrinterTypeID {
        @SerializedName("invalid")
        kInvalidType("invalid"),
        @SerializedName("4")
        kReplicatorMini("QuadaNor Replicator Mini"),
        @SerializedName("8")
        kReplicatorMini2("QuadaNor Replicator Mini+"),
        @SerializedName("5")
        kReplicator("QuadaNor Replicator"),
        @SerializedName("11")
        kReplicatorPlus("QuadaNor Replicator+"),
        @SerializedName("6")
        kReplicatorZ18("QuadaNor Replicator Z18");

        private final String printerTypeID;

        PrinterTypeID(String type) {
            printerTypeID = type;
        }

        @Override
        public String toString() {
            return this.printerTypeID;
        }

    }
    /**
     * The same models keyed by the string "machine_type" codes; the display names match
     * PrinterTypeID one for one, so either enum gives the same text.
     */
    public enum PrinterType {
        @SerializedName("invalid")
        kInvalidType("invalid"),
        @SerializedName("tinkerbell")
        kReplicatorMini("QuadaNor Replicator Mini"),
        @SerializedName("quack_quack")
        kReplicatorMini2("QuadaNor Replicator Mini+"),
        @SerializedName("platypus")
        kReplicator("QuadaNor Replicator"),
        @SerializedName("horseshoe")
        kReplicatorPlus("QuadaNor Replicator+"),
        @SerializedName("moose")
        kReplicatorZ18("QuadaNor Replicator Z18");

        private final String printerType;

        PrinterType(String type) {
            printerType = type;
        }

        @Override
        public String toString() {
            return this.printerType;
        }

    }

    /**
     * Records which route isAvailableOn chose, given the precedence enforced in the reach setters.
     */
    public enum PrinterAvailability {LAN, REFLECTOR, DEVICE_REG}

    public enum ProcessSetupStep {
        kSetupStepInvalid,
        kSetupStepCleaningUp,

        kSetupStepMetadone,
        kSetupStepSetupWifi,
        kSetupStepClientSpecificConfiguration,

        kSetupStepWifiSetupEthernetConnected,

        kSetupStepLoadingPrintToolIntro,
        kSetupStepLoadingPrintTool,
        kSetupStepLoadingPrintToolError,
        kSetupStepLoadingPrintToolComplete,

        kSetupStepZCalibrationIntro,
        kSetupStepZCalibration,
        kSetupStepZCalibrationComplete,

        kSetupStepLoadFilamentIntro,
        kSetupStepLoadFilament,
        kSetupStepLoadFilamentTimeout,
        kSetupStepLoadFilamentComplete,

        kSetupStepTestPrintIntro,
        kSetupStepTestPrint,
        kSetupStepTestPrintComplete
    }

    public enum ProcessStep {
        kStepInvalid,
        kStepIdle,
        kStepError,
        kStepSuspending,
        kStepSuspended,
        kStepUnSuspending,

        kStepDownloading,
        kStepUploading,

        //Slicing Process
        kStepProcessingStl,
        kStepSliceQueue,
        kStepSlicing,
        kStepRunning,

        //Build Steps
        kStepClearBuildPlate,
        kStepStartSequence,
        kStepCooling,
        kStepPreheating,
        kStepExtrusion,
        kStepUnloading,
        kStepHoming,
        kStepPositionFound,
        kStepCalibrating,
        kStepFinalHeating,
        kStepPrinting,
        kStepCancelling,
        kStepCancelled,
        kStepCleaningUp,
        kStepEndSequence,
        kStepPrintComplete,
        kStepFilamentUnloaded,
        kStepPreheatingFilament,

        //Wifi Setup Process
        kAwaitingClient,
        kClientConnected,
        kNameMachine,
        kConfigureHotspot,
        kConnectingHotspot,
        kConnectError,
        kConnectedHotspot,
        kClientSpecificConfiguration,

        //Wifi Setup Ethernet Connected.
        kWifiSetupEthernetConnected,

        //PrintTool Load
        kLoadingPrintToolIntro,
        kLoadingPrintTool,
        kLoadingPrintToolError,
        kLoadingPrintToolComplete,

        //ZCalibration Steps
        kZCalibrationIntro,
        kZCalibrationClearFilament,
        kZCalibrationPreheating,
        kZCalibrationRemoveFilament,
        kCalibrateZCancelled,
        kCalibrateZError,
        kZCalibrationComplete,

        //AssistedLeveling Steps
        kAssistedLevelingIntro,
        kAssistedLeveling,
        kAssistedLevelingCancelled,
        kAssistedLevelingError,
        kAssistedLevelingComplete,

        //LoadFilament Steps
        kLoadFilamentIntro,
        kLoadingFilament,
        kLoadFilamentTimeout,
        kLoadingFilamentCancelled,
        kLoadingFilamentError,
        kLoadFilamentComplete,

        //TestPrint Steps
        kTestPrintIntro,
        kTestPrintThingPage,
        kTestPrintPrinting,
        kTestPrintCancelled,
        kTestPrintError,
        kTestPrintComplete,

        kSetupComplete,

        //Firmware Update Steps
        kFirmwareUpdateIntro,
        kFirmwareUpdateReleaseNotes,
        kFirmwareUpdateDownload,
        kFirmwareUpdateVerify,
        kFirmwareUpdateInstalling,
        kFirmwareUpdateComplete,
        kFirmwareUpdateError,

        kMetadone,
        kStepDone
    }

    /**
     * Coarse printer state, held in status and carried through the Parcel.
     */
    public enum PrinterStatus {
        kIdle,
        kPaused,
        kPrinting,   kLoadingFilament,   kUnloadingFilament,   kLoadingPrintTool,
        kZCalibrationProcess,
        kWifiSetup,
        kSetupProcess,
        kFirmwareUpdate,
        kError,
        kUnknown
    }


    /**
     * isApi17AndBelow and isApi250AndHigher compare apiVersion against these by exact string
     * equality, not numerically.
     */
    public static final String API_Version_001 = "0.0.1";
    public static final String API_Version_100 = "1.0.0";
    public static final String API_Version_110 = "1.1.0";
    public static final String API_Version_120 = "1.2.0";
    public static final String API_Version_130 = "1.3.0";
    public static final String API_Version_140 = "1.4.0";
    public static final String API_Version_150 = "1.5.0";
    public static final String API_Version_160 = "1.6.0";
    public static final String API_Version_170 = "1.7.0";
    public static final String API_Version_250 = "2.5.0";

    /**
     * The default reflector poll interval is 30 seconds, and polling is off until pollReflector is
     * called.
     */
    public Printer() {
        isOnLAN = false;
        isOnReflector = false;
        isOnDeviceReg = false;
        reflectorPollInterval = 30000;
        pollReflector = false;
    }

    /**
     * Resets the non-parceled flags to the same defaults as the no-arg constructor, then reads
     * fields in exactly the order writeToParcel writes them; changing either order without the
     * other shifts every later field.
     */
    protected Printer(Parcel in) {
        isOnLAN = false;
        isOnReflector = false;
        isOnDeviceReg = false;
        reflectorPollInterval = 30000;
        pollReflector = false;
        ipAddress = in.readString();
        serialNumber = in.readString();
        apiVersion = in.readString();
        localWifiSSID = in.readString();
        // Enums go through writeSerializable, so a null machineType or status comes back as null.
        machineType = (PrinterType) in.readSerializable();
        machineID = (PrinterTypeID) in.readSerializable();
        machineName = in.readString();
        birdwingCode = in.readString();
        status = (PrinterStatus) in.readSerializable();
        firmwareVersion = in.readParcelable(FirmwareVersion.class.getClassLoader());
    }

    public static final Creator<Printer> CREATOR = new Creator<Printer>() {
        @Override
        public Printer createFromParcel(Parcel in) {
            return new Printer(in);
        }

        @Override
        public Printer[] newArray(int size) {
            return new Printer[size];
        }
    };

    public void setAvailabilityMethod(PrinterAvailability method) {
        isAvailableOn = method;
    }

    public PrinterAvailability getAvailabilityMethod() {
        return isAvailableOn;
    }

    public boolean isOnLAN() {
        return isOnLAN;
    }

    public boolean isOnReflector() {
        return isOnReflector;
    }

    public boolean isOnDeviceReg() {
        return isOnDeviceReg;
    }

    /**
     * Sets LAN as the availability method even when b is false, and overrides any earlier
     * reflector or device-registration choice.
     */
    public void setIsOnLAN(boolean b) {
        isOnLAN = b;
        isAvailableOn = PrinterAvailability.LAN;
    }

    /**
     * Picks REFLECTOR only if LAN is not already flagged, so calling setIsOnLAN(true) first keeps
     * LAN as the method.
     */
    public void setIsOnReflector(boolean b) {
        isOnReflector = b;
        if (!isOnLAN()) {
            isAvailableOn = PrinterAvailability.REFLECTOR;
        }
    }

    /**
     * Picks DEVICE_REG only when neither LAN nor reflector is flagged, making it the
     * lowest-priority route.
     */
    public void setIsOnDeviceReg(boolean b) {
        isOnDeviceReg = b;
        if (!isOnLAN() && !isOnReflector()) {
            isAvailableOn = PrinterAvailability.DEVICE_REG;
        }
    }

    public PrinterNotification getReflectorStatus() {
        return reflectorStatus;
    }

    public void setReflectorStatus(PrinterNotification refStat) {
        reflectorStatus = refStat;
    }

    /**
     * Requires reflectorStatus to be set already, by setReflectorStatus or a poll response,
     * because the process is written into that object.
     */
    public void setReflectorProcess(PrinterResponse.Process process) {
        reflectorStatus.setCurrentProcess(process);
    }

    public int getToolID() {
        return toolID;
    }

    public void setToolID(int toolID) {
        this.toolID = toolID;
    }

    public String getLocalWifiSSID() {
        return localWifiSSID;
    }

    public void setLocalWifiSSID(String ssid) {
        this.localWifiSSID = ssid;
    }

    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(FirmwareVersion fw) {
        this.firmwareVersion = fw;
    }

    /**
     * Maps the model to a numeric id, using machineID when present and otherwise machineType: Mini
     * and Mini+ give 6, Replicator and Replicator+ give 5, Z18 gives 7, and kInvalidType stays 0.
     */
    public int getMachineThingiverseId() {
        int id = 0;
        if (machineID != null) {
            switch (machineID) {
                case kReplicatorMini:
                case kReplicatorMini2:
                    id = 6;
                    break;
                case kReplicatorPlus:
                case kReplicator:
                    id = 5;
                    break;
                case kReplicatorZ18:
                    id = 7;
                    break;
            }
        } else {
            switch (machineType) {
                case kReplicatorMini:
                case kReplicatorMini2:
                    id = 6;
                    break;
                case kReplicatorPlus:
                case kReplicator:
                    id = 5;
                    break;
                case kReplicatorZ18:
                    id = 7;
                    break;
            }
        }
        return id;
    }

    public Date getLastConnectedTo() {
        return lastConnectedTo;
    }

    public void setLastConnectedTo(Date date) {
        lastConnectedTo = date;
    }

    /**
     * A printer counts as authorized when it has a non-empty birdwingCode, or when its apiVersion
     * matches none of the listed 0.0.1–1.7.0 strings; for example, "2.5.0" with no code is
     * authorized, but "1.7.0" with no code is not.
     */
    public boolean isAuthorized() {
        return (birdwingCode != null && birdwingCode.length() > 0) || !isApi17AndBelow();
    }

    /**
     * Authorization needs a serial number, so this checks only that one is present and non-empty.
     */
    public boolean isAuthorizable() {
        return (serialNumber != null && serialNumber.length() > 0);
    }

    public String longDescription() {
        // Shows birdwingCode when isAuthorized is true, which can also happen through the API
        // version alone.
        String auth = isAuthorized() ? birdwingCode : "<none>";
        return machineName + "@" + ipAddress + "\nSerial: " + serialNumber
            + "\nAuthorization: " + auth + " " + lastConnectedTo;
    }

    /**
     * Identity is decided only by serial number; if either serial is null or empty the result is
     * false, even when comparing a printer with itself.
     */
    public boolean matches(Printer other) {
        if (other == null || other.getSerialNumber() == null || this.getSerialNumber() == null
                || other.getSerialNumber().length() <= 0 || this.getSerialNumber().length() <= 0) {
            return false;
        }
        return other.getSerialNumber().equals(this.getSerialNumber());

    }

    public String getBirdwingCode() {
        return birdwingCode;
    }

    public void setBirdwingCode(String code) {
        birdwingCode = code;
    }

    public void setOneTimeToken(String t) {
        oneTimeToken = t;
    }

    public String getOneTimeToken() {
        return oneTimeToken;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String name) {
        machineName = name;
    }

    public void setMachineId(PrinterTypeID id) {
        machineID = id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String address) {
        ipAddress = address;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serial) {
        serialNumber = serial;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Turns "major.minor[.patch]" into a float, dropping the patch and scaling the minor part by
     * its digit count; the empty-list branch is reached when the string is only dots, since split
     * drops trailing empty parts.
     */
    public float getApiVersionFloat() {
        List<String> comps = Arrays.asList(apiVersion.split("\\."));
        if (comps.size() < 1) {
            return 0.0f;
        } else if (comps.size() < 2) {
            return (Integer.parseInt(comps.get(0)) * 1.0f);
        }

        // For example, "1.7.0" gives 1 + 7/10 = 1.7, and "2.50.3" gives 2 + 50/100 = 2.5.
        return  (Integer.parseInt(comps.get(0)) * 1.0f) +
                (Integer.parseInt(comps.get(1)) * 1.0f) / (float) Math.pow(10, comps.get(1).length());
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }


    /**
     * Prefers the display name of the JSON machine_type and falls back to the pid-based name when
     * that is absent.
     */
    public String getMachineType() {
        return machineType == null ? getMachineTypeById().toString(): machineType.toString();
    }

    public PrinterType getActualMachineType() {
        return machineType;
    }

    /**
     * Exact match against the nine constants from 0.0.1 through 1.7.0; any other string, including
     * an unlisted 1.x value, returns false.
     */
    public boolean isApi17AndBelow() {
        return apiVersion.equals(Printer.API_Version_001)
                || apiVersion.equals(Printer.API_Version_100)
                || apiVersion.equals(Printer.API_Version_110)
                || apiVersion.equals(Printer.API_Version_120)
                || apiVersion.equals(Printer.API_Version_130)
                || apiVersion.equals(Printer.API_Version_140)
                || apiVersion.equals(Printer.API_Version_150)
                || apiVersion.equals(Printer.API_Version_160)
                || apiVersion.equals(Printer.API_Version_170);
    }

    /**
     * True only for the exact string "2.5.0".
     */
    public boolean isApi250AndHigher() {
        return apiVersion.equals(Printer.API_Version_250);
    }

    public PrinterTypeID getMachineTypeById() {
        return machineID;
    }

    public void setMachineType(PrinterType type) {
        machineType = type;
    }

    public PrinterStatus getStatus() {
        return status;
    }

    public void setStatus(PrinterStatus status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay in step with the Printer(Parcel) constructor; oneTimeToken,
     * reflectorStatus, toolID, lastConnectedTo and the reach flags are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ipAddress);
        out.writeString(serialNumber);
        out.writeString(apiVersion);
        out.writeString(localWifiSSID);
        out.writeSerializable(machineType);
        out.writeSerializable(machineID);
        out.writeString(machineName);
        out.writeString(birdwingCode);
        out.writeSerializable(status);
        out.writeParcelable(firmwareVersion, flags);
    }

    /**
     * Version parts kept as strings as received, carried through the Parcel in the order minor,
     * bugfix, build, major.
     */
    public static class FirmwareVersion implements Parcelable {
        public String minor;
        public String bugfix;
        public String build;
        public String major;

        protected FirmwareVersion(Parcel in) {
            minor = in.readString();
            bugfix = in.readString();
            build = in.readString();
            major = in.readString();
        }

        public static final Creator<FirmwareVersion> CREATOR = new Creator<FirmwareVersion>() {
            @Override
            public FirmwareVersion createFromParcel(Parcel in) {
                return new FirmwareVersion(in);
            }

            @Override
            public FirmwareVersion[] newArray(int size) {
                return new FirmwareVersion[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(minor);
            dest.writeString(bugfix);
            dest.writeString(build);
            dest.writeString(major);
        }

        /**
         * Prints the parts in version order, major.minor.bugfix.build, which differs from their
         * field and Parcel order.
         */
        @Override
        public String toString() {
            return major + "." + minor + "." + bugfix + "." + build;
        }
    }

    /**
     * Each call builds a new poller with its own Timer and sets the shared flag, so one
     * stopReflectorPoll call ends every poller that is running for this printer.
     */
    public void pollReflector(Context ctx, String thingiverseToken) {
        pollReflector = true;
        ReflectorPoller poller = new ReflectorPoller(ctx, thingiverseToken);
        poller.run();
    }

    /**
     * Only clears the flag; each Timer stops on its next tick, after sending one more request.
     */
    public void stopReflectorPoll() {
        pollReflector = false;
    }

    /**
     * Maps machineID to a device-registration type string; kInvalidType keeps "invalid", and
     * machineType is not used as a fallback.
     */
    public String getDevRegType() {
        String type = "invalid";
        switch (getMachineTypeById()) {
            case kReplicatorMini:
                type = "mini_4";
                break;
            case kReplicatorMini2:
                type = "mini_8";
                break;
            case kReplicatorPlus:
                type = "replicator_b";
                break;
            case kReplicator:
                type = "replicator_5";
                break;
            case kReplicatorZ18:
                type = "z18_6";
                break;
        }
        return type;
    }

    /**
     * An inner class, so its Timer task reads the outer printer's serial number, poll flag and
     * interval and writes its reflectorStatus.
     */
    private class ReflectorPoller {
        Context context;
        String thingiverseToken;
        private Gson gson = new Gson();
        /**
         * One Timer thread per poller; cancel stops the schedule for good, so restarting means
         * calling pollReflector again.
         */
        final Timer timer = new Timer();

        public ReflectorPoller(Context context, String thingToken) {
            this.context = context;
            this.thingiverseToken = thingToken;
        }

        public void run() {
            // The first run starts at once (delay 0) and then repeats every reflectorPollInterval
            // milliseconds at a fixed rate.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The serial number is read on each tick, so a later setSerialNumber changes
                    // which printer is polled.
                    Builders.Any.B req = Ion.with(context).load("https://reflector.example"
                            + String.format(REFLECTOR_PRINTER_STATUS, getSerialNumber()));
                    req.setHeader("Authorization", "Bearer: " + thingiverseToken);
                    req.setHeader("Content-Type", "application/json");
                    // The request runs asynchronously, and the callback may fire after the tick
                    // that sent it has finished, including after the timer has been cancelled.
                    req.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject json) {
                            // Reads the response as a map from top-level keys to JSON objects,
                            // keeping only the "status" entry; the exception argument is not
                            // checked, and a null map skips the update.
                            Map<String, JsonObject> objMap = gson.fromJson(json,
                                    new TypeToken<HashMap<String, JsonObject>>() {
                                    }.getType());

                            if (objMap != null) {
                                JsonObject statusElement = objMap.get("status");
                                if (statusElement != null && !statusElement.equals("")) {
                                    // Converts the status object to a PrinterNotification and
                                    // replaces reflectorStatus with it, so each good response
                                    // overwrites the previous one.
                                    PrinterNotification notification = gson.fromJson(statusElement,
                                            new TypeToken<PrinterNotification>() {
                                            }.getType());
                                    setReflectorStatus(notification);
                                }
                            }
                        }
                    });
                    // stop once polling has been switched off
                    if (!pollReflector) {
                        // Cancelling stops future ticks, and purge drops the cancelled tasks from
                        // the queue; the request issued earlier in this tick still completes.
                        timer.cancel();
                        timer.purge();
                    }
                }
            }, 0, reflectorPollInterval);
        }
    }
}
