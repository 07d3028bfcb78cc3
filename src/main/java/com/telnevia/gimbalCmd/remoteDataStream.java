/*
 * Builds 12-byte control packets: 0xA5 0x5A, then 0x00, 0x10, length 5, key byte 0xFF, two 16-bit
 * values low byte first, and a CRC-16 over bytes 2 to 9, low byte first. remoteDataHandle turns a
 * rocker value and a speed into the two values and passes them to dataStreamPacket, which also
 * leaves each field it sets in the public fields.
 */
package com.telnevia.gimbalCmd;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class remoteDataStream {
    public byte sync1;
    public byte sync2;
    public byte id;
    public byte cls;
    public byte length;
    public short pitch;
    public short yaw;
    public byte keyState;
    public byte cka;
    public byte ckb;



    /**
     * DataOutputStream writes shorts high byte first, so the bytes are swapped pairwise: t_pitch
     * 0x0123 lands at res[6] and res[7] as 0x23, 0x01.
     */
    public byte[] dataStreamPacket(byte t_keyState, short t_pitch, short t_yaw) throws IOException {
        byte []  res = new byte[12];
        sync1 = (byte)0xA5;
        sync2 = (byte)0x5A;
        id = 0x00;
        cls = 0x10;
        length = 0x05;
        keyState = (byte)0xFF;
        byte dataSource[] = new byte[]{sync1, sync2, id, cls, length, keyState};
        pitch = t_pitch;
        yaw = t_yaw;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(new BufferedOutputStream(bos));
        ds.write(dataSource);
        ds.writeShort(pitch);
        ds.writeShort(yaw);
        ds.flush();
        byte[] dest = bos.toByteArray();
        ds.close();
        // header as is, pitch and yaw swapped to little-endian
        System.arraycopy(dest, 0, res, 0, 6);
        System.arraycopy(dest, 7, res, 6, 1);
        System.arraycopy(dest, 6, res, 7, 1);
        System.arraycopy(dest, 9, res, 8, 1);
        System.arraycopy(dest, 8, res, 9, 1);

        byte[] dataTemp = new byte[res.length - 4];
        System.arraycopy(res, 2, dataTemp, 0, dataTemp.length);
        short crc_res = do_crc_ccitt(dataTemp, dataTemp.length);
        cka = (byte)(crc_res & 0xFF);
        ckb =  (byte)((crc_res >> 8) & 0xFF);
        res[10] = cka;
        res[11] = ckb;


        return res;

    }





    /**
     * Only one range can match: rocker below 30 or above 330, 61 to 119, 131 to 209, or 241 to
     * 299; other values send zeros. The 1.5 scaling truncates, so speed 7 gives 10. Yaw goes to
     * bytes 6 and 7, negated pitch to bytes 8 and 9.
     */
    public byte[] remoteDataHandle(int action, int rocker, int speed) throws IOException {
        short t_pitch = 0;
        short t_yaw = 0;
        if (rocker < 30 || rocker > 330) {
            t_pitch = 0;
            t_yaw = (short) (speed * 1.5);
        }
        if (rocker > 60 && rocker < 120) {
            t_pitch = (short) (speed * 1.5);
            t_yaw = 0;
        }
        if (rocker > 130 && rocker < 210) {
            t_pitch = 0;
            t_yaw = (short) (-speed * 1.5);
        }
        if (rocker < 300 && rocker > 240) {
            t_pitch = (short) (-speed * 1.5);
            t_yaw = 0;
        }
        return dataStreamPacket((byte) action, t_yaw, (short) -t_pitch);
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, start value 0, most significant bit first; the single
     * byte 0x01 gives 0x1021.
     */
    public short do_crc_ccitt(byte[] bytes, int len){

        short crc_reg = 0;
        short current = 0;

        for (int i = 0; i < len; i++) {
            current = (short)(bytes[i] << 8);

            for(int j = 0; j < 8; j++ ) {
                if ((short)(crc_reg ^ current) < 0){
                    crc_reg = (short)((crc_reg << 1) ^ 0x1021);
                }else{
                    crc_reg <<= 1;
                }
                current <<= 1;
            }
        }
        return crc_reg;
    }



}
