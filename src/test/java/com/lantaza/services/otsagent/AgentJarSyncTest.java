/*
 * Tests three static helpers of AgentJarSync. isAppJar accepts only a .jar file directly under
 * app/. resolveDownload keeps absolute URLs and joins relative ones to the cloud URL with exactly
 * one slash. platformFiles returns an empty list for a null release or for a release with no entry
 * for the current platform.
 */
package com.lantaza.services.otsagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class AgentJarSyncTest {

    @Test
    void acceptsOnlyFlatJarsUnderApp() {
        assertTrue(AgentJarSync.isAppJar("app/core.jar"));
        // A jar in a subfolder of app/ is rejected, not only non-jar names.
        assertFalse(AgentJarSync.isAppJar("app/lib/core.jar"));
        assertFalse(AgentJarSync.isAppJar("app/readme.txt"));
        assertFalse(AgentJarSync.isAppJar("app/"));
    }

    @Test
    void resolvesDownloadsAgainstTheCloudUrl() {
        assertEquals("https://cdn.test/x.jar", AgentJarSync.resolveDownload("http://cloud.test", "https://cdn.test/x.jar"));
        // Extra trailing slashes on the base and a leading slash on the path both collapse to a
        // single separator.
        assertEquals("http://cloud.test/files/x.jar", AgentJarSync.resolveDownload("http://cloud.test//", "files/x.jar"));
        assertEquals("http://cloud.test/files/x.jar", AgentJarSync.resolveDownload("http://cloud.test/", "/files/x.jar"));
    }

    @Test
    void platformFilesEmptyWithoutThisPlatform() {
        // A null release yields an empty list rather than an exception.
        assertTrue(AgentJarSync.platformFiles(null).isEmpty());
        JSONObject release = (JSONObject) JSONValue.parse(
                "{\"platforms\":{\"no-such-platform\":{\"files\":[{\"path\":\"app/a.jar\"}]}}}");
        assertTrue(AgentJarSync.platformFiles(release).isEmpty());
    }
}
