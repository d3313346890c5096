/*
 * Lets the user pick which printer model is being set up. A fixed list of four entries is built
 * when the view is created, each pairing a label, an icon and a printer type. An adapter shows the
 * list and reads from that same list. A tap looks up the tapped entry's type, stores it in the
 * setup session and puts the matching next screen on the back stack. The click listener is
 * attached to the list view from the adapter when it inflates a new row, so taps are handled only
 * once at least one row has been created.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

import java.util.ArrayList;

public class SelectPrinterFragment extends Fragment
{
    /**
     * Shared by the adapter and the click listener. List-view positions index straight into it, so
     * its order is the order on screen.
     */
    private ArrayList<PrinterItem> printers;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackEvent(getActivity(), "Set Up New Printer", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_select_printer, container, false);

        listView = (ListView) view.findViewById(R.id.listView);

        // A new list is built on every view creation, so coming back from the back stack gives a
        // fresh list rather than adding to the old one.
        printers = new ArrayList<PrinterItem>();

        printers.add(new PrinterItem(getString(R.string.replicator_plus), R.drawable.printer_rep5_plus, Printer.PrinterType.kReplicatorPlus));
        printers.add(new PrinterItem(getString(R.string.replicator_mini_plus), R.drawable.printer_mini_plus, Printer.PrinterType.kReplicatorMini2));
        printers.add(new PrinterItem(getString(R.string.replicator_z18), R.drawable.printer_z18, Printer.PrinterType.kReplicatorZ18));
        // The last entry stands for older printers and carries the invalid type, which the click
        // handler routes to the older-printer screen.
        printers.add(new PrinterItem(getString(R.string.older_printers), R.drawable.printer_rep5, Printer.PrinterType.kInvalidType));

        PrinterListAdapter adapter = new PrinterListAdapter(getActivity(), printers);
        listView.setAdapter(adapter);

        return view;
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Position 3, for example, gives the invalid type of the older-printers entry, so the
            // switch below opens the older-printer screen.
            Printer.PrinterType type = printers.get(position).getPrinterType();

            // The type is saved before navigating, so the next screen can read it back from the
            // session, as the unboxing video screen does.
            SetupSession.getInstance().setPrinterType(type, getActivity());

            switch(type)
            {
                case kReplicatorPlus:
                case kReplicatorMini2:
                    replaceFragment(new UnboxingVideoFragment());
                    break;

                case kReplicatorZ18:
                    replaceFragment(new UnboxingFragment());
                    break;

                case kInvalidType:
                    replaceFragment(new OlderPrinterFragment());
                    break;

            }

        }

        private void replaceFragment(Fragment fragment)
        {
            // The transaction is added to the back stack, so pressing back from the next screen
            // returns to this list.
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    };

    public class PrinterListAdapter extends ArrayAdapter<PrinterItem>
    {
        private final LayoutInflater inflater;

        public PrinterListAdapter(Context context, ArrayList<PrinterItem> list)
        {
            super(context, R.layout.utilties_row_small, list);
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A row is inflated only when none is given to recycle; new and recycled rows alike are
         * filled with the printer at their position.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            if(row == null)
            {
                row = inflater.inflate(R.layout.utilties_row_small, parent, false);

                // This runs once for each newly inflated row. Each repeat sets the same listener
                // object again, and recycled rows skip it.
                listView.setOnItemClickListener(itemClickListener);
            }

            TextView nameTextView  = (TextView) row.findViewById(R.id.nameTextView);
            ImageView imageView = (ImageView) row.findViewById(R.id.imageView);

            String name = (printers.get(position)).getName();
            int iconRes = printers.get(position).getIconRes();

            nameTextView.setText(name);
            imageView.setImageResource(iconRes);

            return row;
        }
    }

    /**
     * Immutable row model. The label and icon are what the row shows, and the type is what a
     * selection stores and branches on.
     */
    public static class PrinterItem
    {
        private final String name;
        private final int iconRes;
        private final Printer.PrinterType printerType;


        public PrinterItem(String name, int iconRes, Printer.PrinterType printerType)
        {
            this.name = name;
            this.iconRes = iconRes;
            this.printerType = printerType;
        }

        public String getName() { return name; }
        public int getIconRes() { return iconRes; }
        public Printer.PrinterType getPrinterType() { return printerType; }
    }
}
