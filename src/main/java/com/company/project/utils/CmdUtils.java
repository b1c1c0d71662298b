package com.company.project.utils;

/**
 * 蓝牙终端指令的校验。
 */
public class CmdUtils {

    /**
     * XOR of every byte but the last, which is the frame's check byte.
     */
    public static byte getXor(byte[] datas) {
        byte xor = 0;
        for (int i = 0; i < datas.length - 1; i++) {
            xor ^= datas[i];
        }
        return xor;
    }
}
