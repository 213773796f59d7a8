/*
 * Sends a POST request to a named server endpoint and turns the reply into a success flag. The
 * constructor builds and connects the connection at once, attaching the stored session cookie.
 * request or downLoadFile then writes the body. request reads the UTF-8 reply, saves it through
 * DataAccess under the endpoint name and parses it with XmlParser, where success means a code of
 * "1". The set-cookie header of a GetRandomNumber reply becomes the session ID for later requests,
 * and requestGet is a separate static GET helper.
 */
package com.lanmenix.util;

import android.content.Context;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnReadProgressListener;
import com.lanmenix.scp50.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpRequest {
    /**
     * Stays null if opening fails before the connection object is created; request and
     * downLoadFile test this before writing.
     */
    private HttpURLConnection urlConnection;
    private OnReadProgressListener progressListener;
    /**
     * Cookie value sent with requests; it is reloaded from DataAccess before connecting and after
     * each OK reply.
     */
    private String sessionID;
    private Context mContext;
    /**
     * Base URL used when DataAccess holds no server address; the endpoint name is appended after a
     * slash.
     */
    public static final String HTTP_ADDR ="http://203.0.113.10:8080/easytong_app";
    /**
     * Endpoint name, also used as the key for saved results and for XmlParser, and compared
     * against GetRandomNumber to decide whether to capture a cookie.
     */
    private String addr;

    /**
     * 构造方法
     * @param context Context对象
     * @param str 接口名称
     */
    public HttpRequest(Context context, String str ) {
        // Connects before mContext and addr are assigned, so openConnection works only from its
        // argument and DataAccess.
        openConnection(str);
        mContext = context;
        addr = str;
    }
    /**
     * 向服务器发送数据，读取服务器返回的数据
     * @param params 发送的数据
     * @return 请求成功与否
     */
    public boolean request(String params) {
        // The error text is placed on XmlParser so callers can show it after getting false.
        if (urlConnection == null) {
            XmlParser.setMsg(mContext.getString(R.string.can_not_connect_to_server));
            return false;
        }
        write(params);
        // -1 marks a failed response-code read, so an IOException falls into the not-OK branch
        // below.
        int rsCode = -1;
        try {
            rsCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (rsCode != HttpURLConnection.HTTP_OK) {
            XmlParser.setMsg(mContext.getString(R.string.can_not_connect_to_server));
            Utility.printLog("rsCode = " + rsCode);
            return false;
        } else {
            String str = read(urlConnection);
            Utility.printLog(str);
            // read returns an empty string on any exception, so an empty reply is treated like a
            // failed connection.
            if (str.equals("")) {
                XmlParser .setMsg(mContext.getString(R.string.can_not_connect_to_server));
                return false;
            }
            DataAccess.saveRequestResult(addr, str);
            sessionID = DataAccess.getSessionID();
            // Only the GetRandomNumber reply has its cookie captured; for other endpoints the ID
            // reloaded on the line above is kept.
            if (addr.equals("GetRandomNumber")) getSessionID(); // 保存session ID
            XmlParser parser = new XmlParser(addr);
            parser.parser(str);
            String result = parser.getCode();
            // A missing code counts as failure, as does any value other than exactly "1".
            return result != null && result.equals("1");
        }
    }
    /**
     * 从连接后读取SessionID，保存在变量中
     */
    private void getSessionID() {
        String cookie = urlConnection.getHeaderField("set-cookie");
        if (cookie != null) {
            // Keeps the text before the first semicolon, which drops the cookie attributes:
            // "ID=ab; Path=/" is stored as "ID=ab", and a header with no semicolon is kept whole.
            int end = cookie.indexOf(";");
            sessionID = end >= 0 ? cookie.substring(0, end) : cookie;
            DataAccess.saveSessionID(sessionID);
        }
    }
    /**
     * 在连接前设置SessionID
     */
    private void setSessionID() {
        sessionID = DataAccess.getSessionID();
        if (sessionID != null) {
            // Must run before connect(), because request headers cannot be set once the connection
            // is open.
            urlConnection.setRequestProperty("cookie", sessionID);
        }
    }
    private void openConnection(String str)
    {
        try {
            // A stored address overrides HTTP_ADDR. For example, endpoint GetWalletMoney becomes
            // that address followed by "/GetWalletMoney".
            String address = DataAccess.getServerAddress();
            if(address ==null) {
                address = HTTP_ADDR;
            }
            URL url = new URL(address + "/" + str);
            Utility.printLog("address = " + url.toString());

            urlConnection = (HttpURLConnection) url.openConnection();
            // 设置SessionID
            setSessionID();

            // 5000 ms connect timeout; no read timeout is set.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            // Exceptions are only printed; callers see the failure through the null check or a
            // non-OK response code.
            urlConnection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 通过HTTP协议，读取服务器的返回数据。
     */
    private static String read(HttpURLConnection urlConnection) {
        try {
            InputStream inputStream = urlConnection.getInputStream();

            // 结果字符串
            StringBuilder result = new StringBuilder();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader rd = new BufferedReader(inputStreamReader);

            String s;
            try {
                // Each line is trimmed and the lines are joined with no separator. For example,
                // the lines "  <a>" and "  1 </a>" become "<a>1 </a>".
                while ((s = rd.readLine()) != null) {
                    result.append(s.trim());
                }
            } finally {
                rd.close();
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 下载文件
     */
    public boolean downLoadFile(String params) {
        byte[] buffer;
        // Unlike request, this sets no error message; it returns false when there is no
        // connection.
        if (urlConnection == null) return false;

        try {
            write(params);
            InputStream inputStream = urlConnection.getInputStream();
            try {
                // 缓冲区
                buffer = new byte[4096];
                int length;

                // This is checked after the body is sent and the stream is opened, so without a
                // listener the request still goes out and false is returned.
                if (progressListener == null) return false;
                // 读取数据并交给进度监听器
                while ((length = inputStream.read(buffer)) != -1) {
                    // The same buffer is refilled on each pass and only its first length bytes are
                    // new, so the listener must use them before returning.
                    progressListener.onReadProgress(buffer, length);
                }
                return true;
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 通过HTTP协议，向服务器发送数据
     */
    private void write(String data)
    {
        // Does nothing when there is no connection; write errors are only printed.
        if (urlConnection != null) {
            try {
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(data.getBytes());
                outputStream.flush();
                // Closing the stream completes the request body before the response is read.
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置文件读取进度监听器
     */
    public void setReadProgressListener(OnReadProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * 发送Get请求，获取返回的内容
     */
    public static String requestGet(String addr) {
        // Returns null when the URL or the connection fails, but an empty string when read fails,
        // so callers must handle both.
        try {
            URL url = new URL(addr);
            Utility.printLog("address = " + url.toString());

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setRequestMethod("GET");

            con.connect();
            return read(con);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
