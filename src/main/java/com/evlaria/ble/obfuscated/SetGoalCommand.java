/*
 * Sends a goal as a 6-byte frame: byte 2, command code 5, then four bytes taken from the goal.
 * setGoalValue stores the value and rebuilds payload. Any status reported to onResponse completes
 * the command.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class SetGoalCommand extends BaseCommand {
    private long goalValue;

    @Override
    public String getName() {
        return "setGoal";
    }

    @Override
    public void onResponse(int statusCode) {
        this.completed = true;
    }

    public void setGoalValue(long goalValue) {
        this.goalValue = goalValue;
        byte commandCode = getCommandCode();
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 2);
        buffer.put(1, commandCode);
        // The shift by 8 leaves the lowest byte zero, so the goal itself fills bytes 3 to 5.
        // Example: goal 1000 shifts to 256000 (0x3E800), which is written little-endian as 00 E8
        // 03 00.
        buffer.putInt(2, ByteUtils.longToInt(goalValue << 8));
        this.payload = buffer.array();
    }

    @Override
    public String getUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    @Override
    public JSONObject toValueJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("goalValue", this.goalValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public byte getCommandCode() {
        return (byte) 5;
    }

    @Override
    public int getTimeout() {
        return 0;
    }
}
