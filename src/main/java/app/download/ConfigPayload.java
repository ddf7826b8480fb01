/*
 * Tracks a data plan's current period window together with download and upload counters, kept for
 * a primary set and a backup ("备份卡") set; the plan settings arrive through Gson-exposed fields.
 * refresh rolls an expired period forward with nextPeriodStart and startPeriod, clears counters
 * that DownloadUtils range checks reject, and then saves through the store method chosen by type.
 * serialize and deserialize map the period and counters to short JSON keys, and the backup keys
 * are written and read only for type "B". getUsed sums the counters for hasRemainingData, and
 * setting syncing suspends refresh.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 套餐
 */
public class ConfigPayload {

    /**
     * 开始使用的时间
     */
    public final AtomicLong periodStart = new AtomicLong(0);

    /**
     * 使用过期的时间
     */
    public final AtomicLong periodEnd = new AtomicLong(-1);

    /**
     * 开始使用时的数据
     */
    public final AtomicLong downloadStart = new AtomicLong(-1);

    /**
     * 已使用的数据
     */
    public final AtomicLong downloadUsed = new AtomicLong(0);

    /**
     * [备份卡]开始使用时的数据
     */
    public final AtomicLong backupDownloadStart = new AtomicLong(-1);

    /**
     * [备份卡]已使用的数据
     */
    public final AtomicLong backupDownloadUsed = new AtomicLong(0);

    // 上传开始统计的数据
    public final AtomicLong uploadStart = new AtomicLong(-1);

    // 上传已使用的数据
    public final AtomicLong uploadUsed = new AtomicLong(0);

    // [备份卡]上传开始统计的数据
    public final AtomicLong backupUploadStart = new AtomicLong(-1);

    // [备份卡]上传已使用的数据
    public final AtomicLong backupUploadUsed = new AtomicLong(0);
    /**
     * When this is false, hasRemainingData always reports remaining data, and refresh does nothing
     * unless it is called with noCopy.
     */
    @Expose
    @SerializedName("enabled")
    private volatile boolean enabled;
    @Expose
    @SerializedName("type")
    private String type;
    /**
     * Only "H", "D" and "W" step a period; with any other value, startPeriod sets the end to the
     * start truncated to the hour.
     */
    @Expose
    @SerializedName("intervalType")
    private String intervalType;
    /**
     * Number of intervalType units per period; both period calculations treat values below 1 as 1.
     */
    @Expose
    @SerializedName("interval")
    private int interval;
    /**
     * Plan limit in megabytes; hasRemainingData multiplies it by 1024 * 1024, so 100 gives
     * 104,857,600 bytes.
     */
    @Expose
    @SerializedName("limit_mb")
    private long limitMb;
    /**
     * When true, getUsed adds upload traffic to download traffic.
     */
    @Expose
    @SerializedName("inc_upload")
    private volatile boolean incUpload;
    /**
     * While this is set, refresh skips all of its work, including the save.
     */
    public final AtomicBoolean syncing = new AtomicBoolean(false);

    /**
     * 从截止时间起按周期向后推算，直到超过当前时间
     */
    public static long nextPeriodStart(long start, long end, String intervalType, int interval) {
        // Example with "H", interval 2, end at 10:30 and now at 15:00: the calendar is truncated
        // to 10:00, then steps to 12:00 and 14:00, which become end, and then to 16:00, which
        // passes now, so the result is max(14:00 plus 1 ms, start).
        if (end <= 0 || !DownloadUtils.isTimeUnit(intervalType, "H", "D", "W")) {
            return 0;
        }
        Calendar calendar = DownloadUtils.getCalendar(end);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // An interval of 0 (absent from the config) steps one unit, else the loop never passes now.
        interval = Math.max(interval, 1);
        do {
            switch (intervalType) {
                case "H":
                    calendar.add(Calendar.HOUR_OF_DAY, interval);
                    break;
                case "D":
                    // Day steps restart at midnight, so each period boundary falls at 00:00.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.add(Calendar.DAY_OF_YEAR, interval);
                    break;
                case "W":
                    calendar.set(Calendar.DAY_OF_WEEK, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.add(Calendar.DAY_OF_YEAR, interval * 7);
                    break;
            }
            long next = calendar.getTimeInMillis();
            if (next > System.currentTimeMillis()) {
                // end here is the last boundary not after now, or the original end if the first
                // step already passes now.
                return Math.max(end + 1, start);
            }
            end = next;
        } while (true);
    }

    /**
     * A plan that was never started (periodStart at 0 or below) counts as expired only while
     * enabled, which is what lets refresh open its first period.
     */
    public final boolean isPeriodExpired() {
        if (periodStart.get() <= 0) {
            return enabled;
        }

        long now = System.currentTimeMillis();
        return now >= periodEnd.get();
    }

    public void resetPrimaryUsage() {
        downloadStart.set(-1);
        uploadStart.set(-1);
        downloadUsed.set(0);
        uploadUsed.set(0);
    }

    public void resetBackupUsage() {
        backupDownloadStart.set(-1);
        backupUploadStart.set(-1);
        backupDownloadUsed.set(0);
        backupUploadUsed.set(0);
    }

    public boolean isIncUpload() {
        return incUpload;
    }

    public synchronized void refresh(boolean noCopy) {
        try {
            if (!syncing.get() && (noCopy || enabled)) {
                if (isPeriodExpired()) {
                    this.disabled();
                    // nextPeriodStart returns 0 for a missing end or an unsupported intervalType;
                    // the new period then starts at the current time instead.
                    long start = getPeriodStart();
                    long newExpireTime = nextPeriodStart(start, getPeriodEnd(), intervalType, interval);
                    if (newExpireTime <= 0) {
                        newExpireTime = System.currentTimeMillis();
                    }
                    startPeriod(newExpireTime);
                }
                if (periodStart.get() > 0) {
                    // A start counter of -1 means no baseline has been taken yet, so that counter
                    // itself is passed to the range check; otherwise the used counter is passed.
                    boolean checkD = downloadStart.get() == -1;
                    boolean checkB = backupDownloadStart.get() == -1;
                    boolean matchD;
                    boolean matchB;
                    // Types "M" and "W" check only the primary counters and treat the backup as
                    // matching, while any other type checks both sets, using the week-range check
                    // for the backup.
                    if ("M".equals(type)) {
                        matchD = DownloadUtils.isWithinRange(periodStart.get(), checkD ? downloadStart : downloadUsed, checkD ? uploadStart : uploadUsed);
                        matchB = true;
                    } else if ("W".equals(type)) {
                        matchD = DownloadUtils.isWithinWeekRange(periodStart.get(), checkD ? downloadStart : downloadUsed, checkD ? uploadStart : uploadUsed);
                        matchB = true;
                    } else {
                        matchD = DownloadUtils.isWithinRange(periodStart.get(), checkD ? downloadStart : downloadUsed, checkD ? uploadStart : uploadUsed);
                        matchB = DownloadUtils.isWithinWeekRange(periodStart.get(), checkB ? backupDownloadStart : backupDownloadUsed, checkB ? backupUploadStart : backupUploadUsed);
                    }
                    // Counters are cleared only when their baseline was missing and the check
                    // failed; counters that already have a baseline are never reset here.
                    if (checkD) {
                        if (!matchD) {
                            this.resetPrimaryUsage();
                        }
                    }
                    if (checkB) {
                        if (!matchB) {
                            this.resetBackupUsage();
                        }
                    }
                    if (!syncing.get()) {
                        // Only SESSION_DATA is written from here, and type picks the monthly,
                        // weekly or daily save.
                        SaveTarget target = SaveTarget.SESSION_DATA;
                        if ("M".equals(type)) {
                            DownloadUtils.getStore(DownloadUtils.getAppContext()).saveMonthly(this, target);
                        } else if ("W".equals(type)) {
                            DownloadUtils.getStore(DownloadUtils.getAppContext()).saveWeekly(this, target);
                        } else {
                            DownloadUtils.getStore(DownloadUtils.getAppContext()).saveDaily(this, target);
                        }
                    }
                } else {
                    // With no started period, both counter sets are cleared on each refresh.
                    this.disabled();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean hasRemainingData() {
        if (!enabled) {
            return true;
        }
        // The cast keeps the product in long arithmetic, and remain must be strictly positive, so
        // usage exactly at the limit counts as exhausted.
        long limit = (long) limitMb * 1024 * 1024;
        long remain = limit - getUsed();
        return remain > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void disabled() {
        this.resetPrimaryUsage();
        this.resetBackupUsage();
    }

    public void reset() {
        this.disabled();
        startPeriod(0);
    }

    public long getLimitMb() {
        return limitMb;
    }

    /**
     * Falls back to defValue only when the key is absent or maps to null.
     */
    public final Long readLong(Map<String, Long> map, String e, Long defValue) {
        Long value = map.get(e);
        if (value != null) {
            defValue = value;
        }
        return defValue;
    }

    public String getIntervalType() {
        return intervalType;
    }

    public long getPeriodEnd() {
        return periodEnd.get();
    }

    public long getPeriodStart() {
        return periodStart.get();
    }

    /**
     * 获取总使用量
     */
    public long getUsed() {
        // A start value of 0 or below is not subtracted; for example, downloadStart 1000 and
        // downloadUsed 5000 give du = 4000, and negative parts are clamped to 0 before they are
        // summed.
        long du = downloadUsed.get() - (downloadStart.get() > 0 ? downloadStart.get() : 0);
        long uu = uploadUsed.get() - (uploadStart.get() > 0 ? uploadStart.get() : 0);
        long tu;
        if ("B".equals(type)) {
            if (incUpload) {
                tu = Math.max(backupDownloadUsed.get() - (backupDownloadStart.get() > 0 ? backupDownloadStart.get() : 0), 0)
                        + Math.max(backupUploadUsed.get() > 0 ? (backupUploadUsed.get() - (backupUploadStart.get() > 0 ? backupUploadStart.get() : 0)) : 0, 0);
                return Math.max(du, 0) + Math.max(uu, 0) + Math.max(tu, 0);
            } else {
                tu = backupDownloadUsed.get() > 0 ? (backupDownloadUsed.get() - (backupDownloadStart.get() > 0 ? backupDownloadStart.get() : 0)) : 0;
                return Math.max(du, 0) + Math.max(tu, 0);
            }
        } else {
            if (incUpload) {
                // The uu != 0 test makes no difference here, since Math.max(0, 0) is also 0.
                return Math.max(du, 0) + (uu != 0 ? Math.max(uu, 0) : 0);
            } else {
                return Math.max(du, 0);
            }
        }
    }

    public synchronized String serialize() {
        Map<String, Long> map = new HashMap<>(10);
        // 开始统计时间
        map.put("a", periodStart.get());
        // 截止统计时间
        map.put("b", periodEnd.get());
        // 开始下载数据
        map.put("c", downloadStart.get());
        // 已使用下载数据
        map.put("d", downloadUsed.get());
        // 开始上传数据
        map.put("e", uploadStart.get());
        // 已使用上传数据
        map.put("f", uploadUsed.get());
        // type must be set before serialize and deserialize, because it alone decides whether keys
        // g to j are handled.
        if ("B".equals(type)) {
            // [备份卡]开始下载数据
            map.put("g", backupDownloadStart.get());
            // [备份卡]已使用下载数据
            map.put("h", backupDownloadUsed.get());
            // [备份卡]开始上传数据
            map.put("i", backupUploadStart.get());
            // [备份卡]已使用上传数据
            map.put("j", backupUploadUsed.get());
        }
        return DownloadUtils.getJsonHelper().toJson(map);
    }

    /**
     * Copies only the period window and the counters; enabled, type, limit and interval settings
     * stay as they are.
     */
    public void copyFrom(ConfigPayload config) {
        if (config == null) {
            return;
        }
        periodStart.set(config.periodStart.get());
        periodEnd.set(config.periodEnd.get());
        downloadStart.set(config.downloadStart.get());
        uploadStart.set(config.uploadStart.get());
        downloadUsed.set(config.downloadUsed.get());
        uploadUsed.set(config.uploadUsed.get());
        backupDownloadStart.set(config.backupDownloadStart.get());
        backupUploadStart.set(config.backupUploadStart.get());
        backupDownloadUsed.set(config.backupDownloadUsed.get());
        backupUploadUsed.set(config.backupUploadUsed.get());
    }

    public int getInterval() {
        return interval;
    }

    public void setIntervalType(String intervalType) {
        this.intervalType = intervalType;
    }

    public void setLimitMb(long limitMb) {
        this.limitMb = limitMb;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setType(String type) {
        this.type = type;
    }

    public synchronized void deserialize(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return;
        }
        try {
            Map<String, Long> map = DownloadUtils.getJsonHelper().fromJson(payload, new TypeHolder<Map<String, Long>>() {
            }.getType());
            // 开始统计时间
            periodStart.set(readLong(map, "a", 0L));
            // 截止统计时间
            periodEnd.set(readLong(map, "b", -1L));
            // 开始下载数据
            downloadStart.set(readLong(map, "c", -1L));
            // 已使用下载数据
            downloadUsed.set(readLong(map, "d", 0L));
            // 开始上传数据
            uploadStart.set(readLong(map, "e", -1L));
            // 已使用上传数据
            uploadUsed.set(readLong(map, "f", 0L));
            if ("B".equals(type)) {
                // [备份卡]开始下载数据
                backupDownloadStart.set(readLong(map, "g", -1L));
                // [备份卡]已使用下载数据
                backupDownloadUsed.set(readLong(map, "h", 0L));
                // [备份卡]开始上传数据
                backupUploadStart.set(readLong(map, "i", -1L));
                // [备份卡]已使用上传数据
                backupUploadUsed.set(readLong(map, "j", 0L));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * For example, with "D", interval 1 and a start at 15:20, the end becomes 00:00 of the next
     * day; a start of 0 or below, or a null intervalType, sets the end to -1.
     */
    public final void startPeriod(long start) {
        periodStart.set(start);
        if (start > 0 && intervalType != null) {
            // An interval of 0 makes a one-unit period, as nextPeriodStart steps, not one already over.
            int interval = Math.max(this.interval, 1);
            Calendar calendar = DownloadUtils.getCalendar(start);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            switch (intervalType) {
                case "H":
                    calendar.add(Calendar.HOUR_OF_DAY, interval);
                    break;
                case "D":
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.add(Calendar.DAY_OF_YEAR, interval);
                    break;
                case "W":
                    calendar.set(Calendar.DAY_OF_WEEK, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.add(Calendar.DAY_OF_YEAR, interval * 7);
                    break;
            }
            periodEnd.set(calendar.getTimeInMillis());
        } else {
            periodEnd.set(-1);
        }
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void setIncUpload(boolean b) {
        incUpload = b;
    }

    public void setSyncing(boolean b) {
        syncing.set(b);
    }

    /**
     * Within this class only SESSION_DATA is used, passed to the store in refresh.
     */
    public enum SaveTarget {
        SESSION_SETTING,
        SESSION_DATA,
        BOTH
    }
}
