/*
 * Integer-only trigonometry and series functions on fixed-point values. Angles for sin, cos and
 * tan are millionths of a degree, wrapped into 0 to 360000000. Their results, and the inputs and
 * outputs of exp and ln, use 100000000 for one. cos and tan are built on sin, which folds the
 * angle into one quadrant and evaluates a polynomial.
 */
package app.map.util;

public final class Trig {

    /**
     * Sorted ascending for the binary search in indexOfTan; a value above the last finite entry,
     * 5728996, resolves to index 89.
     */
    private static final int[] tanTable = new int[]{
            0, 1745, 3492, 5240, 6992, 8748, 10510, 12278, 14054, 15838,
            17632, 19438, 21255, 23086, 24932, 26794, 28674, 30573, 32491, 34432,
            36397, 38386, 40402, 42447, 44522, 46630, 48773, 50952, 53170, 55430,
            57735, 60086, 62486, 64940, 67450, 70020, 72654, 75355, 78128, 80978,
            83909, 86928, 90040, 93251, 96568, 99999, 103553, 107236, 111061, 115036,
            119175, 123489, 127994, 132704, 137638, 142814, 148256, 153986, 160033, 166427,
            173205, 180404, 188072, 196261, 205030, 214450, 224603, 235585, 247508, 260508,
            274747, 290421, 307768, 327085, 348741, 373205, 401078, 433147, 470463, 514455,
            567128, 631375, 711536, 814434, 951436, 1143005, 1430066, 1908113, 2863625, 5728996,
            Integer.MAX_VALUE, Integer.MAX_VALUE
    };

    public static int sin(int degrees) {
        // Repeated steps of 360000000 bring any int into range: -90000000 becomes 270000000.
        while (degrees < 0) {
            degrees += 360000000;
        }
        while (degrees >= 360000000) {
            degrees -= 360000000;
        }

        // Each quadrant is folded onto 0 to 90000000, and quadrants 1 and 2 negate the result.
        int quadrant = 0;
        if (degrees >= 270000000) {
            quadrant = 3;
            degrees = 360000000 - degrees;
        } else if (degrees >= 180000000) {
            quadrant = 2;
            degrees -= 180000000;
        } else if (degrees >= 90000000) {
            quadrant = 1;
            degrees = 180000000 - degrees;
        }

        // The nested multiply-and-shift steps form a polynomial in w, where w is v squared. Its
        // constant term gives 100000000 at 0, so the curve traced is the cosine one: sin(0) =
        // 100000000 and sin(180000000) = -100000000.
        long v = (long) degrees * 18740330L / 1000000L;
        long w = (v * v) >> 30;
        long x = (601731551L * w >> 37) - 620535662L;
        long y = x * w >> 36;
        long z = (y + 872628276L) * w >> 36;
        long a = z - 763549741L;
        long b = a * w >> 35;
        long c = (b + 715827882L) * w >> 34;
        long d = c - 536870912L;
        long e = d * w >> 30;
        long f = (e + 1073741824L) * 100000000L;
        long g = f >> 30;
        if (quadrant != 1 && quadrant != 2) {
            return (int) g;
        }
        return (int) (-g);
    }

    public static int cos(int degrees) {
        // Shifting back by 90000000 makes cos(90000000) equal sin(0), 100000000, while cos(0)
        // comes out near 0.
        return sin(degrees - 90000000);
    }

    /**
     * Returns the largest index whose entry is at or below the magnitude, carrying the sign of the
     * input. For example, 2000 and 1745 give 1, 1000 gives 0, and -2000 gives -1.
     */
    public static int indexOfTan(int degrees) {
        int extra = 0;
        if (degrees < 0) {
            extra = 1;
            degrees = -degrees;
        }

        int mid = 0;
        int lo = 0;
        int hi = tanTable.length - 1;

        for (mid = hi + lo >> 1; lo < hi; mid = lo + hi >> 1) {
            if (degrees == tanTable[mid + 1]) {
                mid++;
                break;
            } else if (degrees > tanTable[mid + 1]) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }

        if (extra != 0) {
            mid = -mid;
        }
        return mid;
    }

    public static int atan(int value) {
        boolean negATan = false;
        boolean invATan = false;
        int n8ths = 0;
        long t = value;
        // The input is reduced to 0 to 1000000 by dropping the sign and taking 1000000000000 / t.
        // Both flags are undone on the result at the end.
        if (t < 0) {
            t = -t;
            negATan = true;
        }
        if (t > 1000000L) {
            t = 1000000000000L / t;
            invATan = true;
        }
        long recip;
        // Each pass shrinks t until it is at most 261799. Each pass counted here adds 523598 to
        // the result below.
        for (; t > 261799L; t = (t * 1732050L / 1000000L - 1000000L) * recip / 1000000L) {
            n8ths++;
            recip = 1000000000000L / (t + 1732050L);
        }
        long k = t * t / 1000000L;
        long l = k + 1408781L;
        long m = 559137000000L / l;
        long n = m + 603105L;
        long o = n - k * 51604L / 1000000L;
        long p = o * t / 1000000L;
        for (; n8ths > 0; n8ths--) {
            p += 523598L;
        }
        if (invATan) {
            p = 1570796L - p;
        }
        if (negATan) {
            p = -p;
        }
        return (int) p;
    }

    /**
     * Bit-by-bit square root that rounds to nearest. For 13, r ends at 3 with 4 left over, and
     * since 4 > 3 the result is 4. A negative input gives 0.
     */
    public static int sqrt(long v) {
        long r = 0L;
        long q = 4611686018427387904L;
        do {
            long z = r + q;
            if (z <= v) {
                v -= z;
                r = z + q;
            }
            r >>>= 1;
            q >>= 2;
        } while (q != 0L);
        if (v > r) {
            r += 1L;
        }
        return (int) r;
    }

    /**
     * The same method on int, starting from bit 30: sqrt(10) gives 3, because the remainder 1 is
     * not above 3.
     */
    public static int sqrt(int v) {
        int r = 0;
        int q = 1073741824;
        do {
            int z = r + q;
            if (z <= v) {
                v -= z;
                r = z + q;
            }
            r >>>= 1;
            q >>= 2;
        } while (q != 0);
        if (v > r) {
            r++;
        }
        return r;
    }

    /**
     * int overflow wraps. A negative exp skips the loop and returns base.
     */
    public static int pow(int base, int exp) {
        if (exp == 0) {
            return 1;
        }
        if (exp == 1) {
            return base;
        }
        int result = base;
        for (int i = 1; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Sums fifteen terms of the power series on the 100000000 scale. From i = 2 on, each term and
     * the running power are divided by 100000000 to stay on that scale, so exp(0) = 100000000.
     */
    public static long exp(long x) {
        long n = 1L;
        long f = 100000000L;
        long d = 1L;
        for (int i = 1; i < 15; i++) {
            n *= x;
            d *= i;
            long c = n / d;
            if (i > 1) {
                c /= 100000000L;
                n /= 100000000L;
            }
            f += c;
        }
        return f;
    }

    public static int tan(int degrees) {
        long c = cos(degrees);
        long s = sin(degrees);
        // cos divided by sin, scaled by 100000000; given what those two return, tan(0) is 0.
        return (int) (c * 100000000L / s);
    }

    /**
     * Forms z = (x - 1)/(x + 1) on the 1e8 scale, adds z^c / c for odd c up to 41, then doubles
     * the sum; ln(100000000) is 0.
     */
    public static long ln(long x) {
        long n = x - 100000000L;
        long d = x + 100000000L;
        long z = n * 100000000L / d;
        long n2 = z * z / 100000000L;
        long n3 = 100000000L;
        long result = 0L;
        for (int c = 1; c <= 41; c += 2) {
            result += z * n3 / c / 100000000L;
            n3 = n3 * n2 / 100000000L;
        }
        return 2L * result;
    }
}
