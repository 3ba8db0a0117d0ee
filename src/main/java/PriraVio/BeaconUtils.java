package PriraVio;

/**
 * Class BeaconUtils
 * 保存キー、ファイル名、日時フォーマットなどの共通定数
 */
public class BeaconUtils {
    //APIに送るUTCタイムスタンプの形式
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    //タイムカードURLに"&timestamp="で付けるタイムスタンプの形式(URLにそのまま使える文字だけ)
    public static final String TIMECARD_TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    //登録済みユニークIDの配列を保存するファイル名
    public static final String SAVE_UNIQUE_ID_KEY = "saved_unique_id_list";
    //勤怠ビーコン情報を保存するファイル名
    public static final String KINTAI_BEACON_INFO_SAVE_FILE = "kintai_beacon_info";
    //プロミネント開示に同意したかどうかの保存キー
    public static final String SAVE_KEY_PROMINENT_DISCLOSURE = "is_prominent_disclosure_accepted";
    //BeaconParserに渡すiBeaconのレイアウト
    public static final String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
}
