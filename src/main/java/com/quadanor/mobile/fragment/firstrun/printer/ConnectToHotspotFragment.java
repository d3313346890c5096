/*
 * Runs the first-run step that finds a printer's Wi-Fi hotspot, joins it and opens an
 * authenticated session with the printer. A button press, or onStart for one printer type, checks
 * Wi-Fi, location and permissions and then scans. Hotspot names go into foundSsids: a single match
 * connects at once, and several are offered in a list. Connecting is a chain of callbacks: leave
 * the home network, join the hotspot, probe the gateway address up to three times, then
 * authenticate over an encrypted client and replace this fragment with the next one. A
 * ConnectionState field, changed through setState, drives the animations, status text and button
 * enabling in updateUi.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanor.api.UserManager;
import com.quadanor.api.printing.EncryptedPrinterClient;
import com.quadanor.api.printing.ManualPrinterIdentifier;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;
import com.quadanor.mobile.wifi.WifiConnector;
import com.quadanor.mobile.wifi.WifiDisconnector;
import com.quadanor.mobile.wifi.WifiScanner;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Connect to hotspot FRE step
public class ConnectToHotspotFragment extends Fragment {
  public static final String TAG = "ConnectToHotspotFragment";
  /**
   * Request code for the three-permission request; it only has to match the check in
   * onRequestPermissionsResult.
   */
  private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1356;
  /**
   * Shared by the scan listener, the list adapter and the item click handler, so a list position
   * indexes straight into it.
   */
  private final ArrayList<String> foundSsids = new ArrayList<>();
  /**
   * Starts idle; change it through setState so the UI is refreshed only on a real transition.
   */
  private ConnectionState state = ConnectionState.BEFORE_CONNECTION;
  private WifiScanner scanner;
  private ListView listView;

  private ImageView wavesImage;
  private ImageView dotsImage;
  private View progressDot1;
  private View progressDot2;
  private View progressDot3;
  private TextView statusText;
  private TextView infoText;
  private Button nextButton;
  /**
   * Number of failed probes so far in the current connection, reset to 0 by connectToNetwork
   * through showAttempt(0).
   */
  private int attemptCount;
  /**
   * Kept as a field so the failure callback can restart the probe and authenticatePrinter can
   * detach its listener.
   */
  private ManualPrinterIdentifier printerIdentifier;
  //Boolean to keep track of whether to animate or not
  private boolean animating;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final FragmentActivity activity = getActivity();

    final SetupSession session = SetupSession.getInstance();
    // Only the first fragment of a setup session records the home network, so a later instance
    // created while on the printer hotspot keeps the original value for restoring.
    if (session.getHomeSsid() == null) {
      final WifiManager wifiManager = getWifiManager(activity);
      if (wifiManager != null) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        session.setHomeSsid(wifiInfo.getSSID());
      }
    }
    // The scanner is built once per fragment; its listener reads view fields, so it relies on
    // onCreateView having run before results arrive.
    scanner = new WifiScanner(activity);
    scanner.setListener(new WifiScanner.ScanListener() {
      @Override public void onScanStarted() {
        Log.d(TAG, "Scanning for visible networks...");
      }

      @Override public void onResultsAvailable(List<ScanResult> results) {
        Log.d(TAG, "Scan results received");
        // Clearing and refilling the same list keeps any adapter already bound to it valid.
        foundSsids.clear();
        for (ScanResult result : results) {
          if (SetupSession.isPrinterHotspot(result.SSID)) {
            foundSsids.add(result.SSID);
          }
        }
        // A list shown from an earlier scan wraps foundSsids, so it is told of the new contents.
        if (listView.getAdapter() != null) {
          ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
        }
        scanner.stopScan();
        // Example: one printer hotspot visible connects without asking; two show a pickable list
        // with the button relabelled to rescan; none shows a dialog and returns to idle.
        if (foundSsids.size() == 1) {
          connectToNetwork(foundSsids.get(0));
        } else if (foundSsids.size() > 1) { //select printer
          infoText.setText(R.string.select_printer_to_connect);
          nextButton.setText(getString(R.string.rescan));

          listView.setAdapter(
              new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                  foundSsids));
          listView.setVisibility(View.VISIBLE);
        } else {
          showNoHotspotsDialog();
          setState(ConnectionState.BEFORE_CONNECTION);
        }
      }

      @Override public void onScanStopped() {
        Log.d(TAG, "Cancelled scanner");
        setState(ConnectionState.BEFORE_CONNECTION);
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_connect_to_hotspot, container, false);
    SetupSession session = SetupSession.getInstance();
    int imageRsrc = session.getPrinterImageResource();
    // The padding depends on screen density, so the same layout lines the animations up with the
    // printer image on any display.
    int verticalPadding = session.getAnimationPadding(getResources().getDisplayMetrics().density);

    ((ImageView) view.findViewById(R.id.image_view)).setImageDrawable(
        ContextCompat.getDrawable(getActivity(), imageRsrc));
    view.findViewById(R.id.waves_animation).setPadding(0, 0,
        verticalPadding, 0);
    view.findViewById(R.id.dots_animation).setPadding(0, 0,
        verticalPadding, 0);

    infoText = (TextView) view.findViewById(R.id.infoText);

    nextButton = (Button) view.findViewById(R.id.next_button);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Each press reruns the whole Wi-Fi, location and permission check before scanning, which
        // also makes it the rescan action.
        checkPermissionsAndScan();
      }
    });

    listView = (ListView) view.findViewById(R.id.listView);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter wraps foundSsids directly, so the clicked position maps to the same index
        // there.
        connectToNetwork(foundSsids.get(position));
      }
    });

    wavesImage = (ImageView) view.findViewById(R.id.waves_animation);
    dotsImage = (ImageView) view.findViewById(R.id.dots_animation);

    progressDot1 = view.findViewById(R.id.progress1);
    progressDot2 = view.findViewById(R.id.progress2);
    progressDot3 = view.findViewById(R.id.progress3);
    statusText = (TextView) view.findViewById(R.id.status);
    // Applies the current state to the freshly inflated views, since state can outlive the view
    // across recreation.
    updateUi();

    return view;
  }

  @Override public void onStart() {
    super.onStart();
    // Only this printer type starts scanning automatically; other types show instructions and wait
    // for the button.
    if (SetupSession.getInstance().getPrinterType() == Printer.PrinterType.kReplicatorMini2) {
      checkPermissionsAndScan();
    } else {
      infoText.setText(getString(R.string.connect_to_hotspot));
    }
  }

  @Override public void onPause() {
    super.onPause();
    // Animations and the scan are stopped while hidden; onResume calls updateUi to restart
    // whatever the current state needs.
    setAnimating(wavesImage,false);
    setAnimating(dotsImage,false);
    setPulsing(progressDot1, false);
    setPulsing(progressDot2, false);
    setPulsing(progressDot3, false);

    if (scanner != null) {
      scanner.stopScan();
    }
  }

  @Override public void onResume() {
    super.onResume();
    updateUi();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
      // All three permissions must be granted, and the result must hold exactly three entries,
      // before a scan starts.
      if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
              grantResults[1] == PackageManager.PERMISSION_GRANTED &&
              grantResults[2] == PackageManager.PERMISSION_GRANTED){
        startScanning();
      } else {
        // A rationale of false for all three permissions after a denial is read as permanent
        // denial ("don't ask again"), when the system no longer shows its dialog.
        showPermissionDialog(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE));
      }
    }
  }

  private void setState(ConnectionState newState) {
    // Returning early on an unchanged state avoids restarting animations and resetting the status
    // text.
    if (state == newState) {
      return;
    }
    state = newState;
    updateUi();
  }

  private void updateUi() {
    // Each active state pulses exactly one progress dot: the first while searching, the second
    // while connecting and the third while authenticating. The button stays disabled in every
    // state except idle.
    switch (state) {
      case BEFORE_CONNECTION:
        setAnimating(wavesImage,false);
        wavesImage.setVisibility(View.GONE);
        dotsImage.setVisibility(View.GONE);
        setAnimating(dotsImage,false);
        setPulsing(progressDot1, false);
        setPulsing(progressDot2, false);
        setPulsing(progressDot3, false);
        statusText.setText("");
        nextButton.setEnabled(true);
        break;
      case SEARCHING_HOTSPOT:
        // The running image is stopped before the other is started, because setAnimating keeps one
        // animating flag for both images and would ignore a start while it is set.
        setAnimating(dotsImage,false);
        dotsImage.setVisibility(View.GONE);
        wavesImage.setVisibility(View.VISIBLE);
        setAnimating(wavesImage,true);
        setPulsing(progressDot2, false);
        setPulsing(progressDot3, false);
        setPulsing(progressDot1, true);
        statusText.setText(getString(R.string.finding_printer_lowercase));
        nextButton.setEnabled(false);
        break;
      case CONNECTING_TO_HOTSPOT:
        setAnimating(wavesImage,false);
        wavesImage.setVisibility(View.GONE);
        dotsImage.setVisibility(View.VISIBLE);
        setAnimating(dotsImage,true);
        setPulsing(progressDot1, false);
        setPulsing(progressDot3, false);
        setPulsing(progressDot2, true);
        statusText.setText("Connecting");
        nextButton.setEnabled(false);
        break;
      case AUTHENTICATING_PRINTER:
        setAnimating(wavesImage,false);
        wavesImage.setVisibility(View.GONE);
        dotsImage.setVisibility(View.VISIBLE);
        setAnimating(dotsImage,true);
        setPulsing(progressDot1, false);
        setPulsing(progressDot2, false);
        setPulsing(progressDot3, true);
        statusText.setText("Authenticating");
        nextButton.setEnabled(false);
        break;
      case CONNECTED:
        setAnimating(wavesImage,false);
        wavesImage.setVisibility(View.VISIBLE);
        dotsImage.setVisibility(View.GONE);
        setAnimating(dotsImage,false);
        setPulsing(progressDot1, false);
        setPulsing(progressDot2, false);
        setPulsing(progressDot3, false);
        statusText.setText("Connected");
        nextButton.setEnabled(false);
        break;
    }
  }

  /**
   * Called with 0 when a connection begins and with attemptCount + 1 after each failed probe, so
   * attemptCount always matches the number shown minus one.
   */
  public void showAttempt(int attempt) {
    attemptCount = attempt;
    // The attempt number is shown one-based. The text comes from the view's resources, as a
    // probe may fail after the fragment detached.
    infoText.setText(infoText.getResources().getString(R.string.connecting_to_hotspot, attempt + 1));
  }

  private void showWifiDisabledDialog(Context context) {
    new AlertDialog.Builder(context).setTitle(R.string.wifi_disabled)
        .setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create().show();
  }

  private void showLocationDisabledDialog(Context context) {
    new AlertDialog.Builder(context).setTitle(R.string.location_disabled)
        .setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create().show();
  }

  /**
   * The flag only chooses between two titles; both dialogs offer just an OK button.
   */
  private void showPermissionDialog(boolean showSettingsButton){
    new AlertDialog.Builder(getActivity()).setTitle(
            showSettingsButton ? R.string.permissions_denied_permanently : R.string.permissions_denied)
        .setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create().show();
  }

  private void showNoHotspotsDialog() {
    new AlertDialog.Builder(getActivity())
        .setMessage(getString(R.string.no_hotspots_detected_dialog))
        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Dot 1 is left white by setPulsing, so acknowledging the dialog restores its idle
            // grey.
            progressDot1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_gray));
            dialog.dismiss();
          }
        }).create().show();
  }

  /**
   * Checks run in order and stop at the first problem: Wi-Fi must be on, the network location
   * provider enabled, and on Android M or later all three runtime permissions granted; below M
   * they are granted at install and the scan starts directly.
   */
  private void checkPermissionsAndScan() {
    FragmentActivity activity = getActivity();

    WifiManager wifiManager = getWifiManager(activity);
    if (!wifiManager.isWifiEnabled()) {
      showWifiDisabledDialog(activity);
      return;
    }

    LocationManager locationManager = getLocationManager(activity);

    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      showLocationDisabledDialog(activity);
      return;
    }

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean coarseLocation = ActivityCompat.checkSelfPermission(activity,
          Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      boolean changeWifiState = ActivityCompat.checkSelfPermission(activity,
          Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
      boolean accessWifiState = ActivityCompat.checkSelfPermission(activity,
          Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;

      if (coarseLocation && changeWifiState && accessWifiState) {
        startScanning();
      } else {
        // The rationale is also false on a first-ever request, so it is read only once the system
        // has answered, in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
      }
    } else {
      startScanning();
    }
  }

  private void startScanning() {
    // Clears any leftover prompt such as the select-printer text before the searching state takes
    // over.
    infoText.setText("");
    setState(ConnectionState.SEARCHING_HOTSPOT);
    scanner.startScan();
  }

  /**
   * Starts the chain: disconnect from the home network, then join the hotspot in the disconnect
   * callback, then reach the printer in the connect callback. Each step runs only after the
   * previous one reports success.
   */
  private void connectToNetwork(final String ssid) {
    setState(ConnectionState.CONNECTING_TO_HOTSPOT);
    showAttempt(0);
    // The list is hidden but keeps its place in the layout while the connection proceeds.
    listView.setVisibility(View.INVISIBLE);

    SetupSession session = SetupSession.getInstance();
    // The chosen hotspot is stored in the shared session before any network change, so later steps
    // and other screens can read it.
    session.setPrinterSsid(ssid);

    WifiDisconnector disconnector = new WifiDisconnector(getActivity(), session.getHomeSsid());
    disconnector.setListener(new WifiDisconnector.DisconnectListener() {
      @Override public void onDisconnected() {
        joinHotspot(ssid);
      }
    });
    disconnector.disconnect();
  }

  private void joinHotspot(String ssid) {
    WifiConnector connector = new WifiConnector(getActivity(), ssid);
    connector.setListener(new WifiConnector.ConnectListener() {
      @Override public void onConnected() {
        connectToPrinter();
      }
    });
    connector.connect();
  }

  private void connectToPrinter() {
    final String ip = getBotIpAddress();
    // An empty address means the gateway could not be read, so the flow returns to idle and the
    // user can try again.
    if (ip == null || ip.isEmpty()) {
      setState(ConnectionState.BEFORE_CONNECTION);
    } else {
      setState(ConnectionState.AUTHENTICATING_PRINTER);
      // The probe's failures may arrive after the fragment detached, so they use the application.
      final Context context = getActivity().getApplicationContext();
      com.quadanor.mobile.Analytics.getInstance()
              .trackEvent(getActivity(), "FRE Hotspot is Active", null);
      printerIdentifier = new ManualPrinterIdentifier(getActivity());
      printerIdentifier.setPrinterStatusListener(
              new ManualPrinterIdentifier.PrinterStatusListener() {
                @Override public void onPrinterStatusUpdated(final Printer printer) {
                  printer.setIpAddress(ip);
                  // The printer record gets both the gateway address and the network the phone is
                  // currently on, the hotspot, before authentication starts.
                  printer.setLocalWifiSSID(PrinterManager.getCurrentWifiSSID(getActivity()));
                  authenticatePrinter(printer);
                }

                @Override public void onException(Exception e) {
                  Log.d(TAG, "Error connecting to hotspot.");
                  // Example: the first failure sets attemptCount to 1 and probes again, the second
                  // to 2 and probes again, and the third to 3 and gives up, so at most three
                  // probes run before the home Wi-Fi is restored and the activity finished.
                  showAttempt(attemptCount + 1);
                  if (attemptCount < 3) {
                    printerIdentifier.startCheck(ip);
                  } else {
                    Activity activity = getActivity();
                    Toast.makeText(context, "Error connecting to hotspot. Please try again!",
                            Toast.LENGTH_LONG).show();
                    SetupSession session = SetupSession.getInstance();
                    final WifiManager wifiManager = getWifiManager(context);
                    session.restoreWifi(wifiManager);
                    // getActivity is null here if the fragment has already detached; the home
                    // network is restored all the same, and there is no activity left to finish.
                    if (activity != null) {
                      activity.finish();
                    }
                  }
                }
              });
      printerIdentifier.startCheck(ip);
    }
  }

  private void authenticatePrinter(final Printer printer) {
    // Remove the status listener before we connect the SSL client
    if (printerIdentifier != null) {
      printerIdentifier.setPrinterStatusListener(null);
    }
    // The logged-in user's name and OAuth token are passed to the encrypted client for the Wi-Fi
    // first-run authorisation check.
    UserManager userManager = ((QuadaNorMobileApp) getActivity().getApplication()).getUserManager();
    final EncryptedPrinterClient client =
        new EncryptedPrinterClient(getActivity(), printer, userManager.getUsername(),
            userManager.getOAuthToken(),
            EncryptedPrinterClient.SessionValidation.kWifiFreAuthorize);
    client.setListener(new EncryptedPrinterClient.AuthenticationClientListener() {
      // Per-client flag; only the first system notification is acted on, and later ones are just
      // rebroadcast.
      private boolean stepHandled = false;

      @Override public void onConnected() {
        Log.d(TAG, "Secure wifi setup session connected...");
        // Registering the client here lets the notification handler below reach it through
        // PrinterManager.
        PrinterManager.getInstance().setEncryptedPrinterClient(client);
      }

      @Override public void onDisconnected() {
        Log.e(TAG, "Secure wifi setup session disconnected... ");
        infoText.setText("Printer disconnected");
        setState(ConnectionState.BEFORE_CONNECTION);
      }

      @Override public void onStateNotificationReceived(PrinterStateNotification value) {

      }

      // Store the one-time token on the printer
      @Override public void onTokenReceived(String token) {
        Log.d(TAG, "Secure wifi OTT received");
        printer.setOneTimeToken(token);
        printer.setIsOnLAN(true);
      }

      // The step test only accepts the printer's early setup steps; a first notification at any
      // other step is marked handled without changing the screen.
      @Override public void onSystemNotificationReceived(PrinterSystemNotification value) {
        Printer.ProcessStep currentStep = value.getProcessStep();

        if (!stepHandled) {
          stepHandled = true;
          if (Printer.ProcessStep.kAwaitingClient == currentStep ||
                  Printer.ProcessStep.kClientConnected == currentStep ||
                  Printer.ProcessStep.kConfigureHotspot == currentStep ||
                  Printer.ProcessStep.kNameMachine == currentStep) {
            if (value.isErrorNotification()) {
              infoText.setText(getString(R.string.connecting_to_hotspot_error, value.getErrorMessage()));
              JSONObject analyticsJsonObject = new JSONObject();
              try {
                analyticsJsonObject.put(getString(R.string.message), value.getErrorMessage());
              } catch (JSONException e) {
                Log.d(TAG, getString(R.string.json_object_put_exception));
                e.printStackTrace();
              }
              com.quadanor.mobile.Analytics.getInstance()
                      .trackEvent(getContext(),
                              "Hotspot Connection Error",
                              analyticsJsonObject);

              // With no client registered, meaning onConnected never ran, the whole activity is
              // recreated to restart setup.
              if (PrinterManager.getInstance().getEncryptedPrinterClient() == null) {
                getActivity().recreate();
              }
            } else {
              setState(ConnectionState.CONNECTED);
              infoText.setText("Connected to the printer");
              // update the session
              SetupSession.getInstance().setPrinter(printer);
              PrinterManager.getInstance().getEncryptedPrinterClient()
                      .sendContinueProcessCommand();
              showNextFragment();
            }
          }
        }
        // Sent for every system notification, handled or not, so other listeners see SSL status
        // updates throughout.
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE_SSL"));
      }

      @Override public void onJSONRPCErrorReceived(int errorCode) {
        // Only this one error code marks the latest notification of the plain printer client as
        // unauthenticated and announces it with the non-SSL status broadcast.
        if (errorCode == 27) {
          PrinterManager
              .getInstance().getPrinterClient().getLatestPrinterNotification()
              .setAuthenticatedState(false);
          LocalBroadcastManager.getInstance(getContext())
                  .sendBroadcast(new Intent("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE"));
        }
      }

      @Override public void onUnknownMessageReceived(Object value) {
      }

      @Override public void onException(Exception exception) {
        infoText.setText("Lost connection to the printer");
        setState(ConnectionState.BEFORE_CONNECTION);
      }
    });
    client.start();
  }

  // The printer's hotspot acts as the DHCP gateway
  private String getBotIpAddress() {
    WifiManager wifiManager = getWifiManager(getActivity());
    int gateway = wifiManager.getDhcpInfo().gateway;
    String ipString = "";

    try {
      InetAddress ipAddress = InetAddress.getByAddress(BigInteger.valueOf(
          Integer.reverseBytes(gateway)).toByteArray());
      ipString = ipAddress.toString().replace("/", "");
      Log.d(TAG, "Bot IP: " + ipString);
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }

    return ipString;
  }
  /**
   * The drawable is picked by which image view is passed, and a fresh AnimationDrawable is set on
   * each start. The shared animating flag makes repeated starts or stops no-ops, and a stop also
   * clears the image.
   */
  private void setAnimating(ImageView imageView, boolean isAnimating){
    int drawableRes = imageView==wavesImage ?
           R.drawable.animation_hotspot_broadcasting
         : R.drawable.animation_connect_to_hotspot;
    if(isAnimating && !animating) {
      imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawableRes));
      animating = true;
      if (imageView.getDrawable() != null) {
        ((AnimationDrawable) imageView.getDrawable()).start();
      }
    } else if (!isAnimating && animating) {
      animating = false;
      if (imageView.getDrawable() != null) {
        ((AnimationDrawable) imageView.getDrawable()).stop();
        imageView.setImageDrawable(null);
      }
    }
  }

  /**
   * Declared in flow order; updateUi gives each value its own look, and BEFORE_CONNECTION doubles
   * as the reset target after any failure.
   */
  private enum ConnectionState {
    BEFORE_CONNECTION,
    SEARCHING_HOTSPOT,
    CONNECTING_TO_HOTSPOT,
    AUTHENTICATING_PRINTER,
    CONNECTED,
  }

  private void setPulsing(View view, boolean isPulsing) {
    if (isPulsing) {
      view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

      // Fades from full to 30% opacity over one second and back, repeating until clearAnimation,
      // so one pulse cycle lasts two seconds.
      AlphaAnimation animation = new AlphaAnimation(1.0f, 0.3f);
      animation.setDuration(1000);
      animation.setRepeatCount(Animation.INFINITE);
      animation.setRepeatMode(Animation.REVERSE);
      view.startAnimation(animation);
    } else {
      view.clearAnimation();
    }
  }

  private WifiManager getWifiManager(Context context) {
    // Using the application context keeps the system service lookup independent of the activity's
    // lifetime.
    return ((WifiManager) context.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE));
  }

  private LocationManager getLocationManager(Context context) {
    return ((LocationManager) context.getApplicationContext()
        .getSystemService(Context.LOCATION_SERVICE));
  }

  private void showNextFragment() {
    // The next step replaces this one in the container and is added to the back stack, so Back
    // returns to this fragment.
    getFragmentManager().beginTransaction()
        .replace(R.id.container, new ConnectedFragment())
        .addToBackStack(null)
        .commit();
  }
}
