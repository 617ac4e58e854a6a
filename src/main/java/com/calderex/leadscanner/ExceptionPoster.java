/*
 * Sends an exception trace to the server as a URL-encoded form POST on an AsyncTask worker thread,
 * together with the machine id and serial number. doInBackground passes its arguments to
 * postException, which sends only the first string as the trace. The User-Agent header carries the
 * show number and session setting read from the application's current ReaderConfig. When
 * constructed with exitOnError, the process exits with status 2 once the attempt ends, whether the
 * server answered OK, returned another status or the request threw.
 */
package com.calderex.leadscanner;

import android.os.AsyncTask;
import android.util.Log;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class ExceptionPoster extends AsyncTask<String, Object, Void> {
    private String postUrl;
    private String machineId;
    private String serialNumber;
    private boolean exitOnError;

    ExceptionPoster(boolean exitOnError, String machineId, int serial) {
        this.exitOnError = exitOnError;
        this.machineId = machineId;
        serialNumber = String.valueOf(serial);
        // The system property leadscanner.server points it at another server, as in HttpPosterTask.
        postUrl = System.getProperty("leadscanner.server", "https://www.scanhost.example") + "/mbr3/mbr3except.php";
    }

    protected Void postException(String... excInfo) {
        Log.w("postException", "Posting exception...");
        List<FormField> fields = new ArrayList<FormField>();
        // Only excInfo[0] is sent and any further arguments are ignored; an empty argument array
        // throws here, before any network work.
        fields.add(new FormField("trace", excInfo[0]));
        fields.add(new FormField("mid", machineId));
        fields.add(new FormField("serial", serialNumber));

        StringBuilder sb = new StringBuilder();
        boolean firstField = true;

        // Joins the fields as name=value pairs separated by &, each part URL-encoded as UTF-8, so
        // a trace "a b" goes out as trace=a+b followed by &mid=...&serial=....
        for (FormField field : fields) {
            try {
                if (!firstField) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(field.getName(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(field.getValue(), "UTF-8"));
                firstField = false;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String postdata = sb.toString();

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(postUrl).openConnection();
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(20 * 1000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // The declared length must match the bytes the PrintWriter writes; both use the
            // platform default charset, and URL-encoded data is plain ASCII, so byte and character
            // counts agree.
            urlConnection.setFixedLengthStreamingMode(postdata.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            ReaderConfig config = BaseApplication.getInstance().getConfig();
            int showNumber = config.getShowNumber();
            int sessionNumber = config.getSessionSetting();
            // Keeps only the last six decimal digits, e.g. 12345678 minus 12 * 1000000 leaves
            // 345678; with show 7 the suffix formats as 007345678, since %05d pads short values
            // but never truncates longer ones.
            sessionNumber -= (sessionNumber / 1000000) * 1000000;
            String userAgent = "Leadscanner_2.0.3@116_" + String.format("%03d%05d",
                    showNumber,
                    sessionNumber);

            urlConnection.setRequestProperty("User-Agent", userAgent);

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(postdata);
            out.close();

            // Reading the status code waits for the server's reply, bounded by the 20-second read
            // timeout set above.
            int statusCode = urlConnection.getResponseCode();
            urlConnection.disconnect();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Log.w("postException", "Exception post SUCCESSFUL... ");
            } else {
                Log.w("postException", "Exception post FAILED... Status code " + statusCode);
            }
            if (exitOnError) {
                System.exit(2);
            }
        } catch (Exception e) {
            // Connection failures, timeouts and errors while reading the config all end up here,
            // are logged and still lead to the exit when exitOnError is set.
            Log.e("postException", "Exception posting exception: " + e);
            if (exitOnError) {
                System.exit(2);
            }
        }
        return null;
    }

    /**
     * The strings given to execute arrive here on the worker thread.
     */
    @Override
    protected Void doInBackground(String... exceptions) {
        return postException(exceptions);
    }
}
