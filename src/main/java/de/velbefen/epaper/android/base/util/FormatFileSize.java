package de.velbefen.epaper.android.base.util;

/**
 * Human readable file sizes with 1024-based units, e.g. 1536 bytes with 2 decimals gives
 * "1.50 KB".
 */
public final class FormatFileSize {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FormatFileSize() {
    }

    /**
     * @param size     size in bytes; values below 1024, negative ones included, stay in bytes
     * @param decimals number of decimals shown
     * @param showUnit whether the unit is appended
     */
    public static String formatFileSize(long size, int decimals, boolean showUnit) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String formatted = String.format("%." + decimals + "f", value);
        return showUnit ? formatted + " " + UNITS[unit] : formatted;
    }
}
