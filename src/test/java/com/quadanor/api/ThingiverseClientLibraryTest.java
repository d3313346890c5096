/*
 * Runs ThingiverseClient calls against the CloudStandIn server started by Host.startCloud, after
 * signing in. Each call reports to an Answer, which stores the exception, result and total and
 * then sets done; await waits on done through Host.waitFor for up to ten seconds, so assertions
 * read the fields only after the callback has run. The expected counts and ids come from the data
 * that server returns, and cloud.log and cloud.printerCalls show which requests reached it.
 */
package com.quadanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.quadanor.api.errors.NoResultsException;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.CurlRequests;
import com.quadanor.api.model.ImageHolder;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.SearchFutureCallback;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.standin.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * The ThingiverseClient calls (and helpers) that no screen uses yet, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThingiverseClientLibraryTest {
    private QuadaNorMobileApp app;
    private ThingiverseClient client;
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        cloud = Host.startCloud(app);
        client = app.getThingiverseClient();
        // Every test below needs the sign-in to have succeeded.
        assertTrue(Host.signIn(app));
    }

    /** One answer of a callback: its exception, result and (for searches) total. */
    private static class Answer<T> implements SearchFutureCallback<T> {
        Exception e;
        T result;
        /**
         * -1 shows that the three-argument callback never ran, so a reported total of 0 can be
         * told apart.
         */
        int total = -1;
        boolean done;

        @Override
        public void onCompleted(Exception e, T result) {
            this.e = e;
            this.result = result;
            done = true;
        }

        @Override
        public void onCompleted(Exception e, T result, int total) {
            // total is stored before done is set inside the delegated call, so a waiter that sees
            // done also sees the total.
            this.total = total;
            onCompleted(e, result);
        }

        Answer<T> await() {
            // Fails the test if no answer comes within 10000 ms, and returns this so calls chain,
            // as in none.await().e.
            assertTrue(Host.waitFor(() -> done, 10000));
            return this;
        }
    }

    @Test
    public void searchLibraryPagesWithTheTotalCountAndReportsNoResults() {
        Answer<List<LibraryThing>> found = new Answer<>();
        // Three library things match, but only two come back: total counts every match, while the
        // result holds one page.
        client.searchLibrary("er", 1, 2, found);
        found.await();
        assertNull(found.e);
        assertEquals(3, found.total);
        assertEquals(2, found.result.size());
        assertEquals("Bird Feeder", found.result.get(0).getThing().getName());

        Answer<List<LibraryThing>> none = new Answer<>();
        client.searchLibrary("zzz", 1, 10, none);
        // With no match the error is a NoResultsException rather than an empty list.
        assertTrue(none.await().e instanceof NoResultsException);
    }

    @Test
    public void collectionsAreListedAndCreated() {
        Answer<List<Collection>> listed = new Answer<>();
        client.listUserCollections("maker", listed);
        assertEquals(1, listed.await().result.size());
        assertEquals(401, listed.result.get(0).getId());

        Answer<Collection> created = new Answer<>();
        client.createCollection("Shelf", "Things for the shelf", created);
        assertNull(created.await().e);
        assertTrue(created.result.getId() > 0);

        Answer<List<Collection>> again = new Answer<>();
        client.listUserCollections("maker", again);
        // The new collection is listed second, after the existing collection 401.
        assertEquals(created.result.getId(), again.await().result.get(1).getId());
    }

    @Test
    public void imagesOfAThingAndOfACopy() {
        Thing thing = new Thing();
        // Only the id is set, and that is enough to list the thing's images.
        thing.setId(101);
        Answer<List<ImageHolder>> images = new Answer<>();
        client.listThingImages(thing, images);
        assertEquals(2, images.await().result.size());
        assertTrue(images.result.get(0).getLargeImageURL().endsWith("9101_preview_featured.jpg"));

        Answer<List<ThingCopy>> copies = new Answer<>();
        client.getCopies(1, 10, copies);
        // listThingImages takes a ThingCopy as well as a Thing; the third copy's images are
        // listed.
        ThingCopy blue = copies.await().result.get(2);
        Answer<List<ImageHolder>> copyImages = new Answer<>();
        client.listThingImages(blue, copyImages);
        assertEquals(9701, copyImages.await().result.get(0).getId());
    }

    @Test
    public void anAvatarIsUploadedInThreeSteps() {
        Answer<JsonObject> uploaded = new Answer<>();
        client.uploadAvatar(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), uploaded, (done, total) -> { }, new ProgressBar(app));
        assertNull(uploaded.await().e);
        assertTrue(uploaded.result.get("thumbnail").getAsString().contains("avatars/maker/"));
        // The upload POST is second from last in the log, so exactly one request follows it.
        assertEquals("POST uploads.printhub.example/avatars", cloud.log.get(cloud.log.size() - 2));
    }

    @Test
    public void aPrinterIsCalledThroughTheReflector() {
        // The call with a null serial comes first; printerCalls holding one entry shows that only
        // the SN-4711 call reached the server.
        CurlRequests.callPrinter(null, app.getUserManager().getOAuthToken(), app);
        CurlRequests.callPrinter("SN-4711", app.getUserManager().getOAuthToken(), app);
        assertTrue(Host.waitFor(() -> cloud.printerCalls.contains("maker SN-4711"), 10000));
        assertEquals(1, cloud.printerCalls.size());
    }

    @Test
    public void anUnregisterWhoseDeviceListFailsEndsQuietly() {
        // Stopping the server first makes the device-list request fail.
        cloud.stop();
        client.unregisterPrinter("QN-5001");
        // The failed request's callback runs on the main looper, here.
        Host.waitFor(() -> false, 1000);
    }

    @Test
    public void imageCaptureUrisAreTimestampedFiles() throws Exception {
        Uri temp = ImageCaptureHelper.createTempImageUri(app);
        assertEquals(app.getExternalFilesDir(null), new File(temp.getPath()).getParentFile());
        // The name holds an eight-digit and a six-digit stamp between IMG_tmp_ and .jpg.
        assertTrue(temp.getLastPathSegment().matches("IMG_tmp_\\d{8}_\\d{6}\\.jpg"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Type 2 gives a VID_ name with an .mp4 ending in a QuadaNor folder under the public
        // pictures directory.
        Uri video = ImageCaptureHelper.createMediaUri(app, 2);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QuadaNor"),
                new File(video.getPath()).getParentFile());
        assertTrue(video.getLastPathSegment().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        try {
            // Type 4 is rejected with an exception.
            ImageCaptureHelper.createMediaUri(app, 4);
            fail();
        } catch (Exception expected) {
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        try {
            // With the storage state set to removed, createMediaUri throws StorageException.
            ImageCaptureHelper.createMediaUri(app, 1);
            fail();
        } catch (StorageException expected) {
        }
    }
}
