/*
 * Sends SDK traffic over a shared OkGo/OkHttp client and keeps the local caches in step with the
 * results. The lazily created singleton sets 10-second timeouts and three retries, and in
 * environment 2 adds a trust store built from a bundled CA certificate. postEvent sends a new
 * event, reports the outcome through ResponseCallback and stores failed events in EventCache.
 * retryEvent resends a cached event and removes it only on HTTP 200, while postLog sends a log
 * record and removes it from LogCache on 200. Each event request and its outcome are also written
 * to LogCache under the caller's eventId.
 */
package com.velretia.sdk.request;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.velretia.sdk.core.session.SdkSession;
import com.velretia.sdk.core.request.api.ApiConfig;
import com.velretia.sdk.core.request.api.ApiResponse;
import com.velretia.sdk.util.Crypto;
import com.velretia.sdk.util.DeviceInfo;
import com.velretia.sdk.util.EventCache;
import com.velretia.sdk.util.HashUtil;
import com.velretia.sdk.util.LogCache;
import com.velretia.sdk.util.Logger;
import com.velretia.sdk.util.ReportLog;
import com.velretia.sdk.util.ResponseParser;
import com.velretia.sdk.http.okgo.OkGo;
import com.velretia.sdk.http.okgo.callback.StringCallback;
import com.velretia.sdk.http.okgo.model.Response;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于管理okhttp请求
 */

public class RequestManager {

    /**
     * volatile so the unsynchronised null check in getInstance sees a fully constructed instance
     * published by another thread.
     */
    private static volatile RequestManager instance;

    /**
     * Context passed by the first getInstance caller; contexts from later callers are ignored
     * because the instance is never replaced.
     */
    private Context appContext;

    private RequestManager(Context appContext) {
        this.appContext = appContext;
        // https请求要用访问证书
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // All three timeouts are 10000 ms, so a stalled connect, write or read fails after ten
        // seconds and ends in the onError callbacks below.
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);

        // The custom trust store is used only when the environment is 2 and createSslContext
        // returns a context; otherwise OkHttp keeps the platform's default trust.
        if (ApiConfig.getEnvironment()==2 && createSslContext() != null) {
            builder.sslSocketFactory(createSslContext().getSocketFactory()).hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Delegates to OkHttp's standard hostname check, so the server certificate
                    // must still match the requested host.
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });
        }


        // OkGo is initialised with the Application taken from an Activity or from the context
        // itself; any other Context type, such as a Service, leaves application null.
        Application application = null;
        if (appContext instanceof Activity) {
            application = ((Activity)appContext).getApplication();
        } else if (appContext instanceof Application) {
            application = (Application)appContext;
        }
        // The built client and a retry count of 3 are installed on the global OkGo instance, so
        // every request in this class uses them.
        OkGo.getInstance().init(application)
                .setRetryCount(3)
                .setOkHttpClient(builder.build());
    }

    private static RequestManager createInstance(Context appContext) {
        // Locking on the class and checking instance again lets only the first of several racing
        // threads construct the client.
        synchronized (RequestManager.class) {
            if (instance == null) {
                instance = new RequestManager(appContext);
            }
        }
        return instance;
    }

    public static RequestManager getInstance(Context appContext) {
        if (instance == null) {
            return createInstance(appContext);
        } else {
            return instance;
        }
    }
    /**
     * 事件上报
     * @param url
     * @param params
     * @param eventId
     * @param callback
     */
    public void postEvent(String url, Map<String, Object> params, String eventId , final ResponseCallback callback) {
        // params is copied into JSON once; the same jsonObject is logged, sent and, on failure,
        // cached in EventCache for retryEvent.
        final JSONObject jsonObject = new JSONObject(params);
        final String eventType = jsonObject.optString("event_type");

        LogCache.getInstance(appContext).logResponse(jsonObject.toString(),eventId);
        // The token is masked as *** in the log line; the request header below carries it through
        // Crypto.encrypt.
        ReportLog.info("request: > "+eventType+"" + " 事件开始上报\t"+ url + "?\n    token："+(SdkSession.getInstance().config.token == null ? "null" : "***")+"\n    " +jsonObject.toString());

        OkGo.<String>post(url)
                .tag(this)
                .upJson(jsonObject)
                .headers("token", Crypto.encrypt(SdkSession.getInstance().config.token,""))
               .execute(new StringCallback() {

                    @Override
                    public void onSuccess(Response<String> response) {

                        // A null response is treated as a failure: the caller gets code 203, the
                        // event is cached for resend and the journal entry uses code 206.
                        if(response==null){
                            ReportLog.error("response: > "+eventType+"" + " 事件上报结果\t" + url + "\n   response为空");
                            callback.onFailure(203,"");
                            //如果失败的时候就把事件缓存到本地 ，等待下次重新发送
                            EventCache.getInstance(appContext).addEvent(jsonObject.toString());
                            LogCache.getInstance(appContext).logResult("",206,eventId);

                        }else {
                            String resultStr  =response.body();
                            ReportLog.debug("response: > "+eventType+"" + " 事件上报结果\t" + url + "\n   " + HashUtil.hash(resultStr));
                            // Only HTTP 200 counts as success; the body is journaled with code 0
                            // and parsed by ResponseParser for the caller.
                            if (response.code() == 200) {
                                //事件请求成功
                                //journal日志添加记录
                                LogCache.getInstance(appContext).logResult(resultStr,0,eventId);
                                callback.onSuccess(ResponseParser.parse(resultStr));
                            } else {
                                //事件请求失败的时候 ，取出错误码的message
                                String errorMessage="";
                                // The server's message field is read from the error body; a body
                                // that is not JSON leaves errorMessage empty, which still lets the
                                // event be cached below.
                                try {
                                    JSONObject object=new JSONObject(resultStr);
                                    errorMessage= object.optString("message");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The caller is told of the failure first. The event is then
                                // cached for resend unless the message contains hio_app_id not
                                // found or Invalid Token; those two errors are dropped instead of
                                // retried.
                                callback.onFailure(response.code(),errorMessage);
                                //如果对应的响应是因为 appid为“hio_app_id not found” 或者“token无效”失败则不进行重试上报
                                if(!errorMessage.contains("hio_app_id not found")&&!errorMessage.contains("Invalid Token")){
                                    //如果失败的时候就把事件缓存到本地 ，等待下次重新发送
                                    EventCache.getInstance(appContext).addEvent(jsonObject.toString());
                                }
                                //将有误的事件上报日志记录在journal日志
                                LogCache.getInstance(appContext).logResult(resultStr,response.code(),eventId);
                            }
                        }

                    }
                    @Override
                    public void onError(Response<String> response) {
                        // Transport failures arrive here with the exception attached; the caller
                        // gets the response code and an empty message, and in this branch the
                        // event is cached for resend without exception.
                        ReportLog.error("response: >  "+eventType+"" + " 事件上服失败  错误码："+response.code()+""+response.body() +"\n   " +response.getException().toString());
                        callback.onFailure(response.code(),"");
                        //如果失败的时候就把事件缓存到本地 ，等待下次重新发送
                        EventCache.getInstance(appContext).addEvent(jsonObject.toString());
                        LogCache.getInstance(appContext).logResult(response.getException().toString(),response.code(),eventId);
                    }
                });

    }

    /**
     *
     * @param eventUrl              事件URL
     * @param eventId               事件Id
     * @param jsonEvent             事件内容
     */
    public void retryEvent(String eventUrl, final String eventId, final JSONObject jsonEvent) {

        // Unlike postEvent, retryEvent takes no callback; its outcomes go only to the logs, and on
        // success to EventCache.
        final String eventType = jsonEvent.optString("event_type");

        ReportLog.info("request: >  "+eventType+""+ eventUrl + "?\n    "+jsonEvent.toString());
        LogCache.getInstance(appContext).logResponse(jsonEvent.toString(),eventId);
        OkGo.<String>post(eventUrl)
                .tag(this)
                .upJson(jsonEvent)
                .headers("token", Crypto.encrypt(SdkSession.getInstance().config.token,""))

                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {

                        // A null response is only journaled with code 206; the event is neither
                        // removed from nor added again to EventCache.
                        if(response==null){
                            ReportLog.error("response: >  "+eventType+"" + " 事件重传失败 "+eventUrl + "\n   response为空");
                            //将有误的事件上报日志记录在journal日志
                            LogCache.getInstance(appContext).logResult("",206,eventId);

                        }else{
                            String resultStr =response.body();
                            // EventCache.removeEvent is called only on HTTP 200, so no other
                            // outcome in this method removes the cached copy.
                            if(response.code()==200){
                                ReportLog.debug("response: >  "+eventType+"" + " 事件重传成功 "+eventUrl + "\n   " + HashUtil.hash(resultStr));
                                EventCache.getInstance(appContext).removeEvent(jsonEvent);
                                //journal日志添加记录
                                LogCache.getInstance(appContext).logResult(resultStr,0,eventId);

                            }else{
                                //重传失败
                                ReportLog.debug("response: > " + eventType + " 事件重传结果\t" + eventUrl + "\n   "+HashUtil.hash(resultStr));
                                //将有误的事件上报日志记录在journal日志
                                LogCache.getInstance(appContext).logResult(resultStr,response.code(),eventId);

                                // The message is parsed only for the error log here; unlike in
                                // postEvent, it does not decide whether anything is cached.
                                String errorMessage="";
                                try {
                                    JSONObject object=new JSONObject(resultStr);
                                    errorMessage= object.optString("message");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ReportLog.error("response: >  "+eventType+""+response.code()+""+errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Network errors are journaled with the response body and code; nothing is
                        // removed from EventCache.
                        super.onError(response);
                        LogCache.getInstance(appContext).logResult(response.body(),response.code(),eventId);
                        ReportLog.error("response: >  "+eventType+""+response.code()+""+response.body() +"\n   " +response.getException().toString());
                    }
                });


    }

    /**
     * 日志上报
     * @param jsonLog
     */
    public void postLog(final JSONObject jsonLog) {

        // Log uploads carry no token header, unlike the event requests above.
        Logger.warn("requestLog: > "+ ApiConfig.getLogUrl()+"?\n"+jsonLog.toString());
        OkGo.<String>post(ApiConfig.getLogUrl())
                .tag(this)
                .upJson(jsonLog).execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                Logger.error("responseLog: >  请求失败\t" +response.body()+" code:"+response.code());
            }

            @Override
            public void onSuccess(Response<String> response) {
                //如果不为Null，且code=200 表示上报成功
                if(response==null){
                    Logger.error("responseLog: >  请求成功 但是返回的response为空");

                }else{
                    // Only HTTP 200 removes jsonLog from LogCache; a null response, another status
                    // code or onError does not remove it.
                    if(response.code()== 200){
                        Logger.warn("responseLog: >  请求成功\t"+response.message());
                        LogCache.getInstance(appContext).removeLog(jsonLog);
                    }else{
                        Logger.error("responseLog: >  请求成功 但是返回码不为200\t"+response.message() +"   code:"+response.code());
                    }
                }
            }
        });

    }

    /**
     * @return 返回SSLContext 对象
     */
    private SSLContext createSslContext() {
        // Builds a TLS context whose trust manager is initialised from a key store holding only
        // the CA certificate read from the app assets.
        SSLContext sslContext=null;
        try {
            // 读取CA证书
            CertificateFactory cf = CertificateFactory.getInstance("");
            // 读取证书文件
            InputStream caInput = appContext.getAssets().open("");

            Logger.info("" + caInput.toString());
            // 创建证书库
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty key store; setCertificateEntry throws
            // KeyStoreException on one that was never loaded.
            keyStore.load(null);
            // 加载证书到证书库
            keyStore.setCertificateEntry(Integer.toString(0), cf.generateCertificate(caInput));
            // 生成一个SSLContext
            sslContext = SSLContext.getInstance("TLS");
            // 取得一个信任管理器工厂的实例
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // 初始化工厂，并赋予keyStore
            tmf.init(keyStore);
            // 使用此工厂提供的信任管理器初始化此上下文
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        } catch (CertificateException e) {
            // Each exception type is logged and passed to reportSslError with its own code instead
            // of being thrown to the constructor: 1 for certificate, 2 for algorithm, 3 for I/O, 4
            // for key store and 5 for key management errors.
            Logger.error(""+e.getLocalizedMessage());
            reportSslError(""+e.getLocalizedMessage(),1);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Logger.error(""+e.getLocalizedMessage());
            reportSslError(""+e.getLocalizedMessage(),2);
            e.printStackTrace();
        } catch (IOException e) {
            Logger.error(""+e.getLocalizedMessage());
            reportSslError(""+e.getLocalizedMessage(),3);
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Logger.error(""+e.getLocalizedMessage());
            reportSslError(""+e.getLocalizedMessage(),4);
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Logger.error(""+e.getLocalizedMessage());
            reportSslError(""+e.getLocalizedMessage(),5);
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Records an SSL setup failure in LogCache with the last flag true, where track passes false;
     * for an IOException the eventId is formatTime(now) followed by _getSLLContext==3.
     */
    private void reportSslError(String msg, int code) {
        //记录异常环境
        long timeNow=System.currentTimeMillis();
        String eventId=DeviceInfo.formatTime(timeNow)+"_getSLLContext=="+code;
        LogCache.getInstance(appContext).logApiCall(timeNow,eventId,msg,true);
    }

    //定义网络请求回调接口
    public interface ResponseCallback {

        //成功
        void onSuccess(ApiResponse response);

        /**
         * 失败 ，可以根据失败的错误码做不同的操作
         * @param errorCode 错误码
         * @param message
         */
        void onFailure(int errorCode, String message);
    }


}
