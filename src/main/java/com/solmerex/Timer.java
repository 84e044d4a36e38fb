/*
 * Runs a thread, started by the constructor, that calls on_timer every interval milliseconds while
 * enabled. When disabled it polls status every 100 ms, and exit ends the loop. Subclasses override
 * on_timer.
 */
package com.solmerex;

import myutils.thread;

/**
 * 定时器
 */

public class Timer extends Thread {
    //定时器状态 -1: 退出; 0: 停顿; 1: 正常
    private volatile int status = 0;
    //定时器停顿间隔，单位: ms
    private int interval = 100;

    public Timer(int interval) {
        this.interval = interval;
        start();
    }

    public final void enable() {
        status = 1;
    }

    public final void disable() {
        status = 0;
    }

    public final void exit() {
        status = -1;
    }

    public void on_timer() {
    }

    @Override
    public void run() {
        while (true) {
            if (status < 0) {
                break;
            } else if (status == 0) {
                // 定时器停顿时检索状态更新时间间隔
                thread.sleep(100);
            } else {
                on_timer();
                // Checked again so that exit called inside on_timer ends the thread without a
                // final sleep.
                if (status < 0) {
                    break;
                } else {
                    thread.sleep(interval);
                }
            }
        }
    }
}
