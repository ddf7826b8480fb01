/*
 * Estimates sunrise and sunset for a time and position, and keeps the results in public fields of
 * a shared instance. calculate turns the time into days since a fixed reference instant and
 * derives the sun's mean anomaly and ecliptic longitude from it. From these it finds the solar
 * transit near that day and the hour angle at which the sun reaches a fixed altitude. Callers read
 * sunrise, sunset and state after calculate returns.
 */
package app.download;

public class SunTimes {
    public static SunTimes instance;
    public long sunrise;
    public long sunset;
    // 0 while the sun is up, 1 otherwise
    public int state;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static SunTimes getInstance() {
        if (instance == null) {
            instance = new SunTimes();
        }
        return instance;
    }

    // Computes sunrise and sunset (epoch millis) around the given time for the given position.
    public void calculate(long time, double latitude, double longitude) {
        // Divides the elapsed milliseconds by 86,400,000, the number of milliseconds in a day; a
        // time equal to the reference instant gives 0 days.
        float days = ((float) (time - 946728000000L)) / 8.64E7f;
        float meanAnomaly = (0.01720197f * days) + 6.24006f;
        double anomaly = meanAnomaly;
        double eclipticLongitude = (0.03341960161924362d * Math.sin(anomaly)) + anomaly + (0.00034906598739326d * Math.sin(2.0f * meanAnomaly)) + (5.236000106378924E-6d * Math.sin(meanAnomaly * 3.0f)) + 1.796593063d + 3.141592653589793d;
        double lngFraction = (-longitude) / 360.0d;
        double round = Math.round(days - 9.0E-4f - lngFraction) + 9.0E-4f + lngFraction + (0.0053d * Math.sin(anomaly)) + ((-0.0069d) * Math.sin(2.0d * eclipticLongitude));
        double asin = Math.asin(Math.sin(0.4092797040939331d) * Math.sin(eclipticLongitude));
        double latRad = 0.01745329238474369d * latitude;
        double sin = (Math.sin(-0.10471975803375244d) - (Math.sin(latRad) * Math.sin(asin))) / (Math.cos(latRad) * Math.cos(asin));
        // A cosine of 1 or more means the sun never reaches the altitude that day, and -1 or less
        // means it stays above it; in both cases the times are -1.
        if (sin >= 1.0d) {
            this.state = 1;
            this.sunset = -1;
            this.sunrise = -1;
        } else if (sin <= -1.0d) {
            this.state = 0;
            this.sunset = -1;
            this.sunrise = -1;
        } else {
            // Dividing the hour angle by 2π turns it into a fraction of a day. Adding that
            // fraction to the transit gives sunset, and subtracting it gives sunrise.
            float acos = (float) (Math.acos(sin) / 6.283185307179586d);
            this.sunset = Math.round((round + ((double) acos)) * 8.64E7d) + 946728000000L;
            this.sunrise = Math.round((round - ((double) acos)) * 8.64E7d) + 946728000000L;
            // A time exactly at sunrise or sunset also counts as sun down (state 1).
            if (this.sunrise >= time || this.sunset <= time) {
                this.state = 1;
            } else {
                this.state = 0;
            }
        }
    }
}
