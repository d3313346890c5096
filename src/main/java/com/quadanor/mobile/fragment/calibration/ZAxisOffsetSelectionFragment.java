/*
 * Shows a two-row menu of Z-axis tools and opens the chosen screen in the activity's fragment
 * container, adding the step to the back stack. Rows are built as ListItem name and icon pairs and
 * shown through an inner ArrayAdapter. A row's position picks the target fragment, so the order in
 * which rows are added and the cases of the click switch must stay in step.
 */
package com.quadanor.mobile.fragment.calibration;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanor.mobile.R;
import com.quadanor.mobile.widget.ListItem;

import java.util.ArrayList;

public class ZAxisOffsetSelectionFragment extends Fragment {
    private Context context;
    private ListView listView;
    /**
     * Set by the adapter's constructor and read by getView; onCreateView fills a local list of the
     * same name.
     */
    private ArrayList<ListItem> items;

    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the manual offset row and 1 the homing row, matching the order in
            // which the items are added.
            switch (position) {
                case 0:
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new ZAxisOffsetFragment())
                            .addToBackStack("null").commit();
                    break;
                case 1:
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new HomingFragment())
                            .addToBackStack("null").commit();
                    break;
            }
        }
    };

    public ZAxisOffsetSelectionFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_z_axis_offset_selection, null);

        context = getActivity();
        listView = (ListView) rootView.findViewById(R.id.listView);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.z_axis_title));
        // This local list shadows the field; the field receives it through the SelectionAdapter
        // constructor.
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        items.add(new ListItem(getString(R.string.manual_offset),
                R.drawable.ic_dp_zaxis_offset));
        items.add(new ListItem(getString(R.string.automatic_homing),
                R.drawable.ic_dp_levelbuildplate));
        SelectionAdapter adapter = new SelectionAdapter(context, items);
        listView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Inflates the small utility row layout and fills its name and gray-tinted icon from the
     * shared items list.
     */
    private class SelectionAdapter extends ArrayAdapter<ListItem>{
        private Context context;
        private LayoutInflater inflater;

        public SelectionAdapter(Context context, ArrayList<ListItem> itemArray) {
            super(context, R.layout.utilties_row_small, itemArray);
            this.context = context;
            items = itemArray;
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are filled only when newly inflated; a recycled convertView is returned as it
            // is.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.utilties_row_small, parent, false);
                TextView textView =
                        (TextView) convertView.findViewById(R.id.nameTextView);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                if (imageView != null) {
                    // MULTIPLY blends the icon with the gray color resource, darkening it toward
                    // gray.
                    imageView.setColorFilter(
                            ContextCompat.getColor(context, R.color.icon_gray), PorterDuff.Mode.MULTIPLY);
                }

                textView.setText(items.get(position).getName());
                imageView.setImageResource(items.get(position).getImageResource());

                // The list's item click listener is attached from here, each time a new row is
                // inflated.
                listView.setOnItemClickListener(itemClickListener);
            }
            return convertView;
        }
    }
}
