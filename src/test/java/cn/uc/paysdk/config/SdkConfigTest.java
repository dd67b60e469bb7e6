/*
 * Checks SdkConfig.init on Robolectric's application. init must copy the Bundle values into
 * SdkConfig's static fields, fill the package, signature, uuid and key values, and keep the uuid
 * across repeated calls. It must also fall back to PLATFORM_CODE when biz_id is absent and return
 * an error when the key assets cannot be opened. All tests write the same static fields, so each
 * test calls init itself instead of relying on another test's state.
 */
package cn.uc.paysdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Bundle;

import cn.uc.paysdk.config.util.HashUtil;
import cn.uc.paysdk.face.commons.SDKError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {

    private static Bundle configs() {
        Bundle configs = new Bundle();
        configs.putBoolean("debug_mode", true);
        configs.putString("game_sdk_ver", "1.2");
        configs.putString("channel_id", "ch9");
        configs.putString("game_id", "g1");
        configs.putString("user_id", "u1");
        configs.putString("biz_id", "B7");
        return configs;
    }

    @Test
    public void initCopiesConfigsAndLoadsKeys() {
        Context context = RuntimeEnvironment.getApplication();
        // A null result means init succeeded.
        assertNull(SdkConfig.init(context, configs()));

        assertTrue(SdkConfig.debugMode);
        assertEquals("1.2", SdkConfig.gameSdkVer);
        assertEquals("ch9", SdkConfig.channelId);
        assertEquals("g1", SdkConfig.gameId);
        assertEquals("u1", SdkConfig.userId);
        assertEquals("B7", SdkConfig.bizId);
        assertEquals(context.getPackageName(), SdkConfig.packageName);
        // The expected hash is computed with HashUtil.md5 rather than written out, so it follows
        // any change to that helper.
        assertEquals(HashUtil.md5(""), SdkConfig.signatureMd5);
        // 36 is the length of a standard UUID string: 32 hex digits plus 4 hyphens.
        assertEquals(36, SdkConfig.uuid.length());
        assertEquals(SdkConfig.uuid, uuidAfterAnotherInit(context));
        assertNotNull(SdkConfig.deviceId);
        // These checks only confirm that the shipped key texts were read, by a fixed prefix and a
        // minimum length.
        assertTrue(SdkConfig.rsaPublicKey.startsWith("MIGf"));
        assertTrue(SdkConfig.rsaPrivateKey.length() > 600);
    }

    @Test
    public void initWithoutBizIdKeepsPlatformCode() {
        Bundle configs = configs();
        configs.remove("biz_id");
        SdkConfig.init(RuntimeEnvironment.getApplication(), configs);
        // The static fields may still hold B7 from another test, so this passes only if init
        // resets bizId when the key is missing.
        assertEquals(SdkConfig.PLATFORM_CODE, SdkConfig.bizId);
    }

    private static String uuidAfterAnotherInit(Context context) {
        // A second init must leave the uuid unchanged; the first test compares the value read here
        // with the one from its own init.
        SdkConfig.init(context, configs());
        return SdkConfig.uuid;
    }

    @Test
    public void initWithoutKeysGivesError() {
        // Overriding getAssets with a fresh, empty AssetManager makes opening the key files fail,
        // while everything else uses the real application.
        Context noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return new AssetManager();
            }
        };
        SDKError error = SdkConfig.init(noAssets, configs());
        assertNotNull(error);
        // init turns the key-loading failure into a returned SDKError with this message instead of
        // throwing.
        assertEquals("加载密钥失败!", error.getMessage());
    }
}
