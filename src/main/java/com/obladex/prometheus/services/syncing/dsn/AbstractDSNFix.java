package com.obladex.prometheus.services.syncing.dsn;

/**
 * Default fix. Serial-number reset stays off, and both firmware hooks do nothing, so callers can
 * use it without a null check.
 */
public class AbstractDSNFix
{
    public boolean enabledResetSN() {
        return false;
    }

    /**
     * Will download and store the special firmware with special DSN.
     * This will only works for {@link ResetSerialNumberDSNFix}
     */
    public void downloadSpecialFirmware() {
        // Default method do nothing;
    }

    public void removeSpecialFirmware() {
        // Default method do nothing;
    }
}
