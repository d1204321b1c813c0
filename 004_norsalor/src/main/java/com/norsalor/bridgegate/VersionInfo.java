/*
 * Holds an immutable version number made of a major part, a minor part, an optional patch and
 * optional info text, and puts such versions in order. The static comparator compares major, then
 * minor, then patch through optionalCompare, then info through infoComparator. Both compareTo and
 * newerThan delegate to that comparator. The with methods build new instances through the
 * constructor, so its non-negative checks run again. Equality and hashing use all four fields
 * directly, while ordering ranks info by its release category and number.
 */
package com.norsalor.bridgegate;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class VersionInfo implements Comparable<VersionInfo> {

    public final int major;

    public final int minor;

    /**
     * An empty patch marks a development build (see isDevelopment) and sorts below any present
     * patch.
     */
    public final Optional<Integer> patch;

    public final Optional<String> info;

    public VersionInfo(int major, int minor, Optional<Integer> patch, Optional<String> info) {
        // Each check throws IllegalArgumentException on a negative value; patch and info are
        // stored as given.
        Preconditions.checkArgument(major >= 0, "Major version must be >= 0");
        Preconditions.checkArgument(minor >= 0, "Minor version must be >= 0");
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.info = info;
    }

    /**
     * infoComparator is read only when compare runs, so being declared after this field does not
     * affect initialisation.
     */
    private static final Ordering<VersionInfo> comparator = new Ordering<VersionInfo>() {
        @Override
        public int compare(VersionInfo lhs, VersionInfo rhs) {
            return ComparisonChain.start()
                    .compare(lhs.major, rhs.major) //
                    .compare(lhs.minor, rhs.minor) //
                    .compare(lhs.patch, rhs.patch, optionalCompare(Ordering.natural())) //
                    .compare(lhs.info, rhs.info, infoComparator) //
                    .result();
        }
    };

    private static final Comparator<Optional<String>> infoComparator = new Comparator<Optional<String>>() {
        // Ranks info after its digits are removed and it is lowercased. A category not in this
        // list gets index -1 and sorts below alpha. Info made only of digits strips to the empty
        // string and ranks above a missing info.
        private List<Optional<String>> ordering = ImmutableList.of(
                Optional.of("alpha"), // alpha release categories are smaller
                Optional.of("beta"), // beta categories are smaller
                Optional.of("rc"), // rc release candidate is smaller
                Optional.empty(), // empty indicates full release value
                Optional.of("") // info without letters sorts highest
        );

        private Function<String, String> stripNumbers = (String s) -> s.replaceAll("\\d", "").toLowerCase();

        private Function<String, BigInteger> toNumber = (String s) -> {
            // Keeps only the digits, so rc12 gives 12; info with no digits, such as beta, gives
            // zero.
            String stripped = s.replaceAll("\\D", "");
            return stripped.isEmpty() ? BigInteger.ZERO : new BigInteger(stripped);
        };

        @Override
        public int compare(Optional<String> obj1, Optional<String> obj2) {
            // For example, beta2 against RC1 strips to beta and rc, at indexes 1 and 2, so beta2
            // is smaller and the numbers are never looked at.
            int firstCompare = Ordering.natural().compare( //
                    ordering.indexOf(obj1.map(stripNumbers)), //
                    ordering.indexOf(obj2.map(stripNumbers)) //
            );
            if (firstCompare != 0)
                return firstCompare;

            // Within the same category, rc2 against rc10 compares 2 with 10 as BigInteger, so rc2
            // sorts first, where a plain string compare would put rc10 first.
            int secondCompare = optionalCompare(Ordering.<BigInteger>natural()).compare( //
                    obj1.map(toNumber), //
                    obj2.map(toNumber) //
            );
            if (secondCompare != 0)
                return secondCompare;

            // The last tie-break is on the raw text, for example RC1 against rc1, which differ
            // only in case.
            return optionalCompare(Ordering.<String>natural()).compare(obj1, obj2);
        }
    };

    @Override
    public int compareTo(VersionInfo that) {
        return comparator.compare(this, that);
    }

    /**
     * Lifts a value comparator to Optionals, so an empty value sorts before any present one and
     * two empty values are equal.
     */
    private static <T> Comparator<Optional<T>> optionalCompare(final Comparator<T> tc) {
        return (o1, o2) -> {
            if (o1.isPresent() && o2.isPresent())
                return tc.compare(o1.get(), o2.get());

            if (o1.isPresent()) // only o1 has a value
                return 1;
            if (o2.isPresent()) // only o2 has a value
                return -1;
            return 0; // both empty
        };
    }

    public VersionInfo withMajor(final int major) {
        return new VersionInfo(major, minor, patch, info);
    }

    public VersionInfo withMinor(final int minor) {
        return new VersionInfo(major, minor, patch, info);
    }

    public VersionInfo withPatch(final Optional<Integer> patch) {
        return new VersionInfo(major, minor, patch, info);
    }

    public VersionInfo withInfo(final Optional<String> newInfo) {
        return new VersionInfo(major, minor, patch, newInfo);
    }

    public float toFloat() {
        // For example, 1.2 with patch 3 gives 1 + 0.2 + 0.0003, about 1.2003; a missing patch adds
        // nothing.
        return major * 1f + minor * 0.1f + patch.map(p -> p * 0.0001f).orElse(0f);
    }

    public boolean isDevelopment() {
        return !patch.isPresent();
    }

    public boolean newerThan(VersionInfo that) {
        // Uses the full ordering, so with equal numbers an info of rc counts as newer than beta.
        return comparator.compare(this, that) > 0;
    }

    @Override
    public boolean equals(final Object o) {
        // self check
        if (this == o)
            return true;

        // null and different class check
        if (null == o || getClass() != o.getClass())
            return false;

        // cast to same type
        final VersionInfo that = (VersionInfo) o;

        // null check
        if (null == that)
            return false;

        // check equality
        return this.major == that.major && //
                this.minor == that.minor && //
                Objects.equals(this.patch, that.patch) && //
                Objects.equals(this.info, that.info);
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch, info);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this) //
                .add("major", major) //
                .add("minor", minor) //
                .add("patch", patch) //
                .add("info", info) //
                .toString();
    }

    public boolean wasBadFormat() {
        // True when the hash of the four fields equals the hash of version 0.0 with patch 0 and an
        // empty info text.
        return Objects.hash(major, minor, patch, info) == //
        Objects.hash(Integer.parseInt("0"), Integer.parseInt("0"), Optional.of(Integer.decode("0")), Optional.of(""));
    }
}
