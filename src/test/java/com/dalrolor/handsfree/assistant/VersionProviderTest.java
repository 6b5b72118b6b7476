/*
 * Checks the version provider binder, with versionInfo starting the service, binding
 * VERSIONPROVIDER and returning the last Bundle passed to the callback. One test sets the build
 * fields through ShadowBuild and expects them echoed beside the manifest version 1.0.0. The other
 * rewrites the package's versionName to show that major, minor and revision are taken as the first
 * three numbers in it.
 */
package com.dalrolor.handsfree.assistant;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.dalrolor.handsfree.util.IVersionProvider;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

public class VersionProviderTest extends ServiceTestCase {

    private Bundle versionInfo() throws Exception {
        startService();
        Results results = new Results();
        IVersionProvider.Stub.asInterface(bind("VERSIONPROVIDER")).getVersionInfo(results);
        // getVersionInfo answers before it returns, so the Bundle can be read straight away.
        return results.last();
    }

    @Test
    public void versionInfoCarriesTheManifestVersionAndTheDevice() throws Exception {
        ShadowBuild.setManufacturer("Dalrolor");
        ShadowBuild.setBrand("dalrolor");
        ShadowBuild.setModel("HF-100");
        Bundle info = versionInfo();

        assertEquals("success", info.getString("cb_result"));
        assertEquals(1, info.getInt("ver_major"));
        assertEquals(0, info.getInt("ver_minor"));
        assertEquals(0, info.getInt("ver_revision"));
        assertEquals("Alexa", info.getString("ver_assistant"));
        assertEquals("Dalrolor", info.getString("ver_manufacturer"));
        assertEquals("dalrolor", info.getString("ver_brand"));
        assertEquals("HF-100", info.getString("ver_model"));
    }

    @Test
    public void versionNumbersAreTheFirstThreeNumbersOfTheName() throws Exception {
        Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo("com.dalrolor.handsfree.assistant").versionName = "v2.15.3-beta";
        Bundle info = versionInfo();

        assertEquals(2, info.getInt("ver_major"));
        assertEquals(15, info.getInt("ver_minor"));
        assertEquals(3, info.getInt("ver_revision"));
    }
}
