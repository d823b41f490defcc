package nl.solleria.jimbo.util;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import nl.solleria.jimbo.objects.DataLink;

/**
 * Generic helper class for formatting values, like distances and byte counts
 * 
 */
public class FormatUtils {

    /**
     * Formats a distance given in KM to a readable string with unit and
     * adjusting the scale.
     * 
     * 
     * @param distanceInKm
     *            The distance in Km
     * @return A string with the distance presented to the user
     */
    public final static String formatDistance(double distanceInKm) {
        return formatDistance(distanceInKm, 1);
    }

    /**
     * Formats a distance given in KM to a readable string with unit and
     * adjusting the scale.
     * 
     * 
     * @param distanceInKm
     *            The distance in Km
     * @param digits
     *            Number of digits after separator
     * @return A string with the distance presented to the user
     */
    public final static String formatDistance(double distanceInKm, int digits) {
        String distanceStr;
        // Distances above 1 km are shown in km, smaller ones in metres, for example 0.25 gives
        // "250 m" and 2.345 with one digit gives "2.3 km".
        if (distanceInKm > 1) {
            DecimalFormat df = new DecimalFormat("#"
                    + (digits > 0 ? "."
                            + new String(new char[digits]).replace("\0", "#")
                            : ""));
            distanceStr = df.format(distanceInKm) + " km";
        } else {
            DecimalFormat df = new DecimalFormat("#"
                    + (digits > 0 ? "."
                            + new String(new char[digits]).replace("\0", "#")
                            : ""));
            distanceStr = df.format(distanceInKm * 1000) + " m";
        }
        return distanceStr;

    }

    /*
     * Helper function for computing bytecounts 
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit, exp;
        if (si) {
            unit = 1000;
            // For zero bytes log gives negative infinity, but the early return below handles every
            // value under the unit before exp is used.
            exp = (int) (Math.log(bytes) / Math.log(unit));
        } else {
            unit = 1024;
            exp = (int) (Math.log(bytes) / Math.log(unit));
        }

        if (bytes < unit) {
            return bytes + " B";
        } else {
            // exp selects the prefix, for example 1536 bytes in binary gives exp 1 and "1.5 KiB",
            // and 1500 in SI gives "1.5 kB".
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? ""
                    : "i");
            return String.format(Locale.getDefault(), "%.1f %sB",
                    bytes / Math.pow(unit, exp), pre);
        }
    }

    /**
     * Get the human readable bytecount for all the datalinks in list
     * @param dataLinks The data links to count
     * @param si Whether to use SI units (1000) instead of binary units (1024)
     * @return The human readable nrof bytes
     */
    public static String humanReadableByteCount(List<DataLink> dataLinks, boolean si){
        long bytes = 0;
        if (dataLinks != null) {
            for (DataLink dataLink : dataLinks) {
                bytes += dataLink.getSize();
            }
        }
        return humanReadableByteCount(bytes,si);
    }
}
