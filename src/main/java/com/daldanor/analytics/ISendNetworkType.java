/*
 * Re-exports the library's SensorsNetworkType members under this package for the network policy
 * setters.
 */
package com.daldanor.analytics;

import com.sensorsdata.analytics.android.sdk.SensorsNetworkType;

public interface ISendNetworkType extends SensorsNetworkType {
}
