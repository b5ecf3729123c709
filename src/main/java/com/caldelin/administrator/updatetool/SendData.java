/*
 * Holds one fixed 42-byte frame: header FA FA 40, an encryption flag at byte 3, a password at
 * 4..7, an ID at 8..39 and FE FE at 40..41. The setters change the array in place and getData
 * returns it. Callers must keep the password to 4 bytes and the ID to 32 bytes, since the copy
 * loops do not check bounds.
 */
package com.caldelin.administrator.updatetool;

public class SendData {

    /**
     * 42 = 3 header + 1 flag + 4 password + 32 ID + 2 end bytes.
     */
    private byte[] data = new byte[42];

    public byte[] getData() {
        return data;
    }

    public SendData() {
        /*
         * data[0-2] ----> 帧头
         * data[3] ----> 是否加密
         * data[4-7] ----> 密码
         * data[8-39] ----> ID（模块名字，最长32字节）
         * data[40-41] ----> 传输结束
         */
        data[0] = (byte) 0xFA;
        data[1] = (byte) 0xFA;
        data[2] = (byte) 0x40;
        data[40] = (byte) 0xFE;
        // This is the same FE FE pair that ReceiveThread treats as the end of an incoming frame.
        data[41] = (byte) 0xFE;
    }

    /**
     * Clearing is needed because the setters overwrite only as many bytes as they are given.
     * Writing "ABCD" after "ABCDEF" would otherwise leave "EF" at bytes 12..13.
     */
    public void clearData() {

        for (int i = 0; i < data.length; i++) {
            data[i] = 0x00;
        }

        data[0] = (byte) 0xFA;
        data[1] = (byte) 0xFA;
        data[2] = (byte) 0x40;
        data[40] = (byte) 0xFE;
        data[41] = (byte) 0xFE;
    }


    public void setEncryption(boolean isEncryption) {
        if (isEncryption) {
            data[3] = (byte) 0x01;
        } else {
            data[3] = (byte) 0x00;
        }
    }

    public void setPassword(String pwd) {

        if (pwd == null) {
            // A null password zeros the slot but leaves byte 3 unchanged, so the caller clears the
            // flag separately.
            data[4] = data[5] = data[6] = data[7] = (byte) 0x00;
        } else {
            byte[] b = pwd.getBytes();
            for (int i = 0; i < b.length; i++) {
                data[i + 4] = b[i];
            }
            // Any non-null password, even an empty one, sets the flag to 1.
            setEncryption(true);
        }

    }

    public void setName(String name) {

        // name must be non-null. Its bytes in the platform default charset are copied from data[8]
        // on, and the slot bytes after them keep their old values.
        byte[] b = name.getBytes();

        for (int i = 0; i < b.length; i++) {
            data[i + 8] = b[i];
        }

    }
}
