/*
 * Builds and decodes three byte framings. Frames starting 0x55 0xAA carry class, id, a length,
 * payload and a CRC from gimbalCRC's fyCrc routines. parse decodes such frames when they have a
 * two-byte length, and updatePacketByte and updateCommand build them. Frames starting 0xA5 0x5A
 * have a one-byte length, use the fyCrc16 routines and are decoded by runParse. Frames starting
 * 0xB5 0x5B end in an 8-bit byte sum; updateFileSendToBt builds them and sendFileAckParse checks
 * them. Each parser keeps its own step counter and result fields, but all CRC work goes through
 * the one fy_crc instance set up in the constructor.
 */
package com.telnevia.gimbalCmd;

public class gimbalUpdate {


    private static final byte PREAMBLE1 = (byte) 0x55;
    private static final byte PREAMBLE2 = (byte) 0xAA;

    private static final byte SYNC1 = (byte) 0xA5;
    private static final byte SYNC2 = (byte) 0x5A;

    private static final byte FILE_ACK_SYNC1 = (byte) 0xB5;
    private static final byte FILE_ACK_SYNC2 = (byte) 0x5B;

    public gimbalCRC fy_crc = new gimbalCRC();
    /**
     * Step of parse: 0 and 1 match the preamble, 2 class, 3 id, 4 and 5 the length low then high,
     * 6 payload, 7 and 8 the CRC bytes.
     */
    private int _step = 0;
    private short _crc = 0;
    private short _crc_receive = 0;
    /**
     * Expected CRC bytes, compared in step 8 with rec_cka and rec_ckb as received.
     */
    private byte _cka = 0;
    private byte _ckb = 0;
    private byte rec_cka = 0;
    private byte rec_ckb = 0;
    private short _payload_counter;
    private short _payload_length;
    public byte _class = 0;
    public byte _id = 0;
    /**
     * Payload from parse; only the first 256 bytes of a longer payload are kept.
     */
    public byte[] bytes = new byte[256];
    public boolean isLinked = false;

    public int FILE_LEN = 0;
    public short PAGE_NUM = 0;
    public short PAGE_NOW = 0;
    public short send_state = 0;

    public short chip = 0;
    public final short BLOCK_SIZE = 1024;
    public byte[] PAGE_BUF = new byte[BLOCK_SIZE];
    public boolean crcIsOk = false;


    public byte runParseStep = 0;
    public short runRecCrc = 0;
    public short runResult = 0;
    public byte _runCka = 0;
    public byte _runCkb = 0;

    public byte runClass = 0;
    public byte runId = 0;
    public byte buffer[] = new byte[256];

    private short runPayloadLength;
    private short runPayloadCounter;



    private boolean sendFileAckIsOk;
    /**
     * Step of sendFileAckParse: 0 and 1 match 0xB5 0x5B, 2 block number, 3 payload byte, 4 sum
     * byte.
     */
    private byte sendFileAckStep = 0;

    public byte sendFileAckPayload;
    public short len1;
    public short len2;
    public short len3;

    public short crc;
    public byte recSum;
    /**
     * Running 8-bit sum of the ack frame so far, wrapping on overflow, cleared after each complete
     * or broken frame.
     */
    public byte ackSum;
    public byte[] file_info = new byte[8];
    public byte bt_block_now;
    public short blockCrc;
    private boolean runParseIsOk;

    public gimbalUpdate() {
        fy_crc.fyCrcInit();
    }


    /**
     * Returns true only on the call that completes a frame whose two received CRC bytes both equal
     * the computed ones; then _class, _id and bytes hold that frame.
     */
    public boolean parse(byte data8) {
        crcIsOk = false;
        switch (_step) {
            case 1:
                if (PREAMBLE2 == data8) {
                    _step++;
                    break;
                }
                _step = 0;
                // not PREAMBLE2: check this byte as a new PREAMBLE1
            case 0:
                if (PREAMBLE1 == data8) {
                    _step++;
                }
                break;
            case 2:
                _step++;
                _class = data8;
                fy_crc.fyCrcUpdateInit();
                fy_crc.fyCrcUpdate(data8);
                break;
            case 3:
                _step++;
                _id = data8;
                fy_crc.fyCrcUpdate(data8);
                break;
            case 4:
                _step++;
                _payload_length = (short) (data8 & 0xff);
                _payload_counter = 0;
                fy_crc.fyCrcUpdate(data8);
                break;
            case 5:
                _step++;
                // Little-endian length: low 0x10 then high 0x01 give 0x0110, a 272-byte payload.
                _payload_length |= (data8 << 8);
                _payload_counter = 0;
                fy_crc.fyCrcUpdate(data8);
                // A zero length moves from step 5 straight to 7, skipping the payload step.
                if (_payload_length == 0) {
                    _step++;
                }
                break;
            case 6:
                fy_crc.fyCrcUpdate(data8);
                // Bytes past index 255 still enter the CRC but are not stored.
                if (_payload_counter < bytes.length) {
                    bytes[_payload_counter] = data8;
                }
                _payload_counter++;
                if (_payload_counter == _payload_length) {
                    _step++;
                }
                break;
            case 7:
                // The low byte is only recorded here and checked in step 8, so a bad frame always
                // consumes both CRC bytes before the preamble search restarts.
                _crc = (short) fy_crc.fyCrcUpdateGet();
                _cka = (byte) (_crc & 0xff);
                rec_cka = data8;
                _step++;
                break;
            case 8:
                _step = 0;
                _ckb = (byte) ((_crc & 0xff00) >> 8);
                rec_ckb = data8;
                if (_cka == rec_cka && _ckb == rec_ckb) {
                    crcIsOk = true;
                }
                break;
            default:
                _step = 0;
                break;
        }

        return crcIsOk;
    }

    /**
     * Decodes 0xA5 0x5A frames with a one-byte length, using the fyCrc16 routines and the run*
     * fields. It returns true only on the call that consumes a matching high CRC byte, and a wrong
     * low CRC byte abandons the frame at once.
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
                // The CRC restarts at the class byte, leaving the sync pair out.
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
                runPayloadLength = (short) (data8 & 0xff);
                runPayloadCounter = 0;
                fy_crc.fyCrc16Update(data8);
                // A zero length skips the payload step.
                if (runPayloadLength == 0) {
                    runParseStep++;
                }
                break;
            case 5:
                fy_crc.fyCrc16Update(data8);
                // With at most 255 payload bytes, every index fits the 256-slot buffer.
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
                _runCkb = (byte) ((runResult & 0xff00) >> 8);
                if (_runCka == data8) {
                    runParseStep++;
                } else {
                    runParseStep = 0;
                }
                break;
            case 7:
                runParseStep = 0;
                if (_runCkb == data8) {
                    runParseIsOk = true;
                }
                break;
            default:
                _step = 0;
                break;
        }
        return runParseIsOk;
    }

    /**
     * Decodes the 5-byte frame 0xB5, 0x5B, block number, payload byte, sum, where the sum is the
     * low 8 bits of the first four bytes added together. Example: 0xB5 + 0x5B = 0x110, kept as
     * 0x10; with block 0x02 and payload 0x01, the sum byte must be 0x13. On true, bt_block_now and
     * sendFileAckPayload hold the frame's values.
     */
    public boolean sendFileAckParse(byte data8) {
        sendFileAckIsOk= false;
        switch (sendFileAckStep) {
            case 1:
                if (FILE_ACK_SYNC2 == data8) {
                    ackSum += data8;
                    ackSum = (byte) (ackSum & 0xff);
                    sendFileAckStep++;
                    break;
                }
                // The partial sum from the first sync byte is dropped before this byte is
                // rechecked as 0xB5.
                ackSum = 0;
                sendFileAckStep = 0;
                // not FILE_ACK_SYNC2: check this byte as a new FILE_ACK_SYNC1
            case 0:
                if (FILE_ACK_SYNC1 == data8) {
                    ackSum += data8;
                    ackSum = (byte) (ackSum & 0xff);
                    sendFileAckStep++;
                }
                break;
            case 2:
                bt_block_now = data8;
                ackSum = (byte) (ackSum + bt_block_now);
                ackSum = (byte) (ackSum & 0xff);
                sendFileAckStep++;
                break;
            case 3:
                sendFileAckPayload = data8;
                ackSum = (byte) (ackSum + sendFileAckPayload);
                ackSum = (byte) (ackSum & 0xff);
                sendFileAckStep++;
                break;
            case 4:
                sendFileAckStep = 0;
                recSum = data8;
                if (recSum == ackSum) {
                    sendFileAckIsOk = true;
                }
                // Cleared on both outcomes so the next frame sums from zero.
                ackSum = 0;
                break;
            default:
                ackSum = 0;
                sendFileAckStep = 0;
                break;
        }

        return sendFileAckIsOk;
    }

    /**
     * Builds a class-0 frame: preamble, class, id, data length and packet_id each as two bytes low
     * first, the data, then a fyCrcTableFast CRC over class through data, low byte first. Frames
     * over 20 bytes, i.e. more than 10 data bytes, return null. Example: 10 data bytes make a
     * 20-byte frame, with the CRC over indices 2 to 17, stored at 18 and 19.
     */
    public byte[] updatePacketByte(byte id__, short packet_id, byte[] packet_buf) {
        byte ind = 0;
        byte[] updatePacket_temp;
        byte[] payload_temp;

        updatePacket_temp = new byte[10 + packet_buf.length];
        payload_temp = new byte[updatePacket_temp.length - 4];

        if (updatePacket_temp.length > 20) {

            updatePacket_temp = null;
            return updatePacket_temp;
        }

        updatePacket_temp[ind++] = PREAMBLE1;    /* Preamble */
        updatePacket_temp[ind++] = PREAMBLE2;
        updatePacket_temp[ind++] = 00;             /* Class */
        updatePacket_temp[ind++] = id__;          /* Id */
        updatePacket_temp[ind++] = (byte) (packet_buf.length & 0xff); /* Length */
        updatePacket_temp[ind++] = (byte) ((packet_buf.length & 0xff00) >> 8);
        updatePacket_temp[ind++] = (byte) (packet_id & 0xff);
        updatePacket_temp[ind++] = (byte) ((packet_id & 0xff00) >> 8);
        System.arraycopy(packet_buf, 0, updatePacket_temp, ind, packet_buf.length);
        System.arraycopy(updatePacket_temp, 2, payload_temp, 0, payload_temp.length);


        short crc_result = (short) fy_crc.fyCrcTableFast(payload_temp, payload_temp.length);

        updatePacket_temp[updatePacket_temp.length - 2 ] = (byte) (crc_result & 0xff);
        updatePacket_temp[updatePacket_temp.length - 1 ] =  (byte) ((crc_result & 0xff00) >> 8);

        return updatePacket_temp;

    }

    /**
     * Builds 0xB5, 0x5B, block id, file_buf, then the low 8 bits of the sum of all earlier bytes.
     * The sum goes to index 19, which is the last byte only when file_buf holds 16 bytes, making a
     * 20-byte frame.
     */
    public byte[] updateFileSendToBt(byte block_id, byte[] file_buf) {

        byte sum = 0;
        byte ind = 0;

        byte[] file_Send_to_bt_temp = new byte[4 + file_buf.length];

        file_Send_to_bt_temp[ind++] = FILE_ACK_SYNC1;
        file_Send_to_bt_temp[ind++] = FILE_ACK_SYNC2;
        file_Send_to_bt_temp[ind++] = block_id;

        System.arraycopy(file_buf, 0, file_Send_to_bt_temp, ind, file_buf.length);

        for (int i = 0; i < file_Send_to_bt_temp.length - 1; i++) {
            sum += file_Send_to_bt_temp[i];
        }

        sum = (byte) (sum & 0xff);
        file_Send_to_bt_temp[19] = sum;

        return file_Send_to_bt_temp;
    }

    /**
     * Builds a class-1 frame with a one-byte length, the data, then a fyCrcTableFast CRC over
     * class through data, low byte first. Example: 3 data bytes give a 10-byte frame, with the CRC
     * over indices 2 to 7, stored at 8 and 9.
     */
    public byte[] updateCommand(byte command_id, byte[] buf) {
        byte ind = 0;
        byte[] updateCommand_temp;
        byte[] payload_temp;

        updateCommand_temp = new byte[7 + buf.length];
        payload_temp = new byte[updateCommand_temp.length - 4];

        updateCommand_temp[ind++] = PREAMBLE1;    /* Preamble */
        updateCommand_temp[ind++] = PREAMBLE2;
        updateCommand_temp[ind++] = 01;             /* Class */
        updateCommand_temp[ind++] = command_id;            /* Id */
        updateCommand_temp[ind++] = (byte) buf.length; //buf的长度，兼容多种长度。

        System.arraycopy(buf, 0, updateCommand_temp, ind, buf.length);

        System.arraycopy(updateCommand_temp, 2, payload_temp, 0, payload_temp.length);

        short crc_result = (short) fy_crc.fyCrcTableFast( payload_temp, payload_temp.length);
        updateCommand_temp[updateCommand_temp.length - 2] = (byte) (crc_result & 0xff);
        updateCommand_temp[updateCommand_temp.length - 1] =  (byte) ((crc_result & 0xff00) >> 8);

        return updateCommand_temp;
    }
}
