/*
 * Defines the full set of operations a Shine device provider can offer, such as scanning, syncing,
 * OTA, configuration, animations, activation and serial changes. Every method has an empty default
 * body, so a subclass overrides only what it supports, and any other call does nothing.
 */
package com.obladex.prometheus.services.syncing;

import android.content.Context;

import com.obladex.ble.shine.ShineConfiguration;
import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.shine.ShineDevice;
import com.obladex.ble.shine.ShineEventAnimationMapping;

public abstract class AbstractShineProvider {
	 public void startScanning(){};
	 public void stopScanning(){};
	 public void startSyncing(){};
	 public void stopSyncing(){};
	 public void startGettingDeviceConfiguration(){};
	 public void readRssi(){};
	 public void startSettingDeviceConfig(ShineConfiguration config){};
	 public void startOTAing(byte[] data){};
	 public void stopOTA(){}
	 public void playAnimation(){};
	 public void startActivating(){};
	 public void stopActivating(){};
	 public void startButtonAnimation(short animationOnGreen, short animationOnRed){};
	 public void mapEventAnimation(ShineEventAnimationMapping[] mappings){};
	 public void unmapAllEventAnimation(){};
	 public void startStreamingUserInputEvents(){};
	 public void stopStreamingUserInputEvents(){};
	 /**
	  * The default getters return null, so callers of a provider that does not override them must
	  * handle null.
	  */
	 public String getFirmwareVersion(){return null;};
	 public String getModelNumber(){return null;};
	 public void disconnect(){};
	 public void startSettingConnectionParams(ShineConnectionParameters params){};
	 public void stopSettingConnectionParams(){};
	 public void startChangeSerialNumber(String serialNumber){};
	 public void stopChangeSerialNumber(){};
	 public ShineDevice getDevice(){ return null;};
	 public void startGettingActivationState(){};
	 public void stopGettingActivationState(){};
	 /**
	  * Unlike the other defaults, connectProfile reports success (true) while close reports false.
	  */
	 public boolean connectProfile(ShineDevice device, Context activity){ return true;};
	 public boolean close(){return false;};
}
