/*
 * Builds framed command packets and decodes the same framing one byte at a time. A frame is the
 * sync pair 0xA5 0x5A, a class byte, an id, a length, the payload, then a two-byte CRC sent low
 * byte first. The CRC is computed by the gimbalCRC instance over everything from the class byte
 * through the payload. The sendToGimbalCmd overloads each return a new array. runParse keeps its
 * progress in the run* fields and buffer, so one object should receive the bytes of one stream, in
 * arrival order.
 */
package com.telnevia.gimbalCmd;

public class gimbalCmdStream {

    private static final byte SYNC1 = (byte) 0xA5;
    private static final byte SYNC2 = (byte) 0x5A;
    /**
     * The same instance serves the one-shot CRC in the builders and the running CRC that runParse
     * restarts at each class byte.
     */
    public gimbalCRC fy_crc = new gimbalCRC();
    /**
     * Parser state: 0 waits for 0xA5, 1 for 0x5A, 2 class, 3 id, 4 length, 5 payload, 6 low CRC
     * byte, 7 high CRC byte; it returns to 0 after each frame or mismatch.
     */
    public byte runParseStep = 0;
    public short runRecCrc = 0;
    public short runResult = 0;
    /**
     * The expected CRC bytes are computed when the low CRC byte arrives; _runCkb is kept as a
     * field so that step 7, on the next call, can compare the high byte against it.
     */
    public byte _runCka = 0;
    public byte _runCkb = 0;
    public byte runClass = 0;
    public byte runId = 0;
    /**
     * Payload of the last frame parsed; 256 slots cover every length a one-byte length field can
     * state, and bytes from an older, longer frame remain past the current length.
     */
    public byte buffer[] = new byte[256];
    private short runPayloadLength;
    private short runPayloadCounter;
    private boolean runParseIsOk;

    /**
     * Frame without payload, 7 bytes: sync pair, class, id, length 0, then the CRC over class, id
     * and length.
     */
    public byte[] sendToGimbalCmd(byte class_index, byte id_) {
        byte[] gimbal_cmd_temp = new byte[7];
        byte buf_index = 0;
        gimbal_cmd_temp[buf_index++] = SYNC1;
        gimbal_cmd_temp[buf_index++] = SYNC2;
        gimbal_cmd_temp[buf_index++] = class_index;         /* Class */
        gimbal_cmd_temp[buf_index++] = id_;                        /* Id */
        gimbal_cmd_temp[buf_index++] = (byte)0;          /* Length */

        // Taking length - 4 bytes from index 2 skips the sync pair and leaves out the two CRC
        // slots, so the CRC covers class through the last payload byte.
        byte[] payload_temp = new byte[gimbal_cmd_temp.length - 4];

        System.arraycopy(gimbal_cmd_temp, 2, payload_temp, 0, payload_temp.length);

        short crc_result = (short) fy_crc.fyCrc16Massage( payload_temp, payload_temp.length);
        // Low byte first: a CRC of 0x1234 is stored as 0x34 then 0x12.
        byte _cka = (byte) (crc_result & 0xff);
        byte _ckb = (byte) ((crc_result >> 8) & 0xff);
        gimbal_cmd_temp[buf_index++] = _cka;
        gimbal_cmd_temp[buf_index++] = _ckb;

        return gimbal_cmd_temp;
    }

    /**
     * One payload byte gives an 8-byte frame, with the CRC over the 4 bytes from class through the
     * payload.
     */
    public byte[] sendToGimbalCmd(byte class_index, byte id_, byte payload) {

        byte[] gimbal_cmd_temp = new byte[8];
        byte buf_index = 0;
        gimbal_cmd_temp[buf_index++] = SYNC1;
        gimbal_cmd_temp[buf_index++] = SYNC2;
        gimbal_cmd_temp[buf_index++] = class_index;         /* Class */
        gimbal_cmd_temp[buf_index++] = id_;               /* Id */
        gimbal_cmd_temp[buf_index++] = (byte)1;
        gimbal_cmd_temp[buf_index++] = payload;        /*mode cmd */

        short crc_result = 0;
        byte[] payload_temp = new byte[gimbal_cmd_temp.length - 4];
        System.arraycopy(gimbal_cmd_temp, 2, payload_temp, 0, payload_temp.length);


        crc_result = (short) fy_crc.fyCrc16Massage(  payload_temp, payload_temp.length);


        byte _cka = (byte) (crc_result & 0xff);
        byte _ckb = (byte) ((crc_result >> 8) & 0xff);
        gimbal_cmd_temp[buf_index++] = _cka;
        gimbal_cmd_temp[buf_index++] = _ckb;


        return gimbal_cmd_temp;
    }

    /**
     * Two payload bytes: 9-byte frame, CRC over 5 bytes.
     */
    public byte[] sendToGimbalCmd(byte class_index, byte id_, byte payload_1, byte payload_2) {

        byte[] gimbal_cmd_temp = new byte[9];
        byte buf_index = 0;
        gimbal_cmd_temp[buf_index++] = SYNC1;
        gimbal_cmd_temp[buf_index++] = SYNC2;
        gimbal_cmd_temp[buf_index++] = class_index;         /* Class */
        gimbal_cmd_temp[buf_index++] = id_;                        /* Id */
        gimbal_cmd_temp[buf_index++] = (byte)2;          /* Length */
        gimbal_cmd_temp[buf_index++] = payload_1;
        gimbal_cmd_temp[buf_index++] = payload_2;

        byte[] payload_temp = new byte[gimbal_cmd_temp.length - 4];

        System.arraycopy(gimbal_cmd_temp, 2, payload_temp, 0, payload_temp.length);

        short crc_result = (short) fy_crc.fyCrc16Massage( payload_temp, payload_temp.length);
        byte _cka = (byte) (crc_result & 0xff);
        byte _ckb = (byte) ((crc_result >> 8) & 0xff);
        gimbal_cmd_temp[buf_index++] = _cka;
        gimbal_cmd_temp[buf_index++] = _ckb;

        return gimbal_cmd_temp;
    }

    /**
     * Three payload bytes: 10-byte frame, CRC over 6 bytes.
     */
    public byte[] sendToGimbalCmd(byte class_index, byte id_, byte payload_1, byte payload_2, byte payload_3) {

        byte[] gimbal_cmd_temp = new byte[10];
        byte buf_index = 0;
        gimbal_cmd_temp[buf_index++] = SYNC1;
        gimbal_cmd_temp[buf_index++] = SYNC2;
        gimbal_cmd_temp[buf_index++] = class_index;         /* Class */
        gimbal_cmd_temp[buf_index++] = id_;                        /* Id */
        gimbal_cmd_temp[buf_index++] = (byte)3;          /* Length */
        gimbal_cmd_temp[buf_index++] = payload_1;
        gimbal_cmd_temp[buf_index++] = payload_2;
        gimbal_cmd_temp[buf_index++] = payload_3;

        byte[] payload_temp = new byte[gimbal_cmd_temp.length - 4];

        System.arraycopy(gimbal_cmd_temp, 2, payload_temp, 0, payload_temp.length);

        short crc_result = (short) fy_crc.fyCrc16Massage( payload_temp, payload_temp.length);
        byte _cka = (byte) (crc_result & 0xff);
        byte _ckb = (byte) ((crc_result >> 8) & 0xff);
        gimbal_cmd_temp[buf_index++] = _cka;
        gimbal_cmd_temp[buf_index++] = _ckb;

        return gimbal_cmd_temp;
    }

    /**
     * Four payload bytes: 11-byte frame, CRC over 7 bytes.
     */
    public byte[] sendToGimbalCmd(byte class_index, byte id_, byte payload_1, byte payload_2, byte payload_3, byte payload_4) {

        byte[] gimbal_cmd_temp = new byte[11];
        byte buf_index = 0;
        gimbal_cmd_temp[buf_index++] = SYNC1;
        gimbal_cmd_temp[buf_index++] = SYNC2;
        gimbal_cmd_temp[buf_index++] = class_index;         /* Class */
        gimbal_cmd_temp[buf_index++] = id_;                        /* Id */
        gimbal_cmd_temp[buf_index++] = (byte)4;          /* Length */
        gimbal_cmd_temp[buf_index++] = payload_1;
        gimbal_cmd_temp[buf_index++] = payload_2;
        gimbal_cmd_temp[buf_index++] = payload_3;
        gimbal_cmd_temp[buf_index++] = payload_4;

        byte[] payload_temp = new byte[gimbal_cmd_temp.length - 4];

        System.arraycopy(gimbal_cmd_temp , 2, payload_temp, 0, payload_temp.length);

        short crc_result = (short) fy_crc.fyCrc16Massage( payload_temp, payload_temp.length);
        byte _cka = (byte) (crc_result & 0xff);
        byte _ckb = (byte) ((crc_result >> 8) & 0xff);
        gimbal_cmd_temp[buf_index++] = _cka;
        gimbal_cmd_temp[buf_index++] = _ckb;

        return gimbal_cmd_temp;
    }

    /**
     * Here the id takes two bytes, low first, so the payload starts at index 6. Null comes back
     * when buf_len is below the payload size; otherwise the CRC bytes go to 6 + payload.length and
     * 7 + payload.length, so buf_len must be at least payload.length + 8. The CRC covers buf_len -
     * 4 bytes from index 2: a 4-byte payload with buf_len 12 gives indices 2 to 9, with the CRC at
     * 10 and 11.
     */
    public byte[] sendToGimbalCmd(byte class_index, short id_, byte[] payload, int buf_len) {

        byte[] gimbal_cmd_temp = null;

        if (buf_len < payload.length) {
            return gimbal_cmd_temp;
        }

        gimbal_cmd_temp = new byte[buf_len];
        byte buf_index = 0;
        gimbal_cmd_temp[buf_index++] = SYNC1;
        gimbal_cmd_temp[buf_index++] = SYNC2;
        gimbal_cmd_temp[buf_index++] = class_index;
        gimbal_cmd_temp[buf_index++] = (byte)(id_ & 0xFF);
        gimbal_cmd_temp[buf_index++] = (byte)((id_ >> 8) & 0xFF);
        // Only the low 8 bits of payload.length are stored.
        gimbal_cmd_temp[buf_index++] = (byte)payload.length;

        System.arraycopy(payload, 0, gimbal_cmd_temp, buf_index, payload.length);

        byte[] payload_temp = new byte[gimbal_cmd_temp.length - 4];
        System.arraycopy(gimbal_cmd_temp, 2, payload_temp, 0, payload_temp.length);

        // crc16
        short crc_result = (short) fy_crc.fyCrc16Massage(payload_temp, payload_temp.length);
        byte _cka = (byte) (crc_result & 0xff);
        byte _ckb = (byte) ((crc_result >> 8) & 0xff);
        gimbal_cmd_temp[buf_index + payload.length] = _cka;
        gimbal_cmd_temp[buf_index + payload.length + 1] = _ckb;

        return gimbal_cmd_temp;
    }

    /**
     * Feeds one received byte to the decoder and returns true only on the call that consumes a
     * matching high CRC byte, since runParseIsOk is cleared on every call. On true, runClass,
     * runId and the first runPayloadLength bytes of buffer hold the frame until the next frame's
     * bytes overwrite them.
     */
    public boolean runParse(byte data8) {
        runParseIsOk = false;
        switch (runParseStep) {
            case 1:
                if (SYNC2 == data8) {
                    runParseStep++;
                    break;
                }
                runParseStep = 0;
                // not SYNC2: check this byte as a new SYNC1
            case 0:
                if (SYNC1 == data8) {
                    runParseStep++;
                }
                break;
            case 2:
                runParseStep++;
                runClass = data8;
                // The running CRC restarts at the class byte, so the sync pair never enters it.
                fy_crc.fyCrc16UpdateInit();
                fy_crc.fyCrc16Update(data8);
                break;
            case 3:
                runParseStep++;
                runId = data8;
                fy_crc.fyCrc16Update(data8);
                break;
            case 4:
                runParseStep++;
                // Masking reads the length as 0 to 255; the byte 0x80 means 128, not -128.
                runPayloadLength = (short) (data8 & 0xFF);
                runPayloadCounter = 0;
                fy_crc.fyCrc16Update(data8);
                // A zero length jumps from step 4 straight to 6, since step 5 would otherwise wait
                // for a payload byte that never comes.
                if (runPayloadLength == 0) {
                    runParseStep++;
                }
                break;
            case 5:
                fy_crc.fyCrc16Update(data8);
                // Every payload byte enters the CRC; with at most 255 bytes the index stays inside
                // the 256-slot buffer.
                if (runPayloadCounter  < buffer.length) {
                    buffer[runPayloadCounter] = data8;
                }
                runPayloadCounter++;
                if(runPayloadCounter == runPayloadLength) {
                    runParseStep++;
                }
                break;
            case 6:
                runResult = (short) fy_crc.fyCrc16UpdateGet();
                _runCka = (byte) (runResult & 0xff);
                // Masking before the shift keeps the short's sign extension out, leaving only the
                // high byte.
                _runCkb = (byte) ((runResult & 0xff00) >> 8);
                if (_runCka == data8) {
                    runParseStep++;
                } else {
                    // A wrong low CRC byte drops the frame at once, and unlike step 1 this byte is
                    // not rechecked as a sync byte.
                    runParseStep = 0;
                }
                break;
            case 7:
                // The state resets whether or not the high byte matches, so the next byte is
                // always examined as a possible 0xA5.
                runParseStep = 0;
                if (_runCkb == data8) {
                    runParseIsOk = true;
                }
                break;
            default:
                runParseStep = 0;
                break;
        }
        return runParseIsOk;
    }
}
