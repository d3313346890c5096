/*
 * Shows a tappable "add printer" panel and, from creation until destruction, polls the printer
 * manager every few seconds for printers. The host activity must implement AddPrinterListener. A
 * tap on any of the panel's three views calls onAddPrinterClicked, and each poll that returns a
 * non-empty list calls onPrintersFound. onCreate sets up the handler, the manager and the listener
 * before starting the poll, because the first poll runs at once on the calling thread. onDestroy
 * removes the pending repost.
 */
package com.quadanor.mobile.fragment.printers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanor.api.ApiCredentials;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;

import java.util.ArrayList;

public class AddPrinterFragment extends Fragment {
    public static String TAG = "AddPrinterFragment";
    private Context context;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;

    private RelativeLayout innerLayout;
    private TextView label;
    private ImageView icon;

    private AddPrinterListener listener;
    private ArrayList<Printer> printers;
    private Handler pollHandler;
    private Runnable pollRunnable;
    /**
     * Delay between polls. Each run reposts itself with this delay, so a fragment alive for one
     * minute polls about 13 times at 5000 ms, counting the immediate first run.
     */
    private int pollIntervalMs = 5000;

    private PrinterManager printerManager;

    public interface AddPrinterListener {
        void onPrintersFound();
        void onAddPrinterClicked();
    }

    public AddPrinterFragment () {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddPrinterClicked();
            }
        };

        // Gives press feedback only. DOWN shades the inner layout and icon, UP restores opaque
        // white, and other actions leave the colours as they are. Returning false leaves the event
        // unconsumed, so the click listener still fires.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        innerLayout.setBackgroundColor(0xfff2f2f2);
                        icon.setBackgroundColor(0xfff2f2f2);
                        break;
                    case MotionEvent.ACTION_UP:
                        innerLayout.setBackgroundColor(0xffffffff);
                        icon.setBackgroundColor(0xffffffff);
                        break;
                }
                return false;
            }
        };

        // Reposting from finally keeps the loop going even when getPrinters throws; the exception
        // still propagates out of run. onPrintersFound fires on every poll that sees at least one
        // printer, not only the first, so the listener can be called repeatedly until polling
        // stops.
        pollRunnable = new Runnable() {
            public void run() {
                try {
                    printers = printerManager.getPrinters();
                    if(printers != null) {
                        if (printers.size() > 0) {
                            listener.onPrintersFound();
                        }
                    }
                } finally {
                    pollHandler.postDelayed(pollRunnable, pollIntervalMs);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //Handler used to poll for printers.
        pollHandler = new Handler();

        //Get printer manager
        printerManager = ((QuadaNorMobileApp)getActivity().getApplication()).getPrinterManager();

        // The listener has to be set before startPolling, whose first run can call onPrintersFound
        // synchronously. A failed cast is only printed, which leaves the listener null.
        try {
            listener = (AddPrinterListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //If the app has no printer manager, make one with the API credentials.
        if(printerManager == null) {
            ApiCredentials user = new ApiCredentials(getActivity(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
            printerManager = PrinterManager.getInstance(getActivity(), user.getUsername(), user.getAccessToken());
        }

        // Runs the first poll immediately rather than posting it; later polls go through
        // pollHandler.
        startPolling();
        context = getActivity();

        try {
            listener = (AddPrinterListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the queued repost, which ends the polling loop for this fragment.
        stopPolling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Touch and click listeners go on all three views, so the whole panel reacts whichever
        // child receives the event.
        View view = inflater.inflate(R.layout.fragment_add_printer, null);
        innerLayout = (RelativeLayout)view.findViewById(R.id.add_printer_fragment_inner_rl);
        label = (TextView)view.findViewById(R.id.add_printer_fragment_tv);
        icon = (ImageView)view.findViewById(R.id.add_printer_fragment_iv);

        innerLayout.setOnTouchListener(touchListener);
        label.setOnTouchListener(touchListener);
        icon.setOnTouchListener(touchListener);

        innerLayout.setOnClickListener(clickListener);
        label.setOnClickListener(clickListener);
        icon.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Arguments are an empty Bundle; the fragment reads none.
     */
    public static AddPrinterFragment newInstance() {
        AddPrinterFragment fragment = new AddPrinterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void startPolling() {
        pollRunnable.run();
    }

    private void stopPolling() {
        pollHandler.removeCallbacks(pollRunnable);
    }
}
