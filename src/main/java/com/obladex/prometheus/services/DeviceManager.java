/*
 * A lazily created singleton that stores the current device type and a sync flag, and tailors
 * user-facing text and string resource ids to that type. Static helpers map a pedometer to a type
 * constant or name string: device type 1 becomes Flash or Shine depending on isVenus of the model,
 * 2 becomes Pebble, and anything else is unknown. The text methods substitute words in "Shine"
 * wording, and the tutorial and tap-setting methods pick resource ids, both keyed on the stored
 * type. initialDeviceType or setCurrentDevice must run first, otherwise the type stays UN_KNOWN
 * and every keyed method takes its default branch.
 */
package com.obladex.prometheus.services;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.EvlariaDeviceOptions;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.ShineDeviceWrapper;

public class DeviceManager {
	
	/**
	 * Names returned by getCurrentDeviceTypeString.
	 */
	public static final String SHINE = "Shine";
	public static final String FLASH = "Flash";
	public static final String PEBBLE = "Pebble";
	public static final String UNKNOWN = "Unknown";
	
	/**
	 * Literal substrings searched for and substituted by the content methods; String.replace swaps
	 * every occurrence, case-sensitive.
	 */
	public static class ChangedContent{
		public static final String SETTINGS_DOUBLE_TAP = "settings_double_tap";
		public static final String DEVICE ="Device";
		public static final String DEVICES ="devices";
		public static final String SHINE_AND_FLASH= "Shine/Flash";
		public static final String  SHINES= "Shines";
		public static final String  FLASH= "Flash";
		public static final String  FLASHES= "Flashes";
		public static final String  SHINE= "Shine";
		public static final String  PEBBLE= "Pebble";
	}
	
	/**
	 * Created on first getDefault call and kept for the process lifetime.
	 */
	private static DeviceManager sDefaultInstance;
	
	/**
	 * Starts as UN_KNOWN; only setCurrentDevice changes it, directly or through initialDeviceType.
	 */
	private int currentDeviceType = EvlariaDeviceOptions.UN_KNOWN;
	
	/**
	 * Only stored and read here, with no effect on any other method of this class.
	 */
	private boolean needToSync;
	
	private DeviceManager(){
		
	}
	
	/**
	 * Depends only on the pedometer passed in and leaves the stored current type unchanged.
	 */
	public static int getCurrentDeviceType(Pedometer pedometer){
	    int deviceType = pedometer.getDeviceType();
		if(deviceType == 1){
		    String deviceModel = pedometer.getDeviceModel();
		    
			if(ShineDeviceWrapper.isVenus(deviceModel)){
				return EvlariaDeviceOptions.EVLARIA_FLASH;
			}
			return EvlariaDeviceOptions.EVLARIA_SHINE; 
		}else if(deviceType == 2){
			return EvlariaDeviceOptions.PEBBLE;
		}
		return EvlariaDeviceOptions.UN_KNOWN;
	}
	
	public static String getCurrentDeviceTypeString(Pedometer pedometer){
	    int deviceType = pedometer.getDeviceType();
		if(deviceType == 1)
		{
		    String deviceModel = pedometer.getDeviceModel();
		    
			if(ShineDeviceWrapper.isVenus(deviceModel)){
				return FLASH;
			}
			return SHINE; 
		}
		else if(deviceType == 2)
		{
			return PEBBLE;
		}

		return UNKNOWN;
	}
	
	public static DeviceManager getDefault() {
		// Locking on the class makes concurrent first calls share a single instance.
		synchronized (DeviceManager.class) {
			if (sDefaultInstance == null) {
				sDefaultInstance = new DeviceManager();
			}

			return sDefaultInstance;
		}
	}
	
	/**
	 * Shine leaves the text as is, Flash swaps "Shine" for "Flash", and Pebble or unknown swaps it
	 * for "Device". Example: "Sync your Shine" becomes "Sync your Device" for a Pebble.
	 */
	public String getContentAccordingToDevice(String content){
		String modifiedContent = null;
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			modifiedContent = content;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			modifiedContent = content.replace(ChangedContent.SHINE, ChangedContent.FLASH);
			break;
		default:
			modifiedContent = content.replace(ChangedContent.SHINE, ChangedContent.DEVICE);
			break;
		}
		return modifiedContent;
	}
	
	/**
	 * For types other than Shine and Flash the word is removed and the ends are trimmed, e.g.
	 * "Shine settings" becomes "settings".
	 */
	public String getContentAccordingToDeviceWithBlank(String content){
		String modifiedContent = null;
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			modifiedContent = content;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			modifiedContent = content.replace(ChangedContent.SHINE, ChangedContent.FLASH);
			break;
		default:
			modifiedContent = content.replace(ChangedContent.SHINE, "").trim();
			break;
		}
		return modifiedContent;
	}
	
	/**
	 * As getContentAccordingToDevice, but the caller's string replaces "Shine" for types other
	 * than Shine and Flash.
	 */
	public String getContentAccordingToDeviceWithDefault(String content, String defaultSring){
		String modifiedContent = null;
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			modifiedContent = content;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			modifiedContent = content.replace(ChangedContent.SHINE, ChangedContent.FLASH);
			break;
		default:
			modifiedContent = content.replace(ChangedContent.SHINE, defaultSring);
			break;
		}
		return modifiedContent;
	}
	
	/**
	 * Plural form: "Shines" becomes "Flashes" or "devices"; standalone "Shine" is left untouched.
	 */
	public String getContentAccordingToDevices(String content){
		String modifiedContent = null;
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			modifiedContent = content;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			modifiedContent = content.replace(ChangedContent.SHINES, ChangedContent.FLASHES);
			break;
		default:
			modifiedContent = content.replace(ChangedContent.SHINES, ChangedContent.DEVICES);
			break;
		}
		return modifiedContent;
	}
	
	/**
	 * Uses the given type instead of the stored one, and for types other than Shine and Flash
	 * substitutes the lowercase plural "devices".
	 */
	public String getContentAccordingToSpetificDeviceType(String content, int deviceType){
		String modifiedContent = null;
		switch (deviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			modifiedContent = content;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			modifiedContent = content.replace(ChangedContent.SHINE, ChangedContent.FLASH);
			break;
		default:
			modifiedContent = content.replace(ChangedContent.SHINE, ChangedContent.DEVICES);
			break;
		}
		return modifiedContent;
	}
	
	/**
	 * Flash gets its own resource; Shine, Pebble and unknown share the Shine one. The -1 start
	 * value is never returned because the default branch covers all other types.
	 */
	public int getContentSettingsDoubleTap(){
		int modifiedContent = -1;
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			modifiedContent = R.string.flash_double_tap_shine;
			break;
		default:
			modifiedContent = R.string.double_tap_shine;
			break;
		}
		return modifiedContent;
	}
	
	public int getContentSettingsTripleTap(){
		int modifiedContent = -1;
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			modifiedContent = R.string.flash_triple_tap_shine;
			break;
		default:
			modifiedContent = R.string.triple_tap_shine;
			break;
		}
		return modifiedContent;
	}
	
	public int getContentSettingsTripleTapForActivity(){
		int modifiedContent = -1;
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			modifiedContent = R.string.flash_triple_tap_shine_to_start_an_activity;
			break;
		default:
			modifiedContent = R.string.triple_tap_shine_to_start_an_activity;
			break;
		}
		return modifiedContent;
	}
	
	/**
	 * Always three slots; only Flash fills the third, so other types leave 0 there, which callers
	 * can use to tell two screens from three.
	 */
	public int[] getTutorialScreenTitleIds(){
		int[] array = new int[3];
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			array[0] = R.string.tutorial_progress_and_clock;
			array[1] = R.string.tutorial_activity_tagging;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			array[0] = R.string.tutorial_progress_and_clock;
			array[1] = R.string.tutorial_tag_in_activity;
			array[2] = R.string.tutorial_tag_out_activity;
			break;
		default:
			array[0] = R.string.tutorial_progress_and_clock;
			array[1] = R.string.tutorial_activity_tagging;
			break;
		}
		
		return array;
	}
	
	/**
	 * Same layout as the no-argument version, but for the given type, and the Flash titles use
	 * different resources.
	 */
	public int[] getTutorialScreenTitleIds(int deviceType){
		int[] array = new int[3];
		switch (deviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			array[0] = R.string.tutorial_progress_and_clock;
			array[1] = R.string.tutorial_activity_tagging;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			array[0] = R.string.tutorial_progress_and_clock;
			array[1] = R.string.tag_an_activity;
			array[2] = R.string.finish_tagged_activity;
			break;
		default:
			array[0] = R.string.tutorial_progress_and_clock;
			array[1] = R.string.tutorial_activity_tagging;
			break;
		}
		return array;
	}
	
	/**
	 * Caption ids follow the same three-slot layout as the titles, with the third slot filled only
	 * for Flash.
	 */
	public int[] getTutorialScreenCaptionIds(){
		int[] array = new int[3];
		switch (currentDeviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			array[0] = R.string.tutorial_shine_progress_caption;
			array[1] = R.string.tutorial_shine_tagging_caption;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			array[0] = R.string.tutorial_flash_progress_caption;
			array[1] = R.string.tutorial_flash_tagging_caption;
			array[2] = R.string.tutorial_flash_tag_out_caption;
			break;
		default:
			array[0] = R.string.tutorial_shine_progress_caption;
			array[1] = R.string.tutorial_shine_tagging_caption;
			break;
		}
		return array;
	}
	
	public int[] getTutorialScreenCaptionIdsByDeviceType(int deviceType){
		int[] array = new int[3];
		switch (deviceType) {
		case EvlariaDeviceOptions.EVLARIA_SHINE:
			array[0] = R.string.tutorial_shine_progress_caption;
			array[1] = R.string.tutorial_shine_tagging_caption;
			break;
		case EvlariaDeviceOptions.EVLARIA_FLASH:
			array[0] = R.string.tutorial_flash_progress_caption;
			array[1] = R.string.tutorial_flash_tagging_caption;
			array[2] = R.string.tutorial_flash_tag_out_caption;
			break;
		default:
			array[0] = R.string.tutorial_shine_progress_caption;
			array[1] = R.string.tutorial_shine_tagging_caption;
			break;
		}
		return array;
	}

	public int getCurrentDevice() {
		return currentDeviceType;
	}
	
	public boolean getNeedToSync(){
		return needToSync;
	}
	
	/**
	 * Picks only between Flash and Shine, so an unrecognised model ends up as Shine, never
	 * UN_KNOWN. The type is stored on the singleton returned by getDefault.
	 */
	public void initialDeviceType(String deviceModel){
		if(ShineDeviceWrapper.isVenus(deviceModel)){
			getDefault().setCurrentDevice(EvlariaDeviceOptions.EVLARIA_FLASH);
		}else{
			getDefault().setCurrentDevice(EvlariaDeviceOptions.EVLARIA_SHINE);
		} 
	}
	
	public void initialDeviceType(){
		Pedometer pedometer =  PedometerService.getInstance().getCurrentPedometer();
		String deviceModel = pedometer.getDeviceModel();
		// An invalid pedometer resets the type to UN_KNOWN whatever its model.
		if(pedometer.isValidDevice()){
			if(ShineDeviceWrapper.isVenus(deviceModel)){
				getDefault().setCurrentDevice(EvlariaDeviceOptions.EVLARIA_FLASH);
			}else{
				getDefault().setCurrentDevice(EvlariaDeviceOptions.EVLARIA_SHINE);
			} 
		}else{
			getDefault().setCurrentDevice(EvlariaDeviceOptions.UN_KNOWN);
		}
		
	}
	/**
	 * Checks the given pedometer, not the stored current type.
	 */
	public boolean isFlashDevice(Pedometer pedometer){
		if(getCurrentDeviceType(pedometer) == EvlariaDeviceOptions.EVLARIA_FLASH){
			return true;
		}else{
			return false;
		}
	}
	
	public void setCurrentDevice(int deviceType) {
	    
		currentDeviceType = deviceType;
	}
	
	public void setNeedToSync(boolean needToSync){
		this.needToSync = needToSync;
	}
}
