package com.obladex.prometheus.utils;

import com.obladex.prometheus.enums.ShineSettingStatus;

public class ActivityTaggingStateHandler {
	/**
	 * Data-2-UI Model to define the state information of the activity tagging UI elements
	 */
	static public class DB2UI {
		public boolean isEnabledAutoSleep = true;
		public boolean isLinkedToShine = true;
		public int		bookmarkValue = 0;
		public int		lastActivityTagValue = 0;
		
		public boolean isEnabledSleepToggleUI = true;					//enable editor in the sleep row
		public boolean isEnabledActivityTaggingToggleUI = true;			//enable editor in the activity tagging toggle row
		public boolean isEnabledActivityTaggingPickerUI = true;			//enable editor in the activity tagging picker row
		public boolean isCheckedSleepToggleUI = false;					//on/off state of the sleep row 
		public boolean isCheckedActivityTaggingToggleUI = false;		//on/off state of the activity tagging toggle row
		public int activityTagValue = 0;
		public int activityTagPickerIndex = 0;
		
		public DB2UI() {}
		
		public DB2UI(DB2UI anotherDB2UI) {
			isEnabledAutoSleep = anotherDB2UI.isEnabledAutoSleep;
			isLinkedToShine = anotherDB2UI.isLinkedToShine;
			bookmarkValue = anotherDB2UI.bookmarkValue;
			lastActivityTagValue = anotherDB2UI.lastActivityTagValue;
			
			isEnabledSleepToggleUI = anotherDB2UI.isEnabledSleepToggleUI;
			isEnabledActivityTaggingToggleUI = anotherDB2UI.isEnabledActivityTaggingToggleUI;
			isEnabledActivityTaggingPickerUI = anotherDB2UI.isEnabledActivityTaggingPickerUI;
			
			isCheckedSleepToggleUI = anotherDB2UI.isCheckedSleepToggleUI;
			isCheckedActivityTaggingToggleUI = anotherDB2UI.isCheckedActivityTaggingToggleUI;
			activityTagValue = anotherDB2UI.activityTagValue;
			activityTagPickerIndex = anotherDB2UI.activityTagPickerIndex;
		}
		
		public int getSleepMode() {
			return isCheckedSleepToggleUI ? 1 : 0;
		}
		
		public boolean isBookmarkOn() {
			return ShineSettingStatus.isBookmarkOn(bookmarkValue);
		}
		
		// Maps an activity tag value to its picker index; -1 when the tag has no picker entry.
		// With auto sleep enabled every positive index moves down by one.
		private static int getActivityTagIndex(int activityTagValue, boolean isEnabledAutoSleep) {
			int index = -1;
			switch(activityTagValue) {
				case 0:
				case 1:
				case 4:
					break;
				case 2:
					index = 1;
					break;
				case 3:
					index = 2;
					break;
				case 5:
					index = 3;
					break;
				case 6:
					index = 4;
					break;
				case 100:
					index = 0;
					break;
				default:
					index = 5;
					break;
			}
			
			if (isEnabledAutoSleep && index > 0) {
				--index;
			}
			
			return index;
		}
		
		static public DB2UI getUIStatesFromInfo(DB2UI anotherDB2UI) {
			DB2UI db2ui = new DB2UI(anotherDB2UI);
			
			if (!anotherDB2UI.isLinkedToShine) {
				db2ui.isEnabledSleepToggleUI = false;
				db2ui.isEnabledActivityTaggingPickerUI = false;
				db2ui.isEnabledActivityTaggingToggleUI = false;
				return db2ui;
			}
			
			db2ui.isEnabledSleepToggleUI = true;
			db2ui.isEnabledActivityTaggingToggleUI = true;

			boolean isActivityTaggingOn = db2ui.isBookmarkOn();
			boolean isActivityTaggingNone = (anotherDB2UI.activityTagValue == 100);
			
			db2ui.isCheckedActivityTaggingToggleUI = isActivityTaggingOn;
			db2ui.isCheckedSleepToggleUI = anotherDB2UI.isEnabledAutoSleep;
			db2ui.isEnabledActivityTaggingPickerUI = isActivityTaggingOn;
			
			if (anotherDB2UI.isEnabledAutoSleep && anotherDB2UI.isEnabledSleepToggleUI && isActivityTaggingNone) {
				db2ui.activityTagValue = 2;
			} else {
				db2ui.activityTagValue = anotherDB2UI.activityTagValue;
			}
			
			db2ui.activityTagPickerIndex = getActivityTagIndex(db2ui.activityTagValue, db2ui.isEnabledAutoSleep);
			return db2ui;
		}
		
		public void setSleepMode(int mode) {
			isCheckedSleepToggleUI = mode == 1;
			isEnabledAutoSleep = mode == 1;
		}
		
		public void turnOnBookmark(boolean isTurnOn) {
			if (isTurnOn && !isBookmarkOn()) {
				++bookmarkValue;
			} else if (!isTurnOn && isBookmarkOn()) {
				--bookmarkValue;
			}
		}
	}
	
	/**
	 * UI-2-Data Model
	 * [NOT Complete]
	 * refer to {@link ShineSettingStatus} for detail
	 */
	static public class UI2DB {
		
		public UI2DB() {
			
		}
		
		
	}
}
