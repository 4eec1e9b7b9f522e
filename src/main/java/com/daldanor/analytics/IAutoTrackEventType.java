package com.daldanor.analytics;

import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;

/**
 * 原生事件采集接口
 */
public interface IAutoTrackEventType extends SensorsAnalyticsAutoTrackEventType {
}
