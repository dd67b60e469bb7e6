/*
 * Bundles what every appender needs besides the event itself: device details, the internal and
 * optional external log directory, and free-space thresholds. Two static single-thread executors
 * are shared by all records, so file writes, and remote or rollover work, each run one task at a
 * time in submission order. DeviceInfo reads each value only when a getter is called, from
 * SdkConfig's static fields, Build constants or the system. Its values therefore reflect the
 * latest init and the current device state.
 */
package cn.uc.paysdk.log;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.uc.paysdk.config.SdkConfig;
import cn.uc.paysdk.config.network.ChannelInfo;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 交给每个追加器的日志环境: 设备信息、日志目录和存储空间阈值.
 */
public class LogRecord {

    /** 文件日志的写入线程. */
    public static final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

    /** 远程日志与回滚文件处理的线程. */
    public static final ExecutorService remoteExecutor = Executors.newSingleThreadExecutor();

    private final DeviceInfo deviceInfo;
    private final String internalDir;
    /**
     * Null when there is no external log directory; LogWriter skips a null directory.
     */
    private final String externalDir;
    private final Thresholds thresholds;

    /**
     * @param externalDir 外部存储的日志目录，没有时为null
     */
    public LogRecord(Context context, String internalDir, String externalDir,
            Thresholds thresholds) {
        // DeviceInfo keeps only the context; every getter fetches its value when called.
        this.deviceInfo = new DeviceInfo(context);
        this.internalDir = internalDir;
        this.externalDir = externalDir;
        this.thresholds = thresholds;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getInternalDir() {
        return internalDir;
    }

    public String getExternalDir() {
        return externalDir;
    }

    public Thresholds getThresholds() {
        return thresholds;
    }

    /**
     * 各存储必须保留的剩余字节数，剩余空间不大于它时不写日志.
     */
    public static class Thresholds {

        /**
         * Bytes to keep free on the internal store; getInternalFree reports the matching
         * free-space figure.
         */
        private final long internalLimit;
        private final long externalLimit;

        public Thresholds(long internalLimit, long externalLimit) {
            this.internalLimit = internalLimit;
            this.externalLimit = externalLimit;
        }

        public long getInternalLimit() {
            return internalLimit;
        }

        public long getExternalLimit() {
            return externalLimit;
        }
    }

    /**
     * 设备信息: SdkConfig.init填入的值，以及从系统读取的值(取不到时为空串).
     */
    public static class DeviceInfo {

        private final Context context;

        public DeviceInfo(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public String getBizId() {
            // These getters return SdkConfig's static fields as they are at call time, so a later
            // init changes what an existing record reports.
            return SdkConfig.bizId;
        }

        public String getUserId() {
            return SdkConfig.userId;
        }

        public String getGameId() {
            return SdkConfig.gameId;
        }

        public String getGameSdkVer() {
            return SdkConfig.gameSdkVer;
        }

        public String getChannelId() {
            return SdkConfig.channelId;
        }

        public String getSdkVersion() {
            return SdkConfig.sdkVersion;
        }

        public String getImei() {
            return SdkConfig.imei;
        }

        public String getMac() {
            return SdkConfig.macAddress;
        }

        public String getOs() {
            return SdkConfig.osName;
        }

        public String getModel() {
            // Model and OS release come from android.os.Build constants and do not need the
            // context.
            return Build.MODEL;
        }

        public String getOsVersion() {
            return Build.VERSION.RELEASE;
        }

        public String getPhone() {
            // Reading the phone number needs a phone permission; without it the SecurityException
            // becomes an empty string, as does a null result.
            try {
                return orEmpty(telephony().getLine1Number());
            } catch (SecurityException e) {
                return "";
            }
        }

        public String getImsi() {
            try {
                return orEmpty(telephony().getSubscriberId());
            } catch (SecurityException e) {
                return "";
            }
        }

        public String getSimOperator() {
            return orEmpty(telephony().getSimOperator());
        }

        /**
         * @return 当前网络的附加信息(APN)，没有时为空串
         */
        public String getApn() {
            // The active network's extra info is reported as the APN; no network or no extra info
            // both give an empty string.
            NetworkInfo networkInfo = ChannelInfo.getActiveNetwork(context);
            return networkInfo == null ? "" : orEmpty(networkInfo.getExtraInfo());
        }

        /**
         * @return 内部存储(应用files目录所在分区)的可用字节数
         */
        public long getInternalFree() {
            // getUsableSpace counts the bytes this app can use on that partition, which may be
            // less than the total free space.
            return context.getFilesDir().getUsableSpace();
        }

        /**
         * @return 外部存储的可用字节数，没有外部存储时为0
         */
        public long getExternalFree() {
            // getExternalFilesDir(null) gives null when external storage is not available, so the
            // result is 0.
            File dir = context.getExternalFilesDir(null);
            return dir == null ? 0 : dir.getUsableSpace();
        }

        private TelephonyManager telephony() {
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        private static String orEmpty(String value) {
            return value == null ? "" : value;
        }
    }
}
