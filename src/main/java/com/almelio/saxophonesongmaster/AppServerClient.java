/*
 * Sends form-encoded POST requests to the app server and reports the outcome as a string that is
 * empty on success. Each public call builds a parameter map with the device id under "i" and a
 * check value under "c", then hands the map to post. The check value is the MD5 hex of the id
 * followed by a key passed through offsetChars. post resolves the endpoint through
 * MyApplication.hostFinder, and no state is kept between calls.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppServerClient {

    /**
     * Returns the MD5 digest of the string's bytes, in the platform default charset, as 32
     * lowercase hex digits, or an empty string when the MD5 algorithm is unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }



    /**
     * Returns an empty string for HTTP 200 and "Post Failure. Status: " plus the code for any
     * other status. Any exception, I/O or other, gives the fixed failure message instead. Once a
     * connection has been opened, the finally block disconnects it.
     */
    private String post(String endpoint, Map<String, String> params) {
        String error = "";
        try {
            String errMsg = "Post Failure. Error in sharing with App Server.";
            URL url = null;
            HttpURLConnection conn = null;
            try {
                url = new URL(MyApplication.hostFinder.buildUrl(endpoint));
            } catch (MalformedURLException e) {
                Log.e("AppUtil", "URL Connection Error: GCM target Server", e);
            }

            try {
                StringBuilder bodyBuilder = new StringBuilder();
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

                // constructs the POST body using the parameters, each value form-encoded
                while (iterator.hasNext()) {
                    Map.Entry<String, String> param = iterator.next();
                    // Keys are appended as given, while values are form-encoded, and a null value
                    // becomes the text "null" through String.valueOf. With params {i=7, c=ab} the
                    // body reads i=7&c=ab, in HashMap iteration order.
                    bodyBuilder.append(param.getKey()).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    if (iterator.hasNext()) {
                        bodyBuilder.append('&');
                    }
                }


                String body = bodyBuilder.toString();
                byte[] bytes = body.getBytes();

                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                // disable caching => fixed content length ensured
                conn.setUseCaches(false);
                // Fixed-length streaming needs the exact byte count up front, which is why the
                // whole body is built before the connection is opened.
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                // post the request
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                // handle the response
                int status = conn.getResponseCode();
                if (status != 200) {
                    error = "Post Failure. Status: " + status;
                } else {
                    error ="";
                }
            } catch (IOException e) {
                Log.e("AppUtil", "Error in sharing with App Server: " + e);
                error = errMsg;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }

            }
        }catch(Exception e) {
            Log.e("AppUtil", "Error in sharing with App Server: " + e);
            return "Post Failure. Error in sharing with App Server.";
        }

        return error;
    }

    /**
     * Shifts each character up by its position plus one, so "aa" becomes "bc"; the result is
     * always the same length as the input.
     */
    String offsetChars(String p) {
        char[] new_p = new char[p.length()];

        for(int i=0; i<p.length(); i++) {
            new_p[i] = (char)(p.charAt(i) + i + 1);
        }
        return new String(new_p);

    }

    public AppServerClient(Context context) {
    }

    public String sendEventHistory(String imei, String code, String subject) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("type", code);
        params.put("i", imei);
        params.put("s", subject);
        String key = "rskgdg.-/.";
        // The value sent as "c" is the MD5 hex of the id followed by the shifted key, so it
        // differs for every id.
        String check_val = md5(imei + offsetChars(key));
        params.put("c", check_val);

        return post("event/event_history.php", params);

    }

    public String registerFcmId(String imei) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("i", imei);
        String key = "rskgdg.-/.";
        String check_val = md5(imei + offsetChars(key));
        params.put("c", check_val);

        return post("gcm/fcm-reg-registration-id.php", params);
    }


}
