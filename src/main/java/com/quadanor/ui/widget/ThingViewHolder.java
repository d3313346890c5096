package com.quadanor.ui.widget;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.ui.ResourceIds.DrawableIds;
import com.quadanor.ui.ResourceIds.StringIds;
import com.quadanor.ui.ResourceIds.ViewIds;

/**
 * Binds a Thing or ThingCopy to the row's thumbnail, name, creator and age views.
 */
public class ThingViewHolder extends BaseViewHolder {

    public ImageView thumbnail;
    public TextView creatorText;
    public TextView ageText;
    public TextView nameText;
    private static final String TAG = "ThingViewHolder";

    public ThingViewHolder(View convertView) {
        super(convertView);
        this.thumbnail = (ImageView) convertView.findViewById(ViewIds.thingImageView);
        this.creatorText = (TextView) convertView.findViewById(ViewIds.designedByTextView);
        this.nameText = (TextView) convertView.findViewById(ViewIds.nameTextView);
        this.ageText = (TextView) convertView.findViewById(ViewIds.timeTextView);
    }

    public void updateFromThing(View convertView, Thing thing, ThingActions.ThingClickAction action) {
        // The click action is bound before the null check, so it runs even when no view is filled.
        super.bindClickAction(convertView, action);
        if (convertView == null) {
            Log.w(TAG, "Error in ThingViewHolder#updateFromThing - convertview is null");
            return;
        }
        // ThingCopy is tested first; if it is a Thing subtype the Thing branch would otherwise
        // catch it.
        if (thing instanceof ThingCopy) {
            ThingCopy thingCopy = (ThingCopy) thing;
            try {
                Context context = convertView.getContext();
                if (thumbnail != null) {
                    // Without an image holder, the placeholder box drawable is shown directly.
                    if (thingCopy.getImageHolder() != null) {
                        Ion.with(thumbnail).placeholder(DrawableIds.bg_thing_small_box).crossfade(true).load(thingCopy.getImageHolder().getLargeImageURL());
                    } else {
                        thumbnail.setImageResource(DrawableIds.bg_thing_small_box);
                    }
                }
                // The name comes from the copied thing and is shown as plain text, unlike the
                // Html-parsed name in the Thing branch.
                nameText.setText(thingCopy.getThing().getName());
                String unknown = convertView.getResources().getString(StringIds.unknown);
                String maker = unknown;
                // Falls back to the localized unknown string when the maker or its name is null.
                if (thingCopy.getMaker() != null && thingCopy.getMaker().getName() != null) {
                    maker = thingCopy.getMaker().getName();
                }
                // The thing_created_by resource is a format string taking the creator name as its
                // argument.
                creatorText.setText(String.format(convertView.getResources().getString(StringIds.thing_created_by),
                        maker));
                // Unlike the Thing branch, ageText is not null-checked here; a null view ends in
                // the catch and only logs.
                ageText.setText(thingCopy.getAge(context));

            } catch (Exception e) {
                Log.w(TAG, "Exception: " + e);
            }
        } else if (thing instanceof Thing) {
            try {
                Context context = convertView.getContext();
                if (thumbnail != null) {
                    if (thing.getImageHolder() != null) {
                        Ion.with(thumbnail).placeholder(DrawableIds.bg_thing_small_box).crossfade(true).load(thing.getImageHolder().getLargeImageURL());
                    } else {
                        thumbnail.setImageResource(DrawableIds.bg_thing_small_box);
                    }
                }
                nameText.setText(Html.fromHtml(thing.getName()));
                String unknown = convertView.getResources().getString(StringIds.unknown);
                String creatorName = unknown;
                if (thing.getCreator() != null && thing.getCreator().getName() != null) {
                    creatorName = thing.getCreator().getName();
                }
                creatorText.setText(String.format(convertView.getResources().getString(StringIds.thing_created_by),
                        creatorName));
                // Layouts without a time view leave ageText null, so it is skipped.
                if (ageText != null) {
                    ageText.setText(thing.getAge(context));
                }
            } catch (Exception e) {
                Log.w(TAG, "Error in updateFromThing " + e.getMessage());
            }
        }
    }

}
