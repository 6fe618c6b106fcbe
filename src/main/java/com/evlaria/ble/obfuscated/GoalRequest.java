/*
 * Builds a two-byte goal query and decodes the device's reply into a GoalResult with a status code
 * and a 24-bit goal. buildRequest sets payload; handleResponse stores the parsed result and sets
 * completed, after which getResult and toJson report it.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class GoalRequest extends BaseCommand {
    private GoalResult goalResult;

    public static class GoalResult {
        public long goal;
        public byte result;
    }

    @Override
    public String getName() {
        return "getGoal";
    }

    @Override
    public void handleResponse(String characteristicId, byte[] value) {
        GoalRequest.GoalResult ret = new GoalRequest.GoalResult();

        // Any nonzero value from checkFirstTwoBytes, given 0x03 and opcode 5, is kept as the
        // status and the goal stays 0.
        ret.result = checkFirstTwoBytes(value, (byte) 0x03, getOpcode());
        if (ret.result == 0) {
            if (value.length < 6) { // need four bytes after the response header; the goal is their upper three
                ret.result = 1;
            } else {
                ByteBuffer buf = ByteBuffer.wrap(value);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                int seekIdx = 2;
                // Reads bytes 2 to 5 as a little-endian int and shifts out byte 2; for example
                // bytes 00 10 27 00 give 0x00271000 >> 8 = 10000. The shift works on a signed
                // value, so a set top bit in byte 5 gives a negative goal.
                ret.goal = (long) buf.getInt(seekIdx) >> 8;
            }
        }

        goalResult = ret;
        completed = true;
    }

    @Override
    public String getUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    public GoalResult getResult() {
        return goalResult;
    }

    public byte getOpcode() {
        return 5;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (goalResult != null) {
                jsonObject.put("result", goalResult.result);
                jsonObject.put("goal", goalResult.goal);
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

        // Payload is {0x01, 0x05}.
        buffer.put(payloadIdx, (byte) (bbLen - 1));
        payloadIdx += 1;
        buffer.put(payloadIdx, op);

        this.payload = buffer.array();
    }
}
