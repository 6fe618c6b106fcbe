/*
 * Variant of the DSN fix that reports reset-serial-number as enabled and fetches the special
 * firmware through FirmwareDownloadService. When it is built, it deletes any stored firmware for
 * the saved special version.
 */
package com.obladex.prometheus.services.syncing.dsn;

import com.obladex.prometheus.services.FirmwareDownloadService;

import org.apache.commons.lang3.StringUtils;

public class ResetSerialNumberDSNFix extends AbstractDSNFix
{

    public ResetSerialNumberDSNFix() {
        String specialFirmwareVersion = DSNFixHelper.getSpecialFirmwareVersion();
        if (!StringUtils.isEmpty(specialFirmwareVersion)) {
            FirmwareDownloadService.sharedInstance().deleteFirmware(specialFirmwareVersion);
        }
    }

    @Override
    public boolean enabledResetSN() {
        return true;
    }

    @Override
    public void removeSpecialFirmware() {
    }

    @Override
    public void downloadSpecialFirmware() {
        FirmwareDownloadService.sharedInstance().downloadSpecialFirmware();
    }
}
