package pt.cytafen.core.ggutils;

import java.util.Locale;

public class GGUtils {

    /**
     * Latitude and longitude with six decimals and a dot separator, e.g. "38.700000, -9.100000".
     */
    public static String formatLatLon(Double lat, Double lon) {
        return String.format(Locale.US, "%.6f, %.6f", lat, lon);
    }
}
