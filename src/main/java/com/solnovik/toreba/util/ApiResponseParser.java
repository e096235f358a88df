/*
 * Sends form-encoded HTTP requests on an AsyncTask and turns their JSON replies into ApiResult
 * values. A caller builds an ApiRequest, gives HttpPostTask a RequestListener and executes it with
 * that request. The task POSTs the params when there are any and does a GET when params is null.
 * It passes the raw body to onSuccess on the UI thread, and that body is null on a non-200 status
 * or any exception. The caller then feeds the string to parse, which gives null for null or
 * malformed input, so both steps need a null check.
 */
package com.solnovik.toreba.util;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseParser {
    
    /**
     * URL plus form fields for one call; a null params makes HttpPostTask send a GET instead of a
     * POST.
     */
    public static class ApiRequest
    {
        public ApiRequest(String url, ContentValues params)
        {
            this.url = url;
            this.params = params;
        }
        
        public final String url;
        public final ContentValues params;
    }
    
    /**
     * Filled by parse: code comes from the reply's "code" key, message from its "messages" key,
     * and body keeps the whole reply object.
     */
    public static class ApiResult
    {
        public int code;
        public String message;
        public JSONObject body;
    }
    
    /**
     * Returns null both for a null string and for JSON lacking an int "code" or a string
     * "messages", so callers must check for null before reading code.
     */
    public static ApiResult parse(String rawString)
    {
        ApiResult result = null;
        
        if (rawString != null)
        {
            try {
                ApiResult parsed = new ApiResult();
                JSONObject resultObj = new JSONObject(rawString);
                parsed.code = resultObj.getInt("code");
                parsed.message = resultObj.getString("messages");
                parsed.body = resultObj;
                result = parsed;
            } catch (JSONException e) {
                Logger.logError(e.toString());
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * Callbacks of HttpPostTask, run through AsyncTask's UI-thread hooks.
     */
    public static interface RequestListener
    {
        public void onStart();
        /**
         * Fires once per publishProgress call, routed through onProgressUpdate and notifyProgress.
         */
        public void onProgress();
        public void onCancel();
        
        /**
         * 非同期通信が成功した場合はこのメソッドに通知が来ます。
         * 
         * 注意:このメソッドはレスポンス(返事)が正常に来たことだけを意味し、
         *     サーバ側のエラーなどによって要求が拒否されている可能性があります。
         *     リクエストが正常に処理されたかは返却されたObjectには含まれている
         *     messageから読み取ることが出来ます。
         */
        public void onSuccess(String rawString);
    }

    /**
     * One request per execute; sendRequest reads only the first ApiRequest passed in.
     */
    public static class HttpPostTask extends AsyncTask<ApiRequest, Integer, String>
    {
        private RequestListener _listener = null;
        
        public HttpPostTask(RequestListener listener)
        {
            _listener = listener;
        }
        
        /**
         * Returns the body with line breaks removed, or null when the status is not 200 or
         * anything throws; exceptions are logged, not rethrown.
         */
        protected String sendRequest(ApiRequest... request)
        {
            String rawString = null;
            
            try
            {
                Logger.logDebug(request[0].url);
                URL url = new URL(request[0].url);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                
                if (request[0].params != null)
                {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                    // Joins key=value pairs with '&' and URL-encodes only the values, so {a:"x y",
                    // b:1} becomes a=x+y&b=1, in valueSet order.
                    String postBody = "";
                    for (Map.Entry<String, Object> row : request[0].params.valueSet())
                    {
                        if (!"".equals(postBody)) postBody += "&";
                        // A null value throws here, and the outer catch turns that into a null
                        // result.
                        postBody += row.getKey() + "=" + URLEncoder.encode(row.getValue().toString(), "utf-8");
                    }
                    out.write(postBody);
                    out.flush(); out.close();
                }
                else
                {
                    connection.setRequestMethod("GET");
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    // readLine drops line terminators, so a reply of "{\n}" is returned as "{}".
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = in.readLine()) != null) sb.append(line);
                    in.close();
                    Logger.logDebug(sb.toString());
                    rawString = sb.toString();
                }
                else
                {
                    Logger.logError("code : " + code);
                    connection.disconnect();
                }
            }
            catch (Exception e)
            {
                Logger.logError(e.toString());
            }
            
            return rawString;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // _listener is used without a check, so the constructor needs a non-null listener.
            _listener.onStart();
        }
        
        @Override
        protected String doInBackground(ApiRequest... params)
        {
            return sendRequest(params);
        }
        
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            notifyProgress(values);
        }
        
        protected void notifyProgress(Integer... values)
        {
            super.onProgressUpdate(values);
            _listener.onProgress();
        }

        @Override
        protected void onPostExecute(String result)
        {
            notifyResult(result);
        }
        
        /**
         * onSuccess is called even when result is null, so callers must treat null as a failed
         * request.
         */
        protected void notifyResult(String result)
        {
            super.onPostExecute(result);
            _listener.onSuccess(result);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // AsyncTask skips onPostExecute for a cancelled task, so only onCancel reaches the
            // listener.
            _listener.onCancel();
        }
    }
}
