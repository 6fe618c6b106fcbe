/*
 * Sends a one-byte clock state as a 4-byte frame: byte 2, command code 7, sub-command 2, then the
 * state. setClockState records the value and rebuilds payload, so it must run before the payload
 * is sent. Any status passed to onResponse completes the command.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class SetClockStateCommand extends BaseCommand {
    public byte clockState;

    @Override
    public String getName() {
        return "setClockState";
    }

    public void setClockState(byte clockState) {
        this.clockState = clockState;
        // The code getters are public and not final, so a subclass that overrides them changes
        // these frame bytes without touching this method.
        byte commandCode = getCommandCode();
        byte subCommand = getSubCommand();
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 2);
        buffer.put(1, commandCode);
        buffer.put(2, subCommand);
        buffer.put(3, clockState);
        this.payload = buffer.array();
    }

    @Override
    public void onResponse(int statusCode) {
        this.completed = true;
    }

    @Override
    public String getUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    @Override
    public JSONObject toValueJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clockState", this.clockState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public byte getSubCommand() {
        return (byte) 2;
    }

    public byte getCommandCode() {
        return (byte) 7;
    }

    @Override
    public int getTimeout() {
        return 0;
    }
}
