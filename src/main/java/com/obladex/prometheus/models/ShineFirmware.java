/*
 * Mutable holder for one firmware release's version, change log, model number, download URL,
 * checksum and reset-serial-number support flag. reset returns every field to null or false, and
 * the constructor calls it, so a new instance starts in that same state.
 */
package com.obladex.prometheus.models;

public class ShineFirmware {
    private String versionNumber;
    private String changeLog;
    private String modelNumber;
    private String downloadUrl;
    private String checksum;
    /**
     * The only non-String field, so reset sets it to false rather than null.
     */
    private boolean isSupportResetSN;
    
    public ShineFirmware() {
        reset();
    }
    
    public String getChangeLog() {
        return changeLog;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
    
    public String getModelNumber() {
        return modelNumber;
    }
    
    public String getVersionNumber() {
        return versionNumber;
    }
    
    public boolean isSupportResetSN() {
        return isSupportResetSN;
    }

    /**
     * Lets one instance be reused: after reset it reads exactly like a freshly constructed one.
     */
    public void reset() {
        this.versionNumber = null;
        this.checksum = null;
        this.downloadUrl = null;
        this.isSupportResetSN = false;
        this.changeLog = null;
        this.modelNumber = null;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
    
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setSupportResetSN(boolean isSupportResetSN) {
        this.isSupportResetSN = isSupportResetSN;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }
}
