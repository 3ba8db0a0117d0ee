package PriraVio;

/**
 * Class BEACON_EXT_INFO
 * 接続先などの外部設定値
 */
public class BeaconExtInfo {
    //ビーコン接続先
    public static String BASE_SERVER_URL = "https://beacon.example";
    //プライバシーポリシーURL
    public static String PRIVACY_POLICY_URL = "https://www.example/privacy.html";
    //OS_TYPE
    public static String OS_TYPE = "ANDROID";
}
