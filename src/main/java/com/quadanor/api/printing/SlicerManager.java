package com.quadanor.api.printing;

import android.content.Context;
import android.util.Log;

import com.c.a.b.f;
import com.c.b.l;
import com.c.b.z;
import com.google.a.a.c_2;
import com.google.a.c.a_2;
import com.google.a.o;
import com.quadanor.api.model.Ok;

public class SlicerManager {

	private Context context;
	private static String TAG = SlicerManager.class.getSimpleName();
	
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
	public void doSlicing(boolean doRaft, boolean doSupport, String configFileName, final f future) {
		final String TAG = SlicerManager.class.getSimpleName();
	
		o json = new o();
		json.a("url", fileToSlice);
		json.a("config", configFileName);
		o overrides = new o();
		overrides.a("doRaft", doRaft);
		overrides.a("doSupport", doSupport);
		json.a("overrides", overrides);
		
		Log.d(TAG, "Starting slicing");
		
		l.a(context)
				.l("POST", "http://slicer.example/slices")
				.h("content-type", "application/json")
				.b(json)
				.a()
				.a(new f<o>() {
			@Override
			public void onCompleted(Exception e, o result) {
				if (e != null) {
					Log.e(TAG, "There was an error");
					e.printStackTrace();
					future.onCompleted(new Exception("There was error in requesting the slice"), new Ok(false));
					return;
				}
				Log.d(TAG, result.toString());
				if (result.a("url")) {
					String nextStatusUrl = result.b("url").b();
					nextStatusUrl = "http://slicer.example" + nextStatusUrl;
					future.onCompleted(null, nextStatusUrl);
				}
			}
	
		});
	}
	
	/**
	 * Asynchronously polls the slicing status at the specified URL until slicing ends and passes the outcome to the future
	 * @param statusUrl The string URL for checking the slicer status
	 * @param future the future that will handle the result of this operation
	 */
	public void checkStatus(final String statusUrl, final f<Ok> future) {
		l.a(context)
				.b(statusUrl)
				.h("content-type", "application/json")
				.a(new a_2<SlicerProgressStatus>() { })
				.n()
				.a(new f<z<SlicerProgressStatus>>() {
								public void onCompleted(Exception e, z<SlicerProgressStatus> result) {
									if (e!=null) {
										e.printStackTrace();
										future.onCompleted(e, new Ok(false));
										return;
									}
									
									SlicerProgressStatus status = result.c();
									Log.d(TAG, "Status: " + status.toString());
									if (status.hasSlicingFailed()) {
										Log.e(TAG, result.toString());
										future.onCompleted(new Exception("Slicing failed"), new Ok(false));
									} else if (status.getPorgressInt() < 100) {
										if (status.isSlicingComplete()) {
											Log.e(TAG, result.toString());
											future.onCompleted(new Exception("Slicing did not complete"), new Ok(false));
										}
										else {
											try {
												Thread.sleep(5000);
											} catch (InterruptedException e1) {
												e1.printStackTrace();
											}
											checkStatus(statusUrl, future);
										}
									} else if (status.getPorgressInt() >= 100) {
										if (!status.isSlicingComplete()) {
											Log.e(TAG, result.toString());
											future.onCompleted(new Exception("Slicing did not complete"), new Ok(false));
										}
										else {
											future.onCompleted(null, new Ok(true, status.getSlicerResult()));
										}
									}
									
									Log.d(TAG, status.toString());
									
								}
							});
	}
	
	class SlicerProgressStatus {
		@c_2(a="completed") boolean slicingComplete;
		
		@c_2(a="failed") boolean slicingFailed;
		
		@c_2(a="result") String slicerResult;
		
		@c_2(a="id") String slicerID;
		
		@c_2(a="progress") String progress;
	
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
		
		public int getPorgressInt() {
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
	
		public void setProgress(int progress) {
			this.progress = String.valueOf(progress);
		}
	
		public String toString() {
			return "IsComplete: " + slicingComplete + ", Failed? " + slicingFailed + ", Result: " + slicerResult + ", id: " + slicerID + ", Progress: " + progress;
		}
	}

}
