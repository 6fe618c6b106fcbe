/*
 * Wraps a scanned ShineDevice together with its signal reading and the facts learned about it
 * later: firmware revisions, model number, a numeric device type, an ownership status and a
 * duplicate flag. setModelNumber is the one setter that derives the device type, from the first
 * two characters of the model number. getEvlariaDeviceType folds two of those types together, and
 * hasOwner and isUseable read only the status set through setStatus.
 */
package com.obladex.prometheus.models;

import android.text.TextUtils;

import com.obladex.ble.shine.ShineDevice;
import com.obladex.prometheus.enums.ShineOwnershipStatus;

public class ShineDeviceWrapper {

    public static final String SHINE_MODEL_NUMBER = "shine";
    protected static final String ALPS_MODEL_NUMBER_SUFFIX = "SC";
    protected static final String VENUS_MODEL_NUMBER_SUFFIX = "FL";
    
    private ShineDevice shine;
    private int rssi;
    private String firmwareRevisionString;
    private String intialFirmwareRevisionString;
    private String modelNumber;
    private int deviceType;
    private int status;
    private boolean isDuplicated;
    
    /**
     * Scan path: shine is set here, and the model and firmware fields stay null until set.
     */
    public ShineDeviceWrapper(ShineDevice shine, int rssi){
        this.shine = shine;
        this.rssi = rssi;
        // device type stays undefined until the model number is known
        this.deviceType = -1;
    }

    /**
     * Sets the fields directly, without the prefix check in setModelNumber; shine stays null, so
     * getSerialNumber returns null.
     */
    public ShineDeviceWrapper(String fwVersion, String modelNumber, int deviceType){
        firmwareRevisionString = fwVersion;
        this.modelNumber = modelNumber;
        this.deviceType = deviceType;
    }
    
    /**
     * Takes a snapshot, so later setFirmwareRevisionString calls leave the initial value
     * unchanged.
     */
    public void copyFirmwareRevisionToInitialRevision(){
        this.intialFirmwareRevisionString = this.firmwareRevisionString;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getFirmwareRevisionString() {
        return firmwareRevisionString;
    }

    public String getIntialFirmwareRevisionString() {
        return intialFirmwareRevisionString;
    }

    /**
     * Types 3 and 1 both map to 1; every other value, including -1 and 4, passes through
     * unchanged.
     */
    public int getEvlariaDeviceType(){
        if(deviceType == 3 || 
                deviceType == 1){
            return 1;
        }
        else {
            return deviceType;
        }
    }
    
    public String getModelNumber(){
        return modelNumber;
    }
    
    public int getRssi() {
        return rssi;
    }


    public String getSerialNumber() {
        String sn = null;
        if (shine != null){
            sn = shine.getSerialNumber();
        }

        return sn;
    }
    
    public ShineDevice getShine() {
        return shine;
    }
    
    public int getStatus() {
        return status;
    }


    public boolean hasOwner(){
        if(status == ShineOwnershipStatus.SHINE_STATUS_ALREADY_LINKED_TO_ANOTHER_ACCOUNT){
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isDuplicated() {
        return isDuplicated;
    }
    
    /**
     * False for exactly the three listed statuses and true for every other value; hasOwner is true
     * for only the first of them.
     */
    public boolean isUseable() {
        if(status == ShineOwnershipStatus.SHINE_STATUS_ALREADY_LINKED_TO_ANOTHER_ACCOUNT
                || status == ShineOwnershipStatus.SHINE_STATUS_ALREADY_LINKED_TO_CURRENT_ACCOUNT
                || status == ShineOwnershipStatus.SHINE_STATUS_DEACTIVATED) {
            return false;
        }
        else {
            return true;
        }
    }


    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
    
    public void setDuplicated(boolean isDuplicated) {
        this.isDuplicated = isDuplicated;
    }

    public void setFirmwareRevisionString(String fwVersion) {
        this.firmwareRevisionString = fwVersion;
    }

    public void setIntialFirmwareRevisionString(String intialFWVersion) {
        this.intialFirmwareRevisionString = intialFWVersion;
    }

    /**
     * A model starting with FL gives type 3, and one starting with SC gives type 4; both keep the
     * given string. Anything else, including null or a one-character value, is replaced by
     * SHINE_MODEL_NUMBER with type 1. Example: FL.2.0 gives 3, SC10 gives 4, and AB gives shine
     * and 1.
     */
    public void setModelNumber(String modelNumber) {
        if(isVenus(modelNumber)) {
            this.modelNumber = modelNumber;
            this.deviceType = 3;
        }
        
        else if(isAlps(modelNumber)) {
            this.modelNumber = modelNumber;
            this.deviceType = 4;
        }
        
        else {
            this.modelNumber = SHINE_MODEL_NUMBER;
            this.deviceType = 1;
        }
    }
    
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setShine(ShineDevice shine) {
        this.shine = shine;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * TextUtils.isEmpty handles null and empty, and the length check keeps substring(0, 2) from
     * throwing on a single character. The match is on the first two characters only.
     */
    public static boolean isAlps(String modelNumber) {
        if (TextUtils.isEmpty(modelNumber) 
                || modelNumber.length() < 2) {
            return false;
        }
        return ALPS_MODEL_NUMBER_SUFFIX.equals(modelNumber.substring(0, 2));
    }
    
    public static boolean isVenus(String modelNumber) {
        if (TextUtils.isEmpty(modelNumber) 
                || modelNumber.length() < 2) {
            return false;
        }
        return VENUS_MODEL_NUMBER_SUFFIX.equals(modelNumber.substring(0, 2));
    }
}
