/*
 * Identifies a package by id and version string. Equality and hash code use both fields, while
 * ordering uses only the version, parsed as a number.
 */
package com.valdador.pwfl.xpdl.packages;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"packageId", "packageVersion"})))
public class PackageDetailsKey implements Comparable<PackageDetailsKey>{

    public static String LAST_VERSION = "LAST_VERSION";

    private String packageId;
    private String packageVersion;

    // Versions are compared numerically
    @Override
    public int compareTo(PackageDetailsKey toCompare) {
        // Throws NumberFormatException for a non-numeric version such as LAST_VERSION. Numeric
        // order puts "10" after "9", which string order would not.
        long thisVersion = Long.parseLong(packageVersion);
        long toCompareVersion = Long.parseLong(toCompare.packageVersion);

        return Long.compare(thisVersion, toCompareVersion);
    }
}
