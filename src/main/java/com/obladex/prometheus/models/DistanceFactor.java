/*
 * Stores a breakpoint table as a JSON object whose keys are x_0, y_0, x_1, y_1 and so on, built
 * from a JSON string or by defaultFactor. findSRParamIndex finds the x interval that a step rate
 * falls into, and getXFactor and getYFactor read the values at an index. size counts every key, so
 * the pair-based loops assume the object holds only matched x and y entries.
 */
package com.obladex.prometheus.models;

import android.annotation.SuppressLint;

import com.obladex.prometheus.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DistanceFactor {

    private JSONObject distanceFactorObject;

    private DistanceFactor(){}

    /**
     * If the string is not valid JSON, the error is logged and the object stays null. getFactor
     * then returns 0 for every key and size returns 0.
     */
    public DistanceFactor(String distanceFactorJsonData) {
        try {
            setDistanceFactorObject(new JSONObject(distanceFactorJsonData));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            Log.e("DistanceFactor", jsonException.toString());
        }
    }

    /**
     * Copies each map entry into a new JSONObject, keeping the same keys.
     */
    public static JSONObject createJsonFromHashMap(HashMap<String, Float> map) throws JSONException {
        JSONObject jsonData = new JSONObject();
        for (String key : map.keySet()) {
            jsonData.put(key, map.get(key));
        }
        return jsonData;
    }

    public static DistanceFactor defaultFactor() {
        DistanceFactor factor =  new DistanceFactor();
        factor.setFactor("x_0", 0.0f);
        factor.setFactor("y_0", 0.33f);
        factor.setFactor("x_1", 80.0f);
        factor.setFactor("y_1", 0.33f);
        factor.setFactor("x_2", 140.0f);
        factor.setFactor("y_2", 0.45f);
        factor.setFactor("x_3", 186.0f);
        factor.setFactor("y_3", 0.841f);
        factor.setFactor("x_4", 256.0f);
        factor.setFactor("y_4", 0.911f);

        return factor;
    }

    private void setDistanceFactorObject(JSONObject aDistanceFactorObject) {
        distanceFactorObject = aDistanceFactorObject;
    }

    /**
     * Checks consecutive pairs x_i and x_i+1 for i from 0 to size/2 - 2. It returns the first i
     * where x_i < rate <= x_i+1, or -1 if none matches. With the defaults (10 keys, x = 0, 80,
     * 140, 186, 256), a rate of 100 returns 1. A rate of 0 returns -1 because the lower bound is
     * exclusive, and a rate above 256 also returns -1.
     */
    public int findSRParamIndex(double stepRate) {
        int returnIndex = -1;
        int endIndex = this.size()/2 - 1;
        for (int index = 0; index < endIndex; index++) {
            float x1 = this.getXFactor(index);
            float x2 = this.getXFactor(index + 1);
            if (stepRate > x1 && stepRate <= x2) {
                returnIndex = index;
                break;
            }
        }
        
        return returnIndex;
    }

    public JSONObject getDistanceFactorObject(){
        return distanceFactorObject;
    }

    /**
     * Returns 0 when the object is null, the key is absent or the value cannot be read as a
     * number, so a 0 result does not prove that the key exists.
     */
    public float getFactor(String key){

        float factor = 0.0f;
        if (distanceFactorObject != null && distanceFactorObject.has(key)) {
            try{
                factor = (float) distanceFactorObject.getDouble(key);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                Log.e("DistanceFactor", jsonException.toString());
                factor = 0.0f;
            }

        }

        return factor;
    }

    @SuppressLint("DefaultLocale")
	public float getXFactor(int index){
        return this.getFactor(String.format("x_%d", index));
    }

    @SuppressLint("DefaultLocale")
	public float getYFactor(int index){
        return this.getFactor(String.format("y_%d", index));
    }

    /**
     * Creates the object on first use; this is how defaultFactor fills an instance made by the
     * private constructor. A NaN or infinite value makes JSONObject.put throw, which is logged and
     * leaves the key unset.
     */
    public void setFactor(String key, float value){
        if (distanceFactorObject == null) {
            distanceFactorObject = new JSONObject();
        }

        try {
            distanceFactorObject.put(key, value);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            Log.e("DistanceFactor", jsonException.toString());
        }
    }

    public int size(){
        int size = 0;
        if (distanceFactorObject != null) {
            size = distanceFactorObject.length();
        }
        
        return size;
    }

    @Override
    public String toString() {
        int size = this.size();
        StringBuffer outBuffer = new StringBuffer();
        // Prints size/2 pairs as (x, y) with a trailing separator, for example (0.0, 0.33), (80.0,
        // 0.33), and so on.
        for (int index = 0; index < size/2; index++) {
            outBuffer.append("(");
            outBuffer.append(this.getXFactor(index));
            outBuffer.append(", ");
            outBuffer.append(this.getYFactor(index));
            outBuffer.append("), ");
        }

        return outBuffer.toString();
    }
}
