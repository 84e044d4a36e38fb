/*
 * Accumulates a shot count and a time total in seconds between enable and disable. While disabled,
 * start, stop, stopReduce, increment and reduce do nothing. Each start is meant to be followed by
 * stop or stopReduce.
 */
package com.solmerex;

import myutils.stopwatch;

/**
 * 迭代暂停计时器
 */

public class Counter {
    /**
     * 是否正在计时
     */
    private boolean counting = false;
    /**
     * 秒表
     */
    private stopwatch watch = new stopwatch(true);

    /**
     * 拍摄张数
     */
    public int count = 0;
    /**
     * 计算所有延时时间(秒)
     */
    public double delay = 0;

    /**
     * 启用计时并清零
     */
    public void enable() {
        counting = true;
        count = 0;
        delay = 0;
    }

    /**
     * 暂停计时
     */
    public void disable() {
        counting = false;
    }

    /**
     * 开始计时
     */
    public void start() {
        if (counting) {
            watch.start();
        }
    }

    /**
     * 结束计时，并累加
     */
    public void stop() {
        if (counting) {
            // The reading is divided by 1000, so 1500 adds 1.5 seconds.
            double ms = watch.stop();
            delay += ms / 1000;
        }
    }

    /**
     * 停顿时间，相反计时
     */
    public void stopReduce() {
        if (counting) {
            // Subtracts the timed span, so delay can go negative.
            double ms = watch.stop();
            delay -= ms / 1000;
        }
    }

    /**
     * 计算张数
     */
    public void increment() {
        if (counting) {
            count++;
        }
    }

    /**
     * 减少张数
     */
    public void reduce() {
        if (counting) {
            count--;
        }
    }
}
