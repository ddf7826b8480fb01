/*
 * Holds one sample of download progress: session id, video frame number, fps and quality, size,
 * time, bitrate and speed. The constructor fills every field, which stay public and mutable, and
 * toString prints them all in a fixed order.
 */
package app.download;

public class DownloadStatistics {
    public long sessionId;
    public int videoFrameNumber;
    public float videoFps;
    public float videoQuality;
    public long size;
    public int time;
    public double bitrate;
    public double speed;

    public DownloadStatistics(long sessionId, int videoFrameNumber, float videoFps, float videoQuality, long size, int time, double bitrate, double speed) {
        this.sessionId = sessionId;
        this.videoFrameNumber = videoFrameNumber;
        this.videoFps = videoFps;
        this.videoQuality = videoQuality;
        this.size = size;
        this.time = time;
        this.bitrate = bitrate;
        this.speed = speed;
    }
    /**
     * time is the only field with a getter; callers read or change the others directly.
     */
    public int getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Statistics{" +
                "sessionId=" + sessionId +
                ", videoFrameNumber=" + videoFrameNumber +
                ", videoFps=" + videoFps +
                ", videoQuality=" + videoQuality +
                ", size=" + size +
                ", time=" + time +
                ", bitrate=" + bitrate +
                ", speed=" + speed +
                '}';
    }
}
