/*
 * Robolectric tests of the QR scan path that starts from the page's bridge call: the camera
 * permission request, the settings prompt after a denial, and a full round trip in which
 * ScanActivity gets a picture from the camera and MainActivity sends the decoded text to the page.
 * No real activity stack runs, so the scan helper drives both activities by hand and passes each
 * started intent's result back through the shadows. qrCode draws known text as a ZXing QR bitmap
 * so that the decoded result can be checked.
 */
package com.zenvetra.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvetra.freight.activity.MainActivity;
import com.zenvetra.freight.activity.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void cameraPermissionIsAskedThenTheScannerOpens() {
        MainActivity activity = App.start();
        // the GPS check's location request (103) is no camera request
        activity.onRequestPermissionsResult(103,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Answering the location request must not start the scanner, so no activity has been
        // started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());

        App.bridge(activity).scanQrCode();
        // Without the camera permission, the bridge call only asks for it, with request code 123,
        // and the result for that code is what later opens ScanActivity.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The permission is granted in the shadow application and not only in the callback's
        // result array, so the second scanQrCode call below starts the scanner directly without
        // another request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        App.bridge(activity).scanQrCode();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permanentlyDeniedCameraOpensTheAppSettingsPrompt() {
        MainActivity activity = App.start();
        App.bridge(activity).scanQrCode();

        // The test expects a denial here to end in the EasyPermissions settings prompt, which is
        // started through its holder activity.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(AppSettingsDialogHolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decodedTextReachesThePageAndNoCodeSendsNothing() throws Exception {
        MainActivity activity = App.start();
        // The permission is granted up front, so each scanQrCode call starts the scanner without a
        // permission round.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        scan(activity, qrCode("WB-2026-0001 \"A\""));
        // The decoded text reaches the page as a JavaScript string literal, with its inner quotes
        // backslash-escaped inside the scanQrCodeCallback call, so text that contains quotes stays
        // one argument.
        assertEquals("javascript:scanQrCodeCallback(\"WB-2026-0001 \\\"A\\\"\")", App.lastUrl(activity));

        // A plain white picture holds no code to decode.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        ShadowActivity scanner = scan(activity, blank);
        // The scanner cancels instead of answering, and the page's last URL is still the first
        // callback, so nothing new was sent.
        assertEquals(Activity.RESULT_CANCELED, scanner.getResultCode());
        assertEquals("javascript:scanQrCodeCallback(\"WB-2026-0001 \\\"A\\\"\")", App.lastUrl(activity));
    }

    /** The page asks for a scan; the camera gives the picture; the scanner's answer goes back to the app. */
    private static ShadowActivity scan(MainActivity activity, Bitmap picture) {
        App.bridge(activity).scanQrCode();
        // The scanner is started for a result, and its intent is kept so that the answer can be
        // routed back at the end.
        Intent scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric starts no activity by itself, so the scanner is built from that intent and
        // taken through setup, which is where it asks the camera for a picture.
        ShadowActivity scanner = shadowOf(Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get());
        Intent camera = scanner.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's picture is returned as the "data" extra, the way ACTION_IMAGE_CAPTURE
        // returns a thumbnail when no output URI is given.
        scanner.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // Whatever result the scanner set, a cancel included, is handed to MainActivity as if the
        // scanner had finished.
        shadowOf(activity).receiveResult(scanIntent, scanner.getResultCode(), scanner.getResultIntent());
        return scanner;
    }

    private static Bitmap qrCode(String text) throws Exception {
        // The 200 by 200 matrix is copied pixel by pixel into a bitmap, black for set modules and
        // white otherwise, so it can be handed over like a camera image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
