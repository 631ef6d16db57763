/*
 * Stores GPS tracking devices and their event history in one local SQLite database and rebuilds
 * them as GPSEquip, GPSAlert and GPSEquipsFromDB objects. The t_einfo table holds one row per
 * device, including its latest known position. t_elocs keeps a time-stamped position log,
 * t_econfigs holds one settings row per device, and five tables hold one kind of alert event each.
 * Every link between tables is the device's SQLite rowid, copied into an id column in the other
 * tables. Writes keep these tables in step: insertEquip creates a config row, insertAlert also
 * logs a position, and deleteEquip removes rows from all eight tables.
 */
package pt.ixtarex.gpsalarm.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import pt.ixtarex.gpsalarm.dto.GPSAlert;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.GPSEquipsFromDB;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.sqlite.GGSQLiteDB;
import pt.cytafen.core.ggutils.sqlite.SQLiteColumn;
import pt.cytafen.core.ggutils.sqlite.SQLiteTable;

/**
 * Every method goes through getDB() from GGSQLiteDB. The base class also calls
 * getCreateTableScripts and runUpgradeScripts to build or migrate the schema.
 */
public class SQLiteEquipsDB extends GGSQLiteDB
{
    /**
     * Table names are short codes. Each constant is used both in the create scripts and in every
     * query against that table, so renaming one here changes both.
     */
    private static final String TABLE_EQUIP="t_einfo";
    private static final String TABLE_EQUIP_LOCS="t_elocs";
    private static final String TABLE_EQUIP_CONFIG="t_econfigs";
    private static final String TABLE_ALERT_UNPLUG="t_aunplug";
    private static final String TABLE_ALERT_IGNITION="t_aignition";
    private static final String TABLE_ALERT_OVERSPEED="t_aoverspeed";
    private static final String TABLE_ALERT_CRASH="t_acrash";
    private static final String TABLE_ALERT_TOWING="t_atowing";

    /**
     * The identity columns are NOT NULL, so insertEquip and editEquip must supply all five of
     * them.
     */
    private static final SQLiteColumn COLUMN_EQUIP_NAME=new SQLiteColumn("name","TEXT NOT NULL");
    private static final SQLiteColumn COLUMN_EQUIP_INDICATIVE=new SQLiteColumn("ind","TEXT NOT NULL");
    private static final SQLiteColumn COLUMN_EQUIP_TLF=new SQLiteColumn("tlf","TEXT NOT NULL");
    private static final SQLiteColumn COLUMN_EQUIP_MODEL=new SQLiteColumn("model","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_EQUIP_PWD=new SQLiteColumn("idpwd","TEXT NOT NULL");
    /**
     * The geo columns are nullable and stay NULL until a position or response is stored.
     * getAllGPSEquips and getAllEquips use NULL latitude or longitude to mean "no position yet".
     */
    private static final SQLiteColumn COLUMN_EQUIP_GEO_REQUEST_DATE=new SQLiteColumn("g_req","INTEGER");
    private static final SQLiteColumn COLUMN_EQUIP_GEO_RESPONSE_LOCDATE =new SQLiteColumn("g_locd","INTEGER");
    private static final SQLiteColumn COLUMN_EQUIP_GEO_RESPONSE_DATE=new SQLiteColumn("g_res","INTEGER");
    private static final SQLiteColumn COLUMN_EQUIP_GEO_RESPONSE_LAT=new SQLiteColumn("g_lat","REAL");
    private static final SQLiteColumn COLUMN_EQUIP_GEO_RESPONSE_LON=new SQLiteColumn("g_lon","REAL");
    private static final SQLiteColumn COLUMN_EQUIP_GEO_STATE =new SQLiteColumn("g_stt","INTEGER");

    /**
     * The location-log columns have a NOT NULL device link, a response time, a fix time,
     * coordinates and a state. e_id holds the t_einfo rowid of the device.
     */
    private static final SQLiteColumn COLUMN_LOCS_EQUIPID =new SQLiteColumn("e_id","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_LOCS_RDH =new SQLiteColumn("r_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_LOCS_GEODH =new SQLiteColumn("g_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_LOCS_GEOLAT=new SQLiteColumn("g_lat","REAL NOT NULL");
    private static final SQLiteColumn COLUMN_LOCS_GEOLON=new SQLiteColumn("g_lon","REAL NOT NULL");
    private static final SQLiteColumn COLUMN_LOCS_STATE =new SQLiteColumn("g_stt","INTEGER NOT NULL");
    /**
     * g_a_t says which kind of event produced the log row: a normal location or one of the
     * GPSAlert alert types. g_a_i holds the rowid of the matching row in that alert table, or -1
     * for plain locations.
     */
    private static final SQLiteColumn COLUMN_LOCS_ALERT_TYPE=new SQLiteColumn("g_a_t","INTEGER NOT NULL DEFAULT 0");
    private static final SQLiteColumn COLUMN_LOCS_ALERT_ID=new SQLiteColumn("g_a_i","INTEGER ");

    /**
     * These column constants are public, which lets callers build the ContentValues passed to
     * updatetAlert and updatetalert_rqdate with the right names. Each alert kind has a state, a
     * time and a request-time column, and overspeed adds a value column.
     */
    public static final SQLiteColumn COLUMN_CONF_EQUIPID=new SQLiteColumn("a_id","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_UNPLUG_STATE=new SQLiteColumn("a_unplug_st","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_UNPLUG_DH=new SQLiteColumn("a_unplug_dh","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_UNPLUG_REQUEST_DH=new SQLiteColumn("a_unplug_req","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_IGNITION_STATE=new SQLiteColumn("a_ignition_st","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_IGNITION_DH=new SQLiteColumn("a_ignition_dh","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_IGNITION_REQUEST_DH=new SQLiteColumn("a_ignition_req","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_OVERSPEED_STATE=new SQLiteColumn("a_overspeed_st","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_OVERSPEED_VAL=new SQLiteColumn("a_overspeed_val","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_OVERSPEED_DH=new SQLiteColumn("a_overspeed_dh","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_OVERSPEED_REQUEST_DH=new SQLiteColumn("a_overspeed_req","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_CRASH_STATE=new SQLiteColumn("a_crash_st","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_CRASH_DH=new SQLiteColumn("a_crash_dh","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_CRASH_REQUEST_DH=new SQLiteColumn("a_crash_req","INTEGER NOT NULL");
    /**
     * The SQL names use the spelling "towning" while the constants say TOWING. Existing databases
     * keep these names, so they must not be changed without a migration.
     */
    public static final SQLiteColumn COLUMN_CONF_TOWING_STATE=new SQLiteColumn("a_towning_st","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_TOWING_DH=new SQLiteColumn("a_towning_dh","INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_CONF_TOWING_REQUEST_DH=new SQLiteColumn("a_towning_req","INTEGER NOT NULL");

    /**
     * The five alert tables share one layout: device rowid, event time, response time, an action
     * value and coordinates. They differ only in their prefix letter, plus the extra config column
     * for overspeed.
     */
    private static final SQLiteColumn COLUMN_UNPLUG_EQUIPID=new SQLiteColumn("u_id","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_UNPLUG_DH =new SQLiteColumn("u_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_UNPLUG_RESPONSE_DH =new SQLiteColumn("u_res_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_UNPLUG_VALUE =new SQLiteColumn("u_st","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_UNPLUG_LAT=new SQLiteColumn("u_lat","REAL NOT NULL");
    private static final SQLiteColumn COLUMN_UNPLUG_LON=new SQLiteColumn("u_lon","REAL NOT NULL");

    private static final SQLiteColumn COLUMN_IGNITION_EQUIPID=new SQLiteColumn("i_id","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_IGNITION_DH =new SQLiteColumn("i_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_IGNITION_RESPONSE_DH =new SQLiteColumn("i_res_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_IGNITION_VALUE =new SQLiteColumn("i_st","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_IGNITION_LAT=new SQLiteColumn("i_lat","REAL NOT NULL");
    private static final SQLiteColumn COLUMN_IGNITION_LON=new SQLiteColumn("i_lon","REAL NOT NULL");

    private static final SQLiteColumn COLUMN_OVERSPEED_EQUIPID=new SQLiteColumn("o_id","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_OVERSPEED_DH =new SQLiteColumn("o_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_OVERSPEED_RESPONSE_DH =new SQLiteColumn("o_res_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_OVERSPEED_VALUE =new SQLiteColumn("o_st","INTEGER NOT NULL");
    /**
     * o_conf saves the overspeed threshold in effect when the event was stored. insertAlert copies
     * it from t_econfigs, so later edits to the setting do not change old events.
     */
    private static final SQLiteColumn COLUMN_OVERSPEED_CONFIG =new SQLiteColumn("o_conf","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_OVERSPEED_LAT=new SQLiteColumn("o_lat","REAL NOT NULL");
    private static final SQLiteColumn COLUMN_OVERSPEED_LON=new SQLiteColumn("o_lon","REAL NOT NULL");

    private static final SQLiteColumn COLUMN_CRASH_EQUIPID=new SQLiteColumn("c_id","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_CRASH_DH =new SQLiteColumn("c_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_CRASH_RESPONSE_DH =new SQLiteColumn("c_res_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_CRASH_VALUE =new SQLiteColumn("c_st","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_CRASH_LAT=new SQLiteColumn("c_lat","REAL NOT NULL");
    private static final SQLiteColumn COLUMN_CRASH_LON=new SQLiteColumn("c_lon","REAL NOT NULL");

    private static final SQLiteColumn COLUMN_TOWING_EQUIPID=new SQLiteColumn("t_id","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_TOWING_DH =new SQLiteColumn("t_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_TOWING_RESPONSE_DH =new SQLiteColumn("t_res_dh","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_TOWING_VALUE =new SQLiteColumn("t_st","INTEGER NOT NULL");
    private static final SQLiteColumn COLUMN_TOWING_LAT=new SQLiteColumn("t_lat","REAL NOT NULL");
    private static final SQLiteColumn COLUMN_TOWING_LON=new SQLiteColumn("t_lon","REAL NOT NULL");

    /**
     * Opens the database file "local.db" through the base class. The arguments 1 and db_version
     * are passed to it as given.
     */
    public SQLiteEquipsDB(Context context,int db_version) {
        super(context,"local.db", 1, db_version);
    }

    /**
     * Empty override: a version change runs no migration steps from this class.
     */
    @Override
    protected void runUpgradeScripts(SQLiteDatabase db,int oldVersion,int newVersion) {

    }

    /**
     * The column order here fixes the cursor positions. Code in this class reads index 0, the
     * rowid aliased as _id, with getLong(0) to load the device's alerts. The projection order, not
     * the table's declared order, decides the index of each field, so inserting a name shifts
     * every later position.
     */
    private String[] SELECT_EQUIPS={
            "rowid AS _id", //0
            COLUMN_EQUIP_NAME.getName(),// 1
            COLUMN_EQUIP_INDICATIVE.getName(),//2
            COLUMN_EQUIP_TLF.getName(),//3
            COLUMN_EQUIP_MODEL.getName(),//4
            COLUMN_EQUIP_PWD.getName(),//5
            COLUMN_EQUIP_GEO_REQUEST_DATE.getName(),//6
            COLUMN_EQUIP_GEO_RESPONSE_DATE.getName(),//7
            COLUMN_EQUIP_GEO_RESPONSE_LAT.getName(),//8
            COLUMN_EQUIP_GEO_RESPONSE_LON.getName(),//9
            COLUMN_EQUIP_GEO_RESPONSE_LOCDATE.getName(),//10
            COLUMN_EQUIP_GEO_STATE.getName()//11
    };

    /**
     * Alert projections list the device id first and the coordinates at indexes 4 and 5.
     * getlastAlerts and getAlert pass cursors built from these arrays into GPSAlert.
     */
    private String[] SELECT_ALERTS_UNPLUG={
            //0
            COLUMN_UNPLUG_EQUIPID.getName(),
            COLUMN_UNPLUG_DH.getName(),
            COLUMN_UNPLUG_RESPONSE_DH.getName(),
            COLUMN_UNPLUG_VALUE.getName(),
            COLUMN_UNPLUG_LAT.getName(),//4
            COLUMN_UNPLUG_LON.getName()
    };

    private String[] SELECT_ALERTS_IGNITION={
            //0
            COLUMN_IGNITION_EQUIPID.getName(),
            COLUMN_IGNITION_DH.getName(),
            COLUMN_IGNITION_RESPONSE_DH.getName(),
            COLUMN_IGNITION_VALUE.getName(),
            COLUMN_IGNITION_LAT.getName(),
            COLUMN_IGNITION_LON.getName()
    };

    /**
     * Overspeed adds its stored threshold as a seventh column at index 6, after the coordinates,
     * so the shared positions 0 to 5 match the other alert projections.
     */
    private String[] SELECT_ALERTS_OVERSPEED={
            //0
            COLUMN_OVERSPEED_EQUIPID.getName(),
            COLUMN_OVERSPEED_DH.getName(),
            COLUMN_OVERSPEED_RESPONSE_DH.getName(),
            COLUMN_OVERSPEED_VALUE.getName(),
            COLUMN_OVERSPEED_LAT.getName(),//4
            COLUMN_OVERSPEED_LON.getName(),
            COLUMN_OVERSPEED_CONFIG.getName()
    };

    private String[] SELECT_ALERTS_CRASH={
            //0
            COLUMN_CRASH_EQUIPID.getName(),
            COLUMN_CRASH_DH.getName(),
            COLUMN_CRASH_RESPONSE_DH.getName(),
            COLUMN_CRASH_VALUE.getName(),
            COLUMN_CRASH_LAT.getName(),
            COLUMN_CRASH_LON.getName()
    };

    private String[] SELECT_ALERTS_TOWING={
            //0
            COLUMN_TOWING_EQUIPID.getName(),
            COLUMN_TOWING_DH.getName(),
            COLUMN_TOWING_RESPONSE_DH.getName(),
            COLUMN_TOWING_VALUE.getName(),
            COLUMN_TOWING_LAT.getName(),
            COLUMN_TOWING_LON.getName()
    };

    /**
     * Builds one CREATE script per table from its column list. No table declares an id column, so
     * the implicit SQLite rowid is the key that every "rowid=?" lookup and every foreign id column
     * in this class relies on.
     */
    @Override
    protected String[] getCreateTableScripts() {
        SQLiteTable SQLiteTable_equip=new SQLiteTable(TABLE_EQUIP,new SQLiteColumn[]{
                COLUMN_EQUIP_NAME,COLUMN_EQUIP_MODEL,
                COLUMN_EQUIP_INDICATIVE,COLUMN_EQUIP_TLF,
                COLUMN_EQUIP_PWD,COLUMN_EQUIP_GEO_REQUEST_DATE,
                COLUMN_EQUIP_GEO_RESPONSE_LAT,COLUMN_EQUIP_GEO_RESPONSE_LON,COLUMN_EQUIP_GEO_RESPONSE_LOCDATE,
                COLUMN_EQUIP_GEO_RESPONSE_DATE,COLUMN_EQUIP_GEO_STATE
        });
        SQLiteTable SQLiteTable_equip_locs=new SQLiteTable(TABLE_EQUIP_LOCS,new SQLiteColumn[]{
                COLUMN_LOCS_EQUIPID,COLUMN_LOCS_RDH,
                COLUMN_LOCS_GEOLAT,COLUMN_LOCS_GEOLON,
                COLUMN_LOCS_GEODH,COLUMN_LOCS_STATE,
                COLUMN_LOCS_ALERT_TYPE,COLUMN_LOCS_ALERT_ID
        });
        SQLiteTable SQLiteTable_equip_config=new SQLiteTable(TABLE_EQUIP_CONFIG,new SQLiteColumn[]{
                COLUMN_CONF_EQUIPID,COLUMN_CONF_UNPLUG_STATE,COLUMN_CONF_UNPLUG_DH,COLUMN_CONF_UNPLUG_REQUEST_DH,
                COLUMN_CONF_IGNITION_STATE,COLUMN_CONF_IGNITION_DH,COLUMN_CONF_IGNITION_REQUEST_DH,
                COLUMN_CONF_OVERSPEED_STATE,COLUMN_CONF_OVERSPEED_DH,COLUMN_CONF_OVERSPEED_REQUEST_DH,
                COLUMN_CONF_OVERSPEED_VAL,
                COLUMN_CONF_CRASH_STATE,COLUMN_CONF_CRASH_DH,COLUMN_CONF_CRASH_REQUEST_DH,
                COLUMN_CONF_TOWING_STATE,COLUMN_CONF_TOWING_DH,COLUMN_CONF_TOWING_REQUEST_DH
        });

        SQLiteTable SQLiteTable_alert_unplug=new SQLiteTable(TABLE_ALERT_UNPLUG,new SQLiteColumn[]{
                COLUMN_UNPLUG_EQUIPID,COLUMN_UNPLUG_DH,COLUMN_UNPLUG_RESPONSE_DH,
                COLUMN_UNPLUG_VALUE,COLUMN_UNPLUG_LAT,COLUMN_UNPLUG_LON
        });
        SQLiteTable SQLiteTable_alert_ignition=new SQLiteTable(TABLE_ALERT_IGNITION,new SQLiteColumn[]{
                COLUMN_IGNITION_EQUIPID,COLUMN_IGNITION_DH,COLUMN_IGNITION_RESPONSE_DH,
                COLUMN_IGNITION_VALUE,COLUMN_IGNITION_LAT,COLUMN_IGNITION_LON
        });
        SQLiteTable SQLiteTable_alert_overspeed=new SQLiteTable(TABLE_ALERT_OVERSPEED,new SQLiteColumn[]{
                COLUMN_OVERSPEED_EQUIPID,COLUMN_OVERSPEED_DH,COLUMN_OVERSPEED_RESPONSE_DH,
                COLUMN_OVERSPEED_VALUE,COLUMN_OVERSPEED_LAT,COLUMN_OVERSPEED_LON,COLUMN_OVERSPEED_CONFIG
        });
        SQLiteTable SQLiteTable_alert_crash=new SQLiteTable(TABLE_ALERT_CRASH,new SQLiteColumn[]{
                COLUMN_CRASH_EQUIPID,COLUMN_CRASH_DH,COLUMN_CRASH_RESPONSE_DH,
                COLUMN_CRASH_VALUE,COLUMN_CRASH_LAT,COLUMN_CRASH_LON
        });
        SQLiteTable SQLiteTable_alert_towing=new SQLiteTable(TABLE_ALERT_TOWING,new SQLiteColumn[]{
                COLUMN_TOWING_EQUIPID,COLUMN_TOWING_DH,COLUMN_TOWING_RESPONSE_DH,
                COLUMN_TOWING_VALUE,COLUMN_TOWING_LAT,COLUMN_TOWING_LON
        });
        // Eight scripts are returned: device, location log, config and the five alert tables. None
        // declares a foreign key, so deleteEquip has to clear the dependent tables by hand.
        return new String[]{
                //Create table scripts
                SQLiteTable_equip.getSQLiteScript(),
                SQLiteTable_equip_locs.getSQLiteScript(),
                SQLiteTable_equip_config.getSQLiteScript(),
                SQLiteTable_alert_unplug.getSQLiteScript(),
                SQLiteTable_alert_ignition.getSQLiteScript(),
                SQLiteTable_alert_overspeed.getSQLiteScript(),
                SQLiteTable_alert_crash.getSQLiteScript(),
                SQLiteTable_alert_towing.getSQLiteScript()
        };
    }

    /**
     * Adds a device in three writes. First it inserts the identity row, then it inserts an
     * all-zero config row keyed by the new rowid, then it stores the request time. Position
     * columns stay NULL, so the device counts as having no GPS fix until insertCoords runs.
     */
    public void insertEquip(String iname,String ind,String tlf,String idpwd,int model,long geo_requestDate){
        ContentValues value= new ContentValues();
        value.put(COLUMN_EQUIP_NAME.getName(),iname);
        value.put(COLUMN_EQUIP_INDICATIVE.getName(),ind);
        value.put(COLUMN_EQUIP_TLF.getName(),tlf);
        value.put(COLUMN_EQUIP_MODEL.getName(),model);
        value.put(COLUMN_EQUIP_PWD.getName(),idpwd);
        // The rowid returned by insert becomes the key for the config row and for the request-date
        // update that follow.
        long rowid=getDB().insert(TABLE_EQUIP,null,value);
        // The same ContentValues object is reused for the config row, so it is cleared first to
        // keep device columns out of the t_econfigs insert.
        value.clear();
        value.put(COLUMN_CONF_EQUIPID.getName(),rowid);
        // Every config column is NOT NULL, so each one is set explicitly, here to 0. That way the
        // row exists for later updates by updatetAlert, updatetalert_rqdate and
        // getAlertVelCofigValue.
        value.put(COLUMN_CONF_UNPLUG_STATE.getName(),0);
        value.put(COLUMN_CONF_UNPLUG_DH.getName(),0);
        value.put(COLUMN_CONF_UNPLUG_REQUEST_DH.getName(),0);
        value.put(COLUMN_CONF_IGNITION_STATE.getName(),0);
        value.put(COLUMN_CONF_IGNITION_DH.getName(),0);
        value.put(COLUMN_CONF_IGNITION_REQUEST_DH.getName(),0);
        value.put(COLUMN_CONF_OVERSPEED_STATE.getName(),0);
        value.put(COLUMN_CONF_OVERSPEED_VAL.getName(),0);
        value.put(COLUMN_CONF_OVERSPEED_DH.getName(),0);
        value.put(COLUMN_CONF_OVERSPEED_REQUEST_DH.getName(),0);
        value.put(COLUMN_CONF_CRASH_STATE.getName(),0);
        value.put(COLUMN_CONF_CRASH_DH.getName(),0);
        value.put(COLUMN_CONF_CRASH_REQUEST_DH.getName(),0);
        value.put(COLUMN_CONF_TOWING_STATE.getName(),0);
        value.put(COLUMN_CONF_TOWING_DH.getName(),0);
        value.put(COLUMN_CONF_TOWING_REQUEST_DH.getName(),0);
        getDB().insert(TABLE_EQUIP_CONFIG, null, value);
        // The request date goes through the shared helper, so insert and edit write g_req the same
        // way.
        updateRequestDate(rowid, geo_requestDate);
    }

    /**
     * Rewrites the five identity columns of an existing row and then its request time. Position
     * and config data are left as they are.
     */
    public void editEquip(long rowid,String iname,String ind,String tlf,String idpwd,int model,long geo_requestDate){
        ContentValues value= new ContentValues();
        value.put(COLUMN_EQUIP_NAME.getName(),iname);
        value.put(COLUMN_EQUIP_INDICATIVE.getName(),ind);
        value.put(COLUMN_EQUIP_TLF.getName(),tlf);
        value.put(COLUMN_EQUIP_MODEL.getName(),model);
        value.put(COLUMN_EQUIP_PWD.getName(),idpwd);
        getDB().update(TABLE_EQUIP,value,"rowid=?",new String[]{""+rowid});
        updateRequestDate(rowid,geo_requestDate);
    }

    /**
     * Looks a device up by its full number. SQLite's || operator joins indicative and number
     * before comparing, so ind "+44" with tlf "123" matches the argument "+44123". Only the first
     * matching row is returned, or null when none matches.
     */
    public GPSEquip getEquipByPhoneNumber(String phonenumber){
        GPSEquip resGpsEquip=null;
        Cursor cursor=getDB().query(TABLE_EQUIP,SELECT_EQUIPS, COLUMN_EQUIP_INDICATIVE.getName()+" || "+
                COLUMN_EQUIP_TLF.getName()+"=?",
                new String[]{phonenumber},null,null,null);
        if(cursor.moveToFirst()){
            // Column 0 is the rowid alias, used to gather the device's newest alert of each kind
            // before the GPSEquip is built.
            resGpsEquip=new GPSEquip(cursor, getlastAlerts(cursor.getLong(0)));
        }
        cursor.close();
        return resGpsEquip;
    }

    /**
     * Returns the device with that rowid together with its latest alerts, or null when no row has
     * that rowid.
     */
    public GPSEquip getEquipByRowID(long rowid){
        GPSEquip resGpsEquip=null;
        Cursor cursor=getDB().query(TABLE_EQUIP,SELECT_EQUIPS,"rowid=?",
                new String[]{""+rowid},null,null,null);
        if(cursor.moveToFirst()){
            resGpsEquip=new GPSEquip(cursor,getlastAlerts(cursor.getLong(0)));
        }
        cursor.close();
        return resGpsEquip;
    }

    /**
     * Loads every device, in whatever order SQLite returns since there is no ORDER BY. Devices
     * with a latitude go to the main list and the others to the no-GPS list. The device whose
     * rowid equals selected's is also marked as the selected one, using the freshly loaded object
     * rather than the one passed in.
     */
    public GPSEquipsFromDB getAllEquips(GPSEquip selected){
        // A null selection with an empty argument array means no WHERE clause, so all rows are
        // returned.
        Cursor cursor=getDB().query(TABLE_EQUIP,SELECT_EQUIPS,null,new String[]{},null,null,null);
        GPSEquipsFromDB equips=new GPSEquipsFromDB();
        while(cursor.moveToNext()){
            GPSEquip equip=new GPSEquip(cursor, getlastAlerts(cursor.getLong(0)));
            if(selected!=null){
                if(equip.getRowID()==selected.getRowID()) {
                    equips.setSelected(equip);
                }
            }
            if((equip.getGeoLat()!=null)&&(equip.getGeoLat()!=null)) {
                equips.addEquip(equip);
            }else{
                equips.addEquipNoGPS(equip);
            }
        }
        cursor.close();
        return equips;
    }

    /**
     * Chooses rows by a two-flag filter: index 0 shows devices with a position and index 1 shows
     * devices without one. For true/false only rows with both coordinates are returned. For
     * false/true, rows missing either one. For true/true, all rows. For false/false, an empty list
     * without touching the database. The array must have at least two entries.
     */
    public ArrayList<GPSEquip> getAllGPSEquips(boolean[] visibilityFilter){
        String selectionStr=null;
        // When both flags are true, selectionStr stays null, which removes the WHERE clause.
        if(visibilityFilter[0]){
            if(!visibilityFilter[1]){
                selectionStr=COLUMN_EQUIP_GEO_RESPONSE_LAT.getName()+" IS NOT NULL AND "+
                        COLUMN_EQUIP_GEO_RESPONSE_LON.getName() +" IS NOT NULL";
            }
        }else if(visibilityFilter[1]){
            selectionStr=COLUMN_EQUIP_GEO_RESPONSE_LAT.getName()+" IS NULL OR "+
                    COLUMN_EQUIP_GEO_RESPONSE_LON.getName()+" IS NULL";
        }else{
            return new ArrayList<>();
        }
        // Results are sorted by name, unlike getAllEquips.
        Cursor cursor=getDB().query(TABLE_EQUIP,SELECT_EQUIPS,selectionStr,new String[]{},
                null,null,COLUMN_EQUIP_NAME.getName()+" ASC");
        ArrayList<GPSEquip> equips=new ArrayList<>();
        while(cursor.moveToNext()){
            GPSEquip equip=new GPSEquip(cursor, getlastAlerts(cursor.getLong(0)));
            equips.add(equip);
        }
        cursor.close();
        return equips;
    }

    /**
     * Records a position reply. The device row gets the new latest coordinates, times and state. A
     * t_elocs row is also appended with the same data, tagged as a normal location with alert id
     * -1, so getEquipHistory can show it next to alert positions.
     */
    public void insertCoords(long rowid,long rdh,double geo_lat,double geo_lon,Date geo_dh,int geo_state){
        ContentValues value= new ContentValues();
        value.put(COLUMN_EQUIP_GEO_RESPONSE_DATE.getName(),rdh);
        value.put(COLUMN_EQUIP_GEO_RESPONSE_LAT.getName(),geo_lat);
        value.put(COLUMN_EQUIP_GEO_RESPONSE_LON.getName(),geo_lon);
        // Dates are stored as epoch milliseconds from Date.getTime. getEquipHistory compares g_dh
        // against millisecond bounds.
        value.put(COLUMN_EQUIP_GEO_RESPONSE_LOCDATE.getName(),geo_dh.getTime());
        value.put(COLUMN_EQUIP_GEO_STATE.getName(),geo_state);
        getDB().update(TABLE_EQUIP, value, "rowid=?", new String[]{""+rowid});
        ContentValues equip_loc_value= new ContentValues();
        equip_loc_value.put(COLUMN_LOCS_EQUIPID.getName(),rowid);
        equip_loc_value.put(COLUMN_LOCS_RDH.getName(), rdh);
        equip_loc_value.put(COLUMN_LOCS_GEOLAT.getName(),geo_lat);
        equip_loc_value.put(COLUMN_LOCS_GEOLON.getName(),geo_lon);
        equip_loc_value.put(COLUMN_LOCS_GEODH.getName(),geo_dh.getTime());
        equip_loc_value.put(COLUMN_LOCS_STATE.getName(),geo_state);
        equip_loc_value.put(COLUMN_LOCS_ALERT_TYPE.getName(),GPSAlert.ALERT_TYPE_NORMAL_LOCATION);
        equip_loc_value.put(COLUMN_LOCS_ALERT_ID.getName(),-1);
        getDB().insert(TABLE_EQUIP_LOCS, null, equip_loc_value);
    }

    /**
     * Same two writes as the six-argument insertCoords, but the state is always 1. The log row
     * carries the alert type and the rowid of the alert record, which is how the history links
     * back to that record.
     */
    private void insertCoordsFromAlert(long rowid,long rdh,double geo_lat,double geo_lon,Date geo_dh,int alert_type,long alert_id){
        ContentValues value= new ContentValues();
        value.put(COLUMN_EQUIP_GEO_RESPONSE_DATE.getName(),rdh);
        value.put(COLUMN_EQUIP_GEO_RESPONSE_LAT.getName(),geo_lat);
        value.put(COLUMN_EQUIP_GEO_RESPONSE_LON.getName(),geo_lon);
        value.put(COLUMN_EQUIP_GEO_RESPONSE_LOCDATE.getName(),geo_dh.getTime());
        value.put(COLUMN_EQUIP_GEO_STATE.getName(),1);
        getDB().update(TABLE_EQUIP, value, "rowid=?", new String[]{""+rowid});
        ContentValues equip_loc_value= new ContentValues();
        equip_loc_value.put(COLUMN_LOCS_EQUIPID.getName(),rowid);
        equip_loc_value.put(COLUMN_LOCS_RDH.getName(), rdh);
        equip_loc_value.put(COLUMN_LOCS_GEOLAT.getName(),geo_lat);
        equip_loc_value.put(COLUMN_LOCS_GEOLON.getName(),geo_lon);
        equip_loc_value.put(COLUMN_LOCS_GEODH.getName(),geo_dh.getTime());
        equip_loc_value.put(COLUMN_LOCS_STATE.getName(),1);
        equip_loc_value.put(COLUMN_LOCS_ALERT_TYPE.getName(),alert_type);
        equip_loc_value.put(COLUMN_LOCS_ALERT_ID.getName(),alert_id);
        getDB().insert(TABLE_EQUIP_LOCS, null, equip_loc_value);
    }

    /**
     * Records a reply that carries no coordinates. Only the response time, location time and state
     * change on the device row, so the last known lat/lon stays and no history row is added.
     */
    public void insertCoords(long rowid,long rdh, Date date, int code) {
        ContentValues value = new ContentValues();
        value.put(COLUMN_EQUIP_GEO_RESPONSE_DATE.getName(), rdh);
        value.put(COLUMN_EQUIP_GEO_RESPONSE_LOCDATE.getName(),date.getTime());
        value.put(COLUMN_EQUIP_GEO_STATE.getName(), code);
        getDB().update(TABLE_EQUIP, value, "rowid=?",new String[]{ ""+rowid });
    }

    /**
     * Builds the location history of one device for the 24 hours from start_dh. Each log row is
     * turned into a GPSEquip that copies identity fields from the device row and takes position,
     * time and alert link from the log. alert_filter_ids is a comma list with a trailing
     * separator, and the list limits which alert types are included.
     */
    public GPSEquipsFromDB getEquipHistory(long rowid, long start_dh, boolean alert_simple_visualitzation, String alert_filter_ids) {
        // Drops the last character, so "0,1,3," becomes "0,1,3" for the IN clause. An empty string
        // is left as it is.
        if(alert_filter_ids.length()>0) {
            alert_filter_ids=alert_filter_ids.substring(0,alert_filter_ids.length()-1);
        }
        GPSEquipsFromDB resGpsEquips = new GPSEquipsFromDB();
        // The device row supplies the model, state, name, number and indicative copied into every
        // history entry.
        GPSEquip gpsEquip=getEquipByRowID(rowid);
        // The values are concatenated straight into the WHERE text instead of bound as arguments.
        // The window is start_dh inclusive to start_dh+86400000 exclusive, which is 24 hours in
        // milliseconds. Ascending g_dh order puts the newest fix last.
        Cursor cursor = getDB().query(TABLE_EQUIP_LOCS,
                new String[]{
                        COLUMN_LOCS_RDH.getName(),COLUMN_LOCS_GEOLAT.getName(),COLUMN_LOCS_GEOLON.getName(),
                        COLUMN_LOCS_GEODH.getName(),COLUMN_LOCS_STATE.getName(),COLUMN_LOCS_ALERT_TYPE.getName(),
                        COLUMN_LOCS_ALERT_ID.getName(), "rowid"
                },
                COLUMN_LOCS_EQUIPID.getName() + " = " + rowid + " AND " +
                        COLUMN_LOCS_GEODH.getName() + " >= " + start_dh + " AND " +
                        COLUMN_LOCS_GEODH.getName() + " < " + (start_dh+86400000L) + " AND " +
                        COLUMN_LOCS_ALERT_TYPE.getName()+" IN ("+alert_filter_ids+")",
                null,null,null,COLUMN_LOCS_GEODH.getName() + " ASC");
        // loops counts down from the row total, so it equals 1 only on the last row, which is the
        // newest fix.
        int loops= cursor.getCount();
        // Cursor positions used: 1 lat, 2 lon, 3 fix time, 5 alert type, 6 alert id, 7 the log
        // row's own rowid. Positions 0 and 4 are read by no call here.
        while (cursor.moveToNext()) {
            //Build gpsEquip for each loc
            GPSEquip aux=new GPSEquip(cursor.getLong(7),gpsEquip.getModel(),
                    gpsEquip.getState(),gpsEquip.getName(), gpsEquip.getTlf(),
                    gpsEquip.getIndicative(),cursor.getDouble(1),
                    cursor.getDouble(2),cursor.getLong(3),
                    cursor.getInt(5), cursor.getLong(6),
                    (loops==1&&alert_simple_visualitzation));
            resGpsEquips.addEquip(aux);
            //Decrease loops
            loops--;
        }
        cursor.close();
        return resGpsEquips;
    }

    /**
     * Removes a device and everything linked to it in one transaction, from the device, location,
     * config and all five alert tables. It returns true after committing. On SQLException it
     * returns false, and the transaction ends without being marked successful, so SQLite rolls all
     * deletes back.
     */
    public boolean deleteEquip(long rowid){
        try {
            getDB().beginTransaction();
            getDB().delete(TABLE_EQUIP, "rowid=?", new String[]{""+rowid});
            getDB().delete(TABLE_EQUIP_LOCS, COLUMN_LOCS_EQUIPID+"=?", new String[]{""+rowid});
            getDB().delete(TABLE_EQUIP_CONFIG, COLUMN_CONF_EQUIPID + "=?", new String[]{""+rowid});
            getDB().delete(TABLE_ALERT_UNPLUG, COLUMN_UNPLUG_EQUIPID + "=?", new String[]{""+rowid});
            getDB().delete(TABLE_ALERT_IGNITION, COLUMN_IGNITION_EQUIPID + "=?", new String[]{""+rowid});
            getDB().delete(TABLE_ALERT_OVERSPEED, COLUMN_OVERSPEED_EQUIPID + "=?", new String[]{""+rowid});
            getDB().delete(TABLE_ALERT_CRASH, COLUMN_CRASH_EQUIPID + "=?", new String[]{""+rowid});
            getDB().delete(TABLE_ALERT_TOWING, COLUMN_TOWING_EQUIPID + "=?", new String[]{""+rowid});
            // setTransactionSuccessful must come before endTransaction for the deletes to be
            // committed rather than rolled back.
            getDB().setTransactionSuccessful();
            getDB().endTransaction();
            return true;
        }catch (SQLException e){
            GGLogger.log_e(this.getClass().getName(), "SQLException: " + e.getMessage());
            getDB().endTransaction();
            return false;
        }
    }

    /**
     * Stores when a position was last requested, in g_req on the device row. Called by insertEquip
     * and editEquip.
     */
    public void updateRequestDate(long rowid,long dh_request){
        ContentValues value= new ContentValues();
        value.put(COLUMN_EQUIP_GEO_REQUEST_DATE.getName(), dh_request);
        getDB().update(TABLE_EQUIP,value,"rowid=?",new String[]{""+rowid});
    }

    /**
     * Stores when a reply last arrived, in g_res, without touching the coordinates.
     */
    public void updateResponseDate(long rowid,long dh_response){
        ContentValues value= new ContentValues();
        value.put(COLUMN_EQUIP_GEO_RESPONSE_DATE.getName(), dh_response);
        getDB().update(TABLE_EQUIP,value,"rowid=?",new String[]{""+rowid});
    }

    /**
     * Applies caller-built config values to the device's t_econfigs row, then stamps the response
     * time on the device row. The ContentValues keys must be the public COLUMN_CONF names.
     */
    public void updatetAlert(long rowid,ContentValues value,long lastResponseDate){
        getDB().update(TABLE_EQUIP_CONFIG,value,COLUMN_CONF_EQUIPID+"=?",new String[]{""+rowid});
        updateResponseDate(rowid,lastResponseDate);
    }

    /**
     * Config update without the response-time stamp, used when only request times or states
     * change.
     */
    public void updatetalert_rqdate(long rowid,ContentValues values){
        getDB().update(TABLE_EQUIP_CONFIG,values,COLUMN_CONF_EQUIPID+"=?",new String[]{""+rowid});
    }

    /**
     * Returns an open cursor over the device's config row, which the caller must close. Position 0
     * is the device id, then state, time and request time in turn for unplug, ignition, overspeed,
     * crash and towing. The overspeed threshold is not included.
     */
    public Cursor getAlerts(long rowid){
        return getDB().query(TABLE_EQUIP_CONFIG,new String[]{
                COLUMN_CONF_EQUIPID.getName(),
                COLUMN_CONF_UNPLUG_STATE.getName(),COLUMN_CONF_UNPLUG_DH.getName(),COLUMN_CONF_UNPLUG_REQUEST_DH.getName(),
                COLUMN_CONF_IGNITION_STATE.getName(),COLUMN_CONF_IGNITION_DH.getName(),COLUMN_CONF_IGNITION_REQUEST_DH.getName(),
                COLUMN_CONF_OVERSPEED_STATE.getName(),COLUMN_CONF_OVERSPEED_DH.getName(),COLUMN_CONF_OVERSPEED_REQUEST_DH.getName(),
                COLUMN_CONF_CRASH_STATE.getName(),COLUMN_CONF_CRASH_DH.getName(),COLUMN_CONF_CRASH_REQUEST_DH.getName(),
                COLUMN_CONF_TOWING_STATE.getName(),COLUMN_CONF_TOWING_DH.getName(),COLUMN_CONF_TOWING_REQUEST_DH.getName(),
        },COLUMN_CONF_EQUIPID+"=?",new String[]{""+rowid},
                null,null,null);
    }

    /**
     * Reads the overspeed threshold from the device's config row. Returns -1 when there is no
     * config row.
     */
    private int getAlertVelCofigValue(long rowid){
        Cursor aux=getDB().query(TABLE_EQUIP_CONFIG,new String[]{COLUMN_CONF_OVERSPEED_VAL.getName()},
                COLUMN_CONF_EQUIPID+"=?",new String[]{""+rowid},
                null,null,null);
        int res=-1;
        if(aux!=null){
            if(aux.moveToFirst()){
                res=aux.getInt(0);
            }
            aux.close();
        }
        return res;
    }

    /**
     * Stores an alert event. The event key string is mapped to a GPSAlert type, the event goes
     * into that type's table, and a log position linked to the new alert rowid is also written.
     * The returned GPSAlert carries the fix time, coordinates, type, action and, for overspeed
     * only, the saved threshold (otherwise -1).
     */
    public GPSAlert insertAlert(long rowid,long rdh,double geo_lat,double geo_lon,Date geo_dh, int action,String alert_type){
        ContentValues values= new ContentValues();
        int typeIdx, velConfig=-1;
        long alert_id=0;
        // Maps GPSEquip event keys to GPSAlert type numbers. An unknown key gives -1.
        switch (alert_type){
            case GPSEquip.ALERT_EVENT_KEY_T_UNPLUG:
                typeIdx=GPSAlert.ALERT_TYPE_UNPLUG;break;
            case GPSEquip.ALERT_EVENT_KEY_T_IGNITION:
                typeIdx=GPSAlert.ALERT_TYPE_IGNITION;break;
            case GPSEquip.ALERT_EVENT_KEY_T_OVERSPEED:
                typeIdx=GPSAlert.ALERT_TYPE_OVERSPEED;break;
            case GPSEquip.ALERT_EVENT_KEY_T_CRASH:
                typeIdx=GPSAlert.ALERT_TYPE_CRASH;break;
            case GPSEquip.ALERT_EVENT_KEY_T_TOWNING:
                typeIdx=GPSAlert.ALERT_TYPE_TOWING;break;
            default:
                typeIdx=-1;break;
        }
        switch (typeIdx){
            case GPSAlert.ALERT_TYPE_UNPLUG:
                values.put(COLUMN_UNPLUG_EQUIPID.getName(),rowid);
                values.put(COLUMN_UNPLUG_DH.getName(),geo_dh.getTime());
                values.put(COLUMN_UNPLUG_RESPONSE_DH.getName(), rdh);
                values.put(COLUMN_UNPLUG_LAT.getName(), geo_lat);
                values.put(COLUMN_UNPLUG_LON.getName(), geo_lon);
                values.put(COLUMN_UNPLUG_VALUE.getName(), action);
                alert_id=getDB().insert(TABLE_ALERT_UNPLUG,null,values);
                break;
            case GPSAlert.ALERT_TYPE_IGNITION:
                values.put(COLUMN_IGNITION_EQUIPID.getName(),rowid);
                values.put(COLUMN_IGNITION_DH.getName(),geo_dh.getTime());
                values.put(COLUMN_IGNITION_RESPONSE_DH.getName(), rdh);
                values.put(COLUMN_IGNITION_LAT.getName(), geo_lat);
                values.put(COLUMN_IGNITION_LON.getName(), geo_lon);
                values.put(COLUMN_IGNITION_VALUE.getName(), action);
                alert_id=getDB().insert(TABLE_ALERT_IGNITION,null,values);
                break;
            case GPSAlert.ALERT_TYPE_OVERSPEED:
                // The current threshold is read before the insert so it is saved with the event in
                // o_conf.
                velConfig=getAlertVelCofigValue(rowid);
                values.put(COLUMN_OVERSPEED_EQUIPID.getName(),rowid);
                values.put(COLUMN_OVERSPEED_DH.getName(),geo_dh.getTime());
                values.put(COLUMN_OVERSPEED_RESPONSE_DH.getName(), rdh);
                values.put(COLUMN_OVERSPEED_LAT.getName(), geo_lat);
                values.put(COLUMN_OVERSPEED_LON.getName(), geo_lon);
                values.put(COLUMN_OVERSPEED_VALUE.getName(), action);
                values.put(COLUMN_OVERSPEED_CONFIG.getName(), velConfig);
                alert_id=getDB().insert(TABLE_ALERT_OVERSPEED,null,values);
                break;
            case GPSAlert.ALERT_TYPE_CRASH:
                values.put(COLUMN_CRASH_EQUIPID.getName(),rowid);
                values.put(COLUMN_CRASH_DH.getName(),geo_dh.getTime());
                values.put(COLUMN_CRASH_RESPONSE_DH.getName(), rdh);
                values.put(COLUMN_CRASH_LAT.getName(), geo_lat);
                values.put(COLUMN_CRASH_LON.getName(), geo_lon);
                values.put(COLUMN_CRASH_VALUE.getName(), action);
                alert_id=getDB().insert(TABLE_ALERT_CRASH,null,values);
                break;
            case GPSAlert.ALERT_TYPE_TOWING:
                values.put(COLUMN_TOWING_EQUIPID.getName(),rowid);
                values.put(COLUMN_TOWING_DH.getName(),geo_dh.getTime());
                values.put(COLUMN_TOWING_RESPONSE_DH.getName(), rdh);
                values.put(COLUMN_TOWING_LAT.getName(), geo_lat);
                values.put(COLUMN_TOWING_LON.getName(), geo_lon);
                values.put(COLUMN_TOWING_VALUE.getName(), action);
                alert_id=getDB().insert(TABLE_ALERT_TOWING,null,values);
                break;
            // For an unknown type nothing is inserted into an alert table and alert_id stays 0.
            // The position is still logged and the device row still updated, with type -1.
            default:
                typeIdx=-1;break;
        }
        // Runs for every type, so the device's latest position and the history always move to the
        // alert's coordinates.
        insertCoordsFromAlert(rowid,rdh,geo_lat,geo_lon,geo_dh,typeIdx,alert_id);
        return new GPSAlert(geo_dh.getTime(),geo_lat,geo_lon,typeIdx,action,velConfig);
    }

    /**
     * Gathers, for one device, the newest event of each of the five alert kinds and returns them
     * newest first. Each kind is queried with DESC order and limit 1. Kinds with no events add
     * nothing, so the list holds zero to five entries.
     */
    private ArrayList<GPSAlert> getlastAlerts(long rowid){
        ArrayList<GPSAlert> res=new ArrayList<>();
        int[] ids=new int[]{GPSAlert.ALERT_TYPE_UNPLUG,GPSAlert.ALERT_TYPE_IGNITION,
                GPSAlert.ALERT_TYPE_OVERSPEED,GPSAlert.ALERT_TYPE_CRASH,GPSAlert.ALERT_TYPE_TOWING};
        for(int i=0;i<ids.length;i++){
            int type_alert=ids[i];
            Cursor cursor=null;
            switch (type_alert){
                case GPSAlert.ALERT_TYPE_UNPLUG:
                    cursor=getDB().query(TABLE_ALERT_UNPLUG,SELECT_ALERTS_UNPLUG,
                            COLUMN_UNPLUG_EQUIPID+"=?",new String[]{""+rowid},
                            null,null,COLUMN_UNPLUG_DH.getName()+" DESC","1");
                    break;
                case GPSAlert.ALERT_TYPE_IGNITION:
                    cursor=getDB().query(TABLE_ALERT_IGNITION,SELECT_ALERTS_IGNITION,
                            COLUMN_IGNITION_EQUIPID+"=?",new String[]{""+rowid},
                            null,null,COLUMN_IGNITION_DH.getName()+" DESC","1");
                    break;
                case GPSAlert.ALERT_TYPE_OVERSPEED:
                    cursor=getDB().query(TABLE_ALERT_OVERSPEED,SELECT_ALERTS_OVERSPEED,
                            COLUMN_OVERSPEED_EQUIPID+"=?",new String[]{""+rowid},
                            null,null,COLUMN_OVERSPEED_DH.getName()+" DESC","1");
                    break;
                case GPSAlert.ALERT_TYPE_CRASH:
                    cursor=getDB().query(TABLE_ALERT_CRASH,SELECT_ALERTS_CRASH,
                            COLUMN_CRASH_EQUIPID+"=?",new String[]{""+rowid},
                            null,null,COLUMN_CRASH_DH.getName()+" DESC","1");
                    break;
                case GPSAlert.ALERT_TYPE_TOWING:
                    cursor=getDB().query(TABLE_ALERT_TOWING,SELECT_ALERTS_TOWING,
                            COLUMN_TOWING_EQUIPID+"=?",new String[]{""+rowid},
                            null,null,COLUMN_TOWING_DH.getName()+" DESC","1");
                    break;
            }
            // cursor stays null only for a type missing from the switch. Every id in the array has
            // a case.
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    GPSAlert aux=new GPSAlert(cursor,type_alert);
                    //Ordenate alerts by date
                    int auxSize=res.size();
                    // Insertion sort by date, newest first. The new alert goes before the first
                    // entry with an older date. With dates [500, 300] and a new 400, it is
                    // inserted at index 1, giving [500, 400, 300]. Equal dates do not pass the
                    // strict test, so a tie goes after the entry already there.
                    int alertSectInsert=0;
                    for(;alertSectInsert<auxSize;alertSectInsert++){
                        if(aux.getDate()>res.get(alertSectInsert).getDate()){
                            res.add(alertSectInsert,aux);
                            break;
                        }
                    }
                    // The loop ran to the end without inserting, so the alert is the oldest so
                    // far, or the list was empty, and it is appended.
                    if(alertSectInsert>=auxSize){
                        res.add(aux);
                    }
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Loads one alert by its rowid in the table for typeAlert, as stored in t_elocs g_a_i. Returns
     * null when no row matches. typeAlert must be one of the five GPSAlert types, since any other
     * value leaves table and columns null.
     */
    public GPSAlert getAlert(long id,int typeAlert){
        String table=null;
        String[] columns=null;
        switch (typeAlert){
            case GPSAlert.ALERT_TYPE_UNPLUG:
                columns=SELECT_ALERTS_UNPLUG;table=TABLE_ALERT_UNPLUG;break;
            case GPSAlert.ALERT_TYPE_IGNITION:
                columns=SELECT_ALERTS_IGNITION;table=TABLE_ALERT_IGNITION;break;
            case GPSAlert.ALERT_TYPE_OVERSPEED:
                columns=SELECT_ALERTS_OVERSPEED;table=TABLE_ALERT_OVERSPEED;break;
            case GPSAlert.ALERT_TYPE_CRASH:
                columns=SELECT_ALERTS_CRASH;table=TABLE_ALERT_CRASH;break;
            case GPSAlert.ALERT_TYPE_TOWING:
                columns=SELECT_ALERTS_TOWING;table=TABLE_ALERT_TOWING;break;
        }
        GPSAlert aux=null;
        Cursor cursor=getDB().query(table,columns,"rowid=?",
                new String[]{""+id},null,null,null);
        if(cursor.moveToFirst()){
            aux=new GPSAlert(cursor,typeAlert);
        }
        cursor.close();
        return aux;
    }

}
