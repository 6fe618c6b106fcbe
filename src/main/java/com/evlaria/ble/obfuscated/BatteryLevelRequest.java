/*
 * Builds a two-byte battery query and turns the device's reply into a BatteryResult holding a
 * status code and a level read from the reply's third byte. buildRequest fills payload;
 * handleResponse parses the reply, stores the result and sets completed, after which getResult and
 * toJson expose it.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

import com.obladex.ble.util.ByteUtils;

public class BatteryLevelRequest extends BaseCommand {
    private BatteryResult batteryResult;

    /**
     * Status and level from one reply; batteryLevel stays 0 whenever result is nonzero.
     */
    public static class BatteryResult {
        public short batteryLevel;
        public byte result;
    }

    @Override
    public String getName() {
        return "getBattery";
    }

    @Override
    public void handleResponse(String characteristicId, byte[] value) {
        BatteryLevelRequest.BatteryResult ret = new BatteryLevelRequest.BatteryResult();

        // Parsing goes on only when checkFirstTwoBytes, passed 0x03 and this opcode, returns 0;
        // any other value is kept as the status.
        ret.result = checkFirstTwoBytes(value, (byte) 0x03, getOpcode());
        if (ret.result == 0) {
            if (value.length < 3) { // need one more byte following the response header
                ret.result = 1;
            } else {
                ByteBuffer buf = ByteBuffer.wrap(value);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                int seekIdx = 2;
                ret.batteryLevel = ByteUtils.unsignedByte(buf.get(seekIdx));
            }
        }

        // Stored and marked completed even on a failed reply, so callers must check result before
        // using batteryLevel.
        batteryResult = ret;
        completed = true;
    }

    @Override
    public String getUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    public BatteryResult getResult() {
        return batteryResult;
    }

    public byte getOpcode() {
        return 8;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Yields an empty object until a reply has been handled.
            if (batteryResult != null) {
                jsonObject.put("result", batteryResult.result);
                jsonObject.put("batteryLevel", batteryResult.batteryLevel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void buildRequest() {
        byte op = getOpcode();

        int bbLen = 2;
        int payloadIdx = 0;

        ByteBuffer buffer = ByteBuffer.allocate(bbLen);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Yields {0x01, 0x08}: the first byte is bbLen - 1, the count of bytes after it.
        buffer.put(payloadIdx, (byte) (bbLen - 1));
        payloadIdx += 1;
        buffer.put(payloadIdx, op);

        this.payload = buffer.array();
    }
}
