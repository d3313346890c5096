package com.quadanor.mobile.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.quadanor.api.model.ImageHolder;
import com.quadanor.api.model.Layout;
import com.quadanor.api.model.ThingFile;
import com.quadanor.mobile.R;
import com.quadanor.ui.widget.BaseViewHolder;
import com.quadanor.ui.widget.ThingListItem;

/**
 * A row of a thing's print files (row_thing_library_small): a layout or a file, with its image
 * and name. It rides on its row as the view's tag.
 */
public class ThingItemView extends BaseViewHolder {

    public ImageView thumbnail;
    public TextView nameText;
    public TextView detailText;

    public ThingItemView(View row) {
        super(row);
        this.thumbnail = (ImageView) row.findViewById(R.id.thingImageView);
        this.nameText = (TextView) row.findViewById(R.id.nameTextView);
        this.detailText = (TextView) row.findViewById(R.id.designedByTextView);
    }

    /** A layout: its name, the printer it is for and its image. */
    public void bind(View row, Layout layout, ThingListItem.Mode mode) {
        nameText.setText(layout.getName());
        detailText.setText(layout.getPrinterName());
        showImage(layout.getImageHolder());
    }

    /** A file: its name and image. */
    public void bind(View row, ThingFile file, ThingListItem.Mode mode) {
        nameText.setText(file.getName());
        // Cleared because rows are reused: a file has no detail, and a layout's printer name would
        // otherwise stay.
        detailText.setText("");
        showImage(file.getImageHolder());
    }

    private void showImage(ImageHolder image) {
        // With no holder or no URL the placeholder is set directly, which also replaces a reused
        // row's old image.
        if (image != null && image.getLargeThumbImageURL() != null) {
            Ion.with(thumbnail).placeholder(R.drawable.bg_thing_small_box).load(image.getLargeThumbImageURL());
        } else {
            thumbnail.setImageResource(R.drawable.bg_thing_small_box);
        }
    }
}
