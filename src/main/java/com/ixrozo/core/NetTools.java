/*
 * Builds query-string requests against a configurable base URL, sends them by HTTP GET or POST,
 * and parses each reply as a JSON object. Static settings (host, version, invite code, brand)
 * apply to every request and are set through init. Account credentials live on the one shared
 * instance returned by getInstance. The public requestAction adds default and account parameters,
 * then the private overload assembles the URL, fetches the body through httpGetter or httpPostter,
 * and records the outcome in the last* fields, which callers read after each call; getNetExtraInfo
 * separately reports the connected network.
 */
package com.ixrozo.core;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ixrozo.jni.wjtJNI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NetTools {
    private static final String PLATFORM = "android";
    private static String HOST = "http://203.0.113.1:2011/mobile/";

    private static String VER = "1.2";
    private static String INVITE = "0";
    
    private static String mBrand;

    /**
     * Replaces the static values used by every later request; host is concatenated directly before
     * the action with no separator added, so it needs a trailing slash like the default unless
     * actions start with one.
     */
    static public void init(String host, String invite, String ver,
            String brandName) {
        HOST = host;
        INVITE = invite;
        VER = ver;
        mBrand = brandName;
    }

    /**
     * Passes a null brand, which clears any brand set earlier, so later requests stop sending a
     * brand parameter.
     */
    static public void init(String host, String invite, String ver) {
        NetTools.init(host, invite, ver, null);
    }

    private String mUID = "";
    private String mPWD = "";

    /**
     * Fallback credentials used whenever a request's attributes carry no uid or pwd of their own;
     * they persist across requests on this instance.
     */
    public void setAccount(String uid, String pwd) {
        mUID = uid;
        mPWD = pwd;
    }

    private static NetTools sInstance = null;

    /**
     * Lazily creates the single shared instance, so account and last-result fields are common to
     * all callers that use it.
     */
    public static NetTools getInstance() {
        if (sInstance == null) {
            sInstance = new NetTools();
        }

        return sInstance;
    }

    public static void setInvite(String invite) {
        INVITE = invite;
    }

    /**
     * Outcome of the most recent request, reset at the start of each one; with a shared instance,
     * a later request overwrites values an earlier caller has not read yet.
     */
    public String lastResultString = null;
    public String lastResultCode = null;
    public String lastReasonString = null;
    public boolean lastResultSuccess = false;

    public JSONObject requestAction(String action) {
        return requestAction(action, null);
    }

    /**
     * Works on a copy of attr so the caller's map is untouched; pv, v and invite are put
     * afterwards and overwrite any same-named keys the caller passed.
     */
    public JSONObject requestAction(String action, ContentValues attr) {
        ContentValues cv = null;
        if (attr != null) {
            cv = new ContentValues(attr);
        } else {
            cv = new ContentValues();
        }

        // 增加默认的属性
        cv.put("pv", PLATFORM);
        cv.put("v", VER);
        cv.put("invite", INVITE);

        // An explicit uid or pwd in attr wins over the setAccount values, e.g. attr uid "42" with
        // account "7" sends 42.
        String uid = cv.getAsString("uid") != null ? cv.getAsString("uid")
                : mUID;
        String pwd = cv.getAsString("pwd") != null ? cv.getAsString("pwd")
                : mPWD;

        // The same id goes out under three key names plus a sign computed by wjtJNI.sign from it;
        // with no uid known, none of these four keys are sent.
        if (!TextUtils.isEmpty(uid)) {
            cv.put("uid", uid);
            cv.put("kcid", uid);
            cv.put("account", uid);
            cv.put("sign", wjtJNI.sign(uid));
        }

        // The pwd value sent is the output of wjtJNI.md5, replacing any raw pwd the caller put in
        // attr.
        if (!TextUtils.isEmpty(pwd)) {
            cv.put("pwd", wjtJNI.md5(pwd));
        }

        if (!TextUtils.isEmpty(mBrand)) {
            cv.put("brand", mBrand);
        }

        // Public requests always use GET; the POST branch is reachable only through the private
        // overload.
        return requestAction(action, cv, false);
    }

    /**
     * Returns the parsed reply, or null when no body came back or anything threw; failures never
     * propagate and instead set lastReasonString.
     */
    private JSONObject requestAction(String action, ContentValues attr,
                                     boolean post) {
        String ret = null;
        JSONObject jobj = null;
        lastResultString = null;
        lastResultCode = null;
        lastReasonString = null;
        lastResultSuccess = false;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(HOST).append(action);

            // Each value is UTF-8 URL-encoded with '+' turned into %20, so spaces arrive as %20;
            // for {pv=android, v=1.2} the URL becomes HOST + action + "?pv=android&v=1.2", pairs
            // in whatever order valueSet yields.
            Iterator<Map.Entry<String, Object>> its = attr.valueSet().iterator();
            int index = 0;
            while (its.hasNext()) {
                Map.Entry<String, Object> entry = its.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                sb.append(index == 0 ? "?" : "&").append(key).append("=")
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20"));
                ++index;
            }

            // the query carries credentials, so only the endpoint is logged
            LLog.d("request action:" + HOST + action);

            byte[] b;
            if (post) {
                // POST splits the built URL back at '?': the endpoint part becomes the URL and the
                // query becomes the body; with no parameters there is no '?', index 1 throws, and
                // the catch reports the failure message.
                String[] splitString = sb.toString().split("\\?");
                b = NetTools.httpPostter(splitString[0],
                        splitString[1].getBytes("UTF-8"));
            } else {
                b = NetTools.httpGetter(sb.toString());
            }
            if (b != null) {
                // The body is decoded with the platform default charset; a non-JSON body makes
                // JSONObject throw, leaving lastResultString null.
                ret = new String(b);
                jobj = new JSONObject(ret);
                lastResultString = ret;
                if (jobj != null) {
                    if (!jobj.isNull("result")) {
                        // result may arrive as a number or a string; appending "" turns both 0 and
                        // "0" into "0", the only code counted as success.
                        lastResultCode = jobj.get("result") + "";
                    }
                    if (!jobj.isNull("reason")) {
                        lastReasonString = jobj.getString("reason");
                    }
                    // Read after reason, so msg wins when a reply carries both.
                    if (!jobj.isNull("msg")) {
                        lastReasonString = jobj.getString("msg");
                    }
                    lastResultSuccess = "0".equals(lastResultCode);
                }
            } else {
                // A null body means the server answered with a status other than 200.
                lastReasonString = "亲, 你的网络好像不给力丫!";
            }
        } catch (Exception ex) {
            LLog.e("requestAction(" + action + ") exception:" + ex.toString());
            lastReasonString = "亲, 你的网络好像不给力丫!";
        }
        LLog.d(action + " result = " + ret);

        return jobj;
    }

    /**
     * Milliseconds; GET uses it for both connect and socket timeouts, POST only as the read
     * timeout.
     */
    public static final int timeout = 5000;
    /**
     * Shared by all GETs; each call re-applies the same timeouts before building a fresh client
     * from it.
     */
    private static HttpParams httpParameters = new BasicHttpParams();

    /**
     * Returns the whole body for status 200 and null for any other status; exceptions propagate
     * after cleanup, and the client's connection manager is shut down every call so no connection
     * is reused.
     */
    public static byte[] httpGetter(String path) throws Exception {
        byte[] b = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        HttpClient httpclient = null;
        try {

            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpget = new HttpGet(path);

            HttpResponse response = httpclient.execute(httpget);

            int code = response.getStatusLine().getStatusCode();

            if (code == HttpURLConnection.HTTP_OK) {
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                baos = new ByteArrayOutputStream();
                byte[] bb = new byte[1024];
                int n;
                while ((n = is.read(bb)) != -1) {
                    baos.write(bb, 0, n);
                }
                b = baos.toByteArray();
            }
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (is != null) {
                is.close();
            }
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }

        return b;
    }

    /**
     * Sends param as the raw request body with no content type set, reads the reply in 64-byte
     * chunks on status 200, and returns null for other statuses.
     */
    public static byte[] httpPostter(String path, byte[] param)
            throws Exception {
        byte[] b = null;
        URL url = new URL(path);
        HttpURLConnection hrc = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            hrc = (HttpURLConnection) url.openConnection();
            hrc.setDoInput(true);
            hrc.setDoOutput(true);
            hrc.setRequestMethod("POST");
            hrc.setReadTimeout(timeout);
            hrc.setUseCaches(false);

            hrc.connect();

            os = hrc.getOutputStream();
            os.write(param);

            // Reading the status completes the write of the body before the response is consumed.
            int code = hrc.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = hrc.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] bb = new byte[64];
                int n;
                while ((n = is.read(bb)) != -1) {
                    baos.write(bb, 0, n);
                }
                b = baos.toByteArray();
            }

            if (baos != null) {
                baos.close();
                baos = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            if (os != null) {
                os.close();
                os = null;
            }
        } finally {
            if (hrc != null) {
                hrc.disconnect();
                hrc = null;
            }
        }

        return b;
    }
    
    /**
     * Returns, for the first connected network in getAllNetworkInfo order, "wifi" when its type
     * name is wifi, otherwise its extra info lowercased; null when nothing is connected, no
     * manager exists, or the extra info is null.
     */
    public static String getNetExtraInfo(Context ct){
        String ret = null;
        ConnectivityManager connect = ((ConnectivityManager) ct
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        if(connect != null){
            NetworkInfo info[] = connect.getAllNetworkInfo(); 
            for (NetworkInfo currentNetInfo : info) 
            {
                if (currentNetInfo.isConnected()) 
                {
                    ret = currentNetInfo.getExtraInfo();
                    if ("wifi".equalsIgnoreCase(currentNetInfo.getTypeName())){
                        ret = "wifi";
                    }
                    ret = (ret == null ? null : ret.toLowerCase());
                    break;
                } 
            }
        }
        return ret;
    }

    static {
        // Runs once when the class initializes; if the library cannot load, the class fails to
        // initialize and NetTools cannot be used.
        System.loadLibrary("wjt");
    }
}
