/*
 * Maps the JVM's OS name and architecture to one of five canonical platform ids, and turns loose
 * platform spellings into those same ids. The installer file name, its download path and the nd4j
 * classifier are all derived from the normalized id, so any string normalize does not recognise
 * falls back to the Linux amd64 choices.
 */
package com.lantaza.common.utils;

import java.util.Locale;
import java.util.Set;

/**
 * Maps this machine (and download coordinates) to a canonical agent platform.
 */
public final class AgentPlatform {

    public static final String WINDOWS_AMD64 = "windows-amd64";
    public static final String MACOS_ARM64 = "macos-arm64";
    public static final String MACOS_AMD64 = "macos-amd64";
    public static final String LINUX_AMD64 = "linux-amd64";
    public static final String LINUX_ARM64 = "linux-arm64";

    /**
     * Canonical ids that normalize accepts unchanged.
     */
    private static final Set<String> KNOWN = Set.of(
            WINDOWS_AMD64, MACOS_ARM64, MACOS_AMD64, LINUX_AMD64, LINUX_ARM64);

    private AgentPlatform() {
    }

    /** Platform for the running JVM. */
    public static String current() {
        return from(System.getProperty("os.name"), System.getProperty("os.arch"));
    }

    /**
     * Any OS name containing "win" gives windows-amd64 whatever the architecture; anything that
     * matches neither branch, including null, is Linux. For example ("Mac OS X", "aarch64") gives
     * macos-arm64 and (null, null) gives linux-amd64.
     */
    public static String from(String osName, String osArch) {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        String arch = osArch == null ? "" : osArch.toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm64");
        if (os.contains("win")) {
            return WINDOWS_AMD64;
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return arm ? MACOS_ARM64 : MACOS_AMD64;
        }
        return arm ? LINUX_ARM64 : LINUX_AMD64;
    }

    /** Normalize loose platform strings to a canonical id, or empty if unknown. */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        // Underscores become hyphens, so "LINUX_AMD64" matches "linux-amd64" directly and
        // "linux_x86_64" becomes "linux-x86-64", which the alias table maps to linux-amd64.
        String p = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (KNOWN.contains(p)) {
            return p;
        }
        // Bare "macos" or "mac" resolve to the arm64 build and bare "linux" to amd64.
        return switch (p) {
            case "windows", "win", "windows-x64", "win-amd64", "windows-x86-64" -> WINDOWS_AMD64;
            case "macos", "mac", "darwin-arm64", "macosx-arm64", "osx-arm64" -> MACOS_ARM64;
            case "darwin-amd64", "macosx-x86-64", "osx-amd64", "macos-x64" -> MACOS_AMD64;
            case "linux", "linux-x64", "linux-x86-64" -> LINUX_AMD64;
            case "linux-aarch64" -> LINUX_ARM64;
            default -> "";
        };
    }

    /**
     * True for canonical ids and for every alias that normalize maps.
     */
    public static boolean isKnown(String platform) {
        return !normalize(platform).isEmpty();
    }

    /** Installer file name, served under {@code /downloads/}. */
    public static String installerFileName(String platform) {
        // Unknown input normalizes to an empty string and therefore gets the tar.gz name.
        String p = normalize(platform);
        if (p.startsWith("windows")) {
            return "OTS-Agent.exe";
        }
        if (p.startsWith("macos")) {
            return "OTS-Agent.dmg";
        }
        return "OTS-Agent.tar.gz";
    }

    /** nd4j native classifier matching the installer platform. */
    public static String nd4jClassifier(String platform) {
        // The default branch covers both linux-amd64 and unrecognised input.
        return switch (normalize(platform)) {
            case WINDOWS_AMD64 -> "windows-x86_64";
            case MACOS_ARM64 -> "macosx-arm64";
            case MACOS_AMD64 -> "macosx-x86_64";
            case LINUX_ARM64 -> "linux-arm64";
            default -> "linux-x86_64";
        };
    }

    /** Relative download path for {@link #installerFileName(String)}. */
    public static String installerDownloadPath(String platform) {
        return "/downloads/" + installerFileName(platform);
    }
}
