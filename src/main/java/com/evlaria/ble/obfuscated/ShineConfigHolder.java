package com.evlaria.ble.obfuscated;

import com.obladex.ble.shine.ShineConfiguration;

/**
 * A device configuration with the configuration version it was read under.
 */
public class ShineConfigHolder {
   public ShineConfiguration configuration;
   public short majorVersion;
   public short minorVersion;
   public int buildNumber;
}
