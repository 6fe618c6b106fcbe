/*
 * Sends a three-byte request of length, opcode and subcommand, and accepts the reply only when
 * checkFirstTwoBytes returns 0 and the reply's third byte is 9. handleResponse delegates parsing
 * to parseResponse, which subclasses can override, then stores the result and sets completed.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaEnterRequest extends BaseCommand {
    private OtaEnterResult result;

    public static class OtaEnterResult {
        public byte result;
    }

    /**
     * Returns status 0 on success, 1 for a reply shorter than three bytes or with a third byte
     * other than 9, or else the nonzero value from checkFirstTwoBytes.
     */
    protected OtaEnterResult parseResponse(byte[] response) {
        OtaEnterResult ret = new OtaEnterResult();
        ret.result = checkFirstTwoBytes(response, (byte) 0x03, getOpcode());
        if (ret.result == 0) {
            if (response.length < 3 || 9 != response[2]) { // need one more byte, 9, following the response header
                ret.result = 1;
            }
        }

        return ret;
    }

    @Override
    public String getName() {
        return "otaEnter";
    }

    @Override
    public void handleResponse(String characteristicId, byte[] value) {
        result = parseResponse(value);
        completed = true;
    }

    @Override
    public String getUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    public OtaEnterResult getResult() {
        return result;
    }

    public byte getOpcode() {
        return -15;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Yields an empty object until a reply has been parsed.
            if (result != null) {
                jsonObject.put("result", result.result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public byte getSubcommand() {
        return 8;
    }

    public void buildRequest() {
        byte op = getOpcode();
        byte subCommand = getSubcommand();

        int bbLen = 3;
        int payloadIdx = 0;

        ByteBuffer buffer = ByteBuffer.allocate(bbLen);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Opcode -15 is 0xF1 as a byte, so the payload is {0x02, 0xF1, 0x08}.
        buffer.put(payloadIdx, (byte) (bbLen - 1));
        payloadIdx += 1;
        buffer.put(payloadIdx, op);
        payloadIdx += 1;
        buffer.put(payloadIdx, subCommand);

        this.payload = buffer.array();
    }
}
