/*
 * Holds request key names, numeric status codes, beacon type and app state labels, and an email
 * format check. It also stores mutable state: tenant, user id, phone URL and the GPS flag on each
 * instance. Latitude and longitude are static, so every instance reads and writes the same two
 * values through its setters.
 */
package PriraVio;

import java.util.regex.Pattern;

/**
 * Class ParameterConstants
 * 基本定数やステータスに関する変数の定義
 */
public class ParameterConstants {

    public String eddystone_namespace = "eddystone_namespace";
    public String eddystone_instance_id = "eddystone_instance_id";

    public String beacon_info = "beacon_info";

    public String is_kintai_timecard_beacon = "is_kintai_timecard_beacon";
    public String kintai_timecard_beacon_phone_url = "kintai_timecard_beacon_phone_url";

    public String mailAddressQuery = "mail_address";
    public String tenantQuery = "tenant";
    public String strConfirmCodeQuery = "beacon_confirm_code";
    public String statusQuery = "beacon_status";
    public String uniqueIdQuery = "unique_id";
    public String currentSwitchState = "switch_state";
    public String beaconUuidQuery = "beacon_uuid";
    public String beaconMajorQuery = "beacon_major";
    public String beaconMinorQuery = "beacon_minor";
    public String beaconUseTypeQuery = "beacon_use_type";
    public String listItemPositionQuery = "position";
    public String beacon_type = "beacon_type";
    public String beacon_proximity = "beacon_proximity";
    public String is_retrieve_gps_history = "is_retrieve_gps_history";

    /**
     * SERVER_ERROR_CODE and STATUS_CODE_ZERO both hold 0, so a code of 0 compares equal to either
     * by value.
     */
    public Integer SERVER_ERROR_CODE = 0;
    public Integer STATUS_CODE_ONE = 1;
    public Integer STATUS_CODE_TWO = 2;
    public Integer STATUS_CODE_ZERO = 0;
    public Integer TRY_AGAIN_CODE = 500;
    public Integer TENANT_NOT_FOUND_CODE = 501;
    public Integer USER_ID_NOT_CORRECT_CODE = 503;

    //タイムカードのbeacon最大距離と最小距離の定義
    public Double MAX_DISTANCE = 3.0;
    public Double MIN_DISTANCE = 0.0;


    public String iBEACON = "iBeacon";
    public String EDDYSTONE_BEACON = "Eddystone";

    public String START_APP = "START_APP";
    public String END_APP = "END_APP";

    public String UNKNOWN_STATUS = "UNKNOWN";

    //メールアドレスのバリデーションチェック
    public boolean isValidEmail( String email ) {
        Pattern emailPattern = Pattern.compile("^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$");//普通にメアドだけの正規表現
        return emailPattern.matcher(email).matches();
    }


    /**
     * Getter and Setter
     **/

    public String getKintai_timecard_beacon_phone_url() {
        return phone_url;
    }

    public void setKintai_timecard_beacon_phone_url(String phone_url) {
        this.phone_url = phone_url;
    }

    private String phone_url;


    public String getTenant() {
        return currentTenant;
    }

    public void setTenant(String currentTenant) {
        this.currentTenant = currentTenant;
    }

    /**
     * GPSロケーション取得の可否
     **/

    public Boolean doRetrieveGps() {
        // The value is a Boolean that stays null until set, so unboxing it in a condition before
        // setDoRetrieveGps is called throws NullPointerException.
        return doRetrieveGps;
    }

    public void setDoRetrieveGps(Boolean doRetrieveGps) {
        this.doRetrieveGps = doRetrieveGps;
    }

    /**
     * This field is package-private, unlike the other state fields, so classes in PriraVio can
     * read it directly.
     */
    Boolean doRetrieveGps;

    /**
     *現在のユーザーIDの取得変数
     **/

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String userId;
    private String currentTenant;

    public Double getLatitude() {
        return _latitude;
    }

    public void setLatitude(Double latitude) {
        _latitude = latitude;
    }

    /**
     * Static, so a setLatitude on one instance changes getLatitude for every instance. The value
     * is null until it is first set.
     */
    public static Double _latitude;

    public Double getLongitude() {
        return _longitude;
    }

    public void setLongitude(Double longitude) {
        _longitude = longitude;
    }

    public static Double _longitude;

}
