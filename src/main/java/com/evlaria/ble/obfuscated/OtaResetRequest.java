/*
 * Builds a three-byte request with opcode -15 and subcommand 10 on the same characteristic UUID as
 * the other requests, and finishes on any outcome because onResponse sets completed without
 * reading requestResult or any reply data.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OtaResetRequest extends BaseCommand {
    @Override
    public String getName() {
        return "otaReset";
    }

    @Override
    public void onResponse(int requestResult) {
        completed = true;
    }

    @Override
    public String getUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    public byte getOpcode() {
        return -15;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    public byte getSubcommand() {
        return 10;
    }

    public void buildRequest() {
        byte op = getOpcode();
        byte subCommand = getSubcommand();

        int bbLen = 3;
        int payloadIdx = 0;

        ByteBuffer buffer = ByteBuffer.allocate(bbLen);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Payload is {0x02, 0xF1, 0x0A}: a count of the two bytes that follow, then opcode and
        // subcommand.
        buffer.put(payloadIdx, (byte) (bbLen - 1));
        payloadIdx += 1;
        buffer.put(payloadIdx, op);
        payloadIdx += 1;
        buffer.put(payloadIdx, subCommand);

        this.payload = buffer.array();
    }
}
