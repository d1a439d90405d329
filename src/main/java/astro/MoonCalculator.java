/*
 * getMoonCoordinates turns the series of geocentric into an apparent equatorial position, shifts
 * it for the observer's parallax, converts it to azimuth and altitude, and derives the phase from
 * the sun's position. getMoonRiseSet feeds that altitude to Crossings, so each rise and set search
 * runs the full computation at every sample and bisection step; nothing is cached between calls.
 */
package astro;

import java.util.GregorianCalendar;

/**
 * Position, phase, rise and set of the moon (Meeus, Astronomical Algorithms: ch. 47 for the
 * geocentric position, ch. 40 for the parallax, ch. 48 for the illuminated fraction).
 */
public class MoonCalculator {

    /**
     * Plain mutable holder filled by getMoonCoordinates; a new one is returned on each call.
     */
    public static class MoonCoordinates {
        /** Degrees from north, clockwise. */
        public double azimuth;
        /** Topocentric altitude in degrees, parallax applied, no refraction. */
        public double altitude;
        /** Illuminated fraction, positive while waxing and negative while waning. */
        public double phase;
    }

    /** Rise and set of the calendar's local date, in its zone. */
    public static class MoonRiseSet {
        /**
         * The flags only mirror whether rise or set is non-null, so a day without the event has
         * false and a null calendar.
         */
        public boolean hasRise;
        public boolean hasSet;
        public GregorianCalendar rise;
        public GregorianCalendar set;
    }

    // Centre altitude at rise and set: refraction (34') and the moon's semi-diameter (about 15.5')
    private static final double RISE_ALTITUDE = -0.8333;

    // Table 47.A: D, M, M', F, Σl (1e-6 degrees), Σr (1e-3 km)
    private static final int[][] LONGITUDE_DISTANCE = {
            {0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111},
            {2, 0, 0, 0, 658314, -2955968}, {0, 0, 2, 0, 213618, -569925},
            {0, 1, 0, 0, -185116, 48888}, {0, 0, 0, 2, -114332, -3149},
            {2, 0, -2, 0, 58793, 246158}, {2, -1, -1, 0, 57066, -152138},
            {2, 0, 1, 0, 53322, -170733}, {2, -1, 0, 0, 45758, -204586},
            {0, 1, -1, 0, -40923, -129620}, {1, 0, 0, 0, -34720, 108743},
            {0, 1, 1, 0, -30383, 104755}, {2, 0, 0, -2, 15327, 10321},
            {0, 0, 1, 2, -12528, 0}, {0, 0, 1, -2, 10980, 79661},
            {4, 0, -1, 0, 10675, -34782}, {0, 0, 3, 0, 10034, -23210},
            {4, 0, -2, 0, 8548, -21636}, {2, 1, -1, 0, -7888, 24208},
            {2, 1, 0, 0, -6766, 30824}, {1, 0, -1, 0, -5163, -8379},
            {1, 1, 0, 0, 4987, -16675}, {2, -1, 1, 0, 4036, -12831},
            {2, 0, 2, 0, 3994, -10445}, {4, 0, 0, 0, 3861, -11650},
            {2, 0, -3, 0, 3665, 14403}, {0, 1, -2, 0, -2689, -7003},
            {2, 0, -1, 2, -2602, 0}, {2, -1, -2, 0, 2390, 10056},
            {1, 0, 1, 0, -2348, 6322}, {2, -2, 0, 0, 2236, -9884},
            {0, 1, 2, 0, -2120, 5751}, {0, 2, 0, 0, -2069, 0},
            {2, -2, -1, 0, 2048, -4950}, {2, 0, 1, -2, -1773, 4130},
            {2, 0, 0, 2, -1595, 0}, {4, -1, -1, 0, 1215, -3958},
            {0, 0, 2, 2, -1110, 0}, {3, 0, -1, 0, -892, 3258},
            {2, 1, 1, 0, -810, 2616}, {4, -1, -2, 0, 759, -1897},
            {0, 2, -1, 0, -713, -2117}, {2, 2, -1, 0, -700, 2354},
            {2, 1, -2, 0, 691, 0}, {2, -1, 0, -2, 596, 0},
            {4, 0, 1, 0, 549, -1423}, {0, 0, 4, 0, 537, -1117},
            {4, -1, 0, 0, 520, -1571}, {1, 0, -2, 0, -487, -1739},
            {2, 1, 0, -2, -399, 0}, {0, 0, 2, -2, -381, -4421},
            {1, 1, 1, 0, 351, 0}, {3, 0, -2, 0, -340, 0},
            {4, 0, -3, 0, 330, 0}, {2, -1, 2, 0, 327, 0},
            {0, 2, 1, 0, -323, 1165}, {1, 1, -1, 0, 299, 0},
            {2, 0, 3, 0, 294, 0}, {2, 0, -1, -2, 0, 8752},
    };

    // Table 47.B: D, M, M', F, Σb (1e-6 degrees)
    private static final int[][] LATITUDE = {
            {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693},
            {2, 0, 0, -1, 173237}, {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271},
            {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198}, {2, 0, 1, -1, 9266},
            {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359}, {2, -1, -1, 1, 2463},
            {2, -1, 0, 1, 2211}, {2, -1, -1, -1, 2065}, {0, 1, -1, -1, -1870},
            {4, 0, -1, -1, 1828}, {0, 1, 0, 1, -1794}, {0, 0, 0, 3, -1749},
            {0, 1, -1, 1, -1565}, {1, 0, 0, 1, -1491}, {0, 1, 1, 1, -1475},
            {0, 1, 1, -1, -1410}, {0, 1, 0, -1, -1344}, {1, 0, 0, -1, -1335},
            {0, 0, 3, 1, 1107}, {4, 0, 0, -1, 1021}, {4, 0, -1, 1, 833},
            {0, 0, 1, -3, 777}, {4, 0, -2, 1, 671}, {2, 0, 0, -3, 607},
            {2, 0, 2, -1, 596}, {2, -1, 1, -1, 491}, {2, 0, -2, 1, -451},
            {0, 0, 3, -1, 439}, {2, 0, 2, 1, 422}, {2, 0, -3, -1, 421},
            {2, 1, -1, 1, -366}, {2, 1, 0, 1, -351}, {4, 0, 0, 1, 331},
            {2, -1, 1, 1, 315}, {2, -2, 0, -1, 302}, {0, 0, 1, 3, -283},
            {2, 1, 1, -1, -229}, {1, 1, 0, -1, 223}, {1, 1, 0, 1, 223},
            {0, 1, -2, -1, -220}, {2, 1, -1, -1, -220}, {1, 0, 1, 1, -185},
            {2, -1, -2, -1, 181}, {0, 1, 2, 1, -177}, {4, 0, -2, -1, 176},
            {4, -1, -1, -1, 166}, {1, 0, 1, -1, -164}, {4, 0, 1, -1, 132},
            {1, 0, -1, -1, -119}, {4, -1, 0, -1, 115}, {2, -2, 0, 1, 107},
    };

    /**
     * Topocentric position and phase at the calendar's instant; height is the observer's height
     * in metres.
     */
    public static MoonCoordinates getMoonCoordinates(GregorianCalendar date, double latitude, double longitude, double height) {
        long millis = date.getTimeInMillis();
        // The lunar series needs Terrestrial Time, so ΔT is added here; the sidereal time further
        // down uses the plain UT milliseconds instead.
        double jde = JulianDate.ephemerisDay(millis, JulianDate.fromCalendar(date).getDeltaT());
        // Julian centuries from J2000.0 (JDE 2451545.0); one century is 36525 days.
        double t = (jde - 2451545.0) / 36525;
        // moon holds longitude and latitude in degrees and distance in km, as geocentric returns
        // them.
        double[] moon = geocentric(jde);

        // nutation in longitude and obliquity (Meeus ch. 22, low accuracy)
        double omega = Math.toRadians(125.04452 - 1934.136261 * t);
        double sunMean = Math.toRadians(280.4665 + 36000.7698 * t);
        double moonMean = Math.toRadians(218.3165 + 481267.8813 * t);
        double nutationLongitude = (-17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * sunMean)
                - 0.23 * Math.sin(2 * moonMean) + 0.21 * Math.sin(2 * omega)) / 3600;
        double nutationObliquity = (9.20 * Math.cos(omega) + 0.57 * Math.cos(2 * sunMean)
                + 0.10 * Math.cos(2 * moonMean) - 0.09 * Math.cos(2 * omega)) / 3600;
        // Mean obliquity plus the nutation in obliquity gives the true obliquity used for the
        // conversion to right ascension and declination.
        double obliquity = Math.toRadians(23.4392911 - 0.0130042 * t + nutationObliquity);

        // Adding the nutation in longitude makes lambda the apparent longitude; the latitude needs
        // no such term.
        double lambda = Math.toRadians(moon[0] + nutationLongitude);
        double beta = Math.toRadians(moon[1]);
        double rightAscension = Math.atan2(Math.sin(lambda) * Math.cos(obliquity) - Math.tan(beta) * Math.sin(obliquity), Math.cos(lambda));
        double declination = Math.asin(Math.sin(beta) * Math.cos(obliquity) + Math.cos(beta) * Math.sin(obliquity) * Math.sin(lambda));

        // apparent sidereal time at Greenwich (Meeus 12.4), then the local hour angle
        double days = millis / 86400000.0 + 2440587.5 - 2451545.0;
        double tu = days / 36525;
        // Adding the nutation in longitude times cos obliquity turns mean into apparent sidereal
        // time; the degrees are not reduced to 0..360, which the trigonometry below does not need.
        double sidereal = 280.46061837 + 360.98564736629 * days + 0.000387933 * tu * tu - tu * tu * tu / 38710000
                + nutationLongitude * Math.cos(obliquity);
        // Longitude is added to Greenwich sidereal time, so it must be positive east; for example
        // 10 means 10° east.
        double hourAngle = Math.toRadians(sidereal + longitude) - rightAscension;

        // parallax (Meeus ch. 11 and 40)
        double phi = Math.toRadians(latitude);
        // u is the reduced latitude; rhoSin and rhoCos place the observer relative to the earth's
        // centre in units of the equatorial radius, with the height in metres divided by that
        // radius.
        double u = Math.atan(0.99664719 * Math.tan(phi));
        double rhoSin = 0.99664719 * Math.sin(u) + height / 6378140 * Math.sin(phi);
        double rhoCos = Math.cos(u) + height / 6378140 * Math.cos(phi);
        // Sine of the horizontal parallax: at a distance of 385000 km it is 6378.14 / 385000 ≈
        // 0.01657, about 0.95°.
        double sinParallax = 6378.14 / moon[2];
        double denominator = Math.cos(declination) - rhoCos * sinParallax * Math.cos(hourAngle);
        double deltaAlpha = Math.atan2(-rhoCos * sinParallax * Math.sin(hourAngle), denominator);
        double topoDeclination = Math.atan2((Math.sin(declination) - rhoSin * sinParallax) * Math.cos(deltaAlpha), denominator);
        double topoHourAngle = hourAngle - deltaAlpha;

        MoonCoordinates coordinates = new MoonCoordinates();
        // atan2 gives an azimuth measured from south towards west in −180..180; adding 180 and
        // taking the remainder turns it into degrees from north, so −90, due east, becomes 90.
        double fromSouth = Math.atan2(Math.sin(topoHourAngle),
                Math.cos(topoHourAngle) * Math.sin(phi) - Math.tan(topoDeclination) * Math.cos(phi));
        coordinates.azimuth = (Math.toDegrees(fromSouth) + 180) % 360;
        coordinates.altitude = Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(topoDeclination)
                + Math.cos(phi) * Math.cos(topoDeclination) * Math.cos(topoHourAngle)));

        // illuminated fraction from the elongation (Meeus ch. 48) with the sun of ch. 25
        double sunAnomaly = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        double center = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(sunAnomaly)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * sunAnomaly) + 0.000289 * Math.sin(3 * sunAnomaly);
        double sunLongitude = 280.46646 + 36000.76983 * t + 0.0003032 * t * t + center;
        double eccentricity = 0.016708634 - 0.000042037 * t - 0.0000001267 * t * t;
        // 149597870.7 km per astronomical unit brings the sun's radius vector into km, the unit of
        // moon[2].
        double sunDistance = 149597870.7 * 1.000001018 * (1 - eccentricity * eccentricity)
                / (1 + eccentricity * Math.cos(sunAnomaly + Math.toRadians(center)));
        // Elongation from cos ψ = cos β cos(λ − λ0), with the sun's latitude taken as zero; acos
        // returns 0..π.
        double elongation = Math.acos(Math.cos(beta) * Math.cos(Math.toRadians(moon[0] - sunLongitude)));
        // At elongation 0, atan2(0, Δ − R) with Δ far below R gives π and a fraction of 0; at
        // elongation π it gives 0 and a fraction of 1.
        double phaseAngle = Math.atan2(sunDistance * Math.sin(elongation), moon[2] - sunDistance * Math.cos(elongation));
        double fraction = (1 + Math.cos(phaseAngle)) / 2;
        // Java's remainder keeps the dividend's sign, so 360 is added before the second remainder;
        // −30 becomes 330, which is 180 or more and marks a waning moon.
        double ahead = ((moon[0] - sunLongitude) % 360 + 360) % 360;
        coordinates.phase = ahead < 180 ? fraction : -fraction;
        return coordinates;
    }

    /** Rise and set of the calendar's local date; height is the observer's height in metres. */
    public static MoonRiseSet getMoonRiseSet(GregorianCalendar date, double latitude, double longitude, double height) {
        // Each sample runs getMoonCoordinates in full: about 73 samples for the day plus roughly
        // 11 more for each crossing found.
        GregorianCalendar[] crossings = Crossings.find(date, RISE_ALTITUDE,
                time -> getMoonCoordinates(time, latitude, longitude, height).altitude);
        MoonRiseSet riseSet = new MoonRiseSet();
        riseSet.rise = crossings[0];
        riseSet.set = crossings[1];
        riseSet.hasRise = riseSet.rise != null;
        riseSet.hasSet = riseSet.set != null;
        return riseSet;
    }

    /**
     * Geocentric ecliptic longitude and latitude (degrees, mean equinox of date) and distance
     * (km) at a Julian Ephemeris Day.
     */
    static double[] geocentric(double jde) {
        double t = (jde - 2451545.0) / 36525;
        // Mean longitude L′, elongation D, the sun's anomaly M, the moon's anomaly M′ and the
        // argument of latitude F are in degrees and left unreduced; sines, cosines and the
        // remainder at the end take care of whole turns.
        double meanLongitude = 218.3164477 + 481267.88123421 * t - 0.0015786 * t * t + t * t * t / 538841 - t * t * t * t / 65194000;
        double elongation = 297.8501921 + 445267.1114034 * t - 0.0018819 * t * t + t * t * t / 545868 - t * t * t * t / 113065000;
        double sunAnomaly = 357.5291092 + 35999.0502909 * t - 0.0001536 * t * t + t * t * t / 24490000;
        double moonAnomaly = 134.9633964 + 477198.8675055 * t + 0.0087414 * t * t + t * t * t / 69699 - t * t * t * t / 14712000;
        double latitudeArgument = 93.2720950 + 483202.0175233 * t - 0.0036539 * t * t - t * t * t / 3526000 + t * t * t * t / 863310000;
        double a1 = 119.75 + 131.849 * t;
        double a2 = 53.09 + 479264.290 * t;
        double a3 = 313.45 + 481266.484 * t;
        // E scales every term that contains M, once for each unit of M's coefficient.
        double e = 1 - 0.002516 * t - 0.0000074 * t * t;
        double[] arguments = {elongation, sunAnomaly, moonAnomaly, latitudeArgument};

        double sumL = 0, sumR = 0, sumB = 0;
        for (int[] term : LONGITUDE_DISTANCE) {
            double angle = Math.toRadians(argument(term, arguments));
            // For example {2, -1, -1, 0} is multiplied by E and {2, -2, 0, 0} by E², while terms
            // without M keep a factor of 1.
            double factor = Math.pow(e, Math.abs(term[1]));
            sumL += term[4] * factor * Math.sin(angle);
            // Distance terms use the cosine of the same argument; a zero coefficient adds nothing,
            // as the final row does for longitude.
            sumR += term[5] * factor * Math.cos(angle);
        }
        for (int[] term : LATITUDE)
            sumB += term[4] * Math.pow(e, Math.abs(term[1])) * Math.sin(Math.toRadians(argument(term, arguments)));

        // Additive terms of ch. 47 built from A1, A2 and A3, in the same 1e-6 degree units as the
        // tables.
        sumL += 3958 * sin(a1) + 1962 * sin(meanLongitude - latitudeArgument) + 318 * sin(a2);
        sumB += -2235 * sin(meanLongitude) + 382 * sin(a3) + 175 * sin(a1 - latitudeArgument)
                + 175 * sin(a1 + latitudeArgument) + 127 * sin(meanLongitude - moonAnomaly)
                - 115 * sin(meanLongitude + moonAnomaly);

        // Longitude is reduced to 0..360 with the same double remainder as the phase, and latitude
        // stays signed; the distance adds Σr, given in 1e-3 km, to 385000.56 km.
        double longitude = ((meanLongitude + sumL / 1e6) % 360 + 360) % 360;
        return new double[]{longitude, sumB / 1e6, 385000.56 + sumR / 1000};
    }

    private static double argument(int[] term, double[] arguments) {
        // Integer multiples of D, M, M′ and F summed in degrees; the callers convert the sum to
        // radians.
        return term[0] * arguments[0] + term[1] * arguments[1] + term[2] * arguments[2] + term[3] * arguments[3];
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }
}
