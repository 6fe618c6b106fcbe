/*
 * Carries one set of activity totals (calories, distance in miles, points, seconds and steps) as a
 * Serializable bean that Gson reads and writes under the exposed names; it has no database
 * mapping.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProgressData implements Serializable {

	private static final long serialVersionUID = -5891710806052530257L;

	@Expose
	@SerializedName("calorie")
	private BigDecimal calorie;

	@Expose
	@SerializedName("distanceMiles")
	private BigDecimal distanceMiles = new BigDecimal(0);

	@Expose
	@SerializedName("fullBmrCalorie")
	private BigDecimal fullBmrCalorie;

	@Expose
	@SerializedName("points")
	private int points;

	@Expose
	@SerializedName("seconds")
	private int seconds;

	@Expose
	@SerializedName("steps")
	private int steps;

	public BigDecimal getCalorie() {
		return calorie;
	}

	public BigDecimal getDistanceMiles() {
		return distanceMiles;
	}

	public BigDecimal getFullBmrCalorie() {
		return fullBmrCalorie;
	}

	public int getPoints() {
		return points;
	}

	public int getSeconds() {
		return seconds;
	}

	public int getSteps() {
		return steps;
	}

	public void setCalorie(BigDecimal calorie) {
		this.calorie = calorie;
	}

	public void setDistanceMiles(BigDecimal distanceMiles) {
		this.distanceMiles = distanceMiles;
	}

	public void setFullBmrCalorie(BigDecimal fullBmrCalorie) {
		this.fullBmrCalorie = fullBmrCalorie;
	}
	
	public void setPoints(int points) {
		this.points = points;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}
}
