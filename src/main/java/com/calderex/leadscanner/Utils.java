package com.calderex.leadscanner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless helpers, all static.
 */
public class Utils {

    public Utils() {
        super();
    }

    /**
     * Gets the first {@link android.app.Activity} found by walking the
     * {@link Context} chain of a {@link View}, or {@code null} if it can't
     * be found. Only views that have a {@link Context} that is a subclass of {@link ContextWrapper}
     * will work with this method.
     *
     * @param view the {@code View} whose {@code Activity} is looked up
     * @return the {@code Activity} containing the given {@code View} instance,
     * or {@code null} if an {@code Activity} can't be found
     */
    public static Activity getActivityFromView(View view) {
        Activity activity = null;
        Context c = view.getContext();
        // An Activity is itself a ContextWrapper, so the Activity test has to sit inside the loop.
        // The walk ends with null as soon as a context is not a wrapper.
        while (c instanceof ContextWrapper) {
            Log.e("getActivityFromView", "Determine context... " + (c instanceof ContextWrapper) + ", " + (c instanceof Activity));
            if (c instanceof Activity) {
                activity = (Activity) c;
                break;
            }
            // Unwraps one layer per pass until an Activity or a non-wrapper context is reached.
            c = ((ContextWrapper) c).getBaseContext();
        }

        return activity;
    }

    /**
     * Reads file to String, using a 1024 character buffer and appending to a
     * StringBuilder.
     *
     * @param f File to read
     * @return the content of the file as a String, or {@code null} is not
     * successful
     */
    public static String readFileToString(File f) {
        // FileReader decodes with the platform default charset. An empty file returns "", a
        // missing or unreadable file returns null, and errors on close are ignored.
        BufferedReader reader = null;

        try {
            StringBuilder fileData = new StringBuilder();
            reader = new BufferedReader(new FileReader(f));
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1) {
                // Only numRead chars are appended because the last read can fill the buffer
                // partly.
                fileData.append(buf, 0, numRead);
            }

            return fileData.toString();
        } catch (FileNotFoundException e) {
            Log.e("Util", "Exception in readFileToString(): " + e);
        } catch (IOException e) {
            Log.e("Util", "Exception in readFileToString(): " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * @param ex The exception that caused this state to occur.
     * @return a text report with device, time, screen, locale, stack trace
     * and hardware probe information
     */
    public static String buildExceptionReport(Throwable ex) {

        StringBuilder sb = new StringBuilder();
        BaseApplication app = BaseApplication.getInstance();
        ReaderConfig config = app.getConfig();

        // First word: MBR3 Serial

        int deviceSerial = app.getSerial();

        // A serial of 0 means the device is not registered, and the show and event lines are left
        // out.
        if (deviceSerial == 0) {
            sb.append("MBR3 serial: UNREGISTERED");
        } else {

            sb.append("MBR3 serial:\n    ");
            sb.append(config.getShowId()).append(" - ").append(deviceSerial);
            sb.append("\nExhibitor:\n    ");
            sb.append(config.getEventId()).append(" - ")
                    .append(config.getEventName());
        }

        long timestamp = app.getCurrentTimeMillis();

        sb.append("\nException occurred at:\n    ");
        sb.append(config.formatDate(timestamp));

        sb.append("\nScreen:\n    ");
        sb.append(UIUtil.getDisplaySignature());

        sb.append("\nLocale:\n    ");
        sb.append(app.getLanguage()).append('_').append(app.getCountry());

        sb.append("\nStack trace:");

        // Each stack trace line is indented four spaces to match the other sections. A null or
        // empty trace leaves the heading with no body.
        String stackTrace = Log.getStackTraceString(ex);

        if (stackTrace != null && !stackTrace.isEmpty()) {
            try {
                BufferedReader reader = new BufferedReader(new StringReader(
                        stackTrace));

                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append("\n    ").append(line);
                }
            } catch (IOException e) {
                // Never happens
            }
        }

        sb.append("\nHardware probe log:");

        // Indented the same way as the stack trace, and an empty probe report likewise adds
        // nothing.
        String hardwareProbe = UIUtil.getProbeReport();

        if (hardwareProbe != null && !hardwareProbe.isEmpty()) {
            try {
                BufferedReader reader = new BufferedReader(new StringReader(
                        hardwareProbe));

                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append("\n    ").append(line);
                }
            } catch (IOException e) {
                // Never happens
            }
        }

        return sb.toString();
    }

    /**
     * Converts the base of a number, ie. from base-10 to base-16.
     *
     * @param num      The number to convert.
     * @param fromBase The base from which to convert.
     * @param toBase   The base to which to convert the number.
     * @return The representation of the number in the new base, {@code num}
     * itself if both bases are the same object, or {@code null} if the number
     * is too big.
     */
    public static String convertBase(String num, String fromBase, String toBase) {
        //    sanitization
        if (fromBase == toBase) return num;
        // A base is given as its digit alphabet: its length is the radix and a char's index is its
        // value. convertBase("ff", "0123456789abcdef", "01") returns "11111111". The early return
        // above compares references, not contents.
        int fromRange = fromBase.length();
        int toRange = toBase.length();
        // The size check is in double and conservative. With base 16, 15 digits already give 16^16
        // > Long.MAX_VALUE and return null, though 16^15 would fit. Digits are read from the
        // right, so an invalid char drops itself and everything to its left: "1x5" in base 10
        // reads as 5.
        int numLen = num.length();
        //    check if number is too big
        //    fromRange ^ (numLen + 1) - 1 > Long.MAX_VALUE
        if (Math.pow(fromRange, numLen + 1) > Long.MAX_VALUE) return null;
        //    the base10int value of the string
        long base10 = 0;
        //    loop through the string
        for (long mul = 1, i = numLen - 1; i >= 0; mul *= fromRange, --i) {
            //    get the int value of the char
            long add = fromBase.indexOf(num.substring((int) i, (int) i + 1));
            //    stop at the first char that isn't in the base
            if (add < 0) break;
            //    add the value
            base10 += mul * add;
        }
        //    the base10String
        String toNum = "";
        //    loop through the base ranges and append the char associated
        do {
            // Digits come out least significant first, so each one is prepended. The do-while
            // makes 0, and an empty num, give one digit: toBase's first char.
            toNum = toBase.substring((int) (base10 % toRange), (int) (base10 % toRange) + 1) + toNum;

            // Stopping before the division keeps a 0 quotient from adding a leading toBase[0].
            if (base10 < toRange) break;
            base10 = base10 / toRange;
        }
        while (true);
        return toNum;
    }

    /**
     * Converts the given map to a JSON-like string enclosed in '&lt;' and '&gt;'.
     *
     * @param map
     * @return the serialized map, or "&lt; &gt;" if the map is {@code null}
     */
    public static String mapToJson(Map<String, String[]> map) {
        // The output is not JSON: it is wrapped in angle brackets and keys and values are not
        // escaped. A null map gives "< >", an empty map gives "<>", and a null value array gives
        // []. Key order follows the map's own iteration.
        if (map == null) {
            return "< >";
        } else {
            StringBuilder jsonString = new StringBuilder(2000);
            jsonString.append("<");
            Set<String> keys = map.keySet();
            if (keys != null) {
                boolean first = true;
                for (String key : keys) {
                    if (first) {
                        jsonString.append("\"");
                        first = false;
                    } else {
                        jsonString.append(",\"");
                    }
                    jsonString.append(key).append("\":");
                    jsonString.append("[");
                    String[] values = map.get(key);
                    if (values != null) {
                        for (int i = 0; i < values.length; i++) {
                            if (i > 0) {
                                jsonString.append(",");
                            }
                            jsonString.append("\"").append(values[i])
                                    .append("\"");
                        }
                    }
                    jsonString.append("]");
                }
            }
            return jsonString.append(">").toString();
        }
    }

    /**
     * Converts the given array of bytes to a hexadecimal character
     * representation.
     *
     * @param bytes to convert to a hexadecimal representation
     * @return a hexadecimal string, or {@code null} if the given array
     * of bytes is {@code null}
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            Formatter formatter = new Formatter();
            for (byte b : bytes) {
                // %02x on a byte prints it unsigned in two digits, so -1 becomes "ff" and 10
                // becomes "0a". An empty array returns "".
                formatter.format("%02x", b);
            }
            String str = formatter.toString();
            formatter.close();
            return str;
        }
        return null;
    }

    /**
     * Converts the given array of int objects to a sorted String where each
     * int is separated by '#'
     *
     * @param arr int[] objects to convert to a String
     * @return a String representation of the array of int objects
     */
    public static String intArrayToString(final int[] arr) {
        // Null or empty gives "". Values are sorted ascending with duplicates and negatives kept:
        // {3, 1, 3} gives "1#3#3". stringToIntArray drops 0 and negatives, so those do not survive
        // a round trip.
        if (arr == null || arr.length <= 0) {
            return "";
        }

        List<Integer> list = new ArrayList<Integer>(arr.length);
        for (int num : arr) {
            list.add(Integer.valueOf(num));
        }

        // Sort the values
        Collections.sort(list);

        StringBuilder output = new StringBuilder(60);

        for (int num : list) {
            // Testing the builder length works because every number appends at least one char.
            if (output.length() > 0) {
                output.append("#");
            }

            output.append(num);
        }

        return output.toString();
    }

    /**
     * Warning-level logging; currently does nothing.
     *
     * @param funcName
     * @param payload
     */
    public static void logWarning(String funcName, String payload) {
    }

    /**
     * Information-level logging; currently does nothing.
     *
     * @param funcName
     * @param payload
     */
    public static void logInfo(String funcName, String payload) {
    }

    /**
     * Reports an exception in the background through an {@link ExceptionPoster}.
     *
     * @param report      The exception report to post
     * @param exitOnError Whether the process exits after the post
     * @param machineId   The machine id sent with the report
     * @param serial      The serial number sent with the report
     */
    public static void postException(String report, boolean exitOnError,
                                     String machineId, int serial) {

        // Each call builds its own ExceptionPoster and passes the report to execute().
        Log.e("postException", "Posting exception: " + report);
        new ExceptionPoster(exitOnError, machineId, serial)
                .execute(report);
    }

    /**
     * @param input String of int values separated by #
     * @return A sorted array of the positive int values, or {@code null} if
     * there are none
     */
    public static int[] stringToIntArray(final String input) {
        if (input == null) {
            return null;
        }

        // Non-numeric, zero and negative tokens are dropped, and duplicates kept: "3#x#-1#1" gives
        // {1, 3}. An empty or all-invalid input returns null, never an empty array.
        String[] tokens = input.split("#");

        List<Integer> nums = new ArrayList<Integer>(tokens.length);

        for (String num : tokens) {
            try {
                int tmp = Integer.parseInt(num);

                if (tmp > 0) {
                    nums.add(Integer.valueOf(tmp));
                }
            } catch (NumberFormatException e) {
                // skip it, it's not a number anyway
            }
        }

        if (nums.size() > 0) {
            Collections.sort(nums);

            int[] output = new int[nums.size()];

            for (int i = 0; i < nums.size(); i++) {
                output[i] = nums.get(i).intValue();
            }

            return output;
        }

        return null;
    }

    /**
     * @param input Array of Strings holding int values
     * @return An array of the parsed values, -1 for entries that are not
     * numbers, or {@code null} if there are none
     */
    public static int[] stringArrayToIntArray(final String[] input) {
        if (input == null) {
            return null;
        }

        List<Integer> nums = new ArrayList<Integer>(input.length);

        for (String num : input) {
            try {
                int tmp = Integer.parseInt(num);

                // Negative numbers are dropped, but unparseable entries, null included, become -1,
                // so -1 only marks a parse failure. Output positions shift wherever a negative was
                // dropped: {"4", "x", "-2", "0"} gives {4, -1, 0}.
                if (tmp >= 0) {
                    nums.add(Integer.valueOf(tmp));
                }
            } catch (NumberFormatException e) {
                nums.add(Integer.valueOf(-1));
            }
        }

        if (nums.size() > 0) {
            int[] output = new int[nums.size()];

            for (int i = 0; i < nums.size(); i++) {
                output[i] = nums.get(i).intValue();
            }

            return output;
        }

        return null;
    }

    /**
     * Calculates the hex SHA1 digest of the given string.
     *
     * @param str
     * @return The hex SHA1 digest of the given string
     */
    public static String sha1Hex(String str) {
        // Null when sha1() fails, because bytesToHex(null) returns null.
        return Utils.bytesToHex(Utils.sha1(str));
    }

    /**
     * Converts an array of values to a JSON array string.
     *
     * @param args
     * @return A JSON array string.
     */
    public static String toJsonArray(String... args) {
        // Values are quoted but not escaped, and a null element is written as "null" inside
        // quotes. ("a", "b") gives ["a","b"], and no arguments give "[ ]".
        if (args == null) {
            return "[ ]";
        } else {
            int l = args.length;
            if (l == 0) {
                return "[ ]";
            } else {
                StringBuilder json = new StringBuilder();
                json.append("[\"").append(args[0]).append("\"");
                for (int i = 1; i < l; i++) {
                    json.append(",\"").append(args[i]).append("\"");
                }
                return json.append("]").toString();
            }
        }
    }

    /**
     * Error-level logging; currently does nothing.
     *
     * @param tag
     * @param msg
     */
    public static void logError(String tag, String msg) {
    }

    /**
     * Calculates the SHA1 digest of the given string.
     *
     * @param str The string upon which to calculate the digest.
     * @return a SHA1 digest, in bytes.
     */
    public static byte[] sha1(final String str) {
        MessageDigest digest = null;
        byte[] bytes = null;
        try {
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on it. A null str or an unknown algorithm is caught and returns null.
            digest = MessageDigest.getInstance("SHA1");
            bytes = str.getBytes();
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            byte[] buf = new byte[1024];
            int count = 0;
            // Feeding 1024-byte chunks gives the same digest as a single update over all bytes.
            while ((count = bis.read(buf)) != -1) {
                digest.update(buf, 0, count);
            }
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes accents from the given string and returns the stripped version.
     *
     * @param str
     * @return the stripped string, or {@code null} if the given string is {@code null}
     */
    public static String stripAccents(String str) {
        if (str == null) {
            return null;
        } else {
            StringBuilder stripped = new StringBuilder();
            int l = str.length();

            for (int i = 0; i < l; i++) {
                char c = str.charAt(i);

                // The two strings are parallel: the char at an index in one maps to the same index
                // in the other, so they must keep equal length and order. Chars not listed,
                // including separate combining marks, pass through unchanged.
                String accented = "ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÝýÂâÊêÎîÔôÛûŶŷÃãÕõÑñÄäËëÏïÖöÜüŸÿÅåÇçŐőŰű";
                String unaccented = "AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaCcOoUu";

                int index = accented.indexOf(c);

                if (index > -1) {
                    stripped.append(unaccented.charAt(index));
                } else {
                    stripped.append(c);
                }
            }

            return stripped.toString();
        }
    }
}
