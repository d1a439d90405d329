/*
 * The constructor copies the day and night images into two equal-sized pixel arrays; render finds
 * the subsolar point, computes the sun's elevation at each pixel centre, and picks or blends the
 * two arrays.
 */
package daynight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tallenor.sunlocator.pro.R;

import java.util.GregorianCalendar;

import astro.AzAlt;
import astro.JulianDate;
import astro.SolarCalculator;

/**
 * Equirectangular world map (longitude −180..180 left to right, latitude 90..−90 top to bottom)
 * showing day where the sun stands above the horizon at an instant, night where it stands below
 * −18°, and the twilight band between them as a blend of the two.
 */
public class DayNightMap {

    private static final double TWILIGHT_END = -18;

    private final int width;
    private final int height;
    private int[] dayPixels;
    private int[] nightPixels;

    public DayNightMap(Context context) {
        Bitmap day = BitmapFactory.decodeResource(context.getResources(), R.drawable.world_day);
        Bitmap night = BitmapFactory.decodeResource(context.getResources(), R.drawable.world_night);
        width = day.getWidth();
        height = day.getHeight();
        dayPixels = new int[width * height];
        nightPixels = new int[width * height];
        day.getPixels(dayPixels, 0, width, 0, 0, width, height);
        // The day image sets the map's size; the night image is scaled to match, so one index i
        // addresses the same place in both arrays.
        Bitmap.createScaledBitmap(night, width, height, true).getPixels(nightPixels, 0, width, 0, 0, width, height);
        day.recycle();
        night.recycle();
    }

    /** The map for the calendar's instant, or null once released. */
    public Bitmap render(GregorianCalendar date) {
        // Both arrays are read once into locals, so a release while the loop runs cannot turn them
        // null part way through.
        int[] day = dayPixels;
        int[] night = nightPixels;
        if (day == null || night == null)
            return null;

        // The sun seen from latitude 0, longitude 0 gives the subsolar point: it lies at the
        // zenith angle's distance in the azimuth's direction.
        AzAlt sun = SolarCalculator.calculate(date, 0, 0, JulianDate.fromCalendar(date));
        double azimuth = Math.toRadians(sun.getAzimuth());
        double zenith = Math.toRadians(sun.getAltitude());
        // Azimuth 90° with zenith 30° gives latitude asin(0) = 0 and longitude atan2(0.5, 0.866) =
        // 30° east; azimuth 0 with zenith 20° gives 20° north on the meridian.
        double sunLatitude = Math.asin(Math.sin(zenith) * Math.cos(azimuth));
        double sunLongitude = Math.atan2(Math.sin(azimuth) * Math.sin(zenith), Math.cos(zenith));

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            double latitude = Math.toRadians(90 - (y + 0.5) * 180 / height);
            for (int x = 0; x < width; x++) {
                double longitude = Math.toRadians((x + 0.5) * 360 / width - 180);
                // The sine of the sun's elevation equals the cosine of the angular distance to the
                // subsolar point, by the spherical law of cosines.
                double elevation = Math.toDegrees(Math.asin(Math.sin(latitude) * Math.sin(sunLatitude)
                        + Math.cos(latitude) * Math.cos(sunLatitude) * Math.cos(longitude - sunLongitude)));
                int i = y * width + x;
                if (elevation >= 0)
                    pixels[i] = day[i];
                else if (elevation <= TWILIGHT_END)
                    pixels[i] = night[i];
                else
                    pixels[i] = blend(day[i], night[i], elevation / TWILIGHT_END);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Frees the world images; later renders return null. */
    public void release() {
        dayPixels = null;
        nightPixels = null;
    }

    private static int blend(int day, int night, double towardNight) {
        // Alpha is forced opaque; the loop mixes blue, green and red one byte at a time, so 200
        // and 40 at 0.5 give 120, always within 0..255.
        int result = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int d = (day >> shift) & 0xff;
            int n = (night >> shift) & 0xff;
            result |= ((int) Math.round(d + (n - d) * towardNight)) << shift;
        }
        return result;
    }
}
