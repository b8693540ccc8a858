package com.hh.frame.common.util;

import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the maker's framework: random values as the text of SQL literals. The callers in
 * util/data add the quotes a literal needs.
 */
public class RandomUtil {

    private static final Random RANDOM = new Random();

    private static final String ENG_NUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * A whole number from min to max, both included.
     */
    public static int getInt(int min, int max) {
        return min + (int) (RANDOM.nextDouble() * ((long) max - min + 1));
    }

    /**
     * len digits; the first is not 0 when noLeadingZero is set.
     */
    public static String getNumStr(int len, boolean noLeadingZero) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(i == 0 && noLeadingZero ? getInt(1, 9) : getInt(0, 9));
        }
        return sb.toString();
    }

    /**
     * A decimal number of the given count of significant digits, at most half of them before the
     * point.
     */
    public static String getDecimal(int digits) {
        if (digits <= 1) {
            return getNumStr(1, true);
        }
        int intLen = getInt(1, Math.max(1, digits / 2));
        return getNumStr(intLen, true) + "." + getNumStr(digits - intLen, false);
    }

    /**
     * A number that fits a column of the given precision and scale.
     */
    public static String getNumber(int precision, int scale) {
        int intLen = precision - scale;
        String intPart = intLen <= 0 ? "0" : getNumStr(getInt(1, intLen), true);
        return scale <= 0 ? intPart : intPart + "." + getNumStr(scale, false);
    }

    /**
     * len letters and digits.
     */
    public static String getEngNumStr(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(ENG_NUM.charAt(RANDOM.nextInt(ENG_NUM.length())));
        }
        return sb.toString();
    }

    /**
     * yyyy-MM-dd
     */
    public static String getDate() {
        return String.format("%04d-%02d-%02d", getInt(1990, 2030), getInt(1, 12), getInt(1, 28));
    }

    /**
     * HH:mm:ss
     */
    public static String getTime() {
        return String.format("%02d:%02d:%02d", getInt(0, 23), getInt(0, 59), getInt(0, 59));
    }

    /**
     * yyyy-MM-dd HH:mm:ss, with frac digits of a second after a point when frac is above 0.
     */
    public static String getTimestamp(int frac) {
        return getDate() + " " + getTime() + (frac > 0 ? "." + getNumStr(frac, false) : "");
    }

    /**
     * A timestamp with a zone offset, e.g. 2020-01-02 03:04:05 +08:00.
     */
    public static String getTimestampZone(int frac) {
        return getTimestamp(frac) + " " + getZone();
    }

    /**
     * A time of day with a zone offset, e.g. 03:04:05+08:00.
     */
    public static String getTimeZone() {
        return getTime() + getZone();
    }

    private static String getZone() {
        int hour = getInt(-11, 12);
        return String.format("%s%02d:00", hour < 0 ? "-" : "+", Math.abs(hour));
    }

    /**
     * kind 1: day to second, "D HH:mm:ss[.f]" with at most lead digits of days and sec digits of a
     * second; kind 0: year to month, "Y-M" with at most lead digits of years.
     */
    public static String getInterval(int kind, int lead, int sec) {
        String leadNum = getNumStr(getInt(1, Math.max(1, lead)), true);
        if (kind == 0) {
            return leadNum + "-" + getInt(0, 11);
        }
        return leadNum + " " + getTime() + (sec > 0 ? "." + getNumStr(sec, false) : "");
    }

    /**
     * len bytes as hex digits.
     */
    public static String getBlob(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", getInt(0, 255)));
        }
        return sb.toString();
    }

    /**
     * len binary digits.
     */
    public static String getBit(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(getInt(0, 1));
        }
        return sb.toString();
    }

    /**
     * "true" or "false"
     */
    public static String getBool() {
        return String.valueOf(RANDOM.nextBoolean());
    }

    /**
     * An XML document with count child elements.
     */
    public static String getXml(int count) {
        StringBuilder sb = new StringBuilder("<root>");
        for (int i = 0; i < count; i++) {
            sb.append("<item>").append(getEngNumStr(8)).append("</item>");
        }
        return sb.append("</root>").toString();
    }

    public static String getJson() {
        return String.format("{\"id\": %d, \"name\": \"%s\"}", getInt(1, 10000), getEngNumStr(8));
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getIp() {
        return getInt(1, 223) + "." + getInt(0, 255) + "." + getInt(0, 255) + "." + getInt(1, 254);
    }

    public static String getMacaddr() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(i > 0 ? ":" : "").append(String.format("%02x", getInt(0, 255)));
        }
        return sb.toString();
    }

    /**
     * (x,y)
     */
    public static String getPoint() {
        return "(" + getInt(-1000, 1000) + "," + getInt(-1000, 1000) + ")";
    }

    /**
     * {A,B,C}: the line Ax + By + C = 0, A not 0.
     */
    public static String getLine() {
        return "{" + getInt(1, 100) + "," + getInt(-100, 100) + "," + getInt(-100, 100) + "}";
    }

    /**
     * &lt;(x,y),r&gt;
     */
    public static String getCircle() {
        return "<" + getPoint() + "," + getInt(1, 100) + ">";
    }

    /**
     * Three points: [(..),(..),(..)] when open, ((..),(..),(..)) when closed.
     */
    public static String getPath(boolean open) {
        String points = getPoint() + "," + getPoint() + "," + getPoint();
        return open ? "[" + points + "]" : "(" + points + ")";
    }

    /**
     * One of the given values, as text.
     */
    public static String getStr(Object[] values) {
        return String.valueOf(values[RANDOM.nextInt(values.length)]);
    }
}
