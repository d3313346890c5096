/*
 * Gson-mapped layout record holding an image, printer details, printing time and mass, file IDs, a
 * purchase flag, and a print_data JSON string of numeric settings. The getters ending in Text turn
 * these values into display strings and show "-" when a value is missing, undecodable, or (for
 * time and mass) too small. print_data is parsed lazily into a string-to-float map on first use
 * and then reused. The object travels as a Parcelable whose constructor reads the fields in
 * exactly the order writeToParcel writes them.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Date;

public class Layout implements Parcelable {

    private static final String TAG = Layout.class.getSimpleName();
    private static final String SUPPORT_KEY = "support";
    private static final String RAFT_KEY = "raft";
    private static final String TEMP_KEY = "extruderTemp0";
    private static final String LAYERHEIGHT_KEY = "layerHeight";
    private static final String INFILL_KEY = "infill";
    private static final String SHELLS_KEY = "numberOfShells";
    /**
     * Cache of the decoded print_data. It stays null if decoding fails or print_data is null, so
     * each later call tries the decode again.
     */
    private LinkedTreeMap<String, Float> printDataMap;

    private LinkedTreeMap<String, Float> getPrintDataMap(){
        if(printDataMap == null){
            try{
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type, so Gson produces Float
                // values instead of its default Doubles.
                TypeToken<LinkedTreeMap<String, Float>> typeToken = new TypeToken<LinkedTreeMap<String, Float>>() { };
                this.printDataMap = gson.fromJson(printData, typeToken.getType());
            }catch(JsonSyntaxException e){
                // Malformed JSON is logged and swallowed, and callers then get a null map.
                Log.w(TAG, "couldn't decode "+printData +"\n" +e);
            }
        }
        return printDataMap;
    }

    public String getSupportsText(){
        try{
            // A missing key fails when it is unboxed, and a null map fails on get; the catch turns
            // both into "-". Only exactly 1 reads as On, and any other number reads as Off.
            float f = getPrintDataMap().get(SUPPORT_KEY);
            if(f == 1){
                return "On";
            }
            return "Off";
        }catch(Exception e){
            return "-";
        }
    }

    public String getRaftsText(){
        try{
            // Same rule as supports: 1 is On, any other value is Off, and a missing or undecodable
            // value is "-".
            float f = getPrintDataMap().get(RAFT_KEY);
            if(f == 1){
                return "On";
            }
            return "Off";
        }catch(Exception e){
            return "-";
        }
    }

    public String getInfillText(){
        try{
            if(getPrintDataMap().get(INFILL_KEY) != null){
                // Stored as a fraction: 0.2 gives (int)20.0, which is "20%". The cast truncates,
                // so 0.155 gives "15%".
                return (int)(100f * getPrintDataMap().get(INFILL_KEY)) + "%";
            }
            return "-";
        }catch(Exception e){
            return "-";
        }
    }

    public String getShellsText(){
        try{
            if(getPrintDataMap().get(SHELLS_KEY) != null){
                // intValue truncates, so 3.0 shows as "3".
                return getPrintDataMap().get(SHELLS_KEY).intValue() + "";
            }
            return "-";
        }catch(Exception e){
            return "-";
        }

    }
    public String getTempText(){
        try{
            if(getPrintDataMap().get(TEMP_KEY) != null){
                // Truncated to whole degrees, so 215.7 shows as "215 C".
                return getPrintDataMap().get(TEMP_KEY).intValue() + " C";
            }
            return "-";
        }catch(Exception e){
            return "-";
        }

    }
    public String getLayerHeightText(){
        try{
            if(getPrintDataMap().get(LAYERHEIGHT_KEY) != null){
                // Uses the float's own string form with no rounding, so 0.2 gives "0.2mm".
                return String.valueOf(getPrintDataMap().get(LAYERHEIGHT_KEY)) + "mm";
            }
            return "-";
        }catch(Exception e){
            return "-";
        }
    }
    public String getPrintingTimeText(){
        // The value is in seconds; zero or a negative value shows "-".
        if(printingTime < 1){
            return "-";
        }
        // Integer division does the work, and floor changes nothing. For example, 3725 gives 1
        // hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05". Past 99
        // hours the hour field widens.
        int hour = (int) Math.floor(printingTime/3600);
        int minute = (int) Math.floor(((printingTime%3600)/60));
        int second = ((printingTime%60));
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
    public String getPrintMassText(){
        // Masses up to about 0.01 g show "-". Larger ones get two decimals in the default locale,
        // so 3.5 gives "3.50g".
        if(printMass > 0.009){
            return String.format("%.2fg", printMass);
        }
        return "-";
    }

    @SerializedName("added")
    private Date addedDate;
    @SerializedName("default_image")
    private ImageHolder imageHolder;
    @SerializedName("printer_id")
    private int printerId;
    @SerializedName("printer_name")
    private String printerName;
    @SerializedName("printing_time")
    private int printingTime;
    @SerializedName("printing_mass")
    private float printMass;
    @SerializedName("s3_slice_file_id")
    private long s3SliceFileId;
    @SerializedName("s3_plating_file_id")
    private long s3PlatingFileId;
    @SerializedName("object_file_id")
    private long objectFileId;
    /**
     * Raw JSON string, decoded on demand by getPrintDataMap.
     */
    @SerializedName("print_data")
    private String printData;
    @SerializedName("is_purchased")
    private boolean isPurchased;
    private long id;
    private String name;
    private String url;


    /**
     * The read order must mirror writeToParcel. printDataMap is not parcelled and is rebuilt from
     * printData when needed.
     */
    protected Layout(Parcel in) {
        id = in.readLong();
        name = in.readString();
        url = in.readString();
        // The date goes through Java serialization, and a null date comes back as null.
        addedDate = (Date) in.readSerializable();
        imageHolder = in.readParcelable(ImageHolder.class.getClassLoader());
        printerId = in.readInt();
        printerName = in.readString();
        printingTime = in.readInt();
        printMass = in.readFloat();
        s3SliceFileId = in.readLong();
        s3PlatingFileId = in.readLong();
        objectFileId = in.readLong();
        printData = in.readString();
        // Any nonzero int counts as purchased; the writer only ever writes 1 or 0.
        isPurchased = in.readInt() == 0 ? false : true;
    }

    public static final Creator<Layout> CREATOR = new Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel in) {
            return new Layout(in);
        }

        @Override
        public Layout[] newArray(int size) {
            return new Layout[size];
        }
    };

    @Override
    public String toString(){
        // Calls the text getters, so logging an instance can trigger the lazy print_data decode.
        return name +" " + id +" rafts: "+getRaftsText() + ", supports "+getSupportsText();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Date getAddedDate() {
        return addedDate;
    }

    public ImageHolder getImageHolder() {
        return imageHolder;
    }

    public int getPrinterId() {
        return printerId;
    }

    public String getPrinterName() {
        return printerName;
    }

    public int getPrintingTime(){
        return printingTime;
    }

    public float getPrintMass(){
        return printMass;
    }

    public long getS3SliceFileId(){
        return s3SliceFileId;
    }

    public long getS3PlatingFileId(){
        return s3PlatingFileId;
    }

    public long getObjectFileId(){
        return objectFileId;
    }

    public String getPrintData(){
        return printData;
    }

    public boolean isPurchased(){
        return isPurchased;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeSerializable(addedDate);
        dest.writeParcelable(imageHolder, flags);
        dest.writeInt(printerId);
        dest.writeString(printerName);
        dest.writeInt(printingTime);
        dest.writeFloat(printMass);
        dest.writeLong(s3SliceFileId);
        dest.writeLong(s3PlatingFileId);
        dest.writeLong(objectFileId);
        dest.writeString(printData);
        dest.writeInt(isPurchased ? 1 : 0);
    }
}
