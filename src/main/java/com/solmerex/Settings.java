/*
 * Holds the shooting parameters and converts them to and from a ten-field comma-separated string.
 * It validates them and derives pulses, step counts, durations and distances. set parses the
 * string and then calls check, which shows a toast for the first value out of range.
 * getSteps(length) and both getDistance methods go through getStepLength, while getDuration reads
 * the raw step_length.
 */
package com.solmerex;

import android.util.Log;

import com.hjq.toast.ToastUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import myutils.codec;

/**
 * 设置参数
 */

public class Settings {
    public int shutter_waiting_time = 1;//快门等待时间（秒）
    public int shutters_per_step = 1;//每次步进次数
    public int shutter_interval = 1;//每次快门按钮按下时间（秒）
    public int backlash = 180;//齿隙(脉冲数)
    public boolean beep = false;//蜂鸣提示
    public boolean back = false;//反转电机
    public int mode = 0;//拍摄模式：0：定景；1：碎片
    public int step_unit = 0;//步进单位：0：mm/inch；1：度
    public double step_length = 1.0;//mm/inch/度/碎片时间（秒）
    public int steps = 1;//拍摄张数/角度数

    /**
     * 更新配置
     */
    public void set(Settings cfg) {
        set(cfg.toString());
    }

    /**
     * 更新配置
     */
    public boolean set(String cfg) {
        // Fields are read in the order toString writes them and any extra fields are ignored. With
        // fewer than 10 fields nothing changes and false is returned.
        String[] p = cfg.split(",");
        if (p.length >= 10) {
            shutter_waiting_time = codec.toInt(p[0], 1);
            shutters_per_step = codec.toInt(p[1], 1);
            shutter_interval = codec.toInt(p[2], 1);
            backlash = codec.toInt(p[3], 180);
            beep = codec.toBool(p[4]);
            back = codec.toBool(p[5]);

            mode = codec.toInt(p[6], 0);
            step_unit = codec.toInt(p[7], 1);
            step_length = codec.toDouble(p[8], 1.0);
            steps = codec.toInt(p[9], 1);
            // Fields are assigned before validation, so values rejected by check stay in this
            // object.
            return check();
        }
        return false;
    }

    /**
     * 校验配置合理性
     */
    public boolean check() {
        // Stops at the first failing rule, so only one toast appears. The steps range of 1–2000
        // applies only in mode 0.
        if (shutter_waiting_time < 0 || shutter_waiting_time > 100) {
            ToastUtils.show(R.string.alert1);
            return false;
        }
        if (shutters_per_step <= 0 || shutters_per_step > 10) {
            ToastUtils.show(R.string.alert2);
            return false;
        }
        if (shutter_interval <= 0 || shutter_interval > 100) {
            ToastUtils.show(R.string.alert3);
            return false;
        }
        if (backlash < 5 || backlash > 220) {
            ToastUtils.show(R.string.alert4);
            return false;
        }
        if (step_length <= 0) {
            ToastUtils.show(R.string.alert5);
            return false;
        }
        if (mode == 0) {
            if (steps <= 0 || steps > 2000) {
                ToastUtils.show(R.string.alert6);
                return false;
            }
        }
        return true;
    }

    /**
     * 现在保存的格式
     */
    @Override
    public String toString() {
        // With the defaults this gives 1,1,1,180,false,false,0,0,1.0,1, which set parses back.
        return shutter_waiting_time + "," + shutters_per_step + "," + shutter_interval + "," + backlash + "," + beep + "," + back + "," + mode + "," + step_unit + "," + step_length + "," + steps;
    }

    public double getStepLength() {
        double degree;
        // Unit 0 values are used as they are. For any other unit, 1.0 is first replaced by 0.9375
        // and the value is divided by 1000, so 1.0 gives 0.0009375 and 250 gives 0.25.
        if (step_unit == 0) {
            degree = step_length;
        } else {
            degree = step_length == 1.0 ? 0.9375 : step_length;
            degree = degree / 1000;
        }
        return degree;
    }

    public int getSteps() {
        return steps;
    }

    /**
     * 根据长度获取张数
     */
    public int getSteps(double length) {
        BigDecimal bstepLength = BigDecimal.valueOf(getStepLength());
        BigDecimal blength = BigDecimal.valueOf(length);
        // divide keeps the scale of length, so 10.0 / 3.0 rounds up to 3.4 and Math.ceil then
        // gives 4. A zero step length makes divide throw ArithmeticException.
        double steps1 = blength.divide(bstepLength, RoundingMode.CEILING).doubleValue();
        return (int) Math.ceil(steps1);
    }

    /**
     * 获取移动距离所需脉冲数
     */
    public int getPulses(double length) {
        // Rounds up 6400 pulses per unit, so 0.5 gives 3200. The cast saturates at
        // Integer.MAX_VALUE for huge lengths.
        return (int) Math.ceil(length * 6400);
    }

    /**
     * 获取时间(秒)
     */
    public double getDuration() {
        double durationContinuous = 0;
        double shutter_waiting_time = this.shutter_waiting_time;//快门等待时间（秒）
        double steps1 = steps; //拍摄次数
        double shutters_per_step = this.shutters_per_step;//每次步进次数
        double shutter_interval = this.shutter_interval;//每次快门按钮按下时间（秒）
        double step_length = this.step_length;//步长
        // Each step costs shutters_per_step × shutter_interval plus the wait plus the motor time,
        // and one extra wait and shutter round is added at the end. For unit 1 the motor time is 0
        // up to 14, otherwise step_length / 211 rounded up, so 500 gives 3.
        if (step_unit == 1) {
            step_length = step_length <= 14 ? 0 : Math.ceil(step_length / 211);
            durationContinuous = (shutters_per_step * shutter_interval + shutter_waiting_time + step_length) * steps1 + shutter_waiting_time + shutters_per_step * shutter_interval;
        } else {
            //电机移动时间(秒)
            double mMovTime = 0;
            // From 0.01 to 0.19 the motor time stays unrounded, and outside that range it rounds
            // up to whole seconds. With the defaults, step_length 0.1 and 5 steps: (1 + 1 +
            // 0.0282) × 5 + 1 + 1 = 12.141 seconds.
            if (step_length >= 0.01 && step_length <= 0.19) {
                //默认速度
                mMovTime = 0.282 * step_length;
                durationContinuous = (shutters_per_step * shutter_interval + shutter_waiting_time + mMovTime) * steps1 + shutter_waiting_time + shutters_per_step * shutter_interval;
            } else {
                mMovTime = Math.ceil(0.282 * step_length);
                durationContinuous = (shutters_per_step * shutter_interval + shutter_waiting_time + mMovTime) * steps1 + shutter_waiting_time + shutters_per_step * shutter_interval;
            }
        }
        return durationContinuous;
    }

    public static void main(String[] args) {
        double shutter_waiting_time = 1;//快门等待时间（秒）
        double shutters_per_step = 1;//每次步进次数
        double shutter_interval = 1;//每次快门按钮按下时间（秒）
        double step_length = 0.10;
        double durationContinuous = 0;
        if (step_length > 0.01 && step_length < 0.99 ) {
            //默认速度
            double mMovTime = 0.282 * step_length;
            durationContinuous = (shutters_per_step * shutter_interval + shutter_waiting_time + mMovTime) * 5 + shutter_waiting_time + shutters_per_step * shutter_interval;
        } else {
            double mMovTime = Math.ceil(0.282 * step_length);
            durationContinuous = (shutters_per_step * shutter_interval + shutter_waiting_time + mMovTime) * 5 + shutter_waiting_time + shutters_per_step * shutter_interval;
        }
        double beishu = 100;
        double time = 0;
        if (beishu == 1) {
            beishu = 0.9375;
        }
        double d = beishu / 1000;
        // With beishu 100 and time 0, d4 is 0.3, so about 300 is printed through
        // Common.formatValue3.
        double d4 = 0.211 * time + 3 * d;
        double d3 = d4 * 1000;
        System.out.println(Common.formatValue3(d3));
    }

    /**
     * 获取拍摄范围(mm/inch/度)
     */
    public double getDistance() {
        // With step_unit 0, step_length 1.0 and 10 steps this gives 10.
        return steps * getStepLength();
    }

    /**
     * 获取拍摄范围(mm/inch/度)
     */
    public double getDistance(double durationContinuous, int steps) {
        BigDecimal bduration = BigDecimal.valueOf(durationContinuous);
        BigDecimal bSteps = BigDecimal.valueOf(steps);
        double degree = getStepLength();
        BigDecimal bdegree = BigDecimal.valueOf(degree);
        double distance = 0;
        // Mode 0 ignores the duration. Other modes add duration × 3.546 (unit 0) or × 0.211 (other
        // units) to steps × step length. For unit 0, duration 2, 4 steps and step_length 1.0 this
        // gives 7.092 + 4 = 11.092.
        if (mode == 0) {
            distance = bSteps.multiply(bdegree).doubleValue();
        } else {
            Log.e("=====================","" +  durationContinuous + "//" + steps);
            if (step_unit == 0) {
                distance = bduration.multiply(BigDecimal.valueOf(3.546)).add(bSteps.multiply(bdegree)).doubleValue();
            } else {
                //运动电机时间
                distance = bduration.multiply(BigDecimal.valueOf(0.211)).add(bSteps.multiply(bdegree)).doubleValue();
            }
        }
        return distance;
    }
}
