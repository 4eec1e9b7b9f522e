/*
 * Wraps the Sensors Analytics Android SDK behind one object for the whole process: each public
 * method forwards to SensorsDataAPI.sharedInstance(), sometimes under a different name, for
 * events, timers, flush settings, identities, user profile, auto-tracking and location. The nested
 * Builder collects start-up settings in a SAConfigOptions, and its build starts the library with
 * them and hands over the instant-event list. That list is the only state kept here, and track
 * reads it to decide whether to flush at once. getEventTypeList turns this package's auto-track
 * codes into the library's enum list before the library enables or disables those types.
 */
package com.daldanor.analytics;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * DaldaNor SDK
 * 用于管理 SDK 公共接口
 */
public class DaldaNorSDK {
    private final static String TAG = "DaldaNorSDK";
    private static DaldaNorSDK INSTANCE;
    /**
     * Names whose track calls flush right away. It stays null until Builder.build runs. Matching
     * uses List.contains, which compares with equals, so "Buy" does not match "buy". It holds the
     * Builder caller's own list object, so later edits to that list change which events flush.
     */
    private List<String> instantEvents;

    /**
     * Private, so the only instance is the one Holder creates.
     */
    private DaldaNorSDK() {

    }

    /**
     * The JVM initializes Holder on the first call and builds the instance then; every later call
     * gets the same object.
     */
    public static DaldaNorSDK getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Records the event, then flushes at once if the name is in the instant list; with no list or
     * no match, the event waits for the library to send it.
     */
    public void track(String eventName) {
        SensorsDataAPI.sharedInstance().track(eventName);
        flushIfInstant(eventName);
    }

    /**
     * The instant check looks only at the name, never at the properties.
     */
    public void track(String eventName, JSONObject properties) {
        SensorsDataAPI.sharedInstance().track(eventName, properties);
        flushIfInstant(eventName);
    }

    /**
     * Sends an event named in Builder.setInstantEvents at once. The library runs flush on the same
     * task queue as track, after the event.
     */
    private void flushIfInstant(String eventName) {
        if (instantEvents != null && instantEvents.contains(eventName)) {
            SensorsDataAPI.sharedInstance().flush();
        }
    }

    /**
     * Event timer start 计时开始
     * 对应的End事件一定是要在Start事件之后
     */
    public String trackTimerStart(String event) {
        return SensorsDataAPI.sharedInstance().trackTimerStart(event);
    }

    public void trackTimerEnd(String eventName) {
        SensorsDataAPI.sharedInstance().trackTimerEnd(eventName);
    }

    public void trackTimerEnd(String eventName, JSONObject properties) {
        SensorsDataAPI.sharedInstance().trackTimerEnd(eventName, properties);
    }

    /**
     * 设置自定义hina cloud 服务端
     */
    public void setServerUrl(String uri) {
        // Changes the server address after start; Builder.setServerUrl sets it before start.
        SensorsDataAPI.sharedInstance().setServerUrl(uri);
    }

    /**
     * 设置队列size
     *
     * @param size 队列数量
     */
    public void setFlushPendSize(int size) {
        // Maps this SDK's pend size onto the library's flush bulk size, the same setting that
        // Builder.setFlushPendSize writes before start.
        SensorsDataAPI.sharedInstance().setFlushBulkSize(size);
    }

    /**
     * 设置flush 间隔
     */
    public void setFlushInterval(int interval) {
        SensorsDataAPI.sharedInstance().setFlushInterval(interval);
    }

    /**
     * 设置flush 网络类型
     */
    public void setFlushNetworkPolicy(int networkType) {
        SensorsDataAPI.sharedInstance().setFlushNetworkPolicy(networkType);
    }

    /**
     * 设置设备 ID
     */
    public void setDeviceUId(String UUID) {
        // Goes through identify, which sets the anonymous ID; getDeviceUId reads that ID back
        // through getAnonymousId, and Builder.setDeviceUId sets it before start.
        SensorsDataAPI.sharedInstance().identify(UUID);
    }


    /**
     * 获取设备 ID
     *
     * @return 设备 ID
     */
    public String getDeviceUId() {
        return SensorsDataAPI.sharedInstance().getAnonymousId();
    }

    /**
     * 设置推送 ID
     */
    public void setPushUId(String key, String id) {
        SensorsDataAPI.sharedInstance().profilePushId(key, id);
    }

    public void setUserUId(String user) {
        // Maps the user ID onto the library's login, and cleanUserUId maps onto logout;
        // loginWithKey is the form that also names the ID key.
        SensorsDataAPI.sharedInstance().login(user);
    }

    public void cleanUserUId() {
        SensorsDataAPI.sharedInstance().logout();
    }

    public void flush() {
        SensorsDataAPI.sharedInstance().flush();
    }

    /**
     * 清除所有本地数据
     */
    public void clear() {
        SensorsDataAPI.sharedInstance().deleteAll();
    }

    public void enableNetworkRequest(boolean networkRequestEnable) {
        SensorsDataAPI.sharedInstance().enableNetworkRequest(networkRequestEnable);
    }

    /**
     * 获取基础公共属性
     */
    public JSONObject getPresetProperties() {
        return SensorsDataAPI.sharedInstance().getPresetProperties();
    }

    /**
     * 注册公用属性
     */
    public void registerCommonProperties(ICommonProperties commonProperties) {
        // The library reads these properties through getDynamicSuperProperties. ICommonProperties
        // makes that method final and forwards it to getCommonProperties, so subclasses only build
        // the JSONObject.
        SensorsDataAPI.sharedInstance().registerDynamicSuperProperties(commonProperties);
    }


    /**
     * 设置用户属性
     */
    public void userSet(String key, Object value) {
        SensorsDataAPI.sharedInstance().profileSet(key, value);
    }

    /**
     * 设置用户属性
     */
    public void userSet(JSONObject properties) {
        SensorsDataAPI.sharedInstance().profileSet(properties);
    }

    /**
     * 只在用户第一次设置属性时有效，后续设置将被忽略
     */
    public void userSetOnce(String key, Object value) {
        SensorsDataAPI.sharedInstance().profileSetOnce(key, value);
    }

    /**
     * 只在用户第一次设置属性时有效，后续设置将被忽略
     */
    public void userSetOnce(JSONObject properties) {
        SensorsDataAPI.sharedInstance().profileSetOnce(properties);
    }

    /**
     * 对数字类型的属性增加计数
     */
    public void userAdd(String key, Number value) {
        SensorsDataAPI.sharedInstance().profileIncrement(key, value);
    }

    /**
     * Each map entry increments its own key by its value, as userAdd(key, value) does for one key.
     */
    public void userAdd(Map<String, ? extends Number> properties) {
        SensorsDataAPI.sharedInstance().profileIncrement(properties);
    }

    /**
     * 给列表追加元素
     */
    public void userAppend(String key, String value) {
        SensorsDataAPI.sharedInstance().profileAppend(key, value);
    }

    public void userAppend(String key, Set<String> value) {
        SensorsDataAPI.sharedInstance().profileAppend(key, value);
    }

    /**
     * 移除自定义属性
     */
    public void userUnset(String key) {
        SensorsDataAPI.sharedInstance().profileUnset(key);
    }

    /**
     * 移除用户
     */
    public void userDelete() {
        SensorsDataAPI.sharedInstance().profileDelete();
    }

    /**
     * 忽略自动采集页面列表
     */
    public void ignoreAutoTrackActivities(List<Class<?>> activitiesList) {
        SensorsDataAPI.sharedInstance().ignoreAutoTrackActivities(activitiesList);
    }

    /**
     * 重置忽略自动采集页面列表
     */
    public void resumeAutoTrackActivities(List<Class<?>> activitiesList) {
        SensorsDataAPI.sharedInstance().resumeAutoTrackActivities(activitiesList);
    }

    public void trackFragmentAppViewScreen() {
        SensorsDataAPI.sharedInstance().trackFragmentAppViewScreen();
    }

    public void enableAutoTrackFragments(List<Class<?>> fragmentsList) {
        SensorsDataAPI.sharedInstance().enableAutoTrackFragments(fragmentsList);
    }

    /**
     * 忽略自动采集页面列表
     */
    public void ignoreAutoTrackFragments(List<Class<?>> fragmentsList) {
        SensorsDataAPI.sharedInstance().ignoreAutoTrackFragments(fragmentsList);
    }

    /**
     * 重置忽略自动采集页面列表
     */
    public void resumeIgnoredAutoTrackFragments(List<Class<?>> fragmentsList) {
        SensorsDataAPI.sharedInstance().resumeIgnoredAutoTrackFragments(fragmentsList);
    }

    /**
     * 禁用自动采集Android 原生Api事件(@link AutoTrackEventType 类型)
     */
    public void disableAutoTrackEventType(List<Integer> autoTrackEventList) {
        // Converts the codes with getEventTypeList first. A null or empty list reaches the library
        // as an empty list, and unknown codes are dropped.
        SensorsDataAPI.sharedInstance().disableAutoTrack(getEventTypeList(autoTrackEventList));
    }


    /**
     * 重新开启自动采集Android 原生Api事件(@link AutoTrackEventType 类型)
     */
    public void enableAutoTrackEventType(List<Integer> autoTrackEventList) {
        // Uses the same mapping as disableAutoTrackEventType, so one code can turn on more types
        // than it names: APP_START enables app start, end, click and view screen.
        SensorsDataAPI.sharedInstance().enableAutoTrack(getEventTypeList(autoTrackEventList));
    }

    /**
     * Expands each code into the library types it implies. Example: [APP_END] gives APP_END,
     * APP_CLICK, APP_VIEW_SCREEN. [APP_START, APP_CLICK] gives six entries, with APP_CLICK and
     * APP_VIEW_SCREEN twice each, because nothing removes duplicates.
     */
    private List<SensorsDataAPI.AutoTrackEventType> getEventTypeList(List<Integer> autoTrackEventList) {
        List<SensorsDataAPI.AutoTrackEventType> eventTypeList = new ArrayList<>();
        if (autoTrackEventList == null || autoTrackEventList.isEmpty()) {
            return eventTypeList;
        }

        // Each Integer is unboxed here, so a null element in the list throws NullPointerException.
        for (int autoTrackType : autoTrackEventList) {
            // The cases use int constants that IAutoTrackEventType inherits from the library's
            // interface. Each break leads to the APP_VIEW_SCREEN add after the switch, while the
            // continue in default skips that add.
            switch (autoTrackType) {
                case IAutoTrackEventType.APP_START:
                    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_START);
                    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_END);
                    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_CLICK);
                    break;
                case IAutoTrackEventType.APP_END:
                    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_END);
                    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_CLICK);
                    break;
                case IAutoTrackEventType.APP_CLICK:
                    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_CLICK);
                    break;
                case IAutoTrackEventType.APP_VIEW_SCREEN:
                    // 只添加页面浏览
                    break;
                default:
                    // 未知类型不添加任何事件
                    continue;
            }
            //页面跳转必须添加
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_VIEW_SCREEN);
        }
        return eventTypeList;
    }


    /**
     * 忽略子View的点击事件
     */
    public void ignoreView(View view) {
        SensorsDataAPI.sharedInstance().ignoreView(view);
    }

    public void ignoreView(View view, boolean ignore) {
        SensorsDataAPI.sharedInstance().ignoreView(view, ignore);
    }

    public void ignoreViewType(Class<?> viewType) {
        SensorsDataAPI.sharedInstance().ignoreViewType(viewType);
    }

    public void trackViewScreen(Activity activity) {
        SensorsDataAPI.sharedInstance().trackViewScreen(activity);
    }

    /**
     * Java picks the overload by static type. An argument declared as Activity goes to
     * trackViewScreen(Activity); any other reference comes here, even an Activity held in an
     * Object variable, and reaches the library's Object overload.
     */
    public void trackViewScreen(Object fragment) {
        SensorsDataAPI.sharedInstance().trackViewScreen(fragment);
    }

    /**
     * 触发view Click事件
     */
    public void trackViewAppClick(View view) {
        SensorsDataAPI.sharedInstance().trackViewAppClick(view);
    }


    public void trackViewAppClick(View view, JSONObject properties) {
        SensorsDataAPI.sharedInstance().trackViewAppClick(view, properties);
    }


    public void setViewProperties(View view, JSONObject properties) {
        SensorsDataAPI.sharedInstance().setViewProperties(view, properties);
    }

    /**
     * Changes the cache limit after start; Builder.setMaxCacheSize sets it before start, and
     * neither checks the value.
     */
    public void setMaxCacheSize(long maxCacheSize) {
        SensorsDataAPI.sharedInstance().setMaxCacheSize(maxCacheSize);
    }

    /**
     * 使用指定的 key 登录用户
     */
    public void loginWithKey(String key, String loginId) {
        SensorsDataAPI.sharedInstance().loginWithKey(key, loginId);
    }

    public void loginWithKey(String loginIdKey, String loginIdValue, JSONObject properties) {
        // Same as loginWithKey(key, loginId), with properties also passed to the library along
        // with the login.
        SensorsDataAPI.sharedInstance().loginWithKey(loginIdKey, loginIdValue, properties);
    }

    /**
     * 绑定用户
     */
    public void bind(String key, String value) {
        SensorsDataAPI.sharedInstance().bind(key, value);
    }

    /**
     * 解绑用户
     */
    public void unbind(String key, String value) {
        SensorsDataAPI.sharedInstance().unbind(key, value);
    }

    /**
     * 获取已绑定的user_id
     */
    public JSONObject getIdentities() {
        return SensorsDataAPI.sharedInstance().getIdentities();
    }

    /**
     * 设置定位信息
     */
    public void setGPSLocation(final double latitude, final double longitude) {
        SensorsDataAPI.sharedInstance().setGPSLocation(latitude, longitude);
    }

    public void setGPSLocation(final double latitude, final double longitude, String coordinate) {
        // The coordinate string is passed through unchanged; the two-argument form passes none.
        SensorsDataAPI.sharedInstance().setGPSLocation(latitude, longitude, coordinate);
    }


    public void clearGPSLocation() {
        SensorsDataAPI.sharedInstance().clearGPSLocation();
    }


    /**
     * Collects start-up settings. Each setter writes into configOptions or instantEvents and
     * returns this, so calls can be chained, and build hands both over. Each build call passes the
     * same options object and overwrites the singleton's instant list.
     */
    public static class Builder {
        private final SAConfigOptions configOptions;
        private List<String> instantEvents;

        public Builder() {
            // The constructor argument fills the server URL slot; setServerUrl on this Builder
            // overwrites it before build.
            configOptions = new SAConfigOptions("");
        }

        /**
         * 开启或关闭日志
         */
        public Builder enableLog(boolean enableLog) {
            configOptions.enableLog(enableLog);
            return this;
        }

        public Builder enableEncrypt(boolean enableEncrypt) {
            configOptions.enableEncrypt(enableEncrypt);
            return this;
        }

        public Builder setEncryptPolicy(IEncryptPolicy policy) {
            // The library stores and reads its encryption key through this policy. IEncryptPolicy
            // turns the key into a JSON string, and the subclass's saveSecretKeyConfig decides
            // where that string is kept.
            configOptions.persistentSecretKey(policy);
            return this;
        }

        /**
         * 设置自动采集类型
         */
        public Builder setAutoTrackEventType(int autoTrackEventType) {
            configOptions.setAutoTrackEventType(autoTrackEventType);
            return this;
        }

        /**
         * 服务端地址
         */
        public Builder setServerUrl(String serverUrl) {
            configOptions.setServerUrl(serverUrl);
            return this;
        }

        /**
         * 设置flush队列数量
         */
        public Builder setFlushPendSize(int bulkSize) {
            configOptions.setFlushBulkSize(bulkSize);
            return this;
        }

        /**
         * 设置flush 间隔
         */
        public Builder setFlushInterval(int interval) {
            configOptions.setFlushInterval(interval);
            return this;
        }

        /**
         * 设置flush 网络策略
         * {@link ISendNetworkType}
         */
        public Builder setNetworkTypePolicy(int networkType) {
            // Takes ISendNetworkType constants, which are the library's SensorsNetworkType values.
            configOptions.setNetworkTypePolicy(networkType);
            return this;
        }

        public Builder enablePushAutoTrack(boolean enable) {
            configOptions.enableTrackPush(enable);
            return this;
        }

        public Builder enableJSBridge(boolean enable) {
            configOptions.enableJavaScriptBridge(enable);
            return this;
        }

        /**
         * 设置SDK本地缓存的最大值
         */
        public Builder setMaxCacheSize(long maxCache) {
            configOptions.setMaxCacheSize(maxCache);
            return this;
        }

        public Builder setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
            configOptions.setSSLSocketFactory(sslSocketFactory);
            return this;
        }

        /**
         * 设置设备 ID
         */
        public Builder setDeviceUId(String UUID) {
            // Sets the anonymous ID before start; DaldaNorSDK.setDeviceUId changes it later
            // through identify.
            configOptions.setAnonymousId(UUID);
            return this;
        }

        /**
         * 是否开启TrackScreenOrientation
         */
        public Builder enableTrackScreenOrientation(boolean enable) {
            configOptions.enableTrackScreenOrientation(enable);
            return this;
        }

        /**
         * 禁用 SDK
         */
        public Builder disableSDK(boolean disableSDK) {
            configOptions.disableSDK(disableSDK);
            return this;
        }

        /**
         * 设置 App Crash 信息的自动采集
         */
        public Builder enableTrackAppCrash() {
            configOptions.enableTrackAppCrash();
            return this;
        }

        /**
         * 设置需要实时发送的事件名称
         */
        public Builder setInstantEvents(List<String> list) {
            // SAConfigOptions has no instant events: build hands the names to the instance.
            instantEvents = list;
            return this;
        }
        /**
         * 开启神策 SDK
         */
        public void build(Context context) {
            // Nothing set on this Builder reaches the library before this call. After it, use the
            // DaldaNorSDK instance methods to change settings.
            SensorsDataAPI.startWithConfigOptions(context, configOptions);
            // Runs after startWithConfigOptions, so track calls from now on see the list. A
            // Builder that never called setInstantEvents stores null here, which turns instant
            // flushing off.
            getInstance().instantEvents = instantEvents;
        }
    }

    private static class Holder {

        /**
         * Created when Holder is first used, and only getInstance uses it.
         */
        private final static DaldaNorSDK INSTANCE = new DaldaNorSDK();
    }
}
