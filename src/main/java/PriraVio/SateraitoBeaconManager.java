/*
 * Provides helper methods on an Activity subclass. It checks whether the active network is Wi-Fi
 * or cellular, prepends to and deduplicates string arrays, formats the current time in UTC, and
 * normalises URLs. Only isNetworkConnect depends on the activity context, through
 * getSystemService. The other helpers work on their arguments alone.
 */
package PriraVio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Class SateraitoBeaconManager
 * ネットワーク確認や文字列処理の共通処理
 **/
public class SateraitoBeaconManager extends AppCompatActivity {
    //現在のステータスコード
    public Integer STATUS_CODE = 0;

    /**
     * インターネット接続の取得
     **/

    public boolean isNetworkConnect() {
        // Activity.getSystemService throws IllegalStateException before onCreate, so this check
        // needs an activity that is already created.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm == null) return false;
            // On API 23 and above, only a Wi-Fi or cellular transport counts. An active network
            // over any other transport, such as Ethernet, returns false.
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc == null || (!nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                return false;
            }
        } else {

            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || (ni.getType() != ConnectivityManager.TYPE_WIFI && ni.getType() != ConnectivityManager.TYPE_MOBILE)) {
                return false;
            }
        }

        return true;
    }


    /**
     * 文字列の配列の先頭に要素を追加
     **/

    public String[] appendElement(String[] arr, String element) {
        // The source array is copied into a new list, so arr is left unchanged. For example,
        // ["b","c"] with "a" gives ["a","b","c"].
        final List<String> list = new ArrayList<String>(Arrays.asList(arr));
        list.add(0, element);
        return list.toArray(new String[] {});
    }

    /**
     * 文字列の配列から重複を削除
     **/

    public String[] removeDuplicates(String[] strings) {
        // A HashSet does not keep order, so ["x","y","x"] may come back as ["y","x"].
        final Set<String> set = new HashSet<String>();
        set.addAll(Arrays.asList(strings));
        return set.toArray(new String[set.size()]);
    }

    /**
     * UTCのタイムスタンプを取得
     **/

    public String getTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat(BeaconUtils.TIMECARD_TIMESTAMP_FORMAT);
        // The zone is fixed to UTC, so the result does not depend on the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = sdf.format(new Date());
        Log.e("TIMESTAMP", "UTC-Timestamp: " + timestamp);
        return timestamp;
    }

    /**
     * 文字列のエンコードを解除する
     **/

    public String decodeUrl(String urlCode) throws UnsupportedEncodingException, URISyntaxException, MalformedURLException {
        String decodedUrl = URLDecoder.decode(urlCode, "UTF-8");
        URL url = new URL(decodedUrl);
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        return uri.toASCIIString();
    }

    /**
     * URL取得
     **/

    public String getUrl(String urlCandidate) {

        //　最後の文字が”/”であれば削除.
        if (urlCandidate.substring(urlCandidate.length() - 1).equals("/")) {
            urlCandidate = urlCandidate.substring(0, urlCandidate.length() -1);
            return  urlCandidate;
        }
        return urlCandidate;

    }

}
