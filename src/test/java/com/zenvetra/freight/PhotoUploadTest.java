/*
 * Exercises the page's file chooser through the installed WebChromeClient. Opening it shows a
 * dialog, and picking the album item starts an activity whose result is fed back to MainActivity.
 * The callback then receives the picked Uri, a watermarked copy stored in the media store, or
 * null. PlatformChooserResult supplies the parsing of chooser results, and MediaFiles serves as
 * the media store.
 */
package com.zenvetra.freight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.zenvetra.freight.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoUploadTest.PlatformChooserResult.class)
public class PhotoUploadTest {

    /**
     * Index of the album entry in the chooser dialog's item list.
     */
    private static final int ALBUM = 1;

    private MainActivity activity;
    private Uri[] answer;
    /**
     * The callback may be given null, so this flag tells a null answer apart from no answer at
     * all.
     */
    private boolean answered;

    @Before
    public void start() {
        activity = App.start();
    }

    @Test
    public void albumPictureGoesBackAsPicked() {
        // These permissions let the album path run. Without them the album click answers null, as
        // the third test shows.
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://com.example.gallery/7");

        pick(ALBUM, picked);

        assertArrayEquals(new Uri[]{picked}, answer);
    }

    @Test
    public void watermarkFlagStoresAnAddressedCopyInTheMediaStore() throws Exception {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registers MediaFiles under the media store authority, so the app's inserts and writes
        // land in the test cache.
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        App.prefs().edit().putString(BuildConfig.AMAP_CURRENT_ADDRESS, "福建省福清市").commit();
        // Flag 1 asks for a watermark on the next pick.
        App.bridge(activity).updateImageWatter(1);
        File photo = new File(activity.getCacheDir(), "white.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A plain white 400x200 photo makes the red watermark easy to find.
            Bitmap white = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        pick(ALBUM, Uri.fromFile(photo));

        // A media store Uri comes back instead of the picked file.
        assertEquals(MediaStore.AUTHORITY, answer[0].getAuthority());
        Bitmap stored;
        try (InputStream in = activity.getContentResolver().openInputStream(answer[0])) {
            stored = BitmapFactory.decodeStream(in);
        }
        // The stored copy keeps the original width, and a strongly red pixel shows the watermark
        // was drawn.
        assertEquals(400, stored.getWidth());
        assertTrue(hasRed(stored));
        // The top right corner stays white, with blue above 240.
        assertTrue(Color.blue(stored.getPixel(390, 10)) > 240);
        // The flag drops back to 0 after one watermarked pick, so it is set again before the next
        // case.
        assertEquals(0, App.prefs().getInt(BuildConfig.H5_IMG_WATTER, -1));

        // a picture that can't be read goes back as picked
        App.bridge(activity).updateImageWatter(1);
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
        // The missing file cannot be decoded, so the original Uri is returned instead of a stored
        // copy.
        pick(ALBUM, missing);
        assertArrayEquals(new Uri[]{missing}, answer);
    }

    @Test
    public void cancelDenialOrUnknownFlagAnswersEmpty() {
        // Cancelling the dialog answers null.
        openChooser().cancel();
        assertAnsweredEmpty();

        openChooser();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ALBUM);
        // No permissions are granted yet here, so choosing the album answers null.
        assertAnsweredEmpty();

        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Flag 2 is neither 0 nor 1, and the pick answers null even with permissions granted.
        App.bridge(activity).updateImageWatter(2);
        openChooser();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ALBUM);
        assertAnsweredEmpty();
    }

    private void pick(int item, Uri picked) {
        openChooser();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Takes the intent the app started for a result and returns RESULT_OK with the picked Uri.
        // That reaches MainActivity.onActivityResult and, for this request code, WebAndriodUtil.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(answered);
    }

    private AlertDialog openChooser() {
        answered = false;
        ValueCallback<Uri[]> callback = value -> {
            answer = value;
            answered = true;
        };
        // Calls the chrome client the app installed, with null chooser params, then runs the main
        // looper so the dialog is shown.
        App.shadowPage(activity).getWebChromeClient().onShowFileChooser(App.page(activity), callback, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertAnsweredEmpty() {
        // Runs queued main-thread work before checking that the callback got null.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered);
        assertNull(answer);
    }

    private static boolean hasRed(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Loose thresholds accept anti-aliased red edges blended with the white photo. For
                // example, 200,100,100 passes.
                if (Color.red(pixel) > 180 && Color.green(pixel) < 120 && Color.blue(pixel) < 120) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The platform WebView's reading of a chooser result, which Robolectric lacks (the host's part). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PlatformChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with a data Uri gives a one-item array. A cancel, a null intent or a
            // missing Uri gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** A small media store for the test: files under the app's cache (the host's part). */
    public static class MediaFiles extends ContentProvider {
        private int inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert returns the given Uri with a counter appended, starting at 1: .../1,
            // then .../2.
            return Uri.withAppendedPath(uri, String.valueOf(++inserted));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
                // Each Uri maps to the cache file media-<last segment>. MODE_CREATE is added so
                // opening a Uri whose file does not exist yet creates it instead of failing.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row updated for any update.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG image.
            return "image/jpeg";
        }
    }
}
