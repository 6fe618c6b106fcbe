/*
 * Describes one activity intensity level: its numeric level, display name, points earned per
 * minute and optional tip texts, all set through setters after construction.
 */
package com.obladex.prometheus.models.intensitylevel;

public class IntensityLevelInfo {
    /**
     * Level codes run from 1 for DORMANT up to 4 for ACTIVE, and IntensityLevelInfoManager uses
     * them as lookup keys.
     */
    public static final int ACTIVE = 4;
    public static final int DORMANT = 1;
    public static final int MILD = 2;
    public static final int MODERATE = 3;
    private int level;
    private String name;
    private float pointPerMinute;
    /**
     * The manager's built-in entries never set this, so it stays null for them.
     */
    private String[] tipOnDemandTexts;

    public int getLevel() {
        return this.level;
    }

    public String getName() {
        return this.name;
    }

    public float getPointPerMinute() {
        return this.pointPerMinute;
    }

    public String[] getTipOnDemandTexts() {
        return this.tipOnDemandTexts;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPointPerMinute(float pointPerMinute) {
        this.pointPerMinute = pointPerMinute;
    }

    public void setTipOnDemandTexts(String[] tipOnDemandTexts) {
        this.tipOnDemandTexts = tipOnDemandTexts;
    }
}
