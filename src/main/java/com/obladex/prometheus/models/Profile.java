/*
 * Holds the signed-in user's body data, unit preferences and social fields as a row of the ORMLite
 * "profile" table and as Gson JSON. Height is kept in inches and weight in pounds; the metre and
 * kilogram accessors convert through UnitConverter. displayHeight and displayWeight choose US or
 * metric output from the displayedUnits map. The unit setters create that map when it is missing,
 * and the unit getters write a 0 entry back when a key is absent. buildServerRequestModel and
 * deriveSocialProfile each copy a different subset of fields, while updateProfileValuesFromProfile
 * copies nearly all of them.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;
import com.obladex.prometheus.constants.Constants;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusConfig;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;

@DatabaseTable(tableName = "profile")
public class Profile extends Requestable implements IServerRequestModel {

	private static final long serialVersionUID = -7598876712135013675L;

	@Expose
	@SerializedName("dateOfBirth")
	@DatabaseField
	private long dateOfBirth;
	/**
	 * Boxed so that null means the birthday has not yet been stored in UTC;
	 * isBirthdayCorrectedToUTC tests exactly that, and getAge uses this value instead of
	 * dateOfBirth when it is present.
	 */
	@Expose
	@SerializedName("dateOfBirthUTC")
	@DatabaseField
	private Long dateOfBirthUTC;

	/**
	 * Keys are "distanceUnit", "weightUnit" and "temperatureScale". The whole map is saved as one
	 * Java-serialized column and can be null, so every unit accessor checks for null first.
	 */
	@Expose
	@SerializedName("displayedUnits")
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private LinkedHashMap<String, Integer> displayedUnits;
	

	@Expose
	@SerializedName("gender")
	@DatabaseField
	private int gender;
	@Expose
	@SerializedName("goalLevel")
	@DatabaseField
	private int goalLevel;
	/**
	 * Stored in inches; getHeightInMeter and setHeightInMeter convert between this value and
	 * metres.
	 */
	@Expose
	@SerializedName("height")
	@DatabaseField
	private double height;
	/**
	 * Stored in pounds; getWeightInKilogram and setWeightInKilogram convert to and from kilograms.
	 */
	@Expose
	@SerializedName("weight")
	@DatabaseField
	private double weight;

	@Expose
	@SerializedName("latestVersion")
	@DatabaseField
	private String latestVersion;

	@DatabaseField
	private String authToken;
	@Expose
	@SerializedName("avatar")
	@DatabaseField
	private String avatar;
	@Expose
	@SerializedName("handle")
	@DatabaseField
	private String handle;
	@Expose
	@SerializedName("name")
	@DatabaseField
	private String name;
	@Expose
	@SerializedName("cover")
	@DatabaseField
	private String cover;
	@Expose
	@SerializedName("createdAt")
	@DatabaseField
	private long createdAt;
	@Expose
	@SerializedName("handleLower")
	@DatabaseField
	private String handleLower;
	@Expose
	@SerializedName("isEarlyUser")
	@DatabaseField
	private boolean isEarlyUser;

	/**
	 * Free-form values saved as one serialized column; setDefaultInfo replaces the whole map with
	 * a new one that holds only "hasBeddit".
	 */
	@Expose
	@SerializedName("misc")
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private LinkedHashMap<String, Object> misc;

	@Expose
	@SerializedName("privacy")
	@DatabaseField
	private int privacy;
	
	@Expose
	@SerializedName("promotionCode")
	@DatabaseField
	private String promotionCode;

	@Expose
	@SerializedName("wearingPosition")
	@DatabaseField
	private String wearingPosition;

	/**
	 * Produces the outgoing model from the profile, unit and identity fields. serverId, cover,
	 * handleLower, misc, privacy, promotionCode, wearingPosition and authToken are not copied, and
	 * the displayedUnits map is shared by reference.
	 */
	@Override
	public Object buildServerRequestModel() {
		Profile model = new Profile();
		model.dateOfBirth = dateOfBirth;
		model.displayedUnits = displayedUnits;
		model.dateOfBirthUTC = dateOfBirthUTC;
		model.gender = gender;
		model.goalLevel = goalLevel;
		model.weight = weight;
		model.height = height;
		model.latestVersion = latestVersion;
		model.name = name;
		model.localId = localId;
		model.updatedAt = updatedAt;
		model.isEarlyUser = isEarlyUser;
		model.avatar = avatar;
		model.name = name;
		model.handle = handle;
		return model;
	}

	/**
	 * Starting map for the unit setters when displayedUnits is null: all three keys mapped to 0,
	 * in this insertion order.
	 */
	private LinkedHashMap<String, Integer> defaultDisplayedUnitData(){
		LinkedHashMap<String, Integer> displayedUnits = new LinkedHashMap<String, Integer>();
		displayedUnits.put("distanceUnit", 0);
		displayedUnits.put("weightUnit", 0);
		displayedUnits.put("temperatureScale", 0);
		return displayedUnits;
	}
	
	/**
	 * Copies the public social fields, including serverId, cover and privacy, into a new
	 * SocialProfile; body data and unit settings are left out.
	 */
	public SocialProfile deriveSocialProfile() {
		SocialProfile socialProfile = new SocialProfile();
		socialProfile.setServerId(serverId);
		socialProfile.setLocalId(localId);
		socialProfile.setUpdatedAt(updatedAt);
		socialProfile.setCreatedAt(createdAt);
		socialProfile.setAvatar(avatar);
		socialProfile.setCover(cover);
		socialProfile.setEarlyUser(isEarlyUser);
		socialProfile.setHandle(handle);
		socialProfile.setHandleLower(handleLower);
		socialProfile.setName(name);
		socialProfile.setPrivacy(privacy);
		socialProfile.setPromotionCode(promotionCode);

		return socialProfile;
	}

	/**
	 * Returns an empty string when the distance unit matches neither constant.
	 */
	public String displayHeight() {
		int unitSystemDistance = getDisplayedDistanceUnit();
		String heightString = "";
		if (unitSystemDistance == Constants.UNIT_SYSTEM_US) {
			// Feet come from truncating division. For example, 70.9 inches gives feet 5 and inches
			// (int)70.9 - 60 = 10, shown as 5' 10". Fractions of an inch are dropped, never
			// rounded.
			int feet = (int) (height / 12);
			int inches = (int) height - feet * 12;
			heightString = feet + "' " + inches + "\"";
		} else if (unitSystemDistance == Constants.UNIT_SYSTEM_METRIC) {
			// Metric output shows metres with at most two decimals, rounding ties down, followed
			// by the localised metre unit string.
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setRoundingMode(RoundingMode.HALF_DOWN);
			heightString = df.format(getHeightInMeter()) + " " + PrometheusApplication.getContext().getResources().getString(R.string.m);
		}
		return heightString;
	}

	/**
	 * Formats with at most one decimal and rounds ties down; for example, 150.25 lb shows as 150.2
	 * with a dot separator. An unrecognised weight unit yields an empty string.
	 */
	public String displayWeight() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		df.setRoundingMode(RoundingMode.HALF_DOWN);
		String weightString = "";
		int displayedWeightUnit = getDisplayedWeightUnit();
		if (displayedWeightUnit == Constants.UNIT_SYSTEM_US) {
			weightString = df.format(weight) + " " + PrometheusApplication.getContext().getResources().getString(R.string.lbs);
		} else if (displayedWeightUnit == Constants.UNIT_SYSTEM_METRIC) {
			weightString = df.format(getWeightInKilogram()) + " " + PrometheusApplication.getContext().getResources().getString(R.string.kg);
		}
		return weightString;
	}
	
	public int getAge(){
		/*
		 * Calculate user's age according with GMT (Greenwich Mean Time) timezone's birthday
		 */
		Calendar gmtZero = DateUtil.calendarAtGMT0();
		Calendar userBirthday = DateUtil.calendarAtGMT0();
		int nowYear = gmtZero.get(Calendar.YEAR);
		long birthTime = getDateOfBirth();
		//Prefer the UTC date of birth when present
		Long dateOfBirthUTC = getDateOfBirthUTC();
		if(dateOfBirthUTC != null){
			birthTime = dateOfBirthUTC.longValue();
		}
		// Birth values are held in seconds, hence the factor of 1000 to get milliseconds.
		userBirthday.setTimeInMillis(birthTime * 1000);
		// Only the calendar years are subtracted, so month and day are ignored. A birthday late in
		// year N, read early in year N+30, gives 30 even though the 30th birthday has not yet
		// come.
		return nowYear - userBirthday.get(Calendar.YEAR);
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getCover() {
		return cover;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public long getDateOfBirth() {
		return dateOfBirth;
	}

	public Long getDateOfBirthUTC() {
		return dateOfBirthUTC;
	}

	/**
	 * A null map returns 0 without creating the map. A missing key is written back as 0, so this
	 * getter can change the map.
	 */
	public int getDisplayedDistanceUnit(){
		if (displayedUnits == null) return 0;
		if (displayedUnits.containsKey("distanceUnit")) {
			return displayedUnits.get("distanceUnit").intValue();
		} else {
			//Fail safe handle
			setDisplayedDistanceUnit(0);
			return 0;
		}
	}

	public LinkedHashMap<String, Integer> getDisplayedUnits() {
		return displayedUnits;
	}

	public int getDisplayedWeightUnit(){
		if (displayedUnits == null) return 0;
		if (displayedUnits.containsKey("weightUnit")) {
			return displayedUnits.get("weightUnit").intValue();
		} else {
			//Fail safe handle
			setDisplayedWeightUnit(0);
			return 0;
		}
	}

	public int getGender() {
		return gender;
	}

	public int getGoalLevel() {
		return goalLevel;
	}

	public String getHandle() {
		return handle;
	}

	public String getHandleLower() {
		return handleLower;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * @return height in meters
	 */
	public double getHeightInMeter() {
		return UnitConverter.convertInchToMeter(height);
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public LinkedHashMap<String, Object> getMisc() {
		return misc;
	}

	public String getName() {
		return name;
	}

	public int getPrivacy() {
		return privacy;
	}

	public String getPromotionCode() {
		return promotionCode;
	}

	public int getTemperatureScale(){
		if (displayedUnits == null) return 0;
		if (displayedUnits.containsKey("temperatureScale")) {
			return displayedUnits.get("temperatureScale").intValue();
		} else {
			//Fail safe handle
			setTemperatureScale(0);
			return 0;
		}
	}

	/**
	 * Reads only the distance unit, while setUnit writes both the distance and the weight unit.
	 */
	public int getUnit() {
		return getDisplayedDistanceUnit();
	}

	public String getWearingPosition() {
		return wearingPosition;
	}

	public double getWeight() {
		return weight;
	}

	public double getWeightInKilogram() {
		return UnitConverter.convertPoundToKg(weight);
	}

	public boolean isBirthdayCorrectedToUTC() {
		return dateOfBirthUTC != null;
	}

	public boolean isEarlyUser() {
		return isEarlyUser;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setDateOfBirth(long dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDateOfBirthUTC(Long dateOfBirthUTC) {
		this.dateOfBirthUTC = dateOfBirthUTC;
	}

	/**
	 * Fills in default values: both birth fields get the same value, goal level is 2, distance and
	 * weight units are US, latestVersion is the current app version, and misc becomes a new map
	 * holding only "hasBeddit" set to 0.
	 */
	public void setDefaultInfo() {
		setDateOfBirth(ProfileService.DefaultProfile.defaultDateOfBirth());
		setDateOfBirthUTC(ProfileService.DefaultProfile.defaultDateOfBirth());
		setHeight(ProfileService.DefaultProfile.defaultHeight());
		setWeight(ProfileService.DefaultProfile.defaultWeight());
		setGoalLevel(2);
		// If displayedUnits is null, this first call creates it with all keys at 0, so the
		// temperature scale stays at 0.
		setDisplayedDistanceUnit(Constants.UNIT_SYSTEM_US);
		setDisplayedWeightUnit(Constants.UNIT_SYSTEM_US);
		setLatestVersion(PrometheusConfig.appVersion);		
		LinkedHashMap<String, Object> misc = new LinkedHashMap<String, Object>();
		misc.put("hasBeddit", 0); 
		setMisc(misc);
	}

	/**
	 * Creates the default map when none exists, then sets only the distance key.
	 */
	public void setDisplayedDistanceUnit(int unitDistance){
		if (displayedUnits == null) {
			displayedUnits = defaultDisplayedUnitData();
		}
		displayedUnits.put("distanceUnit", unitDistance);
	}

	public void setDisplayedUnits(LinkedHashMap<String, Integer> displayedUnits) {
		this.displayedUnits = displayedUnits;
	}

	public void setDisplayedWeightUnit(int unitWeight){
		if (displayedUnits == null) {
			displayedUnits = defaultDisplayedUnitData();
		}
		displayedUnits.put("weightUnit", unitWeight);
	}

	public void setEarlyUser(boolean isEarlyUser) {
		this.isEarlyUser = isEarlyUser;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setGoalLevel(int goalLevel) {
		this.goalLevel = goalLevel;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public void setHandleLower(String handleLower) {
		this.handleLower = handleLower;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	/**
	 * @param meters height in meters
	 */
	public void setHeightInMeter(double meters) {
		height = UnitConverter.convertMeterToInch(meters);
	}

	public void setLatestVersion(String version) {
		this.latestVersion = version;
	}

	public void setMisc(LinkedHashMap<String, Object> misc) {
		this.misc = misc;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}

	public void setPromotionCode(String promotionCode) {
		this.promotionCode = promotionCode;
	}

	public void setTemperatureScale(int type) {
		if (displayedUnits == null) {
			displayedUnits = defaultDisplayedUnitData();
		}
		displayedUnits.put("temperatureScale", type);		
	}

	/**
	 * Leaves the temperature scale untouched.
	 */
	public void setUnit(int unit) {
		setDisplayedDistanceUnit(unit);
		setDisplayedWeightUnit(unit);
	}

	public void setWearingPosition(String wearingPosition) {
		this.wearingPosition = wearingPosition;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setWeightInKilogram(double kg) {
		weight = UnitConverter.convertKgToPound(kg);
	}

	/**
	 * Copies every stored field except authToken from the given profile; a null argument changes
	 * nothing. serverId and localId are copied unconditionally. Afterwards the displayedUnits and
	 * misc maps are shared by both objects, so a later unit setter on one also changes the other.
	 */
	public void updateProfileValuesFromProfile(Profile profile) {
		if(profile != null) {
			this.dateOfBirth = profile.dateOfBirth;
			this.dateOfBirthUTC = profile.dateOfBirthUTC;
			this.displayedUnits = profile.displayedUnits;
			this.gender = profile.gender;
			this.goalLevel = profile.goalLevel;
			this.weight = profile.weight;
			this.height = profile.height;
			this.latestVersion = profile.latestVersion;
			this.name = profile.name;
			this.updatedAt = profile.updatedAt;
			this.serverId = profile.serverId;
			this.localId = profile.localId;
			this.isEarlyUser = profile.isEarlyUser;
			this.avatar = profile.avatar;
			this.handle = profile.handle;
			this.name = profile.name;
			this.cover = profile.cover;
			this.createdAt = profile.createdAt;
			this.handleLower = profile.handleLower;
			this.misc = profile.misc;
			this.privacy = profile.privacy;
			this.promotionCode = profile.promotionCode;
			this.wearingPosition = profile.wearingPosition;
		}
	}
}
