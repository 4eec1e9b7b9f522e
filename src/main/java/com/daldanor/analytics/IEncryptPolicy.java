/*
 * Turns the library's SecreteKey into a JSON string and back, so subclasses only store and fetch
 * text. Builder.setEncryptPolicy hands an instance to the library as its key store. The final
 * methods handle the four fields and delegate storage to saveSecretKeyConfig and
 * loadSecretKeyConfig.
 */
package com.daldanor.analytics;

import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.encrypt.IPersistentSecretKey;
import com.sensorsdata.analytics.android.sdk.encrypt.SecreteKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据加密策略
 * 可以根据需求，重写相关方法实现自己的加密策略
 */
public abstract class IEncryptPolicy implements IPersistentSecretKey {

    @Override
    public final void saveSecretKey(SecreteKey secreteKey) {
        // A null key writes nothing, so any stored config stays as it was.
        if (secreteKey != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("key", secreteKey.key);
                object.put("version", secreteKey.version);
                object.put("symmetricEncryptType", secreteKey.symmetricEncryptType);
                object.put("asymmetricEncryptType", secreteKey.asymmetricEncryptType);
                // loadSecretKey reads the key back only if all four names written above are
                // present.
                saveSecretKeyConfig(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final SecreteKey loadSecretKey() {
        String config = loadSecretKeyConfig();
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(config);
            // If any field is missing, no partial key is built and the method falls through to
            // return null. optInt turns a non-numeric version into 0.
            if (jsonObject.has("key") && jsonObject.has("version") && jsonObject.has("symmetricEncryptType") && jsonObject.has("asymmetricEncryptType")) {
                String key = jsonObject.optString("key");
                int version = jsonObject.optInt("version");
                String symmetricEncryptType = jsonObject.optString("symmetricEncryptType");
                String asymmetricEncryptType = jsonObject.optString("asymmetricEncryptType");
                return new SecreteKey(key, version, symmetricEncryptType, asymmetricEncryptType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存密钥配置（JSON 字符串）
     */
    public abstract void saveSecretKeyConfig(String config);

    public abstract String loadSecretKeyConfig();
}
