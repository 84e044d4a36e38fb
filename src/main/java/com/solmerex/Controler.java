/*
 * Builds 12-byte command frames for the motor controller from the shared Settings and sends them
 * over the USB connection. Each public method returns -1 when the connection is not open.
 * Otherwise it fills bytes 0–9 and hands the buffer to write, which appends a CRC and returns
 * conn.write's result.
 */
package com.solmerex;

import com.solmerex.device.Connect;

import myutils.codec;

/**
 * 设置控制器
 */

public class Controler {
    //命令标志位：0x80 设置，0x10 步进，0x02 蜂鸣，0x08 反转
    private static final int SHUTTER = 0x01;//快门
    private static final int STOP = 0x04;//停止
    private static final int GO = 0x20;//前进
    private static final int BACK = 0x40;//后退

    /**
     * Read on every command rather than copied, so changes to this Settings object apply to the
     * next frame.
     */
    private Settings cfg;//配置参数
    private Connect conn;//USB连接

    public Controler(Settings cfg, Connect conn) {
        this.cfg = cfg;
        this.conn = conn;
    }

    /**
     * 写USB
     */
    private int write(byte[] buf) {
        // The CRC is computed over the first 10 bytes and stored low byte first at indexes 10 and
        // 11, so every buffer passed here must hold at least 12 bytes.
        int crc = codec.crc16(buf, 10);
        buf[10] = (byte) (crc & 0xFF);
        buf[11] = (byte) ((crc >> 8) & 0xFF);
        return conn.write(buf);
    }

    /**
     * 命令帧：标志位加上蜂鸣、反转位，脉冲数4个字节，高字节优先
     */
    private byte[] frame(int bits, int ss) {
        // The cast keeps the low 8 bits, then the beep and reverse bits are OR'd in; GO | SHUTTER
        // with both options on gives 0x2B. The pulse count goes big-endian into bytes 3–6, so 3200
        // becomes 00 00 0C 80.
        byte flag = (byte) bits;
        if (cfg.beep) flag |= 0x02;
        if (cfg.back) flag |= 0x08;
        return new byte[]{
                (byte) 0xA5, (byte) 0x5A, flag,
                (byte) ((ss >> 24) & 0xFF),
                (byte) ((ss >> 16) & 0xFF),
                (byte) ((ss >> 8) & 0xFF),
                (byte) (ss & 0xFF),
                0x00, 0x00, 0x00,
                0x00, 0x00
        };
    }

    /**
     * 立即发送设置到电控
     */
    public int set_config() {
        if (!conn.opened()) return -1;
        // Uses the converted step length, so for step_unit 0 and step_length 0.5 this is 3200
        // pulses.
        int ss = cfg.getPulses(cfg.getStepLength());
        byte flag = (byte) 0b10000000;
        if (cfg.beep) flag |= 0x02;
        if (cfg.back) flag |= 0x08;
        // Byte 7 is 0xFF only for step_unit 0; backlash keeps just its low 16 bits.
        byte byStepNoByRev = cfg.step_unit != 0 ? (byte) 0 : (byte) 0xFF;
        byte[] buf = new byte[]{
                (byte) 0xA5, (byte) 0x5A, flag,
                (byte) ((ss >> 24) & 0xFF),//一步的脉冲数，4个字节；高字节优先
                (byte) ((ss >> 16) & 0xFF),
                (byte) ((ss >> 8) & 0xFF),
                (byte) (ss & 0xFF),
                byStepNoByRev,
                (byte) ((cfg.backlash >> 8) & 0xFF),//齿隙，2个字节；高字节优先
                (byte) (cfg.backlash & 0xFF),
                0x00, 0x00
        };
        return write(buf);
    }

    /**
     * 微调
     *
     * @param length         length:距离
     * @param no_shutters    true - 不发送快门； false - 发送快门
     */
    public int go(double length, boolean no_shutters) {
        if (!conn.opened()) return -1;
        int ss;
        // Lengths this large are clamped directly; the cast in getPulses would also saturate at
        // Integer.MAX_VALUE.
        if (length >= Integer.MAX_VALUE) {
            ss = Integer.MAX_VALUE;
        } else {
            //电机脉冲数
            ss = cfg.getPulses(length);
        }
        byte[] buf;
        // Without no_shutters the flag carries 0x21 instead of 0x20, before the beep and reverse
        // bits.
        if (no_shutters) {
            buf = frame(GO, ss);
        } else {
            buf = frame(GO | SHUTTER, ss);
        }
        return write(buf);
    }

    /**
     * 微调
     *
     * @param length         length:距离
     * @param no_shutters    true - 不发送快门； false - 发送快门
     */
    public int back(double length, boolean no_shutters) {
        if (!conn.opened()) return -1;
        int ss;
        if (length >= Integer.MAX_VALUE) {
            ss = Integer.MAX_VALUE;
        } else {
            //电机脉冲数
            ss = cfg.getPulses(length);
        }
        byte[] buf;
        if (no_shutters) {
            buf = frame(BACK, ss);
        } else {
            buf = frame(BACK | SHUTTER, ss);
        }
        return write(buf);
    }

    /**
     * 步进
     * 相机电机步进，启动延时开始(单位为秒)
     */
    public int run() {
        if (!conn.opened()) return -1;
        byte flag = (byte) 0b00010000;
        if (cfg.beep) flag |= 0x02;
        if (cfg.back) flag |= 0x08;
        // Timing values are narrowed by byte casts, so 300 would wrap to 44, and steps is split
        // big-endian, with 2000 sent as 07 D0.
        byte[] buf = new byte[]{
                (byte) 0xA5, (byte) 0x5A, flag,
                (byte) cfg.shutter_waiting_time, //8启动延时（即开始前等待时间）
                (byte) cfg.shutters_per_step, //9每个步进快门数量 1~255：N次
                (byte) cfg.shutter_interval, //10每个步进快门间隔时间：1~255：N次
                0,//11预留
                0,//12预留
                (byte) ((cfg.steps >> 8) & 0xFF),//13步进步数，2个字节 1~65535；高字节优先
                (byte) (cfg.steps & 0xFF),//14
                0x00, 0x00
        };
        return write(buf);
    }

    /**
     * 停止当前设置
     */
    public int stop() {
        if (!conn.opened()) return -1;
        // Stop and shutter frames carry a zero pulse count.
        byte[] buf = frame(STOP, 0);
        return write(buf);
    }

    public int shutter() {
        if (!conn.opened()) return -1;
        byte[] buf = frame(SHUTTER, 0);
        return write(buf);
    }
}
