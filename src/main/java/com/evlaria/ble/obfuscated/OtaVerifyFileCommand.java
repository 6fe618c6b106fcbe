/*
 * Builds a 3-byte request asking the device to verify a file and turns the device's reply into a
 * VerifyResult kept for getResult and toJson. The request is byte 13 followed by the 16-bit value
 * 23131, little-endian. A good reply starts with 14, repeats that value at offsets 1 and 2, and
 * has a zero status at offset 3. handleResponse stores the parse and marks the command completed.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaVerifyFileCommand extends BaseCommand {
    private VerifyResult verifyResult;

    public static class VerifyResult {
        public byte result;
        public byte status;
    }

    @Override
    public String getName() {
        return "otaVerifyFile";
    }

    @Override
    public void handleResponse(String characteristicUuid, byte[] value) {
        this.verifyResult = parseResult(value);
        this.completed = true;
    }

    @Override
    public String getUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }

    public VerifyResult getResult() {
        return this.verifyResult;
    }

    @Override
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            // Before a reply arrives the result is null and an empty object is returned.
            if (this.verifyResult != null) {
                ret.put("result", this.verifyResult.result);
                ret.put("status", this.verifyResult.status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    protected VerifyResult parseResult(byte[] value) {
        VerifyResult r = new VerifyResult();
        // The result starts as 0 for a leading 14 and 2 otherwise. Later checks can only set it to
        // 1, so 2 means a wrong first byte and 1 means a short reply, a different value or a
        // nonzero status.
        r.result = checkFirstByte(value, (byte) 14);
        r.status = (byte) 0;
        if (r.result == (byte) 0) {
            // Example: the reply 14, 0x5B, 0x5A, 0 reads 0x5A5B = 23131 with status 0, so the
            // result stays 0. A reply of only three bytes gives 1.
            if (value.length < 4) {
                r.result = (byte) 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(value);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                short respId = buffer.getShort(1);
                r.status = buffer.get(3);
                if (23131 != respId || r.status != (byte) 0) {
                    r.result = (byte) 1;
                }
            }
        }
        return r;
    }

    public void buildPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 13);
        buffer.putShort(1, (short) 23131);
        this.payload = buffer.array();
    }
}
