/*
 * Covers the vendor settings binder for enrolled-user recognition. Setup starts the service, binds
 * UVRVENDORSETTINGS and runs triggerInit(5), after which user 5 counts as enrolled. Enable,
 * disable and model removal each send an engine command and answer through the Results callback
 * only when the matching notify reply arrives, while ids that are not integers are rejected before
 * any command goes out. The enrolment, availability and anti-spoofing queries return their answers
 * directly.
 */
package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrolor.handsfree.util.IUVRVendorSettings;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class VendorSettingsTest extends ServiceTestCase {
    private IUVRVendorSettings vendor;

    @Before
    public void setUpVendor() throws Exception {
        startService();
        vendor = IUVRVendorSettings.Stub.asInterface(bind("UVRVENDORSETTINGS"));
        // The enable, disable, remove and isUVREnrolled calls below all use id 5, the id this init
        // leaves enrolled.
        triggerInit(5);
    }

    @Test
    public void enableDisableAndModelRemovalAreAnsweredByTheEngine() throws Exception {
        Results enable = new Results();
        vendor.enableUVR(bundle("enroll_user_info_id", "5"), enable);
        // One enable request sends exactly one 7/2 command.
        assertEquals(1, commands(7, 2).size());
        notify(7, 2, "Result", 1);
        assertEquals("success", enable.result());

        Results disable = new Results();
        vendor.disableUVR(bundle("enroll_user_info_id", "5"), disable);
        // A Result of 10 is reported as the cb_error_msg "disable error"; the retry reuses the
        // same Results object and sends a second 7/3.
        notify(7, 3, "Result", 10);
        assertEquals("disable error", disable.last().getString("cb_error_msg"));
        vendor.disableUVR(bundle("enroll_user_info_id", "5"), disable);
        assertEquals(2, commands(7, 3).size());
        notify(7, 3, "Result", 1);
        assertEquals("success", disable.result());
        // A successful disable leaves the trigger status at 1.
        assertEquals(1, trigger.getVoiceTriggerStatus());

        Results remove = new Results();
        vendor.removeUVRModel(bundle("enroll_user_info_id", "5"), remove);
        // Removal sends 3/6 with the user id in Send_Info and 3 in Send_Info1.
        assertEquals(5, lastCommand(3, 6).getInt("Send_Info"));
        assertEquals(3, lastCommand(3, 6).getInt("Send_Info1"));
        notify(3, 6, "Result", 1);
        assertEquals("success", remove.result());
        // Once removal succeeds, a further 7/3 with Send_Info 1 is sent and the trigger drops the
        // user: status 0, no current enrolled user and an empty enrolled list.
        assertEquals(1, lastCommand(7, 3).getInt("Send_Info"));
        assertEquals(0, trigger.getVoiceTriggerStatus());
        assertNull(trigger.getCurrentEnrollUser());
        assertTrue(vendor.getEnrolledUsers().isEmpty());
    }

    @Test
    public void deadClientsPendingRequestIsReleasedForTheNextClient() throws Exception {
        Results dead = new Results();
        vendor.disableUVR(bundle("enroll_user_info_id", "5"), dead);
        // The dead client's pending disable must be released so the second request can be answered
        // with success.
        dead.death.binderDied();
        Results next = new Results();
        vendor.disableUVR(bundle("enroll_user_info_id", "5"), next);
        notify(7, 3, "Result", 1);

        assertTrue(dead.results.isEmpty());
        assertEquals("success", next.result());
    }

    @Test
    public void badUserIdsFailWithoutCommand() throws Exception {
        Results results = new Results();
        // An id that is not an integer, or a missing key, fails with "User ID error:" followed by
        // the raw value, which is "null" when the key is absent.
        vendor.enableUVR(bundle("enroll_user_info_id", "five"), results);
        vendor.disableUVR(bundle(), results);
        vendor.removeUVRModel(bundle("enroll_user_info_id", "5x"), results);

        assertEquals(List.of("User ID error:five", "User ID error:null", "User ID error:5x"),
                results.results.stream().map(b -> b.getString("cb_error_msg")).collect(java.util.stream.Collectors.toList()));
        // Subtracting the tuning reads leaves four commands, the four sent at start-up, so none of
        // the three rejected calls sent anything.
        assertEquals(4, engine.commands.size() - commands(7, 10).size() - commands(3, 13).size());
    }

    @Test
    public void enrolledAvailableAndAntiSpoofQueries() throws Exception {
        assertTrue(vendor.isUVREnrolled(bundle("enroll_user_info_id", "5")));
        assertFalse(vendor.isUVREnrolled(bundle("enroll_user_info_id", "6")));
        // The audio HAL under the host does not report 2E2K support.
        assertFalse(vendor.isUVRAvailable());
        // With anti-spoofing unsupported, each of the two calls answers at once, and the last
        // answer carries "Not support".
        assertFalse(vendor.isAntiSpoofSupported());
        Results antiSpoof = new Results();
        vendor.enableAntiSpoofVerification(antiSpoof);
        vendor.disableAntiSpoofVerification(antiSpoof);
        assertEquals(2, antiSpoof.results.size());
        assertEquals("Not support", antiSpoof.last().getString("cb_error_msg"));
    }
}
