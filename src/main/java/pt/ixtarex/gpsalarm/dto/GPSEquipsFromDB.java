/*
 * Collects equipments that have a position into one list while tracking their latitude and
 * longitude extremes, keeps those without GPS in a second list, and holds the one chosen on the
 * map. getInfoBoudingBox turns the extremes into a box covering every positioned equipment.
 */
package pt.ixtarex.gpsalarm.dto;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;

public class GPSEquipsFromDB {

    private ArrayList<GPSEquip> _equips;
    private ArrayList<GPSEquip> _equipsNoGPS;
    private double _minLat;
    private double _maxLat;
    private double _minLon;
    private double _maxLon;
    private GPSEquip _selectedOnMap;

    public GPSEquipsFromDB() {
        _equips = new ArrayList<>();
        _equipsNoGPS = new ArrayList<>();
        // These out-of-range sentinels make the first addEquip set both the minimum and the
        // maximum of each axis.
        _minLat = 180.0;
        _maxLat = -180.0;
        _minLon = 180.0;
        _maxLon = -180.0;
        _selectedOnMap = null;
    }

    public void addEquip(GPSEquip equip) {
        _equips.add(equip);
        if (equip.getGeoLat() < _minLat) {
            _minLat = equip.getGeoLat();
        }
        if (equip.getGeoLat() > _maxLat) {
            _maxLat = equip.getGeoLat();
        }
        if (equip.getGeoLon() < _minLon) {
            _minLon = equip.getGeoLon();
        }
        if (equip.getGeoLon() > _maxLon) {
            _maxLon = equip.getGeoLon();
        }
    }

    /**
     * Equipments added here never affect the extremes, so they are left out of the bounding box.
     */
    public void addEquipNoGPS(GPSEquip equip) {
        _equipsNoGPS.add(equip);
    }

    public void setSelected(GPSEquip equip) {
        _selectedOnMap = equip;
    }

    public ArrayList<GPSEquip> getEquips() {
        return _equips;
    }

    public ArrayList<GPSEquip> getEquipsNoGPS() {
        return _equipsNoGPS;
    }

    public GPSEquip getSelectedOnMap() {
        return _selectedOnMap;
    }

    public BoundingBox getInfoBoudingBox() {
        // Returns null when no positioned equipment has been added, since the sentinels alone
        // would give an inverted box.
        if (_equips.size() > 0) {
            return new BoundingBox(_maxLat, _maxLon, _minLat, _minLon);
        }
        return null;
    }
}
