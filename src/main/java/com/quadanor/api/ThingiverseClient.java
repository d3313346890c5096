/*
 * Wraps the Android app's REST calls to Thingiverse, a printer device registry and a printer
 * reflector service, all sent through Ion with one Gson configured in the constructor. Most public
 * methods build a request carrying the session's OAuth token, parse the JSON reply into model
 * objects and pass the outcome to a FutureCallback as an exception and a result, with a null
 * result after a failure. The constructor also listens for local register and unregister
 * broadcasts and turns them into registry calls. refreshPrinters merges the registry list with the
 * reflector list into PrinterManager. Layouts run through create, update, slice and download
 * steps, and uploads run through target request, S3 multipart post and a finishing request.
 */
package com.quadanor.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Event;
import com.quadanor.api.model.Folder;
import com.quadanor.api.model.ImageHolder;
import com.quadanor.api.model.Layout;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.SearchFutureCallback;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.api.model.ThingFile;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.DeviceRegPrinter;
import com.quadanor.api.printing.model.LayoutSliceStatus;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.ReflectorPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a context and a UserManager session and reads the user, username and OAuth token from that
 * session each time a request is built, so a sign-in change affects the next call. registerDevice,
 * deauthorizePrinter and deleteDeviceRegistration format session.getUser().getId() or the username
 * directly, so they need a signed-in user. The other registry methods check for one first.
 */
public class ThingiverseClient {

    public interface Listener {
    }

    /**
     * Serves both as the Android log tag and as the group object that cancelRequests passes to
     * cancelAll on Ion's default instance.
     */
    static final String logTag = ThingiverseClient.class.getSimpleName();

    private Listener listener;

    /**
     * Supplies the user id, username and OAuth token for every request, and receives each
     * collection that createCollection manages to create. Nothing read from it is cached in this
     * class.
     */
    private UserManager session;
    private BroadcastReceiver deviceUnregisterReceiver;
    private BroadcastReceiver deviceRegisterReceiver;
    /**
     * Used to build every Ion request and to reach the default Ion instance and the local
     * broadcast manager. It is also the target for the sign-out broadcast in refreshPrinters.
     */
    private Context context;

    // Accepts booleans sent as JSON booleans, numbers or strings.
    private static final TypeAdapter<Boolean> booleanAdapter = new TypeAdapter<Boolean>() {
        @Override
        public Boolean read(JsonReader in) throws IOException {
            return readValue(in);
        }

        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            writeValue(out, value);
        }

        // Writes a JSON null for a null Boolean and a literal true or false otherwise. Numbers and
        // strings are never written back, so a value that was read from 1 or "true" is serialized
        // as the JSON literal true.
        public void writeValue(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.booleanValue());
            }
        }

        // Peeks at the token type before consuming anything, so each branch reads exactly one
        // value of the kind it expects. Calling the wrong next method on JsonReader would throw
        // instead of converting.
        public Boolean readValue(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            switch (peek) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // Any non-zero integer counts as true: 1 and 5 give true, and 0 gives false.
                    // nextInt throws NumberFormatException for a non-integral number such as 1.5,
                    // and that fails the whole parse.
                    return in.nextInt() != 0;
                case STRING:
                    // Boolean.parseBoolean ignores case and maps all other text to false. So
                    // "TRUE" and "true" give true, while "1", "yes" and an empty string all give
                    // false.
                    return Boolean.parseBoolean(in.nextString());
                default:
                    // Objects and arrays in a boolean position end up here, and the exception
                    // aborts deserialization of the whole response.
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
    };

    /**
     * Configures Gson on Ion's process-wide default instance and registers two local broadcast
     * receivers. Building a second client replaces that Gson again with an identical one and
     * registers another pair of receivers, which then handle the same broadcasts a second time.
     */
    public ThingiverseClient(Context context, UserManager session) {
        this.context = context;
        this.session = session;

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Event types arrive as integer ordinals: 0 maps to the first constant of Event.Type and 2
        // to the third. The declaration order of the enum constants must therefore match the
        // server's numbering. A negative or too-large value throws ArrayIndexOutOfBoundsException,
        // and a non-numeric value fails getAsInt.
        gsonBuilder.registerTypeAdapter(Event.Type.class, new JsonDeserializer() {
            @Override
            public Event.Type deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                return deserializeEventType(json, typeOfT, context);
            }

            public Event.Type deserializeEventType(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                final int value = json.getAsInt();
                return Event.Type.values()[value];
            }
        });
        // The adapter is registered for both the boxed and the primitive type, so boolean and
        // Boolean fields in every model parsed with this Gson go through the lenient reader.
        gsonBuilder.registerTypeAdapter(Boolean.class, this.booleanAdapter);
        gsonBuilder.registerTypeAdapter(Boolean.TYPE, this.booleanAdapter);
        // Sets the pattern Gson uses for Date fields: a date, a literal T, the time to whole
        // seconds, then a time zone directly after the seconds, with no fractional seconds in
        // between.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        Gson gson = gsonBuilder.create();

        // Ion.with(context) builds on the default instance, so every typed response in this class
        // is parsed with these adapters and this date pattern. Other code in the process that uses
        // Ion's default instance is affected as well.
        Ion.getDefault(context).configure().setGson(gson);

        deviceRegisterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The register broadcast carries the serial number, display name and model type as
                // string extras. A missing extra arrives as null and is passed on unchanged to
                // checkAndRegisterPrinter.
                String serialNumber = intent.getStringExtra("serial_number");
                String name = intent.getStringExtra("printer_name");
                String modelName = intent.getStringExtra("printer_type");
                checkAndRegisterPrinter(serialNumber, name, modelName);
            }
        };

        deviceUnregisterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the serial number is needed, because unregisterPrinter finds the matching
                // registry entries itself by comparing their "iserial_no" values.
                String serialNumber = intent.getStringExtra("serial_number");
                unregisterPrinter(serialNumber);
            }
        };

        // Both receivers sit on the local broadcast manager, so only intents sent through
        // LocalBroadcastManager inside this process, with exactly these action strings, reach
        // them. Ordinary system broadcasts do not.
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceRegisterReceiver,
                new IntentFilter("com.quadanor.api.usermanager.BROADCAST_DEVICE_REGISTER"));
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceUnregisterReceiver,
                new IntentFilter("com.quadanor.api.usermanager.BROADCAST_DEVICE_UNREGISTER"));

    }

    public void cancelRequests() {
        // Cancels the requests of Ion's default instance that belong to the logTag group.
        Ion.getDefault(context).cancelAll(logTag);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /*
     * Printers.
     */

    public void refreshPrinters(final FutureCallback<Ok> callback) {
        // Without a session user there is no id to put into the registry URL. In that case a
        // sign-out broadcast with the SIGNOUT action is sent explicitly to LogoutReceiver, and no
        // network request is made.
        if (session == null || session.getUser() == null) {
            Intent logoutIntent = new Intent(context, LogoutReceiver.class);
            logoutIntent.setAction("com.quadanor.action.SIGNOUT");
            context.sendBroadcast(logoutIntent);
        } else {
            // Step one lists the devices registered to the user. Step two, started only after step
            // one succeeds, lists the printers on the reflector. The two lists are then merged by
            // serial number.
            final String registeredDevicesUrl = String.format("https://devicereg.printhub.example/users/%s/devices", session.getUser().getId());
            // The PrinterManager instance is looked up with the username and token read now. The
            // merged map is handed to this same instance once the reflector answers.
            final PrinterManager printerManager = PrinterManager.getInstance(context,
                    session.getUsername(), session.getOAuthToken());
            Log.d(logTag, "Checking registered devices printers: " + registeredDevicesUrl);
            final Builders.Any.B registeredDevicesQuery = Ion.with(context)
                    .load(registeredDevicesUrl)
                    .setHeader("Authorization", "Bearer " + session.getOAuthToken());

            registeredDevicesQuery.asJsonArray().setCallback(new FutureCallback<JsonArray>() {
                @Override
                public void onCompleted(final Exception e, final JsonArray registeredDevicesJson) {
                    // A registry failure reports Ok(false) together with the exception, and the
                    // reflector query is never started.
                    if (e != null) {
                        Log.e(logTag, "Getting registered devices -- error getting all printers: " + e);
                        callback.onCompleted(e, new Ok(false));
                        return;
                    }
                    if (registeredDevicesJson != null) {
                        Log.d(logTag, "Finished checking registered devices... Checking reflector now..." + registeredDevicesJson);
                        // Success is reported here as soon as the registry answers. The reflector
                        // callback below calls the same callback again once its own request
                        // finishes, with either Ok(false) and the error or Ok(true).
                        callback.onCompleted(null, new Ok(true));
                        // The reflector reply is an object whose "printers" member maps printer
                        // ids to printer objects. Those ids are compared with the registry serial
                        // numbers during the merge.
                        final Builders.Any.B reflectorQuery = Ion.with(context)
                                .load("https://reflector.printhub.example/printers")
                                .setHeader("Authorization", "Bearer: " + session.getOAuthToken()).setHeader("Content-Type", "application/json");

                        reflectorQuery.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // Collect all available printers and keep track of which had a reflector
                                // id (authorized) and which dont (non-authorized).
                                final HashMap<String, Printer> availableBotsOnReflector = new HashMap<String, Printer>();
                                // Keyed by serial number. A registry entry and a reflector entry
                                // for the same printer share one key, so the reflector entry
                                // written later takes the registry entry's place.
                                final HashMap<String, Printer> allDiscoveredPrinters = new HashMap<String, Printer>();

                                // On a reflector error the callback sees a failure and the printer
                                // manager keeps its printers.
                                if (e != null) {
                                    Log.e(logTag, "ERROR LOADING REFLECTOR PRINTERS>" + e.getMessage());
                                    callback.onCompleted(e, new Ok(false));
                                    return;
                                } else if (result != null) {
                                    // When "printers" is missing, only the registry printers end
                                    // up in the map, and every one of them is marked as off the
                                    // reflector.
                                    final JsonElement printersJson = result.get("printers");

                                    // Each registry element is an object that wraps the device
                                    // under a "device" key. The device's fields are then read as a
                                    // flat map of strings.
                                    for (final JsonElement elem : registeredDevicesJson) {
                                        if (elem != null) {
                                            final Gson gson = new Gson();
                                            final HashMap<String, JsonObject> devices = gson.fromJson(elem, new TypeToken<HashMap<String, JsonObject>>() {
                                            }.getType());
                                            final JsonObject deviceJson = devices.get("device");
                                            // Ensure correct json
                                            if (deviceJson.get("type") == null || deviceJson.get("name") == null) continue;

                                            Type objType = new TypeToken<HashMap<String, String>>() {
                                            }.getType();
                                            final Map<String, String> regDevicesMapJson = gson.fromJson(deviceJson, objType);
                                            // The serial number comes from the "iserial_no" key.
                                            // If two elements carry the same serial, the later one
                                            // overwrites the earlier one in the map.
                                            final String serialNo = regDevicesMapJson.get("iserial_no");

                                            // Printers known only from the registry start as on
                                            // the registry and off the reflector. The reflector
                                            // pass below may replace them.
                                            final Printer p = new DeviceRegPrinter(regDevicesMapJson).convertToPrinter();
                                            p.setSerialNumber(serialNo);
                                            p.setIsOnDeviceReg(true);
                                            p.setIsOnReflector(false);

                                            allDiscoveredPrinters.put(serialNo, p);
                                        }
                                    }

                                    if (printersJson != null) {
                                        final Gson gson = new Gson();
                                        // This plain Gson only splits "printers" into one JSON
                                        // object per printer id. Each object is fully parsed later
                                        // by a Gson that knows the extruder mass deserializer.
                                        final Map<String, JsonObject> reflectorPrinters = gson.fromJson(printersJson, new TypeToken<HashMap<String, JsonObject>>() {
                                        }.getType());

                                        if (reflectorPrinters != null) {
                                            for (final Map.Entry<String, JsonObject> entry : reflectorPrinters.entrySet()) {
                                                final String printerId = entry.getKey();
                                                // Only reflector printers that also appear in the
                                                // registry are kept. A reflector printer without a
                                                // registry entry is deauthorized instead and left
                                                // out of the result.
                                                if (allDiscoveredPrinters.containsKey(printerId)) {

                                                    // Built for each matching printer, with
                                                    // ExtruderMassDeserializer registered for
                                                    // PrinterResponse.Process, so the process data
                                                    // nested in the reflector JSON is read through that
                                                    // deserializer.
                                                    final Gson reflectorGson = new GsonBuilder()
                                                            .registerTypeAdapter(PrinterResponse.Process.class, new PrinterResponse.Process.ExtruderMassDeserializer())
                                                            .create();

                                                    ReflectorPrinter reflectorPrinter = reflectorGson.fromJson(
                                                            reflectorPrinters.get(printerId), new TypeToken<ReflectorPrinter>() {
                                                            }.getType());
                                                    Printer p = reflectorPrinter.convertToPrinter();

                                                    // The reflector-built printer replaces the registry
                                                    // one under the same key. Its serial number is set
                                                    // explicitly here, and setIsOnDeviceReg is not
                                                    // called on it, so that flag keeps whatever value
                                                    // convertToPrinter gives it.
                                                    p.setSerialNumber(printerId);
                                                    p.setIsOnReflector(true);
                                                    allDiscoveredPrinters.remove(printerId);
                                                    allDiscoveredPrinters.put(printerId, p);

                                                    availableBotsOnReflector.put(printerId, p);
                                                } else {
                                                    // deauthorizePrinter also deletes the registry entry
                                                    // for the same key, so this callback receives both
                                                    // replies and only logs them.
                                                    deauthorizePrinter(printerId, new FutureCallback<String>() {
                                                        @Override
                                                        public void onCompleted(Exception e, String response) {
                                                            Log.d(logTag, "Bot was not in device reg. So removed: " + printerId);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }

                                // Set new printers
                                Log.d(logTag, "All done. Setting remote printers in printer manager");
                                // Replaces the manager's remote printers with the merged map. When
                                // the reflector answers with a null body and no error, the
                                // registry loop never runs and the map stays empty, so the manager
                                // is left with no remote printers.
                                printerManager.setRemotePrinters(allDiscoveredPrinters);
                                callback.onCompleted(null, new Ok(true));
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Does nothing without a signed-in user or when the registry list fails to load. Otherwise it
     * registers the serial only when no listed printer already carries it, so a broadcast for a
     * serial that is already listed sends no request.
     */
    public void checkAndRegisterPrinter(final String serialNumber, final String name, final String modelName) {
        if (session.getUser() != null) {
            final String registeredDevicesUrl = String.format("https://devicereg.printhub.example/users/%s/devices", session.getUser().getId());
            final Builders.Any.B registeredDevicesQuery = Ion.with(context)
                    .load(registeredDevicesUrl)
                    .setHeader("Authorization", "Bearer " + session.getOAuthToken());

            // Unlike refreshPrinters, this reads the registry reply directly as a list of Printer
            // objects through the shared Gson, then compares each getSerialNumber with the given
            // serial.
            registeredDevicesQuery.as(new TypeToken<List<Printer>>() {
                          }).withResponse()
                    .setCallback(new ResponseCallback<List<Printer>>(context) {
                        @Override
                        public void onResponse(Exception e, List<Printer> results, HeadersResponse response) {
                            if (e != null) return;

                            Boolean isRegistered = false;

                            for (final Printer printer : results) {
                                Log.i(logTag, "checkAndRegisterPrinterWithSerial CHECKING " + printer.getSerialNumber());
                                // Printers without a serial number are skipped. The scan stops at
                                // the first exact, case-sensitive match.
                                if (printer.getSerialNumber() != null && printer.getSerialNumber().equals(serialNumber)) {
                                    Log.i(logTag, "checkAndRegisterPrinterWithSerial REGISTERED" + printer.getSerialNumber());
                                    isRegistered = true;
                                    break;
                                }
                            }

                            if (!isRegistered) {
                                // Register device
                                registerDevice(serialNumber, name, modelName);
                            }
                        }
                    });
        }
    }

    /**
     * Fetches the registry list at call time and deletes every entry whose "iserial_no" equals the
     * serial. There is no break, so each matching entry sends its own delete request for the same
     * serial and user.
     */
    public void unregisterPrinter(final String serialNumber) {
        if (session.getUser() != null) {
            final String registeredDevicesUrl = String.format("https://devicereg.printhub.example/users/%s/devices", session.getUser().getId());
            final Builders.Any.B registeredDevicesQuery = Ion.with(context)
                    .load(registeredDevicesUrl)
                    .setHeader("Authorization", "Bearer " + session.getOAuthToken());
           registeredDevicesQuery.asJsonArray().setCallback(new FutureCallback<JsonArray>() {
                @Override
                public void onCompleted(final Exception e, final JsonArray registeredDevicesJson) {

                    // A failed request has no array, so nothing is unregistered.
                    if (e != null) return;
                    for (final JsonElement elem : registeredDevicesJson) {
                        if (elem != null) {
                            final Gson gson = new Gson();
                            final HashMap<String, JsonObject> devices = gson.fromJson(elem, new TypeToken<HashMap<String, JsonObject>>() {
                            }.getType());
                            final JsonObject deviceJson = devices.get("device");
                            Type objType = new TypeToken<HashMap<String, String>>() {
                            }.getType();
                            final Map<String, String> regDevicesMapJson = gson.fromJson(deviceJson, objType);
                            final String serialNo = regDevicesMapJson.get("iserial_no");

                            // An entry with no "iserial_no" value never matches, and neither does
                            // one whose value differs in case.
                            if (serialNo != null && serialNo.equals(serialNumber)) {
                                Log.d(logTag, "Unregister this: " + serialNumber);
                                deleteDeviceRegistration(serialNumber, new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String response) {
                                        Log.d(logTag, "Bot deleted from device reg");
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Registers the serial for the current user by sending the device's name and model type as a
     * JSON body to the device-user path. The reply is only logged, so callers get no signal of
     * success or failure. session.getUser() must be non-null here.
     */
    public void registerDevice(final String serialNumber, final String name, final String modelname) {
        final String uri = String.format("https://devicereg.printhub.example/devices/%s/users/%s", serialNumber, session.getUser().getId());
        Log.d(logTag, "Logging: " + uri);
        final JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("type", modelname);
        Log.i(logTag, "checkAndRegisterPrinterWithSerial>" + uri);
        final Builders.Any.B deviceRegUrlFormBuilder = Ion.with(context).load(uri).setHeader("Authorization", "Bearer "
                + session.getOAuthToken());
        final Builders.Any.F builder = deviceRegUrlFormBuilder.setJsonObjectBody(json);
        builder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(final Exception e, final JsonObject response) {
                        if (e != null) {
                            Log.e(logTag, "checkAndRegisterPrinterWithSerial>UNABLE TO REGISTER DEVICE>" + e);
                        } else {
                            Log.i(logTag, "checkAndRegisterPrinterWithSerial>SUCCESSFULLY LOGGED DEVICE " + serialNumber);
                        }
                    }
                });
    }

    public void deauthorizePrinter(final String printerKey, final FutureCallback<String> callback) {
        // Sends a command object of the form {"method":"deauthorize","params":{"username":...}} to
        // the printer's command path on the reflector, and then, without waiting, deletes the
        // registry entry for the same key.
        final JsonObject json = new JsonObject();
        final JsonObject params = new JsonObject();

        json.addProperty("method", "deauthorize");
        params.addProperty("username", this.session.getUsername());
        json.add("params", params);

        Log.d(logTag, "json: " + json);

        String reflectorUrl = "https://reflector.printhub.example";
        String printerDeleteUrl = String.format("/printers/%s/commands", printerKey);
        final Builders.Any.B builder = Ion.with(context)
                .load(reflectorUrl + printerDeleteUrl)
                .setHeader("Authorization", this.session.getOAuthToken());
        final Builders.Any.F postbuilder = builder.setJsonObjectBody(json);
        postbuilder.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    Log.d(logTag, "Error in deleting printer!");
                    e.printStackTrace();
                }
                // Errors are logged and still forwarded, so callers must check the exception
                // themselves.
                callback.onCompleted(e, result);
            }
        });
        // Both requests report to the same callback, so it is called twice, in whichever order the
        // two replies arrive.
        deleteDeviceRegistration(printerKey, callback);
    }

    public void deleteDeviceRegistration(final String serialNumber, final FutureCallback<String> callback) {
        String deviceRegUrl = "https://devicereg.printhub.example";
        // Deletes the registration of the serial for the current user with an HTTP DELETE. The
        // user id is formatted into the path, so a signed-in user is required.
        final String registrationPath = String.format("/devices/%s/users/%s", serialNumber, this.session.getUser().getId());
        // Delete from device reg
        Ion.with(context)
                .load("DELETE", deviceRegUrl + registrationPath)
                .setHeader("Authorization", "Bearer " + this.session.getOAuthToken())
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    Log.d(logTag, "There was a error deleting the printer from device reg");
                    e.printStackTrace();
                }
                // The callback receives the response body as text, or the exception after it has
                // been logged and printed.
                callback.onCompleted(e, result);
            }
        });
    }

    /*
     * Myverse
     */

    public Future<Response<List<LibraryThing>>> listFolderThings(
            final String folderId,
            String sort,
            int pageNum,
            int pageSize,
            final FutureCallback<List<LibraryThing>> callback
    ) {
        // Sort values map to a fixed direction. "creator" sorts ascending and "last_activity"
        // descending, sent as "dsc". Anything else, null included, falls back to name ascending;
        // for example, sort "date" becomes sort=name with order=asc.
        String thingiverseUrl = String.format("https://api.thingiverse.com/folders/%s/things", folderId);
        // The null check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (sort == null) {
            sort = "name";
        }

        String order;
        switch (sort) {
            case "creator":
                order = "asc";
                break;
            case "last_activity":
                order = "dsc";
                break;
            default:
                order = "asc";
                sort = "name";
                break;
        }
        return searchLibraryOrdered(thingiverseUrl, sort, order, pageNum, pageSize, callback);
    }

    public Future<Response<List<Thing>>> listCollectionThings(
            long collectionId,
            int pageNum,
            int pageSize,
            final FutureCallback<List<Thing>> callback
    ) {
        // collectionId is a long formatted with %d straight into the path. Paging, return=complete
        // and the Total-Count handling all come from fetchThings.
        final String url = String.format("https://api.thingiverse.com/collections/%d/things", collectionId);
        return fetchThings(url, pageNum, pageSize, callback);
    }

    public Future<Response<List<Thing>>> listUserThings(
            String username,
            int pageNum,
            int pageSize,
            final FutureCallback<List<Thing>> callback
    ) {
        // The username is placed into the path exactly as given. listUserLikes differs from this
        // method only in the final path segment.
        final String url = String.format("https://api.thingiverse.com/users/%1$s/things", username);
        return fetchThings(url, pageNum, pageSize, callback);
    }

    public Future<Response<List<Thing>>> listUserLikes(
            String username,
            int pageNum,
            int pageSize,
            final FutureCallback<List<Thing>> callback
    ) {
        final String url = String.format("https://api.thingiverse.com/users/%1$s/likes", username);
        return fetchThings(url, pageNum, pageSize, callback);
    }

    public Future<Response<List<ThingCopy>>> listUserCopies(
            String username,
            int pageNum,
            int pageSize,
            final FutureCallback<List<ThingCopy>> callback
    ) {
        // Copies are parsed as ThingCopy through fetchCopies, which never reads a total count.
        final String url = String.format("https://api.thingiverse.com/users/%1$s/copies", username);
        return fetchCopies(url, pageNum, pageSize, callback);
    }

    public Future<Response<List<LibraryThing>>> searchLibrary(
            String query,
            int pageNum,
            int pageSize,
            final SearchFutureCallback<List<LibraryThing>> callback
    ) {
        // The query text becomes a path segment rather than a query parameter, so it is used
        // exactly as passed. Paging and return=complete are added as parameters.
        String thingiverseUrl = String.format("https://api.thingiverse.com/search/%1$s/library", query);
        final Builders.Any.B searchRequest = Ion.with(context)
                .load(thingiverseUrl)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken())
                .addQuery("page", "" + pageNum)
                .addQuery("per_page", "" + pageSize)
                .addQuery("return", "complete");

        return searchRequest
                .as(new TypeToken<List<LibraryThing>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<List<LibraryThing>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    List<LibraryThing> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                if (callback instanceof SearchFutureCallback) {
                                    // The total comes from the Total-Count response header. "42"
                                    // gives 42, while a missing header, a non-numeric value or a
                                    // null response after a failure leaves it at 0 instead of
                                    // failing the call.
                                    int totalHits = 0;
                                    try {
                                        String hits = response.getHeaders().get("Total-Count");
                                        if (hits != null) {
                                            totalHits = Integer.parseInt(hits);
                                        }
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                                    callback.onCompleted(e, result, totalHits);
                                } else {
                                    callback.onCompleted(e, result);
                                }
                            }
                        }
                );
    }

    /*
     * Layouts
     */

    public Future<Response<List<Layout>>> listLayouts(
            final Thing thing,
            final Printer printer,
            final FutureCallback<List<Layout>> callback
    ) {
        String url;
        // Without a printer, every layout of the thing is requested. With one, the printer's
        // machine id filters the list; for example, thing 12 and machine 7 give
        // /things/12/layouts?printer=7.
        if (printer == null) {
            url = String.format("https://api.thingiverse.com/things/%d/layouts", thing.getId());
        } else {
            url = String.format("https://api.thingiverse.com/things/%d/layouts?printer=%d", thing.getId(), printer.getMachineThingiverseId());
        }

        final Builders.Any.B layoutsRequest = Ion.with(context)
                .load(url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        return layoutsRequest
                .as(new TypeToken<List<Layout>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<List<Layout>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    List<Layout> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    public void createLayout(
            final ThingFile file,
            final boolean raft,
            final boolean support,
            final int machineId,
            final FutureCallback<Layout> callback
    ) {
        // Creating a layout is a POST with no body to the file's layout path. The new layout is
        // then updated straight away with the given raft, support and machine, plus fixed
        // defaults, and only the updated layout reaches the callback.
        String url = String.format("https://api.thingiverse.com/files/%d/layout", file.getId());

        final Builders.Any.B layoutRequest = Ion.with(context)
                .load("POST", url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        layoutRequest
                .as(new TypeToken<Layout>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<Layout>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    Layout result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                    // When creation fails, no update is attempted and the callback
                                    // gets the exception with a null layout.
                                    callback.onCompleted(e, null);
                                } else {
                                    // Fixed defaults are 10 percent infill, 2 shells, an extruder
                                    // temperature of 215 and a layer height of 0.15. updateLayout
                                    // turns the infill into the fraction 0.1.
                                    updateLayout(
                                            result,
                                            raft,
                                            support,
                                            machineId,
                                            10,
                                            2,
                                            215,
                                            .15f,
                                            callback
                                    );
                                }
                            }
                        }
                );
    }

    private void updateLayout(
            final Layout layout,
            boolean raft,
            boolean support,
            int machineId,
            int infill,
            int numShells,
            int extruderTemp,
            float layerHeight,
            final FutureCallback<Layout> callback
    ) {
        // The layout's id must be set, since it is formatted into the PATCH path.
        String url = String.format("https://api.thingiverse.com/layouts/%d", layout.getId());
        JsonObject params = new JsonObject();
        // Raft and support are sent as 1 or 0 rather than as JSON booleans.
        params.addProperty("raft", (raft ? 1 : 0));
        params.addProperty("support", (support ? 1 : 0));
        // Infill is a percentage turned into a fraction. (float) 10 / 100.0 is a double close to
        // 0.1, and 25 gives 0.25.
        params.addProperty("infill", (float) infill / 100.0);
        params.addProperty("numberOfShells", numShells);
        // Only the first extruder's temperature is set, under the key extruderTemp0.
        params.addProperty("extruderTemp0", extruderTemp);
        params.addProperty("layerHeight", layerHeight);

        JsonObject data = new JsonObject();
        data.addProperty("printer_id", machineId);
        // print_data holds the settings object serialized to a string, so the body nests JSON
        // inside a string, shaped like {"printer_id":7,"print_data":"{\"raft\":1,...}"}.
        data.addProperty("print_data", params.toString());

        final Builders.Any.B layoutRequest = Ion.with(context)
                .load("PATCH", url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        final Builders.Any.F builder = layoutRequest.setJsonObjectBody(data);

        builder
                .as(new TypeToken<Layout>() {
                })
                .withResponse()
                .setCallback(
                        new UpdateLayoutCallback(this, context, callback)
                );
    }

    public void getSliceDownloadUri(final Layout layout, final FutureCallback<Uri> callback) {
        String url = String.format("https://api.thingiverse.com/layouts/%d/files", layout.getId());

        final Builders.Any.B layoutRequest = Ion.with(context)
                .load(url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        // The reply is read as a flat map from string to string, and only its
        // "s3_slice_download_url" entry is used.
        layoutRequest
                .as(new TypeToken<com.google.gson.internal.LinkedTreeMap<String, String>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<com.google.gson.internal.LinkedTreeMap<String, String>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    com.google.gson.internal.LinkedTreeMap<String, String> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                    callback.onCompleted(e, null);
                                    return;
                                }

                                Log.w(logTag, "get slice result: " + result);

                                Uri downloadUri = Uri.parse(result.get("s3_slice_download_url"));

                                // Only an absolute, hierarchical URI, such as an https address
                                // with a path, is returned. A relative value such as "slices/part"
                                // yields a null URI and no exception, so callers must treat null
                                // as meaning no download is available.
                                if (downloadUri.isAbsolute() && downloadUri.isHierarchical()) {

                                    callback.onCompleted(null, downloadUri);
                                } else {
                                    callback.onCompleted(null, null);
                                }
                            }
                        }
                );
    }

    public void startSlice(final int layoutId, final FutureCallback<LayoutSliceStatus> callback) {
        // startSlice, getSliceStatus and cancelSlice share the layout's slice path and differ only
        // in method: POST starts slicing, GET reads the status and DELETE cancels.
        String url = String.format("https://api.thingiverse.com/layouts/%d/slice", layoutId);

        final Builders.Any.B layoutSliceRequest = Ion.with(context)
                .load("POST", url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        layoutSliceRequest
                .as(new TypeToken<LayoutSliceStatus>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<LayoutSliceStatus>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    LayoutSliceStatus result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    public void cancelSlice(final int layoutId, final FutureCallback<Ok> callback) {
        // Cancels with DELETE on the same slice path. The reply is parsed as Ok and passed on even
        // when an exception is present.
        String url = String.format("https://api.thingiverse.com/layouts/%d/slice", layoutId);

        final Builders.Any.B sliceCancelRequest = Ion.with(context)
                .load("DELETE", url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        sliceCancelRequest
                .as(new TypeToken<Ok>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<Ok>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    Ok result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    public void getSliceStatus(final int layoutId, final FutureCallback<LayoutSliceStatus> callback) {
        // Makes one GET per call and passes the LayoutSliceStatus through, so any polling loop
        // belongs to the caller.
        String url = String.format("https://api.thingiverse.com/layouts/%d/slice", layoutId);

        final Builders.Any.B layoutSliceRequest = Ion.with(context)
                .load(url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        layoutSliceRequest
                .as(new TypeToken<LayoutSliceStatus>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<LayoutSliceStatus>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    LayoutSliceStatus result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    public Future<String> listThingFiles(
            Thing thing,
            final FutureCallback<List<ThingFile>> callback
    ) {
        // Logs only whether a token is present, never the token itself.
        Log.w(logTag, "accessToken present: " + (session.getOAuthToken() != null));

        String thingiverseUrl = String.format("https://api.thingiverse.com/things/%d/files", thing.getId());
        final Builders.Any.B fileListRequest = Ion.with(context)
                .load(thingiverseUrl)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        // Unlike the typed requests, the reply is fetched as raw text and parsed by hand with a
        // plain Gson, which lacks the constructor's lenient boolean adapter and date pattern. The
        // returned Future yields that raw text, not the file list.
        return fileListRequest
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            Log.w(logTag, "Exception: " + e);
                            callback.onCompleted(e, null);
                            return;
                        }
                        List<ThingFile> thingFileList = new ArrayList<>();
                        JsonElement el = new Gson().fromJson(result, JsonElement.class);

                        // A reply that is valid JSON but not an array, such as an error object,
                        // reports a null list with no exception.
                        if (!el.isJsonArray()) {
                            callback.onCompleted(e, null);
                            return;
                        }

                        JsonArray fileArray = el.getAsJsonArray();

                        if (fileArray != null) {
                            for (JsonElement element : fileArray) {
                                // Every array element must be an object, because getAsJsonObject
                                // throws for anything else.
                                JsonObject model = element.getAsJsonObject();
                                final Gson gson = new Gson();
                                ThingFile thingFile = gson.fromJson(model, new TypeToken<ThingFile>(
                                ) {
                                }.getType());

                                // fileUrl is cleared first so that it ends up holding only the
                                // default image's url, or null when the file has none, whatever
                                // the parsed object carried.
                                thingFile.setFileUrl(null);

                                // Check if there is a thumbnail
                                if (model.has("default_image")) {
                                    // When default_image is present and not null, it must be an
                                    // object, or getAsJsonObject throws.
                                    final JsonElement defaultImage = model.get("default_image");
                                    // Check if the object is null
                                    if (!defaultImage.isJsonNull()) {
                                        // Check it has a url
                                        if (defaultImage.getAsJsonObject().has("url")) {
                                            final JsonElement url = defaultImage.getAsJsonObject().get("url");
                                            // Check its valid
                                            if (!url.isJsonNull()) {
                                                thingFile.setFileUrl(
                                                        defaultImage.getAsJsonObject().get("url").getAsString()
                                                );
                                            }
                                        }
                                    }
                                }
                                // Logs the list as it stands before this file is added.
                                Log.d(logTag, "File added: " + thingFileList.toString());
                                thingFileList.add(thingFile);

                            }
                            callback.onCompleted(e, thingFileList);
                        } else {
                            callback.onCompleted(e, null);
                        }
                    }
                });
    }

    /**
     * Generic folder listing for any URL. It passes the parsed list and any exception to the
     * callback, and is used by listFolders.
     */
    public Future<Response<List<Folder>>> fetchFolders(String url, final FutureCallback<List<Folder>> callback) {
        final Builders.Any.B folderRequest = Ion.with(context)
                .load(url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        return folderRequest
                .as(new TypeToken<List<Folder>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<List<Folder>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    List<Folder> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    public Future<Response<List<Folder>>> listFolders(final FutureCallback<List<Folder>> callback) {
        // String.format with no arguments returns the text unchanged, so the trailing slash is
        // part of the requested path.
        String thingiverseUrl = String.format("https://api.thingiverse.com/folders/");
        return fetchFolders(thingiverseUrl, callback);
    }

    public Future<Response<Folder>> getFolder(String id, final FutureCallback<Folder> callback) {
        // The id is appended to the path before formatting and used as passed. The single folder
        // is parsed with the shared Gson.
        String thingiverseUrl = String.format("https://api.thingiverse.com/folders/" + id);
        final Builders.Any.B folderRequest = Ion.with(context)
                .load(thingiverseUrl)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        return folderRequest
                .as(new TypeToken<Folder>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<Folder>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    Folder result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    public Future<Response<List<Collection>>> listUserCollections(
            String username,
            final FutureCallback<List<Collection>> callback
    ) {
        final String imageSize = "preview";
        // Asks for preview images through image_size in the URL and for up to 500 collections in
        // one request. There is no paging parameter, so only that first page is fetched.
        final String url = String.format("https://api.thingiverse.com/users/%1$s/collections?image_size=" + imageSize, username);
        final Builders.Any.B collectionRequest = Ion.with(context)
                .load(url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken())
                .addQuery("per_page", "500");

        return collectionRequest
                .as(new TypeToken<List<Collection>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<List<Collection>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    List<Collection> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    /**
     * Shared paging request for copies. page and per_page are sent as decimal strings and
     * return=complete is always added. Unlike fetchThings, the list goes through without a total
     * count.
     */
    public Future<Response<List<ThingCopy>>> fetchCopies(
            final String url,
            final int pageNum,
            final int pageSize,
            final FutureCallback<List<ThingCopy>> callback
    ) {
        final Builders.Any.B copiesRequest = Ion.with(context)
                .load(url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken())
                .addQuery("page", "" + pageNum)
                .addQuery("per_page", "" + pageSize)
                .addQuery("return", "complete");

        return copiesRequest
                .as(new TypeToken<List<ThingCopy>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<List<ThingCopy>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    List<ThingCopy> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    /**
     * Common path for the thing listings. A SearchFutureCallback gets the three-argument
     * onCompleted with the Total-Count header value, or 0 when it is absent or unreadable. Other
     * callbacks get the two-argument form.
     */
    public Future<Response<List<Thing>>> fetchThings(
            final String url,
            final int pageNum,
            final int pageSize,
            final FutureCallback<List<Thing>> callback
    ) {
        final Builders.Any.B thingsRequest = Ion.with(context)
                .load(url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken())
                .addQuery("page", "" + pageNum)
                .addQuery("per_page", "" + pageSize)
                .addQuery("return", "complete");

        return thingsRequest
                .as(new TypeToken<List<Thing>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<List<Thing>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    List<Thing> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                if (callback instanceof SearchFutureCallback) {
                                    int totalHits = 0;
                                    try {
                                        String hits = response.getHeaders().get("Total-Count");
                                        if (hits != null) {
                                            totalHits = Integer.parseInt(hits);
                                        }
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                                    ((SearchFutureCallback) callback).onCompleted(e, result, totalHits);
                                } else {
                                    callback.onCompleted(e, result);
                                }
                            }
                        }
                );
    }

    /**
     * Like fetchThings, but parses LibraryThing entries and adds sort and order parameters as
     * given. listFolderThings normalises both before calling.
     */
    public Future<Response<List<LibraryThing>>> searchLibraryOrdered(
            String url,
            String sort,
            String order,
            int pageNum,
            int pageSize,
            final FutureCallback<List<LibraryThing>> callback
    ) {
        final Builders.Any.B searchRequest = Ion.with(context)
                .load(url)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken())
                .addQuery("sort", sort)
                .addQuery("order", order)
                .addQuery("page", "" + pageNum)
                .addQuery("per_page", "" + pageSize)
                .addQuery("return", "complete");

        return searchRequest
                .as(new TypeToken<List<LibraryThing>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<List<LibraryThing>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    List<LibraryThing> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                if (callback instanceof SearchFutureCallback) {
                                    int totalHits = 0;
                                    try {
                                        String hits = response.getHeaders().get("Total-Count");
                                        if (hits != null) {
                                            totalHits = Integer.parseInt(hits);
                                        }
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                                    ((SearchFutureCallback) callback).onCompleted(e, result, totalHits);
                                } else {
                                    callback.onCompleted(e, result);
                                }
                            }
                        }
                );
    }

    public Future<Response<List<ThingCopy>>> getCopies(
            final int pageNum,
            final int pageSize,
            final FutureCallback<List<ThingCopy>> callback
    ) {
        // Lists copies from the general copies path with the same paging as fetchCopies.
        return fetchCopies("https://api.thingiverse.com/copies", pageNum, pageSize, callback);
    }

    /**
     * getNewest, getFeatured and getPopular differ only in path and share fetchThings' paging and
     * total handling.
     */
    public Future<Response<List<Thing>>> getNewest(final int pageNum, final int pageSize, final FutureCallback<List<Thing>> callback) {
        String thingiverseUrl = String.format("https://api.thingiverse.com/newest");
        return fetchThings(thingiverseUrl, pageNum, pageSize, callback);
    }

    public Future<Response<List<Thing>>> getFeatured(final int pageNum, final int pageSize, final FutureCallback<List<Thing>> callback) {
        String thingiverseUrl = String.format("https://api.thingiverse.com/featured");
        return fetchThings(thingiverseUrl, pageNum, pageSize, callback);
    }

    public Future<Response<List<Thing>>> getPopular(final int pageNum, final int pageSize, final FutureCallback<List<Thing>> callback) {
        String thingiverseUrl = String.format("https://api.thingiverse.com/popular");
        return fetchThings(thingiverseUrl, pageNum, pageSize, callback);
    }

    public Future<Response<List<Thing>>> getMyLikes(final int pageNum, final int pageSize, final FutureCallback<List<Thing>> callback) {
        String thingiverseUrl = String.format("https://api.thingiverse.com/users/me/likes");
        return fetchThings(thingiverseUrl, pageNum, pageSize, callback);
    }

    public Future<Response<List<Thing>>> getMyCopies(final int pageNum, final int pageSize, final FutureCallback<List<Thing>> callback) {
        // Parsed as a list of Thing through fetchThings, whereas listUserCopies parses ThingCopy
        // entries.
        String thingiverseUrl = String.format("https://api.thingiverse.com/users/me/copies");
        return fetchThings(thingiverseUrl, pageNum, pageSize, callback);
    }

    public Future<Response<List<ImageHolder>>> listThingImages(
            final Thing thing,
            final FutureCallback<List<ImageHolder>> callback
    ) {
        String url = "https://api.thingiverse.com/things/%d/images";
        // ThingCopy is tested because a copy is also a Thing. Its images are requested under the
        // copies path, and every other thing uses the things path.
        if (thing instanceof ThingCopy) {
            url = "https://api.thingiverse.com/copies/%d/images";
        }
        String thingiverseUrl = String.format(url, thing.getId());
        // A single page of up to 100 images is requested, with no further paging.
        Builders.Any.B imagesRequest = Ion.with(context)
                .load(thingiverseUrl)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken())
                .addQuery("per_page", "100");

        return imagesRequest
                .as(new TypeToken<List<ImageHolder>>() {
                })
                .withResponse()
                .setCallback(
                        new ResponseCallback<List<ImageHolder>>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    List<ImageHolder> result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    /*
     * Collections
     */
    public void createCollection(String name, String description, final FutureCallback<Collection> callback) {
        String thingiverseUrl = "https://api.thingiverse.com/collections/";

        // The new collection's name and description are sent as a JSON body in a POST to the
        // collections path.
        final JsonObject data = new JsonObject();

        data.addProperty("name", name);
        data.addProperty("description", description);

        final Builders.Any.B collectionRequest = Ion.with(context)
                .load("POST", thingiverseUrl)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        final Builders.Any.F builder = collectionRequest.setJsonObjectBody(data);

        builder
                .as(Collection.class)
                .withResponse()
                .setCallback(
                        new ResponseCallback<Collection>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    Collection result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    callback.onCompleted(e, null);
                                    return;
                                }

                                // A reply that parses but has no positive id is turned into an
                                // exception, so callers never receive an object without an id. For
                                // example, a body that has no id leaves the numeric field at 0.
                                if (result == null || result.getId() <= 0) {
                                    Exception emptyException = new Exception("Collection could not be created.");
                                    callback.onCompleted(emptyException, null);
                                    return;
                                }

                                // The session is updated before the callback runs, so code in the
                                // callback already finds the new collection there.
                                session.addCollection(result);
                                callback.onCompleted(null, result);
                            }
                        }
                );
    }

    /*
     * Avatar
     */
    public void uploadAvatar(
            final android.graphics.Bitmap bitmap,
            final FutureCallback<JsonObject> callback,
            final ProgressCallback progressCallback,
            final ProgressBar progressBar
    ) {
        // Targets the avatar image path of the current username and runs the full upload chain
        // through uploadBitmap.
        uploadBitmap(
                String.format(
                        "https://api.thingiverse.com/users/%1$s/avatarimage",
                        session.getUsername()
                ), bitmap, callback, progressCallback, progressBar
        );
    }

    /**
     * Writes the bitmap as a PNG to a temporary file, then uploads that file. Any failure while
     * creating or writing the file ends the chain here with the exception and a null result.
     */
    private void uploadBitmap(
            String url,
            final android.graphics.Bitmap bitmap,
            final FutureCallback<JsonObject> callback,
            final ProgressCallback progressCallback,
            final ProgressBar progressBar
    ) {
        final File tmpFile;
        try {
            // createTempFile adds its own unique part between the prefix and the suffix, and
            // places the file in the default temporary directory.
            tmpFile = File.createTempFile("upload" + Math.random(), ".png");
            FileOutputStream fos = new FileOutputStream(tmpFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            // compress returns false when it cannot encode, and that is turned into an exception
            // below.
            boolean writeSuccess = bitmap.compress(
                    android.graphics.Bitmap.CompressFormat.PNG,
                    100, fos
            );
            fos.close();
            if (!writeSuccess) {
                throw new Exception("Write to " + tmpFile + " failed");
            }
        } catch (Exception e) {
            Log.e(logTag, "Exception " + e);
            callback.onCompleted(e, null);
            return;
        }

        // Only the path is passed on; the multipart upload reads the file later.
        uploadFile(url, tmpFile.getPath(), callback, progressCallback, progressBar);
    }

    /**
     * Chains three asynchronous steps, each started only after the previous one succeeds: ask the
     * given URL for an upload target, post the file to the target's action URL with its signed
     * fields, then call the returned redirect location. The first failure reaches the callback as
     * an exception with a null result, and no later step runs.
     */
    private void uploadFile(
            String url,
            final String filePath,
            final FutureCallback<JsonObject> callback,
            final ProgressCallback progressCallback,
            final ProgressBar progressBar
    ) {
        requestUploadTarget(
                url, new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Adapt results from requestUploadTarget into inputs for uploadToS3.

                        if (e != null) {
                            callback.onCompleted(e, null);
                            return;
                        }

                        // "fields" holds the signed form values that uploadToS3 sends, and
                        // "action" is the URL to post to. An empty action string is treated the
                        // same as a missing one.
                        JsonObject formData = result.getAsJsonObject("fields");
                        JsonElement uploadUrl = result.get("action");
                        if (uploadUrl == null) {
                            callback.onCompleted(new Exception("No action returned" + result), null);
                            return;
                        } else if (uploadUrl.getAsString().length() == 0) {
                            callback.onCompleted(new Exception("No action returned" + result), null);
                            return;
                        }

                        uploadToS3(
                                result.get("action").getAsString(), filePath,
                                formData, new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String redirectLocation) {
                                        if (e != null) {
                                            callback.onCompleted(e, null);
                                        } else if (redirectLocation == null ||
                                                redirectLocation.length() == 0) {
                                            callback.onCompleted(
                                                    new Exception("redirectLocation is blank"),
                                                    null
                                            );
                                        } else {
                                            // finishUpload's JSON reply, or its exception, is what
                                            // the original caller finally receives.
                                            finishUpload(
                                                    redirectLocation, new FutureCallback<JsonObject>() {
                                                        @Override
                                                        public void onCompleted(
                                                                Exception e,
                                                                JsonObject result
                                                        ) {
                                                            callback.onCompleted(e, result);

                                                        }
                                                    }
                                            );
                                        }
                                    }
                                }, progressCallback, progressBar
                        );
                    }
                }
        );

    }

    /*
     * Requests an S3 POST target with parameters.
     */
    public void requestUploadTarget(final String url, final FutureCallback<JsonObject> callback) {
        // Always announces the file name image.png, whatever file is actually uploaded. The reply
        // JSON is passed through together with any exception.
        final Builders.Any.B uploadRequest = Ion.with(context).load(url).setHeader("Authorization", "Bearer: " + session.getOAuthToken());

        JsonObject json = new JsonObject();
        json.addProperty("filename", "image.png");

        final Builders.Any.F builderWithObject = uploadRequest.setJsonObjectBody(json);
        builderWithObject.asJsonObject()
                .withResponse()
                .setCallback(
                        new ResponseCallback<JsonObject>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    JsonObject result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                    callback.onCompleted(e, result);
                                    return;
                                }
                                callback.onCompleted(null, result);
                            }
                        }
                );
    }

    /*
     * Uploads a file to S3.
     * Parameters received from thingiverse via requestUploadTarget.
     *
     * formData should have the following  form data:
     * "AWSAccessKeyId","bucket","key","acl","policy","signature",
     *                "success_action_redirect","Content-Type","Content-Disposition"
     *
     */

    public void uploadToS3(
            String url,
            String filePath,
            JsonObject formData,
            final FutureCallback<String> callback,
            ProgressCallback progressCallback,
            ProgressBar progressBar
    ) {
        // Upload the file to S3 together with the signed form fields.
        Ion.with(context).load(url)
                .uploadProgressHandler(progressCallback)
                .uploadProgressBar(progressBar)
                .setMultipartParameter("AWSAccessKeyId", formData.get("AWSAccessKeyId").getAsString())
                .setMultipartParameter("bucket", formData.get("bucket").getAsString())
                .setMultipartParameter("key", formData.get("key").getAsString())
                .setMultipartParameter("acl", formData.get("acl").getAsString())
                .setMultipartParameter("policy", formData.get("policy").getAsString())
                .setMultipartParameter("signature", formData.get("signature").getAsString())
                .setMultipartParameter("success_action_redirect", formData.get("success_action_redirect").getAsString())
                .setMultipartParameter("Content-Type", formData.get("Content-Type").getAsString())
                .setMultipartParameter("Content-Disposition", formData.get("Content-Disposition").getAsString())
                .setMultipartFile("file", new File(filePath))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                           @Override
                           public void onCompleted(Exception e, Response<String> response) {
                               // Transport errors end here with no redirect. The form fields were
                               // already read while the request was being built, so a missing
                               // field would have thrown before any upload started.
                               if (e != null) {
                                   callback.onCompleted(e, null);
                                   return;
                               }

                               // Success is judged only by a non-empty Location header. Without
                               // one, the response body becomes the exception message, so an error
                               // body from the upload endpoint reaches the caller as text.
                               String redirectLocation = response.getHeaders().getHeaders().get("Location");
                               if (redirectLocation == null || redirectLocation.length() == 0) {
                                   callback.onCompleted(new Exception(response.getResult()), null);
                               } else {
                                   callback.onCompleted(null, redirectLocation);
                               }
                           }
                       }
                );
    }

    /*
     * Once the file is uploaded, finish the upload with a request to the redirectLocation.
     *
     */
    public void finishUpload(
            String redirectUrl,
            final FutureCallback<JsonObject> callback
    ) {
        // Sends force=post as a form body to the redirect location, with the session token. The
        // JSON reply and any exception go straight to the callback.
        Builders.Any.B futureBuilder = Ion.with(context)
                .load(redirectUrl)
                .setHeader("Authorization", "Bearer: " + session.getOAuthToken());
        futureBuilder
                .setBodyParameter("force", "post")
                .asJsonObject()
                .withResponse()
                .setCallback(
                        new ResponseCallback<JsonObject>(context) {
                            @Override
                            public void onResponse(
                                    Exception e,
                                    JsonObject result,
                                    HeadersResponse response
                            ) {
                                if (e != null) {
                                    Log.w(logTag, "Exception: " + e);
                                }
                                callback.onCompleted(e, result);
                            }
                        }
                );
    }

    /*
     *  Marketing
     */
    public void submitMarketingForm(
            String email,
            String firstName,
            String lastName,
            final FutureCallback<String> callback
    ) {
        // Sends the email address and names as multipart fields, together with a fixed
        // campaign_id. No Authorization header is set on this request.
        Builders.Any.B futureBuilder = Ion.with(context)
                .load("https://www.printhub.example/marketo/submit");
        futureBuilder
                .setMultipartParameter("Email", email)
                .setMultipartParameter("campaign_id", "1959")
                .setMultipartParameter("FirstName", firstName)
                .setMultipartParameter("LastName", lastName)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> response) {
                        // On a transport error the callback is not called; only the log records
                        // the failure.
                        if (e != null) {
                            Log.w(logTag, "Error: " + e);
                            return;
                        }

                        String result;
                        if (response == null || response.getResult() == null ||
                                !response.getResult().has("success")) {
                            result = "false";
                        } else {
                            // toString gives the JSON text of "success": true becomes "true",
                            // while a string value keeps its quotes, so "yes" becomes "\"yes\"". A
                            // missing key or empty body yields "false".
                            result = response.getResult().get("success").toString();
                        }
                        callback.onCompleted(null, result);
                    }
                });
    }

    /**
     * Named ResponseCallback for updateLayout. It logs an error and passes the exception and
     * Layout to the wrapped callback unchanged, and it keeps a client reference alongside that
     * callback.
     */
    private static class UpdateLayoutCallback extends ResponseCallback<Layout> {

        private final FutureCallback<Layout> callback;
        private final ThingiverseClient thingiverseClient;

        public UpdateLayoutCallback(
                ThingiverseClient thingiverseClient,
                Context context,
                final FutureCallback<Layout> callback
        ) {
            super(context);
            this.thingiverseClient = thingiverseClient;
            this.callback = callback;
        }

        public void onResponse(Exception e, Layout result, HeadersResponse response) {
            if (e != null) {
                Log.w(logTag, "Exception: " + e);
            }
            callback.onCompleted(e, result);
        }
    }
}
