/*
 * Tests fetching ringtone variants for pages past the first from a local CDN server over signed
 * URLs. It reuses the helpers in PlayTest and counts played samples through PlayTest.PcmTrack.
 * Each test first starts the server and resets the sample count. Paging with next shows the
 * variant's image or an error caption. Playing downloads the .ogg into the files directory, and
 * failures end in a toast with no sound. The last test checks which signed URLs the server
 * accepts: only the app's key before expiry gets 200.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.Date;

import app.ui.Selection;

import static com.cydafen.OldPhoneRingtones.PlayTest.click;
import static com.cydafen.OldPhoneRingtones.PlayTest.page;
import static com.cydafen.OldPhoneRingtones.PlayTest.row;
import static com.cydafen.OldPhoneRingtones.PlayTest.shown;
import static com.cydafen.OldPhoneRingtones.PlayTest.start;
import static com.cydafen.OldPhoneRingtones.PlayTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pages > 0 fetch <name>_<n>.ogg / .webp from the CDN stand-in over a signed URL. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayTest.PcmTrack.class)
public class DownloadTest {

    @Before
    public void startCdn() throws Exception {
        // The server is started before every test; a test that stops it starts it again in its
        // finally block.
        cdn.CdnServer.start();
        cdn.CdnServer.trustForThisRun();
        // The sample count starts at 0, so each test's waits see only its own playback.
        PlayTest.PcmTrack.samples.set(0);
    }

    private static void next(ImagesActivity activity, int row) {
        row(activity, row).findViewById(R.id.nextButton).performClick();
        // 500 ms of looper time lets the page change and the fetch it starts get under way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static byte[] onCdn(String name) throws Exception {
        // The expected bytes come from the server's file folder, so a download must match them
        // exactly.
        return Files.readAllBytes(new File("stubs/cdn/files", name).toPath());
    }

    private static String caption(ImagesActivity activity, int row, int page) throws Exception {
        // The progress animation hides once the fetch ends, with or without success, and only then
        // is the caption final.
        waitFor(() -> !shown(activity, row, page, R.id.progressAnimation));
        return ((TextView) page(activity, row, page).findViewById(R.id.captionText)).getText().toString();
    }

    @Test
    public void playOnPageOneFetchesTheVariantAndPlaysIt() throws Exception {
        ImagesActivity activity = start(Intent.ACTION_MAIN, 5);
        next(activity, 0);
        // An empty caption means the image arrived without error; its bytes are then compared with
        // the server's copy.
        assertEquals("", caption(activity, 0, 1));
        assertArrayEquals(onCdn("ringtone_a_1.webp"), Files.readAllBytes(new File(activity.getFilesDir(), "ringtone_a_1.webp").toPath()));

        click(activity, 0, 1, R.id.playButton);
        // Waits until more than 22050 samples have played, so playback is under way before the
        // downloaded sound is compared.
        waitFor(() -> PlayTest.PcmTrack.samples.get() > 22050);
        assertArrayEquals(onCdn("ringtone_a_1.ogg"), Files.readAllBytes(new File(activity.getFilesDir(), "ringtone_a_1.ogg").toPath()));
        assertTrue(shown(activity, 0, 1, R.id.pauseButton));
        // No toast means the download and the playback raised no error.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Pausing stops the sound so it does not run on past the test.
        click(activity, 0, 1, R.id.pauseButton);
    }

    @Test
    public void aCancelledDownloadStartsAgainWhenAskedForOnceMore() throws Exception {
        ImagesActivity activity = start(Intent.ACTION_MAIN, 5);
        Selection variant = new Selection(0, 1);
        // Starts the download directly, without the play button.
        activity.downloadAndPlayWithAd(0, variant);
        // changing the page cancels it
        row(activity, 0).findViewById(R.id.nextButton).performClick();
        // Real time lets the cancelled download end; idling then runs whatever it posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        // The same selection again must start a new download instead of reusing the cancelled one;
        // any played sample proves it did.
        activity.downloadAndPlayWithAd(0, variant);
        waitFor(() -> PlayTest.PcmTrack.samples.get() > 0);
        activity.stopPlayback();
    }

    @Test
    public void variantThatTheCdnLacksGivesNotFoundAndItsPartialFileIsDeleted() throws Exception {
        ImagesActivity activity = start(Intent.ACTION_MAIN, 5);
        // page 3 of "Desk phone ring", past the pages that the catalogue offers: not on the CDN
        Selection missing = new Selection(1, 3);
        // an empty file left by an earlier attempt counts as missing
        File partial = new File(activity.getFilesDir(), "ringtone_b_3.ogg");
        // createNewFile returns false if the file already exists, so this also checks that the
        // test starts clean.
        assertTrue(partial.createNewFile());

        activity.downloadAndPlayWithAd(1, missing);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.download_not_found), ShadowToast.getTextOfLatestToast());
        // The leftover empty file is removed once the server answers not found, and nothing is
        // played.
        assertFalse(partial.exists());
        assertEquals(0, PlayTest.PcmTrack.samples.get());
    }

    @Test
    public void withTheServerDownAFileOnDiskStillPlaysAndAMissingOneGivesTheNetworkError() throws Exception {
        ImagesActivity activity = start(Intent.ACTION_MAIN, 5);
        // Puts the row-0 variant on disk before the server goes down, so it needs no download.
        Files.write(new File(activity.getFilesDir(), "ringtone_a_1.ogg").toPath(), onCdn("ringtone_a_1.ogg"));
        // start() returns the server, which is then stopped; the finally block starts it again for
        // later tests.
        cdn.CdnServer.start().stop();
        try {
            next(activity, 0);
            // The image fetch fails, so the page caption shows the network error message.
            assertEquals(activity.getString(R.string.msg_network_error), caption(activity, 0, 1));
            click(activity, 0, 1, R.id.playButton);
            waitFor(() -> PlayTest.PcmTrack.samples.get() > 0);
            // The file already on disk plays with no toast.
            assertNull(ShadowToast.getTextOfLatestToast());

            // Row 1 has no file on disk, so its play needs the server and fails with the download
            // network error toast.
            next(activity, 1);
            click(activity, 1, 1, R.id.playButton);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.download_network_error), ShadowToast.getTextOfLatestToast());
        } finally {
            cdn.CdnServer.start();
        }
    }

    @Test
    public void theCdnTakesOnlyUrlsSignedWithTheAppKeyBeforeTheirExpiry() throws Exception {
        ImagesActivity activity = start(Intent.ACTION_MAIN, 5);
        // The URL of the file on the endpoint named by the endpoint_us_e string, signed in
        // different ways below.
        String file = "https://" + activity.getString(R.string.endpoint_us_e) + "/ringtone_a_1.ogg";
        String keyPairId = activity.getString(R.string.pub_key);
        PrivateKey appKey = crypto.UrlSigner.readKey(activity.getResources().openRawResource(R.raw.keys));
        PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        // An expiry 24 hours ahead, which is valid.
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);

        // The app's own signing path, with its key and region, gives 200.
        assertEquals(200, status(DownloadTaskBase.buildDownloadUrl(activity, activity.getPackageName(), "ringtone_a_1.ogg", DownloadTaskBase.getRegion(activity))));
        // A key other than the app's gives 403 even with a valid expiry.
        assertEquals(403, status(crypto.UrlSigner.signUrl(file, keyPairId, otherKey, tomorrow)));
        // The app's key with an expiry one second in the past also gives 403.
        assertEquals(403, status(crypto.UrlSigner.signUrl(file, keyPairId, appKey, new Date(System.currentTimeMillis() - 1000))));

        // what the download reports for a refused URL gives the general error message
        try {
            // Opening a refused URL throws; passing its text to showErrorMessage yields the
            // general download error toast.
            new URL(crypto.UrlSigner.signUrl(file, keyPairId, otherKey, tomorrow)).openStream();
        } catch (Exception refused) {
            activity.showErrorMessage(refused.toString());
        }
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // disconnect in finally releases the connection whether getResponseCode returns or throws.
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
