/*
 * Six static methods each send one HTTPS POST with a hand-built JSON body to a URL the caller
 * passes in, and return the first line of the response. Every method follows the same order: parse
 * the URL, open the connection, set the method and headers, write the body, then read one line.
 * Failures while writing or reading are printed and swallowed, so callers get an empty string
 * instead of an exception. Failures before the try, such as URL parsing and setting the request
 * method, still propagate as the declared IOException. No state is kept between calls.
 */
package PriraVio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Class BeaconUserApiResponse
 * ビーコンサーバーAPIの呼び出し
 */
public class BeaconUserApiResponse {

    /**
     * ユーザー情報と端末情報を送信するAPIコール.
     * @param tenantBeaconUrl
     * @param strUserId
     * @param strDeviceId
     * @param strOsType
     * @param uniqueId
     * @return userResponse
     * @throws java.io.IOException
     */
    public static String getBeaconUserResponse(String tenantBeaconUrl, String strUserId, String strDeviceId, String strOsType, String uniqueId) throws IOException {

        // URL parsing and the cast run outside the try, so a malformed URL escapes as
        // MalformedURLException. An http URL makes the cast throw ClassCastException, because only
        // https URLs yield an HttpsURLConnection.
        URL beaconUrl = new URL(tenantBeaconUrl);
        HttpsURLConnection conn = (HttpsURLConnection) beaconUrl.openConnection();

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        // getOutputStream throws ProtocolException unless doOutput is true, so this must be set
        // before the body is written.
        conn.setDoOutput(true);

        // Turning null into "" sends unique_id as an empty string rather than the text null.
        if (uniqueId == null) {
            uniqueId = "";
        }

        // The body is built by concatenation, and every field is sent as a JSON string. The user's
        // own strUserId is quoted and escaped; a null strDeviceId or strOsType appears as the text
        // null inside quotes.
        String jsonUserInputString = "{\"user_id\":" + JSONObject.quote(strUserId) + ", " + "\"beacon_device_id\":\"" + strDeviceId + "\" " + ",\"os_type\":\"" + strOsType + "\"," + "\"unique_id\":\"" + uniqueId + "\"}";
        String userResponse = "";

        try {
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonUserInputString);
            wr.flush();

            // getInputStream throws IOException for an HTTP status of 400 or above. Such error
            // replies therefore go to the catch, and the method returns "".
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line is read, so a body spread over several lines is cut there. The
            // assignment also runs when readLine returns null, so an empty response body makes the
            // method return null rather than "".
            if ((userResponse = br.readLine()) != null) {
                System.out.println(userResponse);
                Log.e("Response", "" + userResponse);
                wr.close();
                br.close();
                return userResponse;
            }
            wr.close();
            br.close();
        } catch (IOException ex) {
            // The exception is printed and dropped. userResponse keeps "" when the failure happens
            // before or during readLine.
            ex.printStackTrace();
        }

        return userResponse;
    }

    /**
     * ユーザ削除に関するメソッド.
     * @param tenantDeleteUserUrl
     * @param strUniqueId
     * @return deleteUserResponse
     * @throws java.io.IOException
     */
    public static String getDeleteAccountResponse(String tenantDeleteUserUrl, String strUniqueId) throws IOException {

        // deleteUserResponse starts as "" so that an I/O failure inside the try returns an empty
        // string. An empty body still returns null through the readLine assignment.
        String deleteUserResponse = "";
        URL deleteUserUrl = new URL(tenantDeleteUserUrl);
        HttpsURLConnection conn = (HttpsURLConnection) deleteUserUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);

        // strUniqueId is inserted without escaping. A value containing a double quote or backslash
        // changes the JSON text sent.
        String jsonDeleteAccInputString = "{\"unique_id\":\"" + strUniqueId + "\" }";

        try {

            Log.e("Unique ID", "UNI: " + strUniqueId);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonDeleteAccInputString);
            wr.flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            if ((deleteUserResponse = br.readLine()) != null) {
                System.out.println(deleteUserResponse);
                Log.e("Response from API:", "" + deleteUserResponse);
                wr.close();
                br.close();
                return deleteUserResponse;
            }
            wr.close();
            br.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("Delete Response from api:" + deleteUserResponse);
        return deleteUserResponse;
    }

    /**
     * 勤怠ビーコンの種別を取得するメソッド
     * @param tenantBeaconStatusUrl
     * @param isGetKintaiBeacon
     * @return kintaiBeaconTypeResponse
     * @throws java.io.IOException
     */
    public static String getKintaiBeaconTypeResponse(String tenantBeaconStatusUrl, Boolean isGetKintaiBeacon) throws IOException {
        String kintaiBeaconTypeResponse = "";
        URL kintaiBeaconStatusUrl = new URL(tenantBeaconStatusUrl);
        HttpsURLConnection conn = (HttpsURLConnection) kintaiBeaconStatusUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        // The Boolean is sent as the JSON string "true" or "false", not as a JSON boolean. A null
        // argument sends the string "null".
        String jsonInputString = "{\"is_get_kintai_beacon\":\"" + isGetKintaiBeacon + "\" }";

        try {
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonInputString);
            wr.flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            if ((kintaiBeaconTypeResponse = br.readLine()) != null) {
                System.out.println(kintaiBeaconTypeResponse);
                Log.e("Response from API:", "" + kintaiBeaconTypeResponse);
                wr.close();
                br.close();
                return kintaiBeaconTypeResponse;
            }
            wr.close();
            br.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("Delete Response from api:" + kintaiBeaconTypeResponse);
        return kintaiBeaconTypeResponse;
    }

    /**
     * Posts one beacon sighting together with position, user, device and status fields. It returns
     * the first response line, "" on an I/O failure, or null on an empty body.
     */
    public static String callBeaconHistoryApi(String apiUrl, String strFirstId, String strSecondId, String strThirdId, String beaconProximity, String timeStamp, double latitude, double longitude, String userId, String strDeviceId, String strOsType, String beaconType, String strRegionStatus, String strAppStatus) throws IOException {
        String beaconHistoryResponse = "";
        URL beaconHistoryApi = new URL(apiUrl);
        HttpsURLConnection conn = (HttpsURLConnection) beaconHistoryApi.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);

        // strFirstId fills both beacon_uuid and eddystone_namespace, and strSecondId fills both
        // beacon_major and eddystone_instance_id. strThirdId goes to beacon_minor, strRegionStatus
        // to beacon_user_status, and strAppStatus to beacon_app_status. Doubles use
        // Double.toString, so 35.0 is sent as "35.0" and 0.0001 as "1.0E-4".
        String jsonInputString = "{\"beacon_uuid\":\"" + strFirstId + "\", " + "\"beacon_major\":\"" + strSecondId + "\" " + ",\"beacon_minor\":\"" + strThirdId + "\",\"eddystone_namespace\":\"" + strFirstId + "\", \"eddystone_instance_id\":\"" + strSecondId + "\",  \"beacon_proximity\":\"" + beaconProximity + "\",\"beacon_time_stamp\":\"" + timeStamp + "\",\"beacon_latitude\":\"" + latitude + "\", \"beacon_longitude\":\"" + longitude + "\", \"beacon_user_id\":" + JSONObject.quote(userId) + ", \"beacon_device_id\":\"" + strDeviceId + "\",\"beacon_os_type\":\"" + strOsType + "\",\"beacon_type\":\"" + beaconType + "\" ,\"beacon_user_status\":\"" + strRegionStatus + "\" ,\"beacon_app_status\":\"" + strAppStatus + "\"}";
        try {
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonInputString);
            wr.flush();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            if ((beaconHistoryResponse = br.readLine()) != null) {
                System.out.println(beaconHistoryResponse);
                Log.e("Response from API:", "" + beaconHistoryResponse);
                wr.close();
                br.close();
                return beaconHistoryResponse;
            }
            wr.close();
            br.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("Delete Response from api:" + beaconHistoryResponse);
        return beaconHistoryResponse;
    }

    /**
     * Posts one GPS fix for a user and device and returns the first response line under the same
     * rules as the other methods. The androidId parameter does not appear in the body.
     */
    public static String callLocationHistoryApi(String apiUrl, String androidId, String strUserId, String strDeviceId, String strOsType, String timeStamp, double latitude, double longitude) throws IOException {
        URL locationHistoryApi = new URL(apiUrl);
        HttpsURLConnection conn = (HttpsURLConnection) locationHistoryApi.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);

        // Only user_id is escaped through JSONObject.quote; the other values are pasted in raw.
        // Latitude 35.6 and longitude 139.7 are sent as the strings "35.6" and "139.7".
        String jsonInputString = "{\"latitude\":\"" + latitude + "\", " + "\"longitude\":\"" + longitude + "\" " + ",\"timestamp\":\"" + timeStamp + "\",\"device_id\":\"" + strDeviceId + "\", \"user_id\":" + JSONObject.quote(strUserId) + ",  \"os_type\":\"" + strOsType + "\" }";
        String locationHistoryResponse = "";
        try {
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonInputString);
            wr.flush();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            if ((locationHistoryResponse = br.readLine()) != null) {
                System.out.println(locationHistoryResponse);
                Log.e("Response from API:", "" + locationHistoryResponse);
                wr.close();
                br.close();
                return locationHistoryResponse;
            }
            wr.close();
            br.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("Delete Response from api:" + locationHistoryResponse);
        return locationHistoryResponse;
    }

    /**
     * Posts an app status change and returns the first response line. strUserId is sent under
     * the key app_user_id.
     */
    public static String callBeaconAppStatusApi(String apiUrl, String strUserId, String timeStamp, String appStatus, String strDeviceId, String strOsType) throws IOException {
        // Starts at "" so that a failure inside the try returns an empty string, as in the other
        // methods.
        String beaconAppStatusResponse = "";
        URL beaconAppStatusApi = new URL(apiUrl);
        HttpsURLConnection conn = (HttpsURLConnection) beaconAppStatusApi.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        // appStatus goes under beacon_app_status, and only strUserId is escaped. A null appStatus
        // is sent as "null" in quotes.
        String jsonInputString = "{\"beacon_device_id\":\"" + strDeviceId + "\",\"beacon_os_type\":\"" + strOsType + "\", \"timestamp\":\"" + timeStamp + "\", \"app_user_id\":" + JSONObject.quote(strUserId) + ",  \"beacon_app_status\":\"" + appStatus + "\" }";

        try {
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonInputString);
            wr.flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            if ((beaconAppStatusResponse = br.readLine()) != null) {
                System.out.println(beaconAppStatusResponse);
                Log.e("Response from API:", "" + beaconAppStatusResponse);
                wr.close();
                br.close();
                return beaconAppStatusResponse;
            }
            wr.close();
            br.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("Delete Response from api:" + beaconAppStatusResponse);
        return beaconAppStatusResponse;
    }
}
