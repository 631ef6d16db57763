/*
 * Builds osmdroid online tile sources for HERE map tiles, one per map scheme. createTileSource
 * picks the scheme's four mirror host prefixes and wraps them in an anonymous OnlineTileSourceBase
 * whose getTileURLString delegates to getHEREBaseURL. That helper appends the tile's zoom, x and
 * y, the fixed 256-pixel png8 format, the app id and code captured from createTileSource, and the
 * device's default language. The sources share no state beyond the class constants.
 */
package pt.cytafen.core.ggmaps.tilesource;

import java.util.Locale;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class HERETileSource {
    public static final String ATTRIBUTION       = "Map © HERE";
    public static final String ATTRIBUTION_URL   = "http://developer.here.com";
    /**
     * Host suffix; each mirror URL puts a numbered subdomain and a service name such as "1.base."
     * or "2.aerial." in front of it.
     */
    private static final String BASE_URL         = "maps.api.here.com";

    private static String getHEREBaseURL(String baseUrl, long pMTile, final String hereAppId, final String hereAppCode) {
        return   baseUrl      + MapTileIndex.getZoom(pMTile)  + "/" +
                 MapTileIndex.getX(pMTile)     + "/" +
                 MapTileIndex.getY(pMTile)     + "/" +
                 "256/png8"
                 + "?app_id=" + hereAppId
                 + "&app_code=" + hereAppCode
                 + "&lg=" + Locale.getDefault().getISO3Language();
    }

    /**
     * The language argument goes into the tile source name and, for NORMAL, TRAFFIC, TRUCK and
     * TRANSIT, into the URL path. HYBRID and TERRAIN leave it out of the path but still get a
     * distinct name per language. Every source serves zoom 1 to 20 with 256-pixel tiles and a
     * ".png" extension.
     */
    public static OnlineTileSourceBase createTileSource(HEREMapScheme scheme, String language, final String hereAppId, final String hereAppCode) {
        OnlineTileSourceBase source = null;

        // A null scheme throws NullPointerException here.
        switch (scheme) {
            case NORMAL:
                // The name, for example "HERENORMALeng", combines scheme and language so that each
                // pair gives a differently named source.
                return new OnlineTileSourceBase("HERE" + scheme + language,
                        1, 20, 256, ".png", new String[]{
                        "http://1.base." + BASE_URL + "/maptile/2.1/maptile/newest/normal." + language + ".mobile/",
                        "http://2.base." + BASE_URL + "/maptile/2.1/maptile/newest/normal." + language + ".mobile/",
                        "http://3.base." + BASE_URL + "/maptile/2.1/maptile/newest/normal." + language + ".mobile/",
                        "http://4.base." + BASE_URL + "/maptile/2.1/maptile/newest/normal." + language + ".mobile/"}) {

                    // Each override is identical across the cases. getBaseUrl supplies one of this
                    // source's four mirror prefixes, so only the prefix array differs between
                    // schemes.
                    @Override
                    public String getTileURLString(long pMTile) {
                        return getHEREBaseURL(getBaseUrl(), pMTile, hereAppId,  hereAppCode);
                    }
                };
            // Hybrid uses the aerial hosts and a fixed day style with no language segment.
            case HYBRID:
                return new OnlineTileSourceBase("HERE" + scheme + language,
                        1, 20, 256, ".png", new String[]{
                        "http://1.aerial." + BASE_URL + "/maptile/2.1/maptile/newest/hybrid.day.mobile/",
                        "http://2.aerial." + BASE_URL + "/maptile/2.1/maptile/newest/hybrid.day.mobile/",
                        "http://3.aerial." + BASE_URL + "/maptile/2.1/maptile/newest/hybrid.day.mobile/",
                        "http://4.aerial." + BASE_URL + "/maptile/2.1/maptile/newest/hybrid.day.mobile/"}) {

                    @Override
                    public String getTileURLString(long pMTile) {
                        return getHEREBaseURL(getBaseUrl(), pMTile, hereAppId,  hereAppCode);
                    }
                };
            // Traffic uses the traffictile path on the traffic hosts.
            case TRAFFIC:
                return new OnlineTileSourceBase("HERE" + scheme + language,
                        1, 20, 256, ".png", new String[]{
                        "http://1.traffic." + BASE_URL + "/maptile/2.1/traffictile/newest/normal." + language + ".mobile/",
                        "http://2.traffic." + BASE_URL + "/maptile/2.1/traffictile/newest/normal." + language + ".mobile/",
                        "http://3.traffic." + BASE_URL + "/maptile/2.1/traffictile/newest/normal." + language + ".mobile/",
                        "http://4.traffic." + BASE_URL + "/maptile/2.1/traffictile/newest/normal." + language + ".mobile/"}) {

                    @Override
                    public String getTileURLString(long pMTile) {
                        return getHEREBaseURL(getBaseUrl(), pMTile, hereAppId,  hereAppCode);
                    }
                };
            // Truck keeps the base hosts but uses the trucktile path.
            case TRUCK:
                return new OnlineTileSourceBase("HERE" + scheme + language,
                        1, 20, 256, ".png", new String[]{
                        "http://1.base." + BASE_URL + "/maptile/2.1/trucktile/newest/normal." + language + ".mobile/",
                        "http://2.base." + BASE_URL + "/maptile/2.1/trucktile/newest/normal." + language + ".mobile/",
                        "http://3.base." + BASE_URL + "/maptile/2.1/trucktile/newest/normal." + language + ".mobile/",
                        "http://4.base." + BASE_URL + "/maptile/2.1/trucktile/newest/normal." + language + ".mobile/"}) {

                    @Override
                    public String getTileURLString(long pMTile) {
                        return getHEREBaseURL(getBaseUrl(), pMTile, hereAppId,  hereAppCode);
                }
                };
            // Terrain, like hybrid, uses the aerial hosts, a fixed day style and no language
            // segment, and it has no mobile suffix.
            case TERRAIN:
                return new OnlineTileSourceBase("HERE" + scheme + language,
                        1, 20, 256, ".png", new String[]{
                        "http://1.aerial." + BASE_URL + "/maptile/2.1/maptile/newest/terrain.day/",
                        "http://2.aerial." + BASE_URL + "/maptile/2.1/maptile/newest/terrain.day/",
                        "http://3.aerial." + BASE_URL + "/maptile/2.1/maptile/newest/terrain.day/",
                        "http://4.aerial." + BASE_URL + "/maptile/2.1/maptile/newest/terrain.day/"}) {

                    @Override
                    public String getTileURLString(long pMTile) {
                        return getHEREBaseURL(getBaseUrl(), pMTile, hereAppId,  hereAppCode);
                    }
                };
            // Transit is the normal style with a transit segment before mobile.
            case TRANSIT:
                return new OnlineTileSourceBase("HERE" + scheme + language,
                        1, 20, 256, ".png", new String[]{
                        "http://1.base." + BASE_URL + "/maptile/2.1/maptile/newest/normal." + language + ".transit.mobile/",
                        "http://2.base." + BASE_URL + "/maptile/2.1/maptile/newest/normal." + language + ".transit.mobile/",
                        "http://3.base." + BASE_URL + "/maptile/2.1/maptile/newest/normal." + language + ".transit.mobile/",
                        "http://4.base." + BASE_URL + "/maptile/2.1/maptile/newest/normal." + language + ".transit.mobile/"}) {

                    @Override
                    public String getTileURLString(long pMTile) {
                        return getHEREBaseURL(getBaseUrl(), pMTile, hereAppId,  hereAppCode);
                    }
                };
        }
        // Every current enum constant returns inside the switch, so this null is reached only by a
        // constant added to HEREMapScheme without a matching case.
        return source;
    }

    /**
     * Each constant selects one branch of createTileSource's switch, and its name also becomes
     * part of the tile source name.
     */
    public enum HEREMapScheme {
        NORMAL, HYBRID, TRAFFIC, TERRAIN, TRUCK, TRANSIT
    }
}
