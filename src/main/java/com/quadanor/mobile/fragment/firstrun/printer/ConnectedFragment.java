/*
 * Confirms that the phone has reached the printer and shows the connected artwork chosen by the
 * setup session. On next it tells the encrypted printer client to continue and moves on to naming
 * the printer.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

public class ConnectedFragment extends Fragment {

    private View.OnClickListener nextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This uses the encrypted client rather than the active client used by the other
            // screens in this package, and the command is sent before the screen transaction is
            // committed.
            PrinterManager.getInstance()
                    .getEncryptedPrinterClient()
                    .sendContinueProcessCommand();
            showNextScreen();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate does not run again when the fragment comes back from the back stack, so this
        // event is logged once per fragment instance.
        Analytics.getInstance().logEvent(getActivity(), "FRE Connected to Printer", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_client_connected, container, false);
        Button button = (Button) root.findViewById(R.id.next_button);
        button.setOnClickListener(nextButtonListener);
        SetupSession session = SetupSession.getInstance();
        float density = getResources().getDisplayMetrics().density;
        int halfHeight = session.getHalfImageHeight(density);
        ImageView imageView = (ImageView) root.findViewById(R.id.image_view);

        Drawable drawable = ContextCompat.getDrawable(getActivity(), session.getConnectedImageRes());
        imageView.setImageDrawable(drawable);
        View dots = root.findViewById(R.id.dots);
        // Only the right padding is set, to half the image height in pixels for this density, and
        // the zeros replace any left, top and bottom padding from the layout.
        dots.setPadding(0,0,halfHeight,0);

        return root;
    }

    private void showNextScreen(){
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SetPrinterNameFragment())
                .addToBackStack(null)
                .commit();
    }
}
