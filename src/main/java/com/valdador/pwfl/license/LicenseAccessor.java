/*
 * Caches one LicenseData, created on the first getInstance call and reused until resetLicenseData
 * clears it so the next call builds another.
 */
package com.valdador.pwfl.license;

public class LicenseAccessor {
    private static LicenseData ld;

    public static LicenseData getInstance() {
        if (LicenseAccessor.ld == null) {
            LicenseAccessor.ld = new LicenseData();
        }
        return LicenseAccessor.ld;
    }

    /**
     * Used during load or save new license
     */
    public static void resetLicenseData() {
        ld = null;
    }
}
