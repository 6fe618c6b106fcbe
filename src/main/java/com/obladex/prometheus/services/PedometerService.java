/*
 * Keeps the user's tracker device records in the local ORMLite database and passes device changes
 * to the server through APIClientX.CommonAPI, with results delivered to the given listeners. A
 * single lazily created instance holds the database helper and two flags shared by all callers.
 * Most reads go through getCurrentPedometer, which picks the current record and, when there is
 * none, stores a placeholder with the serial "UNLINKED-UUID". Because of this, even read-style
 * calls can write to the database. The linked-state checks treat that placeholder serial as
 * meaning no device.
 */
package com.obladex.prometheus.services;

import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.obladex.prometheus.core.APIClientX;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.request.DevicesRequest;
import com.obladex.prometheus.request.PedometerRequest;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.QueryManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class PedometerService {
    public static final int LOW_BATTERY_THRESHOLD_X          = 25;
    public static final int LOW_BATTERY_THRESHOLD            = 45;
    public static final int MEDIUM_BATTERY_THRESHOLD         = 70;
    public static final int MEDIUM_BATTERY_THRESHOLD_X       = 75;
    public static final int HIGH_BATTERY_THRESHOLD           = 100;
    public static final int HIGH_BATTERY_THRESHOLD_X         = 100;
    public static final int UNKNOWN_BATTERY_THRESHOLD        = -1;
    public static final int HALF_BATTERY_THRESHOLD_X         = 50;
    /**
     * isLowBattery compares against this inclusively: a level of 20 counts as low and 21 does not.
     */
    public static final int LITTLE_BATTERY_THRESHOLD         = 20;


	
	/**
	 * Text labels keyed by ownership state codes, where zero and negative codes are also keys;
	 * SparseArray.get returns null for a code that is not listed.
	 */
	public static final SparseArray<String> shineOwnershipStateMap = new SparseArray<>();
	static {
		shineOwnershipStateMap.put(-1, "Unknown");
		shineOwnershipStateMap.put(-2, "Deactivated");
		shineOwnershipStateMap.put(1, "Never linked to any account");
		shineOwnershipStateMap.put(2, "Used to linked to current account");
		shineOwnershipStateMap.put(3, "Used to linked to another account");
		shineOwnershipStateMap.put(4, "Already linked to current account");
		shineOwnershipStateMap.put(0, "Already linked to another account");
	}

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PedometerService service;

    /**
     * Plain flags on the singleton, so a value set by one caller is seen by every later caller
     * until it is reset through its setter.
     */
    private boolean pedometerChanged = false;
    private boolean pedometerSwitched = false;

    private DatabaseHelper helper;
    private PedometerService() {
        helper = DatabaseHelper.getHelper();
    }

    /**
     * Checks twice, outside and inside the class lock, so only early calls pay for synchronization
     * and at most one instance is created.
     */
    public static PedometerService getInstance() {
        if (service == null) {
            synchronized(PedometerService.class) {
                if (service == null) {
                    service = new PedometerService();
                }
            }
        }
        return service;
    }

    /**
     * Returns false for any device that isShineDevice rejects, whatever its battery level.
     */
    public boolean isLowBattery() {
        Pedometer pedometer = getCurrentPedometer();
        if (!pedometer.isShineDevice()) {
            return false;
        }
        if (pedometer.getBatteryLevel() <= LITTLE_BATTERY_THRESHOLD) {
            return true;
        }
        return false;
    }

    /**
     * Copies p's values onto the locally current record and saves that record rather than p
     * itself; a null p changes nothing.
     */
    public void savePedometerFromServer(Pedometer p) {
        if (p == null) {
            return;
        }
        Pedometer currentPedometer = getCurrentPedometer();
        currentPedometer.updatePedometerValuesFromPedometer(p);
        helper.save(currentPedometer);
    }

    public void changeCurrentDevice(Pedometer p,final RequestListener<DevicesRequest> changeDeviceListener) throws JSONException {
        APIClientX.CommonAPI.changeDeviceStatus(p,changeDeviceListener);
    }


    public void createPedometerToServer(Pedometer associatedPedometer,final RequestListener<PedometerRequest> updatePedometerListener) {
        APIClientX.CommonAPI.createOrUpdatePedometer(associatedPedometer,updatePedometerListener);
    }

    public void deletePedometer(Pedometer p) {
        helper.delete(p);
    }

    public void pushCurrentPedometerToServer(final RequestListener<PedometerRequest> updatePedometerListener) {
        APIClientX.CommonAPI.createOrUpdatePedometer(getCurrentPedometer(),updatePedometerListener);
    }

    public void putChangedValueToServer(final RequestListener<PedometerRequest> updatePedometerListener, Map<String, Object> valueMap) {
        APIClientX.CommonAPI.updatePedometer(updatePedometerListener, valueMap);
    }

    public void saveOrUpdate(Pedometer p) {
        helper.save(p);

    }

    public void saveFirmwareVersion(String version) {
        Pedometer p = getCurrentPedometer();
        p.setFirmwareRevisionString(version);
        saveOrUpdate(p);
    }
    
    /**
     * Placeholder that getCurrentPedometer makes current and stores when no current record exists;
     * its fields get fixed default values.
     */
    private Pedometer defaultUnlinkedPedometer() {
    	Log.i("PedometerService","Create default pedometer: UNLINKED_UUID");
    	Pedometer p = new Pedometer();
        p.setSerialNumberString("UNLINKED-UUID");
        p.setUnlinkedTime(0l);
        p.setBatteryLevel(200);
        p.setBookmarkState(1);
        p.setClockState(1);
        p.setCurrent(true);
        return p;
    }

    
    /**
     * Uses the same placeholder serial as the default unlinked record, but is stamped with the
     * current time as its linked time, marked not current, and not saved here.
     */
    public Pedometer defualtNewNotCurrentDevice(){
        Pedometer defDevice = new Pedometer();
        defDevice.setSerialNumberString("UNLINKED-UUID");
        defDevice.setLinkedTime(DateUtil.getCurrentTimeInSeconds());
        defDevice.setUnlinkedTime(0l);
        defDevice.setBatteryLevel(200);
        defDevice.setBookmarkState(1);
        defDevice.setClockState(1);

        defDevice.setCurrent(false);

        return defDevice;
    }

    /**
     * Prefers the first current record that isRealAndCurrent accepts, and otherwise takes the
     * first current record. With no current record it saves and returns a new placeholder, so the
     * result is never null.
     */
    public Pedometer getCurrentPedometer(){

        Pedometer p = null;
        List<Pedometer> pList = getMyDevices(true);

        if(pList.size()!=0){

            for(Pedometer pedometer: pList){
                if(pedometer.isRealAndCurrent()){
                    p=pedometer;
                    break;
                }
            }

            if(p == null){
                p=pList.get(0);
            }
        }

        if(p==null){
            p = defaultUnlinkedPedometer();
            saveOrUpdate(p);
        }
        return p;
    }


    public String getModelNumber() {

        Pedometer pedometer = getCurrentPedometer();
        return pedometer.getDeviceModel();
    }

    public boolean doesUserHaveLinkedDevice() {
        return isLinkedPedometer(getCurrentPedometer());
    }

    /**
     * A record counts as linked only if it has a non-blank serial other than the placeholder, so
     * the default record from getCurrentPedometer never counts.
     */
    public boolean isLinkedPedometer(Pedometer p) {
        return p != null && StringUtils.isNotBlank(p.getSerialNumberString()) && !"UNLINKED-UUID".equals(p.getSerialNumberString());
    }

    /**
     * Replaces the whole device table: every stored record is deleted before the given ones are
     * saved, so an empty list leaves no devices and the next getCurrentPedometer call creates a
     * placeholder.
     */
    public void saveDevicesFromServer(List<Pedometer> pedometers){
        QueryManager queryManager = QueryManager.getInstance();
        queryManager.deleleAllDataWithType(Pedometer.class);
        Iterator<Pedometer> iter=pedometers.iterator();
        while (iter.hasNext()) {
                helper.save(iter.next());
        }
    }

    /**
     * Returns the records whose isCurrent column equals the argument; on a query error it logs and
     * returns an empty list, so callers never get null.
     */
    public List<Pedometer> getMyDevices(boolean isCurrentDevice){

        List<Pedometer> mydevices = null;
        try {
            Dao pedometerDao = helper.getDao(Pedometer.class);

            QueryBuilder<Pedometer, Integer> pedometerQueryBuilder = pedometerDao.queryBuilder();

            Where<Pedometer,Integer> pedometerQueryWhere = pedometerQueryBuilder.where();
            pedometerQueryWhere.eq("isCurrent",isCurrentDevice);

            mydevices = pedometerQueryBuilder.query();
        } catch (SQLException e) {
            Log.e(this.getClass().getName(), "Query database error!", e);
            e.printStackTrace();
        }

        if(mydevices == null){
            mydevices = new ArrayList<Pedometer>();
        }

        return mydevices;
    }

    /**
     * Like getMyDevices, but also drops records without a serverId and any record with the
     * placeholder serial.
     */
    public List<Pedometer> getDisplayDevices(boolean isCurrentDevice){

        List<Pedometer> mydevices = null;
        try {
            Dao pedometerDao = helper.getDao(Pedometer.class);

            QueryBuilder<Pedometer, Integer> pedometerQueryBuilder = pedometerDao.queryBuilder();

            Where<Pedometer,Integer> pedometerQueryWhere = pedometerQueryBuilder.where();
            pedometerQueryWhere.eq("isCurrent", isCurrentDevice).and().isNotNull("serverId").and().ne("serialNumberString", "UNLINKED-UUID");

            mydevices = pedometerQueryBuilder.query();
        } catch (SQLException e) {
            Log.e(this.getClass().getName(), "Query database error!", e);
            e.printStackTrace();
        }

        if(mydevices == null){
            mydevices = new ArrayList<Pedometer>();
        }

        return mydevices;
    }

    public void setPedometerSwitched(boolean flag){
        pedometerSwitched = flag;
    }

    public boolean isPedometerSwitched(){
        return pedometerSwitched;
    }

    public boolean isPedometerChanged(){
        return pedometerChanged;
    }

    public void setPedometerChanged(boolean flag){
        pedometerChanged = flag;
    }

    /**
     * True when any stored record has deviceType 2; a query error gives false.
     */
    public boolean hasPebble(){
        try {
            Dao pedometerDao = helper.getDao(Pedometer.class);
            QueryBuilder<Pedometer, Integer> pedometerQueryBuilder= pedometerDao.queryBuilder();
            Where<Pedometer,Integer> pedometerWhere = pedometerQueryBuilder.where();
            pedometerWhere.eq("deviceType", 2);
            List<Pedometer> pedometerList=pedometerQueryBuilder.query();
            if(pedometerList.size()>0) return true;
        } catch (SQLException e) {
            Log.e(this.getClass().getName(), "SQL QUERY ERROR", e);
            return false;
        }

        return false;
    }

    /**
     * Gives the same result as doesUserHaveLinkedDevice, reached through the singleton accessor.
     */
    public boolean isValidPedometer(){
        Pedometer pedometer=PedometerService.getInstance().getCurrentPedometer();
        if(pedometer!=null && PedometerService.getInstance().isLinkedPedometer(pedometer)){
            return true;
        }
        return false;
    }
}
