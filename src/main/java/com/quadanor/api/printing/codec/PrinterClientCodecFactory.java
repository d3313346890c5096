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

import com.google.a.d.a_2;
import com.google.a.d.b_2;
import com.google.a.d.c_2;
import com.google.a.d_2;
import com.google.a.f;
import com.google.a.g;
import com.google.a.l;
import com.google.a.o;
import com.google.a.u;
import com.google.a.x;
import com.google.a.y;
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

  public static final String CURRENT_Z_AXIS_OFFSET = "current_z_offset";

  public static final String MAX_Z_AXIS_OFFSET = "max_z_offset";

  public static final String BROADCAST_REFLECTOR_DATA = "Send Reflector Data";

  public static final String BROADCAST_NET_DATA = "Send Net Data";

  public static final String BROADCAST_Z_OFFSET = "Send Z Offset";

  public static final String BROADCAST_AVAILABLE_Z_OFFSET = "Send Available Z Offset Adjustment";

  public static final String BROADCAST_TOOLHEAD_DATA = "Send Toolhead Data";

  public static final String BROADCAST_PROCESS_ERROR = "Send Process Error Data";

  public static final String BROADCAST_Z_CALIBRATION_ROUTINE_AVAILABLE = "z_routine_available";

  public static final String HAS_Z_CALIBRATION_ROUTINE = "has_routine";

  public static final String BROADCAST_Z_CALIBRATION_STATUS = "send_z_calibration_status";

  public static final String Z_CALIBRATION_STATUS = "z_calibration_status";

  public static final String GET_SSID_SCAN_RESULTS = "get_ssid_scan";
  public static final String BROADCAST_SSID_SCAN_RESULTS = "broadcat_scan_ssid_results";

  public static final String DEFERRED_WIFI_RESULT = "get_ssid_scan";
  public static final String BROADCAST_DEFERRED_WIFI_RESULT = "broadcast_deferred_Wifi_result";

  public static final String ONE_TIME_TOKEN = "one_time_token";
  public static final String BROADCAST_ONE_TIME_TOKEN = "broadcast_one_time_token";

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
    return decoder;
  }

  /**
   * Handles decoding byte frames into JSON or image data
   */
  public static class JSONDecoder extends CumulativeProtocolDecoder {

    public enum DataStreamState {
      kDataStreamStateNotSet,
      kDataStreamStateJSON,
      kDataStreamStateRaw,
    }

    DataStreamState dataStreamState = DataStreamState.kDataStreamStateNotSet;

    ByteArrayOutputStream outStream;
    int jsonBracketCounter = 0;
    int dataStreamRemainingBytes;
    int rawDataSize;
    int cameraImageWidth;
    int cameraImageHeight;
    boolean readingImageData;
    int cameraImageFormat;

    final private f gson;

    protected JSONDecoder() {
      Log.d(TAG, "JSON decoder running on data");

      g gsonbuilder = new g();

      gsonbuilder.a(d_2.LOWER_CASE_WITH_UNDERSCORES);
      gsonbuilder.a(new y() {

            public <T> x<T> create(final f gson, final com.google.a.c.a_2<T> type) {

              final Class<? super T> rawType = type.getRawType();

              if (! RPCResponseHolder.class.isAssignableFrom(rawType)) {
                return null;
              }

              final x<RPCResponseHolder> delegate =
                  gson.a(this, com.google.a.c.a_2.get(RPCResponseHolder.class));
              final x<NetworkResponse> networkResponseAdapter =
                  gson.a(this, com.google.a.c.a_2.get(NetworkResponse.class));
              gson.a(this, com.google.a.c.a_2.get(PrinterStatsResponse.class));
              final x<ReflectorResponse> reflectorResponseAdapter =
                  gson.a(this, com.google.a.c.a_2.get(ReflectorResponse.class));
              final x<PrinterSystemNotification> systemNotificationAdapter =
                  gson.a(this, com.google.a.c.a_2.get(PrinterSystemNotification.class));
              final x<PrinterStateNotification> stateNotificationAdapter =
                  gson.a(this, com.google.a.c.a_2.get(PrinterStateNotification.class));
              final x<ScanSsidsResponse> scanSsidsResponseAdapter =
                  gson.a(this, com.google.a.c.a_2.get(ScanSsidsResponse.class));
              final x<DeferredWifiResponse> deferredWifiResultAdapter =
                  gson.a(this, com.google.a.c.a_2.get(DeferredWifiResponse.class));
              final x<EncryptedPrinterClient.OneTimeToken> oneTimeTokenResponseAdapter =
                  gson.a(this, com.google.a.c.a_2.get(EncryptedPrinterClient.OneTimeToken.class));
              final x<l> elementAdapter =
                  gson.a(l.class);

              return (x<T>) new x<RPCResponseHolder>() {
                @Override
                public void write(c_2 out, RPCResponseHolder value) throws IOException {
                  delegate.write(out, value);
                }

                public RPCResponseHolder read(a_2 in) throws IOException {
                  // read into an object tree first
                  o myTree = elementAdapter.read(in).l();
                  // read in data that maps directly to this RPCResponseHolder
                  RPCResponseHolder ret = delegate.fromJsonTree(myTree);

                  // parse data from this type
                  HashMap<String, o> highMap = gson.a(myTree,
                      new com.google.a.c.a_2<HashMap<String, o>>() {}.getType());

                  // extract calls for type notification, state notification, results, errors
                  if (highMap.containsKey("error")) {
                    // extract error type
                    ret.setError(highMap.get("error"));
                    Log.d(TAG, "Its error: " + ret.toString());

                  } else {
                    if (ret != null && ret.method != null) {

                      if (ret.method.equals("system_notification")) {
                        o notDataTree = myTree.d("params").d("info");

                        extractPrinterSystemResponse(ret, notDataTree, systemNotificationAdapter);
                      } else if (ret.method.equals("state_notification")) {
                        o notDataTree = myTree.d("params").d("info");

                        extractPrinterStateResponse(ret, notDataTree, stateNotificationAdapter);

                        // Sends an error message to the UI
                        if (ret.printerResponse != null) {
                          PrinterNotification printerNot = (PrinterNotification) ret.printerResponse;
                          if (printerNot.getPrinterStatus() == Printer.PrinterStatus.kLoadingPrintTool
                              && printerNot.getProcessStep() == Printer.ProcessStep.kStepDone) {
                            // LocalBroadcastManager
                            Context context =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (context != null) {
                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(context);

                              Intent intent = new Intent(BROADCAST_PROCESS_ERROR);
                              intent.putExtra("error", printerNot.getErrorMessage());
                              localBroadcastManager.a(intent);
                            }
                          }
                          if (printerNot.getPrinterStatus() == Printer.PrinterStatus.kZCalibrationProcess
                              && printerNot.getProcessStep() == Printer.ProcessStep.kStepDone) {
                            // LocalBroadcastManager
                            Context context =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (context != null) {
                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(context);

                              Intent intent = new Intent(BROADCAST_Z_CALIBRATION_STATUS);
                              intent.putExtra(Z_CALIBRATION_STATUS,
                                  printerNot.isZCalibrationComplete());
                              localBroadcastManager.a(intent);
                            }
                          }
                        }
                      }
                    }


                    // if didn't come from a known source, look for params
                    if (ret.printerResponse == null) {
                      if (myTree.a("result")) {
                        // get sub node

                        l result = myTree.b("result");

                        // what data is this?

                        switch (ret.id) {
                          case 123:
                            // request the system information
                            PrinterClient printerClient = PrinterManager.getInstance().getPrinterClient();
                            if (printerClient != null) {
                              printerClient.sendGetSystemInformationCommand();
                            }
                            break;
                          case 65536:
                            if (result != null && result.i() && ((o) result).a("machine_name")) {
                              o notDataTree = myTree.d("result");

                              extractPrinterSystemResponse(ret, notDataTree, systemNotificationAdapter);

                              // LocalBroadcastManager
                              Context context =
                                  PrinterManager.getInstance().getActivePrinterClient().getContext();

                              if (context != null) {
                                android.support.v4.a.c_2 localBroadcastManager =
                                    android.support.v4.a.c_2.a(context);

                                Intent intent = new Intent(BROADCAST_TOOLHEAD_DATA);
                                intent.putExtra("toolhead_data",
                                    ((PrinterNotification) ret.printerResponse).isToolheadPresent());
                                intent.putExtra("toolhead_temp",
                                    ((PrinterNotification) ret.printerResponse).getTemperature());
                                localBroadcastManager.a(intent);
                              }
                            }
                            break;

                          case 65533:
                            PrinterManager.getInstance().setCameraRunning(true);
                            Log.d(TAG, "CAMERA IS ON");
                            break;
                          case 65534:
                            PrinterManager.getInstance().setCameraRunning(false);
                            Log.d(TAG, "CAMERA IS OFF");
                            break;

                          case 65537:
                            // Get the Z offset value
                            String currentOffset = myTree.c("result").b();

                            // Send the Z offset value back to the UI
                            Context getContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (getContext != null) {
                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(getContext);

                              Intent intent = new Intent(BROADCAST_Z_OFFSET);
                              intent.putExtra(CURRENT_Z_AXIS_OFFSET, currentOffset);
                              localBroadcastManager.a(intent);
                            }
                            break;

                          case 65538:
                            // Get the desired value (max Z offset)
                            String maxOffset = myTree.c("result").b();

                            // Send the Z offset value back to the UI
                            Context offsetContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (offsetContext != null) {
                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(offsetContext);

                              Intent intent = new Intent(BROADCAST_AVAILABLE_Z_OFFSET);
                              intent.putExtra(MAX_Z_AXIS_OFFSET, maxOffset);
                              localBroadcastManager.a(intent);
                            }
                            break;

                          case 65541:
                            // Get the boolean value
                            Boolean hasCalibrationRoutine = myTree.c("result").g();

                            // Send the boolean value back to the UI
                            Context hasRoutineContext =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();

                            if (hasRoutineContext != null) {
                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(hasRoutineContext);

                              Intent intent = new Intent(BROADCAST_Z_CALIBRATION_ROUTINE_AVAILABLE);
                              intent.putExtra(HAS_Z_CALIBRATION_ROUTINE, hasCalibrationRoutine);
                              localBroadcastManager.a(intent);
                            }
                            break;
                          default:
                            if (result != null && result.i() && ((o) result).a("machine_name")) {
                              o notDataTree = myTree.d("result");

                              extractPrinterSystemResponse(ret, notDataTree, systemNotificationAdapter);
                            }
                            break;
                          // network_list
                          case 65532:
                            Context getNetData =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();
                            if (getNetData != null) {
                              NetworkResponse netData = networkResponseAdapter.fromJsonTree(result);

                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(getNetData);

                              Intent intent = new Intent(BROADCAST_NET_DATA);
                              intent.putExtra("network_response_data", netData);
                              localBroadcastManager.a(intent);
                            }
                            break;

                          // reflector data
                          case 65530:
                            Context getReflectorData =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();
                            if (getReflectorData != null) {
                              ReflectorResponse reflectorData =
                                  reflectorResponseAdapter.fromJsonTree(result);

                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(getReflectorData);

                              Intent intent = new Intent(BROADCAST_REFLECTOR_DATA);
                              intent.putExtra("reflector_response_data", reflectorData);
                              localBroadcastManager.a(intent);
                            }
                            break;
                          case 65542:
                            Context scanSsids =
                                PrinterManager.getInstance().getEncryptedPrinterClient().getContext();
                            if (scanSsids != null) {
                              ScanSsidsResponse scanResults =
                                  scanSsidsResponseAdapter.fromJson(myTree.toString());

                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(scanSsids);

                              Intent intent = new Intent(BROADCAST_SSID_SCAN_RESULTS);
                              intent.putExtra("get_ssid_scan", scanResults);
                              localBroadcastManager.a(intent);
                            }
                            break;
                          case 65546:
                            Context oneTimeToken =
                                PrinterManager.getInstance().getEncryptedPrinterClient().getContext();
                            if (oneTimeToken != null) {
                              EncryptedPrinterClient.OneTimeToken token =
                                  oneTimeTokenResponseAdapter.fromJsonTree(result);

                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(oneTimeToken);

                              Intent intent = new Intent(BROADCAST_ONE_TIME_TOKEN);
                              intent.putExtra(ONE_TIME_TOKEN, token.getToken());
                              localBroadcastManager.a(intent);
                            }
                            break;
                        }
                      } else if (myTree.a("id")) {
                        // the deferred wifi result is read from the error node
                        try {
                          if (myTree.b("id").f() == 65544) {
                            Context connectToWifi =
                                PrinterManager.getInstance().getActivePrinterClient().getContext();
                            if (connectToWifi != null) {
                              DeferredWifiResponse deferWifi =
                                  deferredWifiResultAdapter.fromJsonTree(myTree.b("error"));

                              android.support.v4.a.c_2 localBroadcastManager =
                                  android.support.v4.a.c_2.a(connectToWifi);

                              Intent intent = new Intent(BROADCAST_DEFERRED_WIFI_RESULT);
                              intent.putExtra("get_ssid_scan", deferWifi);
                              localBroadcastManager.a(intent);
                            }
                          }
                        } catch (Exception e) {
                          Log.d(TAG, "Exception" + e);
                        }
                      }
                    }
                  }
                  return ret;
                }
              }.nullSafe();
            }
          });

      x<Boolean> booleanAsIntAdapter = new x<Boolean>() {
            @Override
            public void write(c_2 out, Boolean value) throws IOException {
              if (value == null) {
                out.f();
              } else {
                out.a(value.booleanValue());
              }
            }

            @Override
            public Boolean read(a_2 in) throws IOException {
              b_2 peek = in.f();
              switch (peek) {
                case BOOLEAN:
                return in.i();
                case NULL:
                  in.j();
                  return null;
                case NUMBER:
                  return in.m() != 0;
                case STRING:
                  return Boolean.parseBoolean(in.h());
                default:
                  throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
              }
            }
          };

      gsonbuilder.a(Boolean.class, booleanAsIntAdapter);
      gsonbuilder.a(boolean.class, booleanAsIntAdapter);

      gson = gsonbuilder.a();
    }

    @Override
    protected boolean doDecode(IoSession iosession, IoBuffer iobuffer,
        ProtocolDecoderOutput decoderoutput) throws IOException {

      boolean workDone = false;

      switch(dataStreamState) {

        case kDataStreamStateNotSet:

          byte curByte = iobuffer.get(iobuffer.position());
          if (curByte == '{') {
            // start reading json
            outStream = new ByteArrayOutputStream();
            dataStreamState = DataStreamState.kDataStreamStateJSON;
            for (int i = iobuffer.position(); i < iobuffer.limit(); i++) {
              byte b = iobuffer.get();
              outStream.write(b);
              if (b == '{') {
                jsonBracketCounter++;
              } else if (b == '}') {
                jsonBracketCounter--;
                if (jsonBracketCounter == 0) {
                  break;
                }
              }
            }

            if (jsonBracketCounter == 0) {
              // finished reading JSON

              try {
                String stringFromBytes = outStream.toString();

                RPCResponseHolder response = gson.a(stringFromBytes, RPCResponseHolder.class);
                outStream = new ByteArrayOutputStream();

                // decide which data stream to enter

                if (response.method != null && response.method.equals("camera_frame")) {
                  dataStreamState = DataStreamState.kDataStreamStateRaw;
                  workDone = true;
                } else {
                  dataStreamState = DataStreamState.kDataStreamStateNotSet;
                  decoderoutput.write(response);
                }
              } catch(u e) {
                Log.e(TAG, "got JSONException " + e);
              }

              if (iobuffer.position() < iobuffer.limit()) {
                workDone = true;
              }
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

                dataStreamState = DataStreamState.kDataStreamStateRaw;

                readingImageData = true;
                outStream = new ByteArrayOutputStream();
                workDone = true;
              } else {
                workDone = false;
              }
            }
          }

          break;
        case kDataStreamStateRaw:

          if (readingImageData) {

            if (dataStreamRemainingBytes > 0 && iobuffer.position() < iobuffer.limit()) {

              int bytesRead;

              InputStream is = iobuffer.asInputStream();
              byte[] b;
              if (dataStreamRemainingBytes > iobuffer.limit() - iobuffer.position()) {
                b = new byte[iobuffer.limit() - iobuffer.position()];
              } else {
                b = new byte[dataStreamRemainingBytes];
              }
              bytesRead = is.read(b, 0, b.length);
              outStream.write(b, 0, bytesRead);
              dataStreamRemainingBytes -= bytesRead;
            }

            if (dataStreamRemainingBytes <= 0) {

              dataStreamRemainingBytes = 0;
              readingImageData = false;

              dataStreamState = DataStreamState.kDataStreamStateNotSet;

              if (cameraImageFormat == 1) {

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
              workDone = true;
            }

          }

          break;
        case kDataStreamStateJSON:

          for (int i = 0; i < iobuffer.limit(); i++) {
            byte b = iobuffer.get();
            outStream.write(b);
            if (b == '{') {
              jsonBracketCounter++;
            } else if (b == '}') {
              jsonBracketCounter--;
              if (jsonBracketCounter == 0) {
                break;
              }
            }
          }

          if (jsonBracketCounter == 0) {
            // finished reading JSON

            try {
              String stringFromBytes = outStream.toString();

              RPCResponseHolder response = gson.a(stringFromBytes, RPCResponseHolder.class);
              outStream = new ByteArrayOutputStream();

              // decide which data stream to enter

              if (response.method != null && response.method.equals("camera_frame")) {
                dataStreamState = DataStreamState.kDataStreamStateRaw;
                workDone = true;
              } else {
                dataStreamState = DataStreamState.kDataStreamStateNotSet;
                decoderoutput.write(response);
              }
            } catch(u e) {
              Log.e(TAG, "got JSONException " + e);
            }

            if (iobuffer.position() < iobuffer.limit()) {
              workDone = true;
            }
          }

          break;
      }

      return workDone;
    }

    public void convertImageDataToBitmap() {

      if (cameraImageFormat == 1) {
        byte[] yuvData = outStream.toByteArray();
        if (cameraImageWidth <= 0 || cameraImageHeight <= 0
            || (long) cameraImageWidth * cameraImageHeight * 2 > yuvData.length) {
          Log.e(TAG, "Invalid camera image size: imageWidth = " + cameraImageWidth +
              ", imageHeight = " + cameraImageHeight + ", data size = " + yuvData.length);
          return;
        }
        YuvImage yuvimage = new YuvImage(yuvData, ImageFormat.YUY2, cameraImageWidth, cameraImageHeight, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, cameraImageWidth, cameraImageHeight), 100, baos);
        byte[] tempData = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(tempData, 0, tempData.length);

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
        if (cameraImageFormat == 2) {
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
          Log.e(TAG, "CAMERA IMAGE FORMAT " + cameraImageFormat + " NOT SUPPORTED YET");
        }
      }

    }

    private void extractPrinterSystemResponse(RPCResponseHolder ret, o notDataTree,
        x<PrinterSystemNotification> PrinterSystemNotification) {

      PrinterSystemNotification systemNotification =
          PrinterSystemNotification.fromJsonTree(notDataTree);

      ret.printerResponse = systemNotification;
    }

    private void extractPrinterStateResponse(RPCResponseHolder ret, o notDataTree,
        x<PrinterStateNotification> PrinterStateNotification) {

      PrinterStateNotification StateNotification =
          PrinterStateNotification.fromJsonTree(notDataTree);

      ret.printerResponse = StateNotification;
    }

  }

  /**
   * Handles encoding JSON to byte frames
   */
  public static class JSONEncoder implements ProtocolEncoder {

    @Override
    public void encode(IoSession iosession, Object obj, ProtocolEncoderOutput out)
        throws CharacterCodingException {

      Log.d(TAG, "encode "+obj);

      f gson = new f();
      String json = gson.a(obj);
      // wrap json in a buffer
      IoBuffer buff = IoBuffer.allocate(json.length(), false);
      buff.putString(json, Charset.defaultCharset().newEncoder());
      buff.flip();

      out.write(buff);

    }

    @Override
    public void dispose(IoSession session) {

    }
  }



}
