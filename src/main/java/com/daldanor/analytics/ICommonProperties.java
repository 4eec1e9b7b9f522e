/*
 * Adapts the library's dynamic super-properties callback: the final getDynamicSuperProperties
 * returns getCommonProperties, and DaldaNorSDK.registerCommonProperties registers the object.
 */
package com.daldanor.analytics;

import com.sensorsdata.analytics.android.sdk.SensorsDataDynamicSuperProperties;

import org.json.JSONObject;

/**
 * 默认属性
 * 可以根据需求覆盖 getCommonProperties 获取到自定义属性
 */
public abstract class ICommonProperties implements SensorsDataDynamicSuperProperties {

    @Override
    public final JSONObject getDynamicSuperProperties() {
        return getCommonProperties();
    }

    /**
     * 获取公共属性
     */
    public abstract JSONObject getCommonProperties();
}
