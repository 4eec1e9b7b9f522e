package com.daldanor.analytics;

import com.sensorsdata.analytics.android.sdk.ScreenAutoTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义页面自动采集属性
 * 可以根据需求覆盖方法实现自己的页面事件
 */
public interface IScreenAutoTracker extends ScreenAutoTracker {

    /**
     * An interface, so that the Activity or Fragment whose page views the library tracks can
     * implement it: the library gets the URL from getPageUrl.
     */
    @Override
    default String getScreenUrl() {
        return getPageUrl();
    }

    /**
     * A JSONException from getPageCustomProperties goes up to the caller.
     */
    @Override
    default JSONObject getTrackProperties() throws JSONException {
        return getPageCustomProperties();
    }

    /**
     * 获取页面 url
     */
    String getPageUrl();

    /**
     * 获取页面自定义属性
     */
    JSONObject getPageCustomProperties() throws JSONException;


}
