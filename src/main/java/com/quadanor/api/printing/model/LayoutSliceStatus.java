/*
 * Maps a slice status from JSON, holding state text, warnings, errors and a download URL that
 * getSliceDownloadUri turns into a Uri, or null when absent.
 */
package com.quadanor.api.printing.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

public class LayoutSliceStatus
{
   public String status;
   @SerializedName("s3_slice_download_url")
   private String s3SliceDownloadUrl;
   public String warnings;
   public String errors;
   
   public Uri getSliceDownloadUri()
   {
      return s3SliceDownloadUrl == null
             ? null
             : Uri.parse(s3SliceDownloadUrl);
   }
   
   public String toString(){
	   return status + ", " + warnings + ", " + errors + " " + s3SliceDownloadUrl;
   }
}
