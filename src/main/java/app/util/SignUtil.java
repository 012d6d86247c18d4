/*
 * Produces request signatures and the common request parameters. sign joins parameter values in
 * key order, wraps them in a time bucket and hashes the result with md5. getCommonParams supplies
 * platform, version, a stored client id and the request time.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.UUID;

public class SignUtil {

    /**
     * 生成签名
     * @return 生成的签名串16进制
     */
    public static String md5(String str) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset.
            digest.update(str.getBytes());
            byte[] byteDigest = digest.digest();
            int i;
            StringBuilder buf = new StringBuilder(byteDigest.length * 2);
            for (byte d : byteDigest) {
                // Bytes are signed, so negatives are shifted into 0–255 and single digits get a
                // leading zero: -1 becomes "ff", 10 becomes "0a", giving 32 hex characters in all.
                i = d;
                if (i < 0) i += 256;
                if (i < 16) buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {

        }
        return null;
    }

    /**
     * 生成网络请求签名
     *
     * @param params 需要加密的参数
     * @return 生成的签名串16进制
     */
    public static String sign(HashMap<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            // Only values are joined, in ascending key order from the TreeSet, so the map's own
            // order does not matter and the keys themselves are not signed.
            TreeSet<String> keys = new TreeSet<>(params.keySet());
            for (String k : keys
            ) builder.append(params.get(k));
        }
        // time bucket added at both ends of the signed string
        long timeBucket = System.currentTimeMillis() / 1000 / 128600;
        // Example: at 1,286,000,000 seconds the bucket is 10000, so values "ab" become
        // "10000ab10000"; the signature changes whenever the bucket rolls over.
        builder.insert(0, timeBucket);
        builder.append(timeBucket);
        LogUtil.debug("get1=" + builder.toString());
        String encode = md5(builder.toString());
        LogUtil.debug("get2=" + encode);
        // Keeps the first 20 of the 32 hex characters.
        builder = new StringBuilder(encode.substring(0, 20));
        LogUtil.debug("get3=" + builder.toString());
        return builder.toString();
    }

    /**
     * 获取公共参数
     */
    public static HashMap<String, String> getCommonParams(Context context) {
        SharedPreferences sp;
        String clientId;
        HashMap<String, String> params = new HashMap<>(11);
        params.put("_platform", "android");
        params.put("_version", "2.9.6");

        // The client id is created once and stored under "flutter.client_id"; commit writes
        // synchronously, so later calls read the same id.
        sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        clientId = sp.getString("flutter.client_id", "");
        if (!StringUtil.isNotEmpty(clientId)) {
            // A UUID string has 36 characters with hyphens, so the first 32 keep four hyphens and
            // drop the last four hex digits.
            clientId = UUID.randomUUID().toString().substring(0, 32);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("flutter.client_id", clientId);
            editor.commit();
        }
        params.put("_client_id", clientId);

        // Request time in whole seconds, as a decimal string.
        params.put("_req_time", (System.currentTimeMillis() / 1000) + "");
        return params;
    }
}
