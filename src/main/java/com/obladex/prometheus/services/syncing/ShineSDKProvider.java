/*
 * Implements the provider operations by forwarding each call either to a ShineAdapter, for
 * scanning, or to a connected ShineProfile, for everything else. connectProfile stores the profile
 * that all the other device operations share, and close releases and clears it. Those operations
 * therefore reach the device only between a connectProfile that returns true and the next close.
 * When the needed object or callback is absent, each method logs a warning under TAG and does
 * nothing, or returns false or null, instead of throwing.
 */
package com.obladex.prometheus.services.syncing;

import android.content.Context;
import android.util.Log;

import com.obladex.ble.shine.ShineAdapter;
import com.obladex.ble.shine.ShineConfiguration;
import com.obladex.ble.shine.ShineConnectionParameters;
import com.obladex.ble.shine.ShineDevice;
import com.obladex.ble.shine.ShineEventAnimationMapping;
import com.obladex.ble.shine.ShineProfile;

public class ShineSDKProvider extends AbstractShineProvider{

    public static final String TAG = "ShineSDKProvider";
    /**
     * The same instance is passed to both startScanning and stopScanning on the adapter.
     */
    protected ShineAdapter.ShineScanCallback mShineScanCallback;
    /**
     * Handed to the device as the profile callback; connectProfile refuses to run without it.
     */
    protected ShineProfile.ShineCallback mShineCallback;
    /**
     * Set only by connectProfile and cleared by close; while null, every profile operation just
     * logs.
     */
    protected ShineProfile mShineProfile;
    /**
     * Obtained once in the constructor from the context; only the two scanning methods use it.
     */
    protected ShineAdapter mShineAdapter;


    /**
     * Either callback may be null, but then startScanning or connectProfile will log and do
     * nothing.
     */
    public ShineSDKProvider(ShineAdapter.ShineScanCallback scanCallback,ShineProfile.ShineCallback shineCallback, Context context) {
        this.mShineScanCallback = scanCallback;
        this.mShineCallback = shineCallback;
        this.mShineAdapter = ShineAdapter.getDefaultAdapter(context);
    }

    /**
     * Returns true only if there was a profile to close; the field is then nulled, so later
     * profile calls log warnings until connectProfile succeeds again.
     */
    @Override
    public boolean close() {
        if(mShineProfile!=null){
            mShineProfile.close();
            mShineProfile = null;
            return true;
        }else{
            return false;
        }
    }

    /**
     * Overwrites mShineProfile with whatever the device returns, so a failed connect leaves the
     * field null and returns false.
     */
    @Override
    public boolean connectProfile(ShineDevice shineDevice, Context context) {
        if (mShineCallback == null || shineDevice == null) {
            Log.w(TAG, "can't connect profile, device = null || mShineCallback = null");
            return false;
        } else {
            mShineProfile = shineDevice.connectProfile(context, false, mShineCallback);
            if(mShineProfile==null){
                Log.w(TAG, "ShineProfile = null, can't connect");
                return false;
            }
            return true;
        }
    }

    /**
     * Unlike close, keeps the profile reference, so later calls are still forwarded to it.
     */
    @Override
    public void disconnect() {
        if(mShineProfile!=null){
            mShineProfile.disconnect();
        }else{
            Log.w(TAG,"ShineProfile = null, can't disconnect");
        }
    }

    @Override
    public ShineDevice getDevice() {
        if(mShineProfile!=null){
            return mShineProfile.getDevice();
        }else{
            Log.w(TAG, "ShineProfile = null, can't get device");
            return null;
        }
    }

    /**
     * A null result with a logged warning means no profile was connected.
     */
    @Override
    public String getFirmwareVersion() {
        if(mShineProfile!=null){
            return mShineProfile.getFirmwareVersion();
        }else{
            Log.w(TAG, "ShineProfile = null, can't get firmware version");
            return null;
        }
    }

    /**
     * Logs and falls through to return null when there is no profile.
     */
    @Override
    public String getModelNumber() {
        if(mShineProfile!=null){
            return mShineProfile.getModelNumber();
        }else{
            Log.w(TAG, "ShineProfile = null, can't get model number");
        }
        return null;
    }

    /**
     * SyncFlowController calls this in the PLAYING_ANIMATION phase, right after the profile
     * connects.
     */
    @Override
    public void playAnimation() {
        if(mShineProfile!=null){
            mShineProfile.playAnimation();
        }else{
            Log.w(TAG, "ShineProfile = null, can't play animation");
        }
    }

    @Override
    public void mapEventAnimation(ShineEventAnimationMapping[] shineEventAnimationMappings) {
        if(mShineProfile!=null){
            mShineProfile.mapEventAnimations(shineEventAnimationMappings);
        }else{
            Log.w(TAG, "ShineProfile = null, can't map event user animation");
        }
    }

    @Override
    public void readRssi() {
        if(mShineProfile!=null){
            mShineProfile.readRssi();
        }else{
            Log.w(TAG, "ShineProfile = null, can't read rssi");
        }
    }

    @Override
    public void startActivating() {
        if(mShineProfile!=null){
            mShineProfile.startActivating();
        }else{
            Log.w(TAG, "ShineProfile = null, can't start activating");
        }
    }

    /**
     * i and j are passed unchanged to the profile's startButtonAnimation.
     */
    @Override
    public void startButtonAnimation(short i, short j) {
        if(mShineProfile!=null){
            mShineProfile.startButtonAnimation(i, j);
        }else{
            Log.w(TAG, "ShineProfile = null, can't start button animation");
        }
    }

    @Override
    public void startChangeSerialNumber(String serialNumber) {
        if(mShineProfile!=null){
            mShineProfile.startChangingSerialNumber(serialNumber);
        }else{
            Log.w(TAG, "ShineProfile = null, can't reset serial number");
        }

    }

    @Override
    public void startGettingActivationState() {
        if(mShineProfile!=null){
            mShineProfile.startGettingActivationState();
        }else{
            Log.w(TAG, "ShineProfile = null, can't start getting activation state");
        }

    }

    /**
     * SyncFlowController uses this for both GETTING_CONFIG and GETTING_CONFIG_AFTER_SETTING.
     */
    @Override
    public void startGettingDeviceConfiguration() {
        if(mShineProfile!=null){
            mShineProfile.startGettingDeviceConfiguration();
        }else{
            Log.w(TAG, "ShineProfile = null, can't get device config");
        }

    }

    /**
     * The image bytes are handed over as given, with no length or content checks here.
     */
    @Override
    public void startOTAing(byte[] otaImage) {
        if (mShineProfile == null) {
            Log.w(TAG, "can't start OTAing, mShineProfile = null");
        } else {
            mShineProfile.startOTA(otaImage);
        }
    }

    /**
     * Works with no connected profile, since it needs only the adapter and the scan callback.
     */
    @Override
    public void startScanning() {
        if (mShineScanCallback == null || mShineAdapter == null) {
            Log.w(TAG, "can't start scanning, mShineAdapter = null || mShineScanCallback = null");
        } else {
            mShineAdapter.startScanning(mShineScanCallback);
        }
    }

    /**
     * Called by SyncFlowController in SETTING_CONNECTION_PARAMS with that phase's single
     * parameter.
     */
    @Override
    public void startSettingConnectionParams(ShineConnectionParameters connectionParams) {
        if(mShineProfile!=null){
            mShineProfile.startSettingConnectionParameters(connectionParams);
        }else{
            Log.w(TAG, "ShineProfile = null, can't start setting connection params");
        }

    }

    @Override
    public void startSettingDeviceConfig(ShineConfiguration shineConfiguration) {
        if(mShineProfile!=null){
            mShineProfile.startSettingDeviceConfiguration(shineConfiguration);
        }else{
            Log.w(TAG, "ShineProfile = null, can't set device config");
        }

    }

    @Override
    public void startStreamingUserInputEvents() {
        if(mShineProfile!=null){
            mShineProfile.startStreamingUserInputEvents();
        }else{
            Log.w(TAG, "ShineProfile = null, can't start streaming user input events");
        }

    }

    /**
     * SyncFlowController calls this for the GETTING_ACTIVITY_DATA phase.
     */
    @Override
    public void startSyncing() {
        if(mShineProfile!=null){
            mShineProfile.startSync();
        }else{
            Log.w(TAG, "ShineProfile = null, can't start sync");
        }
    }

    @Override
    public void stopActivating() {
        if(mShineProfile!=null){
            mShineProfile.stopActivating();
        }else{
            Log.w(TAG, "ShineProfile = null, can't stop activating");
        }

    }

    @Override
    public void stopChangeSerialNumber() {
        if(mShineProfile!=null){
            mShineProfile.stopChangingSerialNumber();
        }else{
            Log.w(TAG, "ShineProfile = null, can't stop reseting serial number");
        }
    }

    @Override
    public void stopGettingActivationState() {
        if(mShineProfile!=null){
            mShineProfile.stopGettingActivationState();
        }else{
            Log.w(TAG, "ShineProfile = null, can't stop getting activation state");
        }

    }

    @Override
    public void stopOTA() {
        if(mShineProfile==null){
            Log.w(TAG, "can't stop OTA, mShineProfile = null");
        }else{
            mShineProfile.stopOTA();
        }

    }

    /**
     * Stops scanning with the same callback instance that startScanning used.
     */
    @Override
    public void stopScanning() {
        if(mShineAdapter!=null){
            mShineAdapter.stopScanning(mShineScanCallback);
        }else{
            Log.w(TAG, "can't stop scanning, mShineAdapter = null");
        }
    }

    @Override
    public void stopSettingConnectionParams() {
        if(mShineProfile!=null){
            mShineProfile.stopSettingConnectionParameters();
        }else{
            Log.w(TAG, "ShineProfile = null, can't stop setting connection params");
        }

    }

    @Override
    public void stopStreamingUserInputEvents() {
        if(mShineProfile!=null){
            mShineProfile.stopStreamingUserInputEvents();
        }else{
            Log.w(TAG, "ShineProfile = null, can't stop streaming user input events");
        }

    }

    @Override
    public void stopSyncing() {
        if(mShineProfile!=null){
            mShineProfile.stopSync();
        }else{
            Log.w(TAG, "ShineProfile = null, can't stop sync");
        }

    }

    @Override
    public void unmapAllEventAnimation() {
        if(mShineProfile!=null){
            mShineProfile.unmapAllEventAnimation();
        }else{
            Log.w(TAG, "ShineProfile = null, can't unmap all button animation");
        }

    }
}
