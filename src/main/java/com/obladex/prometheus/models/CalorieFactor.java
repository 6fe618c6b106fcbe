/*
 * Holds six float coefficients, alpha, beta, gamma, delta, q and r, read by Gson from JSON keys of
 * the same names or filled with fixed values by defaultFactor. The constructor is private, so code
 * outside the class obtains instances only through defaultFactor or deserialization. Setters can
 * still change any coefficient afterwards.
 */
package com.obladex.prometheus.models;

import android.annotation.SuppressLint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressLint("DefaultLocale")
public class CalorieFactor {
    
    @Expose
    @SerializedName("alpha")
    private float alpha;
    
    @Expose
    @SerializedName("beta")
    private float beta;
    
    @Expose
    @SerializedName("gamma")
    private float gamma;
    
    @Expose
    @SerializedName("delta")
    private float delta;
    
    @Expose
    @SerializedName("q")
    private float q;
    
    @Expose
    @SerializedName("r")
    private float r;

    private CalorieFactor(){}
    
    /**
     * Builds a new instance on every call, so changing one result through its setters does not
     * alter the defaults returned later.
     */
    public static CalorieFactor defaultFactor() {
        CalorieFactor defaultCalorieFactor = new CalorieFactor();
        defaultCalorieFactor.setAlpha(0.15f);
        defaultCalorieFactor.setBeta(1.3f);
        defaultCalorieFactor.setGamma(0.5f);
        defaultCalorieFactor.setDelta(0.925f);
        defaultCalorieFactor.setQ(0.265f);
        defaultCalorieFactor.setR(1.05f);
        return defaultCalorieFactor;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getBeta() {
        return beta;
    }

    public float getDelta() {
        return delta;
    }

    public float getGamma() {
        return gamma;
    }

    public float getQ() {
        return q;
    }

    public float getR() {
        return r;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setBeta(float beta) {
        this.beta = beta;
    }

    public void setDelta(float delta) {
        this.delta = delta;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    public void setQ(float q) {
        this.q = q;
    }

    public void setR(float r) {
        this.r = r;
    }
    
    @Override
    public String toString() {
        // %f prints six decimals in the device's default locale, for example alpha 0.150000. Some
        // locales use a comma as the decimal mark.
        return String.format("alpha %f, beta %f, gamma %f, delta %f, q %f, r %f", this.alpha, this.beta, this.gamma, this.delta, this.q, this.r);
    }

}
