/*
 * Holds one set of schedule options: an enabled flag, start and stop values, network and alarm
 * flags, notification, sound and vibration choices, a retry count and a download limit. Apart from
 * plain getters and setters, getDownLimit picks the limit for a given network mode, isValid checks
 * the enabled flag and the start value, and equals compares every field.
 */
package com.aspsine.multithreaddownload.util;

import app.download.DbUtils2;

public class Scheduler {
    /**
     * The no-argument constructor keeps these defaults, so a fresh instance is disabled with start
     * -1 and therefore fails isValid.
     */
    private boolean enabled = false;
    private int start = -1;
    private int stop = -1;
    private boolean alarmClock = false;
    private boolean wifi = true;
    private boolean wifiOn = false;
    private boolean wifiOff = false;
    private boolean notificationDisabled = false;
    private boolean vibration = false;
    private boolean sound = false;
    private String ringtone = "";
    private int retryCount = -1;
    private boolean speedLimitEnabled = false;
    private int downLimit = 10240;

    public Scheduler(boolean enabled, int start, int stop, boolean alarmClock, boolean wifi, boolean wifiOn, boolean wifiOff, boolean notificationDisabled, boolean vibration, boolean sound, String ringtone, int retryCount, boolean speedLimitEnabled, int downLimit) {
        this.enabled = enabled;
        this.start = start;
        this.stop = stop;
        this.alarmClock = alarmClock;
        this.wifi = wifi;
        this.wifiOn = wifiOn;
        this.wifiOff = wifiOff;
        this.notificationDisabled = notificationDisabled;
        this.vibration = vibration;
        this.sound = sound;
        this.ringtone = ringtone;
        this.retryCount = retryCount;
        this.speedLimitEnabled = speedLimitEnabled;
        this.downLimit = downLimit;
    }

    public Scheduler() {

    }

    public int getDownLimit(boolean wifiOnly) {
        // Returns -1 only when wifiOnly is true and the speed limit is off. For example, with
        // downLimit 10240, wifiOnly true and speedLimitEnabled false give -1, while wifiOnly false
        // gives 10240 whether or not the limit is enabled.
        return wifiOnly && !speedLimitEnabled ? -1 : downLimit;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getRingtone() {
        return ringtone;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return stop;
    }

    public boolean isAlarmClock() {
        return alarmClock;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNotificationDisabled() {
        return notificationDisabled;
    }

    public boolean isSound() {
        return sound;
    }

    public boolean isSpeedLimitEnabled() {
        return speedLimitEnabled;
    }

    public boolean isValid(){
        // Checks only enabled and start, which must lie between 0 and 24*60 = 1440 inclusive; stop
        // is not consulted. For example, enabled with start 1440 passes, while start -1 or 1441
        // fails.
        return enabled && start >= 0 && start <= 24*60;
    }

    public boolean isVibration() {
        return vibration;
    }

    public boolean isWifi() {
        return wifi;
    }

    public boolean isWifiOff() {
        return wifiOff;
    }

    public boolean isWifiOn() {
        return wifiOn;
    }

    public void setAlarmClock(boolean alarmClock) {
        this.alarmClock = alarmClock;
    }

    public void setDownLimit(int downLimit) {
        this.downLimit = downLimit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNotificationDisabled(boolean notificationDisabled) {
        this.notificationDisabled = notificationDisabled;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setSpeedLimitEnabled(boolean speedLimitEnabled) {
        this.speedLimitEnabled = speedLimitEnabled;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public void setWifiOff(boolean wifiOff) {
        this.wifiOff = wifiOff;
    }

    public void setWifiOn(boolean wifiOn) {
        this.wifiOn = wifiOn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass is never equal to a plain
        // Scheduler.
        if (o == null || getClass() != o.getClass()) return false;

        Scheduler scheduler = (Scheduler) o;

        if (enabled != scheduler.enabled) return false;
        if (start != scheduler.start) return false;
        if (stop != scheduler.stop) return false;
        if (alarmClock != scheduler.alarmClock) return false;
        if (wifi != scheduler.wifi) return false;
        if (wifiOn != scheduler.wifiOn) return false;
        if (wifiOff != scheduler.wifiOff) return false;
        if (notificationDisabled != scheduler.notificationDisabled) return false;
        if (sound != scheduler.sound) return false;
        // ringtone is compared through DbUtils2.isEqual instead of reference equality; all other
        // fields are primitives compared with !=.
        if (!DbUtils2.isEqual(ringtone, scheduler.ringtone)) return false;
        if (retryCount != scheduler.retryCount) return false;
        if (speedLimitEnabled != scheduler.speedLimitEnabled) return false;
        if (downLimit != scheduler.downLimit) return false;
        return vibration == scheduler.vibration;
    }
}
