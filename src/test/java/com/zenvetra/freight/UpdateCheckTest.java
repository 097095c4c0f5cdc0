/*
 * Robolectric tests of the update check that MainActivity runs at start. A MockWebServer on the
 * port that the debug build's check URL uses answers the POST, and the tests inspect the prompt
 * that follows. A newer version opens a dismissible prompt that lists the remark's '#'-separated
 * parts and hands the update URL to a browser. A forced update hides the cancel button. The same
 * version, an unsuccessful answer, no server or an error page open nothing and let no exception
 * escape a thread. Replies are handled off the main thread, so the tests wait for the request,
 * sleep, then idle the main looper to run what was posted.
 */
package com.zenvetra.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvetra.freight.activity.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    // the debug build's APP_CHECKUPDATE_URL points at this port (pom.xml)
    private final MockWebServer server = new MockWebServer();
    /**
     * Set by promptFor so that a test can read the intents its prompt started.
     */
    private MainActivity activity;

    @After
    public void stopServer() throws Exception {
        // The server binds a fixed port, and shutting it down after each test frees that port for
        // the next test.
        server.shutdown();
    }

    @Test
    public void newerVersionOpensADismissiblePromptThatHandsTheApkToABrowser() throws Exception {
        // Version 1.0.9 is newer than 1.0.8, which the later test treats as the current version,
        // so a prompt opens.
        AlertDialog dialog = promptFor("{\"success\":true,\"data\":{\"version\":\"1.0.9\",\"forceUpdateMark\":\"n\",\"remark\":\"a#b\"}}");

        // The remark "a#b" becomes numbered lines: each part gets its index and a dot and ends
        // with a newline, giving "1.a\n2.b\n".
        assertEquals("1.a\n2.b\n", ((TextView) shadowOf(dialog).getView()).getText().toString());
        // Marked "n", the update is not forced, so the dialog can be cancelled and keeps its
        // negative button.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The browser gets APP_UPDATE_URL, not an address taken from the answer.
        assertEquals(BuildConfig.APP_UPDATE_URL, intent.getDataString());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        AlertDialog dialog = promptFor("{\"success\":true,\"data\":{\"version\":\"2.0.0\",\"forceUpdateMark\":\"Y\",\"remark\":\"a\"}}");

        assertFalse(shadowOf(dialog).isCancelable());
        // Marked "Y", the update is forced, so the negative button is gone as well as the ability
        // to cancel.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void sameVersionOrFailedAnswerOpensNothing() throws Exception {
        // One answer is served per start, in order: the first carries the current version, and the
        // second is marked unsuccessful even though its version is newer.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":{\"version\":\"1.0.8\",\"forceUpdateMark\":\"y\",\"remark\":\"a\"}}"));
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"data\":{\"version\":\"1.0.9\",\"forceUpdateMark\":\"y\",\"remark\":\"a\"}}"));
        server.start(18231);

        App.start();
        App.start();
        // Both requests arriving shows that both checks ran before the test looks for a missing
        // dialog.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        // The sleep and the idle give any dialog posted by the background reply the time and the
        // looper turn it needs to appear.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableOrUnreadableServerLeavesTheAppRunning() throws Exception {
        // stands for Android's handler, which ends the app on an uncaught exception
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The handler is kept and restored in finally, so the swap doesn't carry over into other
        // tests.
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // This first start runs with nothing listening on the port yet, so its request cannot
            // connect.
            App.start();
            Thread.sleep(1500);
            // The second start gets a 502 with an HTML body, which is no JSON answer.
            server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
            server.start(18231);
            App.start();
            assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
            Thread.sleep(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(android);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // No exception reached the default handler from any thread, and no prompt opened.
        assertEquals(Collections.emptyList(), crashes);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private AlertDialog promptFor(String answer) throws Exception {
        server.enqueue(new MockResponse().setBody(answer));
        server.start(18231);
        activity = App.start();

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        // The check is sent as a POST.
        assertEquals("POST", request.getMethod());
        AlertDialog dialog = null;
        // The loop polls up to 200 times at 25 ms, about 5 seconds, idling the main looper each
        // time until a dialog shows.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        return dialog;
    }
}
