/*
 * Exercises three static setup rules directly, with no installation or activity behind them:
 * InstallRetry.action picks the screen to go back to after a failure, InstallSpace.enough decides
 * whether free space covers a download, and DownloadRecord.reusable decides whether an earlier
 * staging folder may be resumed. Each test builds its inputs inline and shares no state.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the setup jobs rest on: retry in place, free space, resumable downloads. */
@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {
    @Test
    public void retryInPlaceOnlyForSignInStepsThatCanResume() {
        // Failures at the sign-in steps ("ownership", "guard") keep the current screen, while
        // download, install and already-options cases all fall back to OPTIONS.
        assertEquals(InstallRetry.QR, InstallRetry.action(InstallRetry.QR, "ownership", "OWNERSHIP"));
        assertEquals(InstallRetry.PASSWORD, InstallRetry.action(InstallRetry.PASSWORD, "guard", "x"));
        assertEquals(InstallRetry.OPTIONS, InstallRetry.action(InstallRetry.QR, "downloading", "PINNED_MANIFEST_UNAVAILABLE"));
        assertEquals(InstallRetry.OPTIONS, InstallRetry.action(InstallRetry.QR, "installing", "x"));
        assertEquals(InstallRetry.OPTIONS, InstallRetry.action(InstallRetry.OPTIONS, "qr", "x"));
    }

    @Test
    public void spaceKeepsTheReserveFreeAndCountsWhatIsAllocated() {
        // The four cases fit enough(a, b, c, reserve) holding exactly when a - (b - c) >= reserve.
        // With b=100 and c=0, a=reserve+100 leaves exactly the reserve and passes, while
        // a=reserve+99 fails. With c=60 already allocated, only 40 more is needed.
        long reserve = InstallSpace.STEAM_RESERVE;
        assertTrue(InstallSpace.enough(reserve + 100, 100, 0, reserve));
        assertFalse(InstallSpace.enough(reserve + 99, 100, 0, reserve));
        assertTrue(InstallSpace.enough(reserve + 40, 100, 60, reserve));
        // Being below the reserve fails even when nothing more is needed.
        assertFalse(InstallSpace.enough(reserve - 1, 0, 0, reserve));
    }

    @Test
    public void downloadRecordResumesOnlyAnotherWellFormedStagingFolder() throws Exception {
        // The name keeps the "steam-download-" prefix that reusable expects of a staging folder.
        String source = "steam-download-0123456789abcdef0123456789abcdef0123";
        JSONObject record = DownloadRecord.create(source);
        assertEquals(source, DownloadRecord.reusable(record, "steam-download-new"));
        // A record is never offered back to the very folder it names, only to a different current
        // one.
        assertNull(DownloadRecord.reusable(record, source));
        // A round-tripped record with its appId changed is refused.
        assertNull(DownloadRecord.reusable(new JSONObject(record.toString()).put("appId", 1), "x"));
        // A hand-built record whose source climbs out with "../" is refused, even though its
        // schema is 1.
        assertNull(DownloadRecord.reusable(new JSONObject().put("schema", 1).put("appId", 2052410)
                .put("source", "../steam-download-0123456789abcdef0123456789abcdef0123"), "x"));
    }
}
