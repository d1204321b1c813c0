/*
 * Reports the product version and build from the com.norsalor.bridgegate.version resource bundle.
 * It falls back to the compiled 9.0 when the bundle still holds its @version@ or @time@
 * placeholders. getVersion and getBuild feed getVersionBuild and logVersion. parse turns a version
 * string into a VersionInfo through a semantic-version pattern.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version {

    private final static int majorVersion = 9;
    private final static int minorVersion = 0;

    private final static String versionNumber = majorVersion + "." + minorVersion;

    private static ResourceBundle versionResources = ResourceBundle.getBundle("com.norsalor.bridgegate.version");

    public static String getBuild() {
        // Formats the build instant as yyMMdd in UTC, so epoch second 86400 gives "700102"; an
        // unknown build time gives "######".
        return getBuildTime().map(time -> DateTimeFormatter.ofPattern("yyMMdd")
                .withZone(ZoneId.of("UTC")).format(time)).orElse("######");
    }

    public static Optional<Instant> getBuildTime() {
        try {
            // The unreplaced placeholder yields an empty result without a warning; a non-numeric
            // value is logged and also yields an empty result.
            return Optional.of(versionResources.getString("BuildTime"))
                    .filter(str -> !"@time@".equals(str)).map(Long::parseLong)
                    .map(Instant::ofEpochSecond);
        } catch (NullPointerException | NumberFormatException e) {
            Log.warn(Version.class, "Unknown build time format: " + e.getMessage());
            Log.debug(Version.class, e);
            return Optional.empty();
        }
    }

    public static String getVersion() {
        try {
            // Same placeholder fallback, returning the compiled version number instead.
            return Optional.of(versionResources.getString("BridgeGateVersion"))
                    .filter(str -> !"@version@".equals(str)).orElse(versionNumber);
        } catch (NullPointerException e) {
            Log.warn(Version.class, "No version specified: " + e.getMessage());
            Log.debug(Version.class, e);
            return versionNumber;
        }
    }

    public static String getVersionBuild() {
        return getVersion() + "-" + getBuild();
    }

    public static void logVersion() {
        final String versionString = "Version: [" + Version.getVersion() + "] Build: ["
                + Version.getBuild() + "]";

        Log.info(Version.class, versionString);
    }

    /**
     * Accepts major.minor with an optional patch that may be x, and an optional suffix after a
     * hyphen; for example, "9.1.3-rc1" gives 9, 1, patch 3 and info "rc1".
     */
    private static Pattern semverPattern = Pattern
            .compile("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:\\.(0|x|[1-9][0-9]*))?(?:\\-([\\da-zA-Z\\-#\\.]*))?");

    public static Optional<VersionInfo> parse(String version) {
        final Matcher m = semverPattern.matcher(version);

        try {
            if (m.matches()) {
                final int major = Integer.parseInt(m.group(1));
                final int minor = Integer.parseInt(m.group(2));

                // The patch is kept only when TextUtil.isIntegralNumeric accepts it, so a patch of
                // x ends up empty.
                final Optional<Integer> patch = Optional.ofNullable(m.group(3))
                        .filter(TextUtil::isIntegralNumeric).map(Integer::parseInt);

                final Optional<String> info = Optional.ofNullable(m.group(4));

                return Optional.of(new VersionInfo(major, minor, patch, info));
            } else {
                return Optional.empty();
            }
        } catch (NullPointerException | IllegalStateException e) {
            Log.warn(Version.class, "Invalid version number: " + version);
            Log.debug(Version.class, e);
            return Optional.empty();
        }
    }

    public static VersionInfo getVersionInfo() {
        // An unparseable version falls back to 9.0.0 with no suffix.
        return parse(getVersion()).orElse(
                new VersionInfo(majorVersion, minorVersion, Optional.of(0), Optional.empty()));
    }
}
