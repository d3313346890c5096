/*
 * Converts between a printer connection's byte stream and RPC objects for an Apache MINA filter
 * chain. The factory hands out one encoder and one decoder. The encoder writes each outgoing
 * message as bare Gson JSON. The decoder splits incoming bytes into brace-balanced JSON messages
 * and, after a "camera_frame" message, into a binary camera frame with a 16-byte header of four
 * ints. Decoded JSON becomes an RPCResponseHolder through a custom Gson adapter, which also fills
 * in typed payloads, updates PrinterManager and sends local broadcasts according to the method
 * name or id. Camera payloads end up as a Bitmap stored on the active printer client.
 */
package com.quadanor.api.printing.codec;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.quadanor.api.printing.EncryptedPrinterClient;
import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.DeferredWifiResponse;
import com.quadanor.api.printing.model.NetworkResponse;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterStatsResponse;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.api.printing.model.RPCResponseHolder;
import com.quadanor.api.printing.model.ReflectorResponse;
import com.quadanor.api.printing.model.ScanSsidsResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class PrinterClientCodecFactory implements ProtocolCodecFactory {

  private static final String TAG = "PrinterClientCodecFactory";

  /**
   * Extra key under which the BROADCAST_Z_OFFSET intent carries the current offset, as the result
   * node's string form.
   */
  public static final String CURRENT_Z_AXIS_OFFSET = "current_z_offset";

  /**
   * Extra key under which the BROADCAST_AVAILABLE_Z_OFFSET intent carries the maximum offset, also
   * as a string.
   */
  public static final String MAX_Z_AXIS_OFFSET = "max_z_offset";

  /**
   * Each BROADCAST_ constant is the action of an Intent the decoder sends through
   * LocalBroadcastManager, so a receiver must register for this exact string to get it.
   */
  public static final String BROADCAST_REFLECTOR_DATA = "Send Reflector Data";

  public static final String BROADCAST_NET_DATA = "Send Net Data";

  public static final String BROADCAST_Z_OFFSET = "Send Z Offset";

  public static final String BROADCAST_AVAILABLE_Z_OFFSET = "Send Available Z Offset Adjustment";

  public static final String BROADCAST_TOOLHEAD_DATA = "Send Toolhead Data";

  /**
   * Sent when a state notification reports kLoadingPrintTool at kStepDone; the notification's
   * error message rides under the extra "error".
   */
  public static final String BROADCAST_PROCESS_ERROR = "Send Process Error Data";

  /**
   * Sent for responses with id 65541; the boolean result rides under HAS_Z_CALIBRATION_ROUTINE.
   */
  public static final String BROADCAST_Z_CALIBRATION_ROUTINE_AVAILABLE = "z_routine_available";

  public static final String HAS_Z_CALIBRATION_ROUTINE = "has_routine";

  /**
   * Sent when a state notification reports kZCalibrationProcess at kStepDone, with
   * isZCalibrationComplete() under Z_CALIBRATION_STATUS.
   */
  public static final String BROADCAST_Z_CALIBRATION_STATUS = "send_z_calibration_status";

  public static final String Z_CALIBRATION_STATUS = "z_calibration_status";

  public static final String GET_SSID_SCAN_RESULTS = "get_ssid_scan";
  /**
   * Sent for responses with id 65542; the parsed ScanSsidsResponse rides under the literal extra
   * key "get_ssid_scan".
   */
  public static final String BROADCAST_SSID_SCAN_RESULTS = "broadcat_scan_ssid_results";

  public static final String DEFERRED_WIFI_RESULT = "get_ssid_scan";
  /**
   * Sent for an id 65544 message that has no result node, carrying a DeferredWifiResponse under
   * "get_ssid_scan".
   */
  public static final String BROADCAST_DEFERRED_WIFI_RESULT = "broadcast_deferred_Wifi_result";

  public static final String ONE_TIME_TOKEN = "one_time_token";
  /**
   * Sent for responses with id 65546; the token string rides under ONE_TIME_TOKEN.
   */
  public static final String BROADCAST_ONE_TIME_TOKEN = "broadcast_one_time_token";

  /**
   * Created once in the constructor and never replaced.
   */
  private ProtocolEncoder encoder;
  private JSONDecoder decoder;

  public PrinterClientCodecFactory() {
    super();
    encoder = new JSONEncoder();
    decoder = new JSONDecoder();
  }

  // no state in codec, so just return the instances
  @Override
  public ProtocolEncoder getEncoder(IoSession session) {
    return encoder;
  }

  @Override
  public ProtocolDecoder getDecoder(IoSession session) {
    // Every session receives this same decoder object, so its stream-state fields are shared by
    // all sessions served through one factory.
    return decoder;
  }

  /**
   * Handles decoding byte frames into JSON or image data
   */
  public static class JSONDecoder extends CumulativeProtocolDecoder {

    /**
     * NotSet waits for the start of a message, JSON is partway through a brace-balanced object,
     * and Raw is reading a binary camera frame.
     */
    public enum DataStreamState {
      kDataStreamStateNotSet,
      kDataStreamStateJSON,
      kDataStreamStateRaw,
    }

    /**
     * Persists between doDecode calls, so a message split across network reads resumes where it
     * stopped.
     */
    DataStreamState dataStreamState = DataStreamState.kDataStreamStateNotSet;

    /**
     * Collects the bytes of the current JSON message or image payload; it is replaced with a fresh
     * stream each time a message or frame is finished.
     */
    ByteArrayOutputStream outStream;
    /**
     * Depth of braces seen outside string values; a JSON message is complete when it returns to
     * zero.
     */
    int jsonBracketCounter = 0;
    /**
     * Together with jsonEscaped, tracks whether the last byte was inside a JSON string, so quoted
     * braces are not counted.
     */
    boolean jsonInString;
    boolean jsonEscaped;
    /**
     * Payload bytes still expected for the current camera frame, counting down from rawDataSize -
     * 16.
     */
    int dataStreamRemainingBytes;
    /**
     * Total frame size from the header; it includes the 16 header bytes themselves.
     */
    int rawDataSize;
    int cameraImageWidth;
    int cameraImageHeight;
    /**
     * In Raw state, false means the next step reads a 16-byte header, and true means payload bytes
     * are being collected.
     */
    boolean readingImageData;
    /**
     * Only 1 (YUY2 raw data) and 2 (data passed straight to BitmapFactory) are handled; other
     * values skip the payload read.
     */
    int cameraImageFormat;

    /**
     * Configured once here and used for every incoming message; only this decoder's instance
     * carries the custom adapters below.
     */
    final private Gson gson;

    protected JSONDecoder() {
      Log.d(TAG, "JSON decoder running on data");

      GsonBuilder gsonbuilder = new GsonBuilder();

      // Maps camelCase Java fields to snake_case JSON keys, so a field named machineName reads the
      // key "machine_name".
      gsonbuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
      // Hooks every read of an RPCResponseHolder, or of a subclass, so that typed payloads are
      // filled in after the plain fields.
      gsonbuilder.registerTypeAdapterFactory(new TypeAdapterFactory() {

            public <T> TypeAdapter<T> create(final Gson gson, final com.google.gson.reflect.TypeToken<T> type) {

              final Class<? super T> rawType = type.getRawType();

              // Returning null tells Gson this factory does not handle the type, so all other
              // classes use their normal adapters.
              if (! RPCResponseHolder.class.isAssignableFrom(rawType)) {
                return null;
              }

              // getDelegateAdapter skips this factory, so the delegate does plain reflective
              // mapping without calling back into this adapter forever.
              final TypeAdapter<RPCResponseHolder> delegate =
                  gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(RPCResponseHolder.class));
              final TypeAdapter<NetworkResponse> networkResponseAdapter =
                  gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(NetworkResponse.class));
              gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(PrinterStatsResponse.class));
              final TypeAdapter<ReflectorResponse> reflectorResponseAdapter =
                  gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(ReflectorResponse.class));
              final TypeAdapter<PrinterSystemNotification> systemNotificationAdapter =
                  gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(PrinterSystemNotification.class));
              final TypeAdapter<PrinterStateNotification> stateNotificationAdapter =
                  gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(PrinterStateNotification.class));
              final TypeAdapter<ScanSsidsResponse> scanSsidsResponseAdapter =
                  gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(ScanSsidsResponse.class));
              final TypeAdapter<DeferredWifiResponse> deferredWifiResultAdapter =
                  gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(DeferredWifiResponse.class));
              final TypeAdapter<EncryptedPrinterClient.OneTimeToken> oneTimeTokenResponseAdapter =
                  gson.getDelegateAdapter(this, com.google.gson.reflect.TypeToken.get(EncryptedPrinterClient.OneTimeToken.class));
              // Reads any JSON value into a tree, so the message can be inspected several times
              // without rereading the stream.
              final TypeAdapter<JsonElement> elementAdapter =
                  gson.getAdapter(JsonElement.class);

              // nullSafe() makes a JSON null read as null and write as null without reaching the
              // methods below.
              return (TypeAdapter<T>) new TypeAdapter<RPCResponseHolder>() {
                @Override
                public void write(JsonWriter out, RPCResponseHolder value) throws IOException {
                  // Writing needs no special handling; only reading adds the payload extraction.
                  delegate.write(out, value);
                }

                // The message is read once into a tree. The delegate fills the holder's own
                // fields, then the payload is chosen by the "error" key, then by method name, and
                // last by id. Each later step runs only when the earlier ones left printerResponse
                // empty.
                public RPCResponseHolder read(JsonReader in) throws IOException {
                  // read into an object tree first
                  JsonObject myTree = elementAdapter.read(in).getAsJsonObject();
                  // read in data that maps directly to this RPCResponseHolder
                  RPCResponseHolder ret = delegate.fromJsonTree(myTree);

                  // parse data from this type
                  HashMap<String, JsonObject> highMap = gson.fromJson(myTree,
                      new com.google.gson.reflect.TypeToken<HashMap<String, JsonObject>>() {}.getType());

                  // extract calls for type notification, state notification, results, errors
                  if (highMap.containsKey("error")) {
                    // extract error type
                    ret.setError(highMap.get("error"));
                    // A message with an "error" key gets no further parsing; it returns with only
                    // the delegate's fields and the error set.
                    Log.d(TAG, "Its error: " + ret.toString());

                  } else {
                    // Notifications carry their payload under params.info rather than under
                    // result.
                    if (ret != null && ret.method != null) {

                      if (ret.method.equals("system_notification")) {
                        JsonObject notDataTree = myTree.getAsJsonObject("params").getAsJsonObject("info");

                        extractPrinterSystemResponse(ret, notDataTree, systemNotificationAdapter);
                      } else if (ret.method.equals("state_notification")) {
                        JsonObject notDataTree = myTree.getAsJsonObject("params").getAsJsonObject("info");

                        extractPrinterStateResponse(ret, notDataTree, stateNotificationAdapter);

                        // Sends an error message to the UI
                        if (ret.printerResponse != null) {
                          PrinterNotification notification = (PrinterNotification) ret.printerResponse;
                          // Only the combination of status kLoadingPrintTool and step kStepDone
                          // produces the process-error broadcast; other states only set
                          // printerResponse.
                          if (notification.getPrinterStatus() == Printer.PrinterStatus.kLoadingPrintTool
                              && notification.getProcessStep() == Printer.ProcessStep.kStepDone) {
                            // LocalBroadcastManager
                            Context context =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            // With no context nothing is broadcast, but the parsed notification is
                            // still returned to the caller.
                            if (context != null) {
                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(context);

                              Intent intent = new Intent(BROADCAST_PROCESS_ERROR);
                              intent.putExtra("error", notification.getErrorMessage());
                              localBroadcastManager.sendBroadcast(intent);
                            }
                          }
                          // Checked independently of the branch above, so one notification could
                          // trigger both broadcasts if it matched both.
                          if (notification.getPrinterStatus() == Printer.PrinterStatus.kZCalibrationProcess
                              && notification.getProcessStep() == Printer.ProcessStep.kStepDone) {
                            // LocalBroadcastManager
                            Context context =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (context != null) {
                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(context);

                              Intent intent = new Intent(BROADCAST_Z_CALIBRATION_STATUS);
                              intent.putExtra(Z_CALIBRATION_STATUS,
                                  notification.isZCalibrationComplete());
                              localBroadcastManager.sendBroadcast(intent);
                            }
                          }
                        }
                      }
                    }


                    // if didn't come from a known source, look for params
                    if (ret.printerResponse == null) {
                      // Reached for replies to requests, which have no notification method. The id
                      // picks how the result node is used.
                      if (myTree.has("result")) {
                        // get sub node

                        JsonElement result = myTree.get("result");

                        // what data is this?

                        switch (ret.id) {
                          // The content of this result is not read; its arrival triggers a
                          // follow-up system information request.
                          case 123:
                            // request the system information
                            PrinterClient printerClient = PrinterManager.getInstance().getPrinterClient();
                            if (printerClient != null) {
                              printerClient.sendGetSystemInformationCommand();
                            }
                            break;
                          // Same parse as the default case, plus a broadcast of toolhead presence
                          // and temperature from the resulting system notification.
                          case 65536:
                            if (result != null && result.isJsonObject() && ((JsonObject) result).has("machine_name")) {
                              JsonObject notDataTree = myTree.getAsJsonObject("result");

                              extractPrinterSystemResponse(ret, notDataTree, systemNotificationAdapter);

                              // LocalBroadcastManager
                              Context context =
                                  PrinterManager.getInstance().getActivePrinterClient().getContext();

                              if (context != null) {
                                android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                    android.support.v4.content.LocalBroadcastManager.getInstance(context);

                                Intent intent = new Intent(BROADCAST_TOOLHEAD_DATA);
                                intent.putExtra("toolhead_data",
                                    ((PrinterNotification) ret.printerResponse).isToolheadPresent());
                                intent.putExtra("toolhead_temp",
                                    ((PrinterNotification) ret.printerResponse).getTemperature());
                                localBroadcastManager.sendBroadcast(intent);
                              }
                            }
                            break;

                          case 65533:
                            // Only the id matters here; the result content is ignored and the
                            // manager's camera flag is set.
                            PrinterManager.getInstance().setCameraRunning(true);
                            Log.d(TAG, "CAMERA IS ON");
                            break;
                          case 65534:
                            PrinterManager.getInstance().setCameraRunning(false);
                            Log.d(TAG, "CAMERA IS OFF");
                            break;

                          // The result must be a JSON primitive; it is passed on as a string, not
                          // converted to a number.
                          case 65537:
                            // Get the Z offset value
                            String currentOffset = myTree.getAsJsonPrimitive("result").getAsString();

                            // Send the Z offset value back to the UI
                            Context currentOffsetContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (currentOffsetContext != null) {
                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(currentOffsetContext);

                              Intent intent = new Intent(BROADCAST_Z_OFFSET);
                              intent.putExtra(CURRENT_Z_AXIS_OFFSET, currentOffset);
                              localBroadcastManager.sendBroadcast(intent);
                            }
                            break;

                          case 65538:
                            // Get the desired value (max Z offset)
                            String maxOffset = myTree.getAsJsonPrimitive("result").getAsString();

                            // Send the Z offset value back to the UI
                            Context offsetContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (offsetContext != null) {
                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(offsetContext);

                              Intent intent = new Intent(BROADCAST_AVAILABLE_Z_OFFSET);
                              intent.putExtra(MAX_Z_AXIS_OFFSET, maxOffset);
                              localBroadcastManager.sendBroadcast(intent);
                            }
                            break;

                          // The result must be a JSON primitive that converts to a boolean; that
                          // value is broadcast as is.
                          case 65541:
                            // Get the boolean value
                            Boolean hasCalibrationRoutine = myTree.getAsJsonPrimitive("result").getAsBoolean();

                            // Send the boolean value back to the UI
                            Context hasRoutineContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (hasRoutineContext != null) {
                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(hasRoutineContext);

                              Intent intent = new Intent(BROADCAST_Z_CALIBRATION_ROUTINE_AVAILABLE);
                              intent.putExtra(HAS_Z_CALIBRATION_ROUTINE, hasCalibrationRoutine);
                              localBroadcastManager.sendBroadcast(intent);
                            }
                            break;
                          // Any other id still fills printerResponse when the result is an object
                          // with "machine_name", but sends no broadcast.
                          default:
                            if (result != null && result.isJsonObject() && ((JsonObject) result).has("machine_name")) {
                              JsonObject notDataTree = myTree.getAsJsonObject("result");

                              extractPrinterSystemResponse(ret, notDataTree, systemNotificationAdapter);
                            }
                            break;
                          // network_list
                          case 65532:
                            // Converts the result node into a NetworkResponse only when there is a
                            // context to broadcast it with.
                            Context netDataContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();
                            if (netDataContext != null) {
                              NetworkResponse netData = networkResponseAdapter.fromJsonTree(result);

                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(netDataContext);

                              Intent intent = new Intent(BROADCAST_NET_DATA);
                              intent.putExtra("network_response_data", netData);
                              localBroadcastManager.sendBroadcast(intent);
                            }
                            break;

                          // reflector data
                          case 65530:
                            // Converts the result node into a ReflectorResponse for
                            // BROADCAST_REFLECTOR_DATA.
                            Context reflectorDataContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();
                            if (reflectorDataContext != null) {
                              ReflectorResponse reflectorData =
                                  reflectorResponseAdapter.fromJsonTree(result);

                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(reflectorDataContext);

                              Intent intent = new Intent(BROADCAST_REFLECTOR_DATA);
                              intent.putExtra("reflector_response_data", reflectorData);
                              localBroadcastManager.sendBroadcast(intent);
                            }
                            break;
                          case 65542:
                            // This id uses the encrypted client's context and parses the whole
                            // message rather than the result node.
                            Context scanSsidsContext =
                                PrinterManager.getInstance().getEncryptedPrinterClient().getContext();
                            if (scanSsidsContext != null) {
                              ScanSsidsResponse scanResults =
                                  scanSsidsResponseAdapter.fromJson(myTree.toString());

                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(scanSsidsContext);

                              Intent intent = new Intent(BROADCAST_SSID_SCAN_RESULTS);
                              intent.putExtra("get_ssid_scan", scanResults);
                              localBroadcastManager.sendBroadcast(intent);
                            }
                            break;
                          case 65546:
                            // Also uses the encrypted client's context; only the token string, not
                            // the object, is put in the intent.
                            Context oneTimeTokenContext =
                                PrinterManager.getInstance().getEncryptedPrinterClient().getContext();
                            if (oneTimeTokenContext != null) {
                              EncryptedPrinterClient.OneTimeToken token =
                                  oneTimeTokenResponseAdapter.fromJsonTree(result);

                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(oneTimeTokenContext);

                              Intent intent = new Intent(BROADCAST_ONE_TIME_TOKEN);
                              intent.putExtra(ONE_TIME_TOKEN, token.getToken());
                              localBroadcastManager.sendBroadcast(intent);
                            }
                            break;
                        }
                      } else if (myTree.has("id")) {
                        // the deferred wifi result is read from the error node
                        try {
                          // A message with an id but no result is checked only for id 65544; any
                          // other id passes through untouched.
                          if (myTree.get("id").getAsInt() == 65544) {
                            Context deferredWifiContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();
                            if (deferredWifiContext != null) {
                              DeferredWifiResponse deferWifi =
                                  deferredWifiResultAdapter.fromJsonTree(myTree.get("error"));

                              android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                                  android.support.v4.content.LocalBroadcastManager.getInstance(deferredWifiContext);

                              Intent intent = new Intent(BROADCAST_DEFERRED_WIFI_RESULT);
                              intent.putExtra("get_ssid_scan", deferWifi);
                              localBroadcastManager.sendBroadcast(intent);
                            }
                          }
                        } catch (Exception e) {
                          // Any exception here, such as from a non-numeric id, is logged and the
                          // holder is still returned.
                          Log.d(TAG, "Exception" + e);
                        }
                      }
                    }
                  }
                  // Broadcasts are side effects; the holder goes back to doDecode, which either
                  // switches to frame reading or hands it down the MINA chain.
                  return ret;
                }
              }.nullSafe();
            }
          });

      // Accepts booleans sent as true/false, numbers or strings, and writes them back as
      // true/false.
      TypeAdapter<Boolean> booleanAsIntAdapter = new TypeAdapter<Boolean>() {
            @Override
            public void write(JsonWriter out, Boolean value) throws IOException {
              if (value == null) {
                out.nullValue();
              } else {
                out.value(value.booleanValue());
              }
            }

            @Override
            public Boolean read(JsonReader in) throws IOException {
              JsonToken peek = in.peek();
              switch (peek) {
                case BOOLEAN:
                return in.nextBoolean();
                case NULL:
                  in.nextNull();
                  return null;
                case NUMBER:
                  // Any nonzero integer is true: 0 gives false, while 1 and 2 both give true.
                  return in.nextInt() != 0;
                case STRING:
                  // Boolean.parseBoolean ignores case and treats anything but "true" as false, so
                  // "TRUE" gives true and "yes" gives false.
                  return Boolean.parseBoolean(in.nextString());
                default:
                  // Objects and arrays are rejected, which makes the surrounding Gson read fail.
                  throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
              }
            }
          };

      // Both the boxed and the primitive type must be registered, since Gson looks them up
      // separately.
      gsonbuilder.registerTypeAdapter(Boolean.class, booleanAsIntAdapter);
      gsonbuilder.registerTypeAdapter(boolean.class, booleanAsIntAdapter);

      gson = gsonbuilder.create();
    }

    /**
     * Follows string values across reads, so that braces inside one don't count; a backslash
     * escapes the next character. Returns whether b belongs to a string.
     */
    private boolean inJsonString(byte b) {
      if (jsonInString) {
        if (jsonEscaped) {
          jsonEscaped = false;
        } else if (b == '\\') {
          jsonEscaped = true;
        } else if (b == '"') {
          jsonInString = false;
        }
        return true;
      }
      // Outside a string, only a quote opens one. Trace for "a\"}": the opening quote starts the
      // string, the backslash sets jsonEscaped, the next quote is skipped, the } is still inside,
      // and the last quote closes the string.
      jsonInString = b == '"';
      return jsonInString;
    }

    /**
     * Called repeatedly by CumulativeProtocolDecoder with the bytes gathered so far. Returning
     * true means a step finished and the decoder should be called again on what is left. Returning
     * false means it must wait for more bytes, with the unread part kept for the next call.
     */
    @Override
    protected boolean doDecode(IoSession iosession, IoBuffer iobuffer,
        ProtocolDecoderOutput decoderoutput) throws IOException {

      boolean workDone = false;

      switch(dataStreamState) {

        case kDataStreamStateNotSet:

          // Absolute get peeks at the first byte without moving the position.
          byte curByte = iobuffer.get(iobuffer.position());
          if (curByte == '{') {
            // start reading json
            outStream = new ByteArrayOutputStream();
            dataStreamState = DataStreamState.kDataStreamStateJSON;
            // The position advances one byte per pass, so the loop stops at the buffer's end or
            // right after the closing brace. Any bytes after that stay for the next call.
            for (int i = iobuffer.position(); i < iobuffer.limit(); i++) {
              byte b = iobuffer.get();
              outStream.write(b);
              if (inJsonString(b)) {
                continue;
              }
              if (b == '{') {
                jsonBracketCounter++;
              } else if (b == '}') {
                jsonBracketCounter--;
                if (jsonBracketCounter == 0) {
                  // Stopping here leaves the following bytes, possibly the next message or a frame
                  // header, unread in the buffer.
                  break;
                }
              }
            }

            // A nonzero count means the object continues in a later read; state JSON resumes the
            // count then.
            if (jsonBracketCounter == 0) {
              // finished reading JSON

              try {
                String stringFromBytes = outStream.toString();

                // This goes through the custom adapter above, so payload extraction and broadcasts
                // happen during this call.
                RPCResponseHolder response = gson.fromJson(stringFromBytes, RPCResponseHolder.class);
                outStream = new ByteArrayOutputStream();

                // decide which data stream to enter

                if (response.method != null && response.method.equals("camera_frame")) {
                  // The camera_frame message itself is not passed on; it only announces that a
                  // binary frame header comes next.
                  dataStreamState = DataStreamState.kDataStreamStateRaw;
                  workDone = true;
                } else {
                  dataStreamState = DataStreamState.kDataStreamStateNotSet;
                  // Every other parsed message is handed to the next filter in the MINA chain.
                  decoderoutput.write(response);
                }
              } catch(JsonSyntaxException e) {
                // A message that fails to parse is dropped along with its collected bytes, and
                // decoding starts over at the next byte.
                Log.e(TAG, "got JSONException " + e);
                outStream = new ByteArrayOutputStream();
                dataStreamState = DataStreamState.kDataStreamStateNotSet;
              }

              // Leftover bytes make the decoder call again at once rather than wait for new
              // network data.
              if (iobuffer.position() < iobuffer.limit()) {
                workDone = true;
              }
            }
          } else {
            // if we haven't started to read data
            if (outStream.size() == 0  && iobuffer.position() < iobuffer.limit() - 16) {

              // The header is four 32-bit ints in the buffer's byte order. It is read only when
              // more than 16 bytes are available, so the payload's first byte is already there.
              rawDataSize = iobuffer.getInt();
              cameraImageWidth = iobuffer.getInt();
              cameraImageHeight = iobuffer.getInt();
              cameraImageFormat = iobuffer.getInt();

              // The size counts the header, so rawDataSize 1016 leaves 1000 payload bytes to read.
              dataStreamRemainingBytes = rawDataSize - 16;

              if (cameraImageFormat == 1 || cameraImageFormat == 2) {

                dataStreamState = DataStreamState.kDataStreamStateRaw;

                readingImageData = true;
                outStream = new ByteArrayOutputStream();
                workDone = true;
              } else {
                // For an unknown format the header has already been consumed, and the state stays
                // NotSet.
                workDone = false;
              }
            }
          }

          break;
        case kDataStreamStateRaw:

          if (readingImageData) {

            // Reads at most what is buffered now; a large frame is gathered over many calls.
            if (dataStreamRemainingBytes > 0 && iobuffer.position() < iobuffer.limit()) {

              int bytesRead;

              InputStream is = iobuffer.asInputStream();
              byte[] b;
              // Caps the read at the smaller of the bytes left in the frame and the bytes
              // available. With 1000 remaining and 300 buffered, 300 are read and 700 remain.
              if (dataStreamRemainingBytes > iobuffer.limit() - iobuffer.position()) {
                b = new byte[iobuffer.limit() - iobuffer.position()];
              } else {
                b = new byte[dataStreamRemainingBytes];
              }
              // Reading through the stream view advances the buffer's position by bytesRead.
              bytesRead = is.read(b, 0, b.length);
              outStream.write(b, 0, bytesRead);
              dataStreamRemainingBytes -= bytesRead;
            }

            // Also true right after a header whose size is 16 or less, so such a frame finishes
            // with an empty payload.
            if (dataStreamRemainingBytes <= 0) {

              dataStreamRemainingBytes = 0;
              readingImageData = false;

              dataStreamState = DataStreamState.kDataStreamStateNotSet;

              if (cameraImageFormat == 1) {

                // An oversized format 1 payload is logged and discarded instead of converted.
                if (outStream.size() > 153600) {
                  Log.e(TAG, "GOT AN BIG IMAGE>" + outStream.size() +
                      ", imageWidth = " + cameraImageWidth +
                      ", imageHeight = " + cameraImageHeight +
                      ", image format = " + cameraImageFormat);
                } else {
                  convertImageDataToBitmap();
                }
              } else if (cameraImageFormat == 2) {

                convertImageDataToBitmap();
              }

              // Resetting here lets the next message start cleanly in NotSet.
              outStream = new ByteArrayOutputStream();
              workDone = true;
            }

          } else {

            // if we haven't started to read data
            if (outStream.size() == 0  && iobuffer.position() < iobuffer.limit() - 16) {

              rawDataSize = iobuffer.getInt();
              cameraImageWidth = iobuffer.getInt();
              cameraImageHeight = iobuffer.getInt();
              cameraImageFormat = iobuffer.getInt();

              dataStreamRemainingBytes = rawDataSize - 16;

              if (cameraImageFormat == 1 || cameraImageFormat == 2) {
                readingImageData = true;
                outStream = new ByteArrayOutputStream();
              }
              // Returns true even for an unsupported format. readingImageData stays false, so the
              // next call reads the following 16 bytes as another header.
              workDone = true;
            }

          }

          break;
        case kDataStreamStateJSON:

          // Continues a JSON message begun in an earlier read, keeping the brace count and string
          // state from that read.
          for (int i = iobuffer.position(); i < iobuffer.limit(); i++) {
            byte b = iobuffer.get();
            outStream.write(b);
            if (inJsonString(b)) {
              continue;
            }
            if (b == '{') {
              jsonBracketCounter++;
            } else if (b == '}') {
              jsonBracketCounter--;
              if (jsonBracketCounter == 0) {
                break;
              }
            }
          }

          // Completion is handled just as when the message starts in NotSet, including the
          // camera_frame switch and the error reset.
          if (jsonBracketCounter == 0) {
            // finished reading JSON

            try {
              String stringFromBytes = outStream.toString();

              RPCResponseHolder response = gson.fromJson(stringFromBytes, RPCResponseHolder.class);
              outStream = new ByteArrayOutputStream();

              // decide which data stream to enter

              if (response.method != null && response.method.equals("camera_frame")) {
                dataStreamState = DataStreamState.kDataStreamStateRaw;
                workDone = true;
              } else {
                dataStreamState = DataStreamState.kDataStreamStateNotSet;
                decoderoutput.write(response);
              }
            } catch(JsonSyntaxException e) {
              Log.e(TAG, "got JSONException " + e);
              outStream = new ByteArrayOutputStream();
              dataStreamState = DataStreamState.kDataStreamStateNotSet;
            }

            if (iobuffer.position() < iobuffer.limit()) {
              workDone = true;
            }
          }

          break;
      }

      return workDone;
    }

    /**
     * Turns the collected payload into a Bitmap and stores it on the active printer client. It
     * reads outStream, cameraImageFormat, cameraImageWidth and cameraImageHeight from the frame
     * just finished.
     */
    public void convertImageDataToBitmap() {

      if (cameraImageFormat == 1) {
        byte[] yuvData = outStream.toByteArray();
        // YUY2 uses two bytes per pixel, so a 4 by 2 image needs at least 16 bytes. The long cast
        // keeps large sizes from overflowing int.
        if (cameraImageWidth <= 0 || cameraImageHeight <= 0
            || (long) cameraImageWidth * cameraImageHeight * 2 > yuvData.length) {
          Log.e(TAG, "Invalid camera image size: imageWidth = " + cameraImageWidth +
              ", imageHeight = " + cameraImageHeight + ", data size = " + yuvData.length);
          return;
        }
        // A null strides argument lets YuvImage derive the row strides from the width and the
        // format.
        YuvImage yuvimage = new YuvImage(yuvData, ImageFormat.YUY2, cameraImageWidth, cameraImageHeight, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The raw data is compressed to JPEG at full quality and decoded again, since
        // BitmapFactory does not read YUY2 directly.
        yuvimage.compressToJpeg(new Rect(0, 0, cameraImageWidth, cameraImageHeight), 100, baos);
        byte[] tempData = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(tempData, 0, tempData.length);

        try {
          // Only frames from a printer whose machine type equals this type id get turned.
          if (PrinterManager.getInstance().getDefaultPrinter().getMachineType()
              .equals(Printer.PrinterTypeID.kReplicatorZ18.toString())) {
            // rotate if we are on Z18
            Matrix matrix = new Matrix();
            // A quarter turn (-90 degrees); createBitmap returns a new bitmap, which replaces the
            // unrotated one.
            matrix.postRotate(-90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
          }
        } catch (OutOfMemoryError e) {
          // If rotation fails, the unrotated bitmap is still stored below. If decoding gave null,
          // the exception is logged and null is stored.
          Log.e(TAG, "Out of memory error converting image to z18");
        } catch (Exception e) {
          Log.e(TAG, "Error trying to convert image for z18");
        }

        // Each finished frame replaces the client's latest bitmap; earlier frames are not kept
        // here.
        PrinterManager.getInstance().getActivePrinterClient().setLatestCameraBitmap(bitmap);

      } else {
        if (cameraImageFormat == 2) {
          // Format 2 bytes go straight to BitmapFactory, with no size check against width and
          // height.
          byte[] jpgByteArray = outStream.toByteArray();
          Bitmap bitmap = BitmapFactory.decodeByteArray(jpgByteArray, 0, jpgByteArray.length);
          try {
            if (PrinterManager.getInstance().getDefaultPrinter().getMachineType()
                .equals(Printer.PrinterTypeID.kReplicatorZ18.toString())) {
              // rotate if we are on Z18
              Matrix matrix = new Matrix();
              matrix.postRotate(-90);
              bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
          } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory error converting image to z18");
          } catch (Exception e) {
            Log.e(TAG, "Error trying to convert image for z18");
          }

          PrinterManager.getInstance().getActivePrinterClient().setLatestCameraBitmap(bitmap);

        } else {
          // The payload of any other format is dropped after logging.
          Log.e(TAG, "CAMERA IMAGE FORMAT " + cameraImageFormat + " NOT SUPPORTED YET");
        }
      }

    }

    /**
     * Converts the given subtree into a PrinterSystemNotification and stores it as the holder's
     * payload, replacing any earlier one.
     */
    private void extractPrinterSystemResponse(RPCResponseHolder ret, JsonObject notDataTree,
        TypeAdapter<PrinterSystemNotification> systemNotificationAdapter) {

      PrinterSystemNotification systemNotification =
          systemNotificationAdapter.fromJsonTree(notDataTree);

      ret.printerResponse = systemNotification;
    }

    /**
     * Same as above for state notifications. The state_notification branch reads getPrinterStatus
     * and getProcessStep from this payload.
     */
    private void extractPrinterStateResponse(RPCResponseHolder ret, JsonObject notDataTree,
        TypeAdapter<PrinterStateNotification> stateNotificationAdapter) {

      PrinterStateNotification stateNotification =
          stateNotificationAdapter.fromJsonTree(notDataTree);

      ret.printerResponse = stateNotification;
    }

  }

  /**
   * Handles encoding JSON to byte frames
   */
  public static class JSONEncoder implements ProtocolEncoder {

    /**
     * Writes each message as plain JSON with no length prefix or separator; the receiving side
     * must find message ends on its own.
     */
    @Override
    public void encode(IoSession iosession, Object message, ProtocolEncoderOutput out)
        throws CharacterCodingException {

      Log.d(TAG, "encode "+message);

      // A default Gson is used, without the decoder's snake_case policy or boolean adapter, so
      // field names are written as declared.
      Gson gson = new Gson();
      String json = gson.toJson(message);
      // wrap json in a buffer
      IoBuffer buff = IoBuffer.allocate(json.getBytes(Charset.defaultCharset()).length, false);
      buff.putString(json, Charset.defaultCharset().newEncoder());
      // flip sets the limit to the written length and the position to zero, so MINA sends exactly
      // the JSON bytes.
      buff.flip();

      out.write(buff);

    }

    /**
     * The encoder keeps no resources, so there is nothing to release.
     */
    @Override
    public void dispose(IoSession session) {

    }
  }



}
