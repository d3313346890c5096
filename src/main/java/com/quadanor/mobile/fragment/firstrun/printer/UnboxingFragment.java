/*
 * Guides the user through unboxing. It shows the printer image from the setup session tinted
 * white, lists three fixed instruction rows through a custom adapter, and on next picks the
 * following screen by the printer type stored in the setup session. The instruction list is
 * rebuilt each time the view is created and is read by the adapter by position. The analytics
 * event is also logged on each view creation, including a return from the back stack.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

import java.util.ArrayList;

public class UnboxingFragment extends Fragment {

    public static final String TAG = "UnboxingFragment";
    /**
     * Both the list adapter and the adapter's row code use this field, and the row code reads
     * items from it by position.
     */
    private ArrayList<InstructionItem> instructions;

    private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Printer.PrinterType printerType = SetupSession.getInstance().getPrinterType();
            // A switch on a null enum would throw NullPointerException, so when no printer type
            // has been chosen the tap does nothing.
            if(printerType==null) {
                return;
            }
            // Plus goes straight to hotspot activation, Z18 first shows its own instructions,
            // which also lead there, and Mini 2 goes to enabling the printer's hotspot; a type
            // with no case leaves the tap with no effect.
            switch (printerType) {
                case kReplicatorPlus:
                    showFragment(new ActivateHotspotFragment());
                    break;
                case kReplicatorMini2:
                    showFragment(new PrinterHotspotFragment());
                    break;
                case kReplicatorZ18:
                    showFragment(new Z18InstructionsFragment());
                    break;
            }
        }

        // Uses the fragment's manager, and each step goes on the back stack so that back returns
        // to unboxing.
        private void showFragment(Fragment fragment) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_unboxing_z18, container, false);
        root.findViewById(R.id.next_button).setOnClickListener(nextButtonListener);
        ListView instructionsList = (ListView) root.findViewById(R.id.listView);
        ImageView printerImage = (ImageView) root.findViewById(R.id.printer_image);
        int printerImageDrawable = SetupSession.getInstance().getPrinterImageRes();
        Drawable drawable = ContextCompat.getDrawable(getActivity(), printerImageDrawable);
        printerImage.setImageDrawable(drawable);
        // SRC_IN with white keeps the image's shape but turns every visible pixel white.
        printerImage.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);

        instructions = new ArrayList<InstructionItem>();
        instructions.add(new InstructionItem(R.drawable.ic_wifi, R.string.fre_wifi_instructions));
        instructions.add(new InstructionItem(R.drawable.ic_remove_clips, R.string.fre_remove_clips_instructions));
        instructions.add(new InstructionItem(R.drawable.ic_power_on, R.string.fre_power_on_instructions));
        InstructionAdapter adapter = new InstructionAdapter(getActivity(), instructions);
        // A null divider removes the lines between rows.
        instructionsList.setDivider(null);
        instructionsList.setAdapter(adapter);
        Analytics.getInstance().logEvent(getActivity(), "FRE Printer is On", null);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds each row from the small instructions layout, showing the item's icon and text
     * resources.
     */
    public class InstructionAdapter extends ArrayAdapter<InstructionItem> {
        private final LayoutInflater inflater;

        public InstructionAdapter(final Context context, ArrayList<InstructionItem> items) {
            super(context, R.layout.instructions_row_small, items);
            inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView (final int pos,
                             View contentView,
                             final ViewGroup parent) {
            return inflate(pos, contentView, parent);
        }

        private View inflate(final int pos, View contentView,
                             final ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.instructions_row_small, parent, false);
                TextView textView = (TextView) contentView.findViewById(R.id.instructions_text);
                ImageView imageView = (ImageView) contentView.findViewById(R.id.imageView);
                // The item is read from the fragment's instructions field rather than through
                // getItem, though the adapter was given the same list.
                InstructionItem item = instructions.get(pos);
                imageView.setImageResource(item.getIconRes());
                textView.setText(item.getTextRes());
            }
            return contentView;
        }
    }


    /**
     * An immutable pair of resource ids: a drawable for the row icon and a string for the row
     * text.
     */
    public static class InstructionItem{
        private final int iconRes;
        private final int textRes;

        public InstructionItem(final int iconRes, final int textRes) {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTextRes() {
            return textRes;
        }
    }
}
