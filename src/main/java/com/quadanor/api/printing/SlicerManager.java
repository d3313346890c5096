/*
 * Sends a slice request to a cloud slicer service and then polls the job's status until slicing
 * ends. doSlicing posts the source URL, config name and raft/support overrides as JSON, and hands
 * the caller an absolute status URL. checkStatus fetches that URL, decodes it into
 * SlicerProgressStatus and re-posts itself every five seconds on the main looper while the job is
 * unfinished. It finally reports an Ok result through the same callback. The context and file URL
 * are fixed at construction and reused by every request.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.quadanor.api.model.Ok;

public class SlicerManager {

	/**
	 * Context handed to Ion for every request made by this manager.
	 */
	private Context context;
	private static String TAG = SlicerManager.class.getSimpleName();
	
	/**
	 * Model URL given at construction, sent as "url" in each slice request.
	 */
	private String fileToSlice;
	
	public SlicerManager(Context context, String url) {
		this.context = context;
		fileToSlice = url;
	}
	
	/**
	 * Requests the cloud slicer to slice the file specified in the constructor
	 * @param doRaft whether to slice with a raft
	 * @param doSupport whether to slice with support
	 * @param configFileName the name of the configuration to slice the model with
	 * @param future called with the slice status URL, or with an error
	 */
	public void doSlicing(boolean doRaft, boolean doSupport, String configFileName, final FutureCallback future) {
	
		// Request body shape: {"url": file, "config": name, "overrides": {"doRaft": bool,
		// "doSupport": bool}}.
		JsonObject json = new JsonObject();
		json.addProperty("url", fileToSlice);
		json.addProperty("config", configFileName);
		JsonObject overrides = new JsonObject();
		overrides.addProperty("doRaft", doRaft);
		overrides.addProperty("doSupport", doSupport);
		json.add("overrides", overrides);
		
		Log.d(TAG, "Starting slicing");
		
		Ion.with(context)
				.load("POST", "http://slicer.example/slices")
				.setHeader("content-type", "application/json")
				.setJsonObjectBody(json)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// On a transport error the library exception is only logged, and the caller
				// receives a new generic exception with a null result.
				if (e != null) {
					Log.e(TAG, "There was an error");
					e.printStackTrace();
					future.onCompleted(new Exception("There was error in requesting the slice"), null);
					return;
				}
				Log.d(TAG, result.toString());
				// The slicer returns a relative status path, so the slicer host is prefixed to it
				// so that checkStatus can load it directly; for example, "/s/1" becomes the host
				// followed by "/s/1".
				if (result.has("url")) {
					String nextStatusUrl = result.get("url").getAsString();
					nextStatusUrl = "http://slicer.example" + nextStatusUrl;
					future.onCompleted(null, nextStatusUrl);
				} else {
					// A reply without "url" ends the request with an error and a null result.
					future.onCompleted(new Exception("The slicer gave no status URL"), null);
				}
			}
	
		});
	}
	
	/**
	 * Asynchronously polls the slicing status at the specified URL until slicing ends and passes the outcome to the future
	 * @param statusUrl The string URL for checking the slicer status
	 * @param future the future that will handle the result of this operation
	 */
	public void checkStatus(final String statusUrl, final FutureCallback<Ok> future) {
		// Each poll is a fresh request that passes the same future along, so the future is called
		// only when a poll ends the loop.
		Ion.with(context)
				.load(statusUrl)
				.setHeader("content-type", "application/json")
				.as(new TypeToken<SlicerProgressStatus>() { })
				.withResponse()
				.setCallback(new FutureCallback<Response<SlicerProgressStatus>>() {
								public void onCompleted(Exception e, Response<SlicerProgressStatus> result) {
									if (e!=null) {
										e.printStackTrace();
										// A network or decoding error stops polling at once, and
										// the library exception is passed on with Ok(false).
										future.onCompleted(e, new Ok(false));
										return;
									}
									
									SlicerProgressStatus status = result.getResult();
									Log.d(TAG, "Status: " + status.toString());
									// The failed flag is checked first, so a failed job ends
									// polling whatever its progress is.
									if (status.hasSlicingFailed()) {
										Log.e(TAG, result.toString());
										future.onCompleted(new Exception("Slicing failed"), new Ok(false));
									} else if (status.getProgressInt() < 100) {
										// A job marked completed but with progress below 100 is
										// treated as inconsistent and reported as an error, not as
										// success.
										if (status.isSlicingComplete()) {
											Log.e(TAG, result.toString());
											future.onCompleted(new Exception("Slicing did not complete"), new Ok(false));
										}
										else {
											// The retry runs 5000 ms later on the main looper; the
											// code sets no cap on the number of attempts.
											new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
												public void run() {
													checkStatus(statusUrl, future);
												}
											}, 5000);
										}
									} else if (status.getProgressInt() >= 100) {
										// Success needs both progress of at least 100 and the
										// completed flag; for example, progress "100" with
										// completed false yields "Slicing did not complete".
										if (!status.isSlicingComplete()) {
											Log.e(TAG, result.toString());
											future.onCompleted(new Exception("Slicing did not complete"), new Ok(false));
										}
										else {
											// The slicer's result string is handed to the caller
											// inside Ok(true, ...).
											future.onCompleted(null, new Ok(true, status.getSlicerResult()));
										}
									}
									
									Log.d(TAG, status.toString());
									
								}
							});
	}
	
	/**
	 * Gson fills this from the status JSON; progress arrives as a string and is parsed only on
	 * demand.
	 */
	class SlicerProgressStatus {
		@SerializedName("completed") boolean slicingComplete;
		
		@SerializedName("failed") boolean slicingFailed;
		
		@SerializedName("result") String slicerResult;
		
		@SerializedName("id") String slicerID;
		
		@SerializedName("progress") String progress;
	
		public boolean isSlicingComplete() {
			return slicingComplete;
		}
	
		public boolean hasSlicingFailed() {
			return slicingFailed;
		}
	
		public String getSlicerResult() {
			return slicerResult;
		}
	
		public String getSlicerID() {
			return slicerID;
		}
	
		public String getProgress() {
			return progress;
		}
		
		/**
		 * Throws NumberFormatException when progress is null or not an integer, such as "42.5".
		 */
		public int getProgressInt() {
			return Integer.parseInt(progress);
		}
	
		public void setSlicingComplete(boolean slicingComplete) {
			this.slicingComplete = slicingComplete;
		}
	
		public void setSlicingFailed(boolean slicingFailed) {
			this.slicingFailed = slicingFailed;
		}
	
		public void setSlicerResult(String slicerResult) {
			this.slicerResult = slicerResult;
		}
	
		public void setSlicerID(String slicerID) {
			this.slicerID = slicerID;
		}
	
		/**
		 * Stores the int as a decimal string so that getProgressInt can parse it back.
		 */
		public void setProgress(int progress) {
			this.progress = String.valueOf(progress);
		}
	
		public String toString() {
			return "IsComplete: " + slicingComplete + ", Failed? " + slicingFailed + ", Result: " + slicerResult + ", id: " + slicerID + ", Progress: " + progress;
		}
	}

}
