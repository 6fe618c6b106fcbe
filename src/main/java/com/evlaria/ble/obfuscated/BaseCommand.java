/*
 * Base for device commands: a subclass fills payload with the bytes to send, names its target
 * characteristic through getUuid, and sets completed once a reply arrives through onResponse or
 * handleResponse, which turns isPending false. The defaults here return null or do nothing, so
 * each subclass overrides only what it uses. The static checks reduce a reply's leading bytes to a
 * code, 0 for a match and 2 for a mismatch or a reply too short to hold them.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseCommand {
    protected byte[] payload;
    protected boolean completed;

    public String getName() {
        return null;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public JSONObject toNameJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("name", getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean isPending() {
        return !this.completed;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    // Returns 0 if the first byte matches the expected code, 2 otherwise.
    protected static byte checkFirstByte(byte[] data, byte expectedFirstByte) {
        return (data.length <= 0 || data[0] != expectedFirstByte) ? (byte) 2 : (byte) 0;
    }

    // Returns 0 if both leading bytes match the expected codes, 2 otherwise.
    protected static byte checkFirstTwoBytes(byte[] data, byte firstByte, byte secondByte) {
        byte result = checkFirstByte(data, firstByte);
        if (result == (byte) 0) {
            // Reached only after the first byte matched, so a one-byte reply fails with 2 here
            // instead of reading past its end.
            if (data.length <= 1 || data[1] != secondByte) {
                return (byte) 2;
            }
        }
        return result;
    }

    public void onResponse(int statusCode) {
    }

    public void handleResponse(String uuid, byte[] data) {
    }

    public JSONObject toDataJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("data", ByteUtils.toHexString(this.payload));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int getTimeout() {
        return 3000;
    }

    public String getUuid() {
        return null;
    }

    public JSONObject toJson() {
        return null;
    }

    public JSONObject toValueJson() {
        return null;
    }
}
