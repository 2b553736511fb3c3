/*
 * Tests the static helpers of AgentPlatform, whose platform ids are plain strings. from maps an OS
 * name and architecture pair to a platform id. normalize maps canonical ids and aliases to the
 * canonical id, ignoring case and surrounding spaces, and returns "" for unknown input. isKnown is
 * false for null. Installer names and ND4J classifiers are looked up per OS.
 */
package com.lantaza.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class AgentPlatformTest {

    @Test
    void mapsMachineToPlatform() {
        // Both "amd64" and "x86_64" map to the AMD64 id, and "aarch64" maps to ARM64.
        assertEquals(AgentPlatform.WINDOWS_AMD64, AgentPlatform.from("Windows 11", "amd64"));
        assertEquals(AgentPlatform.MACOS_ARM64, AgentPlatform.from("Mac OS X", "aarch64"));
        assertEquals(AgentPlatform.MACOS_AMD64, AgentPlatform.from("Mac OS X", "x86_64"));
        assertEquals(AgentPlatform.LINUX_ARM64, AgentPlatform.from("Linux", "aarch64"));
        assertEquals(AgentPlatform.LINUX_AMD64, AgentPlatform.from("Linux", "amd64"));
    }

    @Test
    void normalizesCanonicalIdsAndAliases() {
        assertEquals(AgentPlatform.LINUX_AMD64, AgentPlatform.normalize(" Linux_AMD64 "));
        // A bare OS alias with no architecture, such as "win", still resolves, here to Windows
        // amd64.
        assertEquals(AgentPlatform.WINDOWS_AMD64, AgentPlatform.normalize("win"));
        assertEquals(AgentPlatform.MACOS_ARM64, AgentPlatform.normalize("darwin-arm64"));
        assertEquals(AgentPlatform.LINUX_ARM64, AgentPlatform.normalize("linux_aarch64"));
        assertEquals(AgentPlatform.LINUX_AMD64, AgentPlatform.normalize("linux-x86_64"));
        assertEquals(AgentPlatform.WINDOWS_AMD64, AgentPlatform.normalize("windows-x86_64"));
        assertEquals(AgentPlatform.MACOS_AMD64, AgentPlatform.normalize("macosx-x86_64"));
        // Unknown input gives an empty string, not null or an exception.
        assertEquals("", AgentPlatform.normalize("solaris-sparc"));
        assertFalse(AgentPlatform.isKnown(null));
    }

    @Test
    void namesInstallersAndClassifiersPerOs() {
        assertEquals("/downloads/OTS-Agent.exe", AgentPlatform.installerDownloadPath("windows"));
        // Classifiers use the ND4J spellings x86_64 and macosx, not the agent's own ids.
        assertEquals("windows-x86_64", AgentPlatform.nd4jClassifier("windows"));
        assertEquals("OTS-Agent.dmg", AgentPlatform.installerFileName("macos-arm64"));
        assertEquals("macosx-arm64", AgentPlatform.nd4jClassifier("macos-arm64"));
        assertEquals("OTS-Agent.tar.gz", AgentPlatform.installerFileName("linux-arm64"));
        assertEquals("linux-arm64", AgentPlatform.nd4jClassifier("linux-arm64"));
    }
}
