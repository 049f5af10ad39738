/*
 * Holds shared string constants: field names for event JSON and request parameters, a few fixed
 * values, and preference key names. Several values equal the literal keys AppPrefs writes. The
 * values "event_type", "imei" and "oaid" match the fields that RetryUploader reads and fills in a
 * cached event.
 */
package com.velretia.sdk.common.modle;

public class HIOSDKConstant {
    /**
     * 渠道ID
     */
    public static final String PACKAGE_CHANNEL_NAME = "channelPackageId";
    /**
     * These values match the keys AppPrefs uses, but AppPrefs spells its keys out instead of
     * reading these constants. Editing a value here therefore does not move the stored entry.
     */
    public static final String HIO_APPLAUNCH_TIME = "hio_applaunch_time";
    public static final String HIO_IMEI_DELAYED = "hio_imei_delayed";
    public static final String HIO_OAID_DELAYED = "hio_oaid_delayed";

    public static final String HIO_APPID = "hio_app_id";
    /**
     * This is a value, not a key; it pairs with HIO_APPID above.
     */
    public static final String HIO_APPID_VALUE = "10000";
    public static final String HIO_USERID = "user_id";
    public static final String HIO_SERVERID = "server_id";
    public static final String HIO_PAY_OREDER_ID = "order_no";
    public static final String HIO_PAY_AMOUNT = "pay_amount";

    public static final String HIO_RESOLUTION = "resolution";
    public static final String HIO_IDFA = "idfa";
    public static final String HIO_IDFV = "idfv";

    /**
     * RetryUploader reads this field to build the label it logs for a retried event.
     */
    public static final String HIO_EVENTS_TYPE = "event_type";


    public static final String HIO_CLIENT_PACKETID = "client_packet_id";
    public static final String HIO_CLIENT_APP_VERSION = "client_app_version";
    public static final String HIO_AD_POSITION_ID = "ad_position_id";
    public static final String HIO_AD_CHANNEL = "ad_channel";
    public static final String HIO_OS = "os";
    /**
     * This is the value sent under the "os" key.
     */
    public static final String HIO_OS_VALUE = "ANDROID";
    public static final String HIO_VERSION = "version";
    public static final String HIO_BRAND = "brand";
    public static final String HIO_MODEL = "model";
    public static final String HIO_BUILD_NUM = "build_number";
    public static final String HIO_AD_SDK_VERSION = "ad_sdk_version";
    public static final String HIO_NET = "net";
    public static final String HIO_SSID = "ssid";

    //oaid 生成时间
    public static final String HIO_OAID_DELAYED_DURATION = "oaid_delayed_duration";
    //广告加载时长
    public static final String HIO_AD_LOAD_DURATION = "ad_load_duration";
    //广告加载失败错误码
    public static final String HIO_AD_FAIL_CODE = "ad_fail_code";
    //oaid生成标识
    public static final String HIO_SET_OAID = "set_oaid_flag";

    //hio_sdk版本号
    public static final String HIO_SDK_VERSION = "hio_sdk_version";
    public static final String HIO_DELAY_FLAG = "delay_flag";
    /**
     * This is a value, not a key name like most entries here.
     */
    public static final String HIO_TOKEN_VALUE = "100";

    /**
     * android_id
     */
    public static final String HIO_ANDROIDID = "android_id";
    public static final String HIO_USER_AGENT = "ua";
    /**
     * These are also the preference keys that AppPrefs stores the identifiers under.
     */
    public static final String HIO_IMEI = "imei";
    public static final String HIO_OAID = "oaid";


    //延时oaid
    public static final String HIO_DELAYED_OAID = "delayed_oaid";

    //延时imei
    public static final String HIO_DELAYED_IMEI = "delayed_imei";
}
