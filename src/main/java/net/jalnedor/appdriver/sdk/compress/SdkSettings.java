/*
 * Process-wide SDK configuration. init validates the site id, site key, mode and environment and
 * saves them to PrefStore, and getInstance restores them from there when no instance exists yet.
 * Device and app details are read lazily through a weakly held Context and cached once found.
 * Requests call getInstance while building URLs, so init, or an earlier successful setup saved in
 * PrefStore, has to come before any request is built.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 设置SDK运行设置的类。
 */
public final class SdkSettings
{
    /**
     * Single shared instance; setup assigns it only once every value has passed validation, so a
     * failed setup leaves it null and a later init or getInstance tries again.
     */
    private static SdkSettings instance = null;

    private final WeakReference<Context> contextRef;
    /**
     * Goes into every request URL path; setup accepts only values above 0.
     */
    public int siteId = 0;
    /**
     * Passed to the query builder in getUrl; it must be non-empty.
     */
    public String siteKey = null;
    private String deepLinkBase = null;

    /**
     * Numeric prefix of the refresh parameter in buildCommonParams.
     */
    public int refreshTime = 0;
    public String uuid = null;
    /**
     * -1 until setup runs; setup accepts only 0 to 3, and any value other than 0 makes
     * buildCommonParams require a deep-link base.
     */
    public int mode = -1;
    public String verbose = null;
    private int env = 0; // 0-production, 1-sandbox
    /**
     * Last known switch value, returned as is when PrefStore cannot be read.
     */
    private Boolean superSwitchOn = true;
    private String carrierName = null;
    private String appVersion = null;
    private String privileged = null;
    private String spn = null;
    public String advertisingId = null;
    /**
     * Sent as "1" or "0"; set to 0 when the device limits ad tracking and not set back to 1 by
     * this class.
     */
    public int adTrackingEnabled = 1;

    private SdkSettings(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    /**
     * 取得唯一的实例。尚未初始化时，用保存的设定重新初始化。
     *
     * @throws SdkException 保存的设定无效时
     * @see #init(Context, int, String, int, int)
     */
    public static SdkSettings getInstance(Context context)
            throws SdkException
    {
        // When nothing was saved, the defaults (siteId 0, null siteKey) make setup throw, and the
        // cause is logged and replaced by a generic message.
        if (instance == null)
        {
            PrefStore prefStore = new PrefStore(context);
            int siteId = prefStore.getInt("SITE_ID",
                    0);
            String siteKey = prefStore.getString("SITE_KEY",
                    null);
            int mode = prefStore.getInt("MODE",
                    -1);
            int env = prefStore.getInt("ENV",
                    0);
            try
            {
                setup(context, siteId, siteKey, mode, env);
            }
            catch (SdkException ex)
            {
                Log.e("appdriver-log", ex.getMessage());

                throw new SdkException(
                        "system setting have not been initialized, must be setup first.");
            }
        }

        return instance;
    }

    /**
     * 用于初始化{@link #instance}。 在开始SDK动作之前必须最先初始化一次。
     *
     * @param context SDK运行所需的context
     * @throws SdkException {@link #siteId}、{@link #siteKey}或{@link #mode}无效时
     */
    public static void init(Context context,
                            int siteId,
                            String siteKey,
                            int mode,
                            int env)
            throws SdkException
    {
        // Once an instance exists, later calls change nothing, even with different values.
        if (instance == null)
        {
            setup(context, siteId, siteKey, mode, env);
        }
    }

    private static void setup(Context context,
                              int siteId,
                              String siteKey,
                              int mode,
                              int env)
            throws SdkException
    {
        // Built locally and published last, so a check that throws leaves no half-set instance.
        SdkSettings instance = new SdkSettings(context);
        PrefStore prefStore = new PrefStore(context);

        // Each value is saved to PrefStore right after its own check passes, in the order siteId,
        // siteKey, mode, env.
        if (siteId <= 0)
        {
            throw new SdkException("siteId must be an int value larger than 0 ");
        }
        else
        {
            instance.siteId = siteId;
            prefStore.putInt("SITE_ID", siteId);
        }

        if (siteKey == null || siteKey.equals(""))
        {
            throw new SdkException("siteKey can not be set to null");
        }
        else
        {
            instance.siteKey = siteKey;
            prefStore.putString("SITE_KEY", siteKey);
        }

        instance.mode = mode;
        if (mode > 3 || mode < 0)
            throw new SdkException("unsupport mode" + mode);
        prefStore.putInt("MODE", mode);

        // env is not range-checked; only 1 selects sandbox.
        instance.env = env;
        prefStore.putInt("ENV", env);

        // Reads these while the context is still reachable, so the cached values survive after the
        // weak reference clears.
        instance.getAppVersion();
        instance.getCarrierName();
        instance.getPrivileged();
        instance.getSpn();
        SdkSettings.instance = instance;
    }

    public final String getCarrierName()
    {
        // Stays null and is read again on a later call while the context is gone.
        if (carrierName == null)
        {
            Context context = contextRef.get();
            if (context != null)
            {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                carrierName = manager.getNetworkOperatorName();
            }
        }
        return carrierName;
    }

    public final void runSuperSwitch()
    {
        // Sends the request only while the stored switch for the current version code is not
        // "off".
        if (isSuperSwitchOn())
        {
            RequestTask task = new RequestTask(contextRef.get(), new SuperSwitchRequest());
            task.send();
        }
    }

    public final boolean isSuperSwitchOn()
    {
        Context context = contextRef.get();
        if (context != null)
        {
            try
            {
                PrefStore prefStore = new PrefStore(context);
                // The key depends on the version code, and a missing value defaults to "on".
                String result = prefStore.getString(SuperSwitchRequest.getSuperSwitchKey(context), "on");
                superSwitchOn = "on".equals(result);
            }
            catch (Exception ex)
            {
                Log.e("appdriver-log", "failed to get Super-Switch", ex);
            }
        }

        return superSwitchOn;
    }

    public final String getAppVersion()
    {
        if (appVersion == null)
        {
            // The fallback is cached before the lookup, so without a context or package info "not
            // defined" is kept for the life of the instance. Otherwise the value looks like
            // "1.4-12" (versionName, dash, versionCode).
            appVersion = "not defined";
            Context context = contextRef.get();
            try
            {
                if (context != null)
                {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (packageInfo.versionName != null)
                        appVersion = new StringBuilder(packageInfo.versionName).append("-").append(packageInfo.versionCode).toString();
                }
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                Log.w("appdriver-log", "failed to get the application version in AndroidManifest.xml", ex);
            }
            finally
            {
                if ("not defined".equals(appVersion))
                    Log.w("appdriver-log", "failed to get the application version in AndroidManifest.xml");
            }
        }

        return appVersion;
    }

    public final void fetchAdvertisingId()
            throws SdkException
    {
        Context context = contextRef.get();
        if (context != null)
        {

            try
            {
                // Loaded by reflection so the SDK runs without the advertising-id library. A
                // missing class only logs, a failure inside the call logs its cause, and any other
                // error becomes SdkException.
                Class adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Class adInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                Method getAdvertisingIdInfo = adIdClientClass.getMethod("getAdvertisingIdInfo", new Class[]{Context.class});
                Object idInfoObj = getAdvertisingIdInfo.invoke(null, new Object[]{context});
                Method limitAdTracking = adInfoClass.getMethod("isLimitAdTrackingEnabled");
                Object limitAdTrackingResult = limitAdTracking.invoke(idInfoObj);
                // Only a true Boolean clears the flag; any other result leaves it at its current
                // value.
                if ((limitAdTrackingResult instanceof Boolean) && (((Boolean) limitAdTrackingResult).booleanValue()))
                {
                    this.adTrackingEnabled = 0;
                }

                Method getId = adInfoClass.getMethod("getId");
                Object id = getId.invoke(idInfoObj);
                if (id != null)
                {
                    this.advertisingId = id.toString();
                }
            }
            catch (ClassNotFoundException ex)
            {
                Log.w("appdriver-log", "give up fetching Advertising Id since not found google play services library");
            }
            catch (InvocationTargetException ex)
            {
                Log.w("appdriver-log", "get advertising id failed", ex.getTargetException());
            }
            catch (Exception ex)
            {
                Log.e("appdriver-log", "crashed when getting advertising id", ex);

                throw new SdkException();
            }
        }
    }

    public final boolean isSandbox()
    {
        // Any env value other than 1 counts as production.
        return this.env == 1;
    }

    public final String getUuid()
    {
        // Looks in memory first, then in PrefStore, and otherwise generates a random UUID and
        // saves it, so the identifier stays the same across restarts.
        if ((this.uuid == null) || (this.uuid.equals("")))
        {
            PrefStore prefStore = new PrefStore(this.contextRef.get());
            this.uuid = prefStore.getString("UUID",
                    null);

            if ((this.uuid == null) || (this.uuid.equals("")))
            {
                this.uuid = UUID.randomUUID().toString();

                prefStore.putString("UUID", this.uuid);
            }
        }

        return this.uuid;
    }

    public final String getDeepLinkBase()
    {
        if (this.deepLinkBase == null)
        {
            Context context = this.contextRef.get();
            if (context != null)
            {
                try
                {
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle metaData = appInfo.metaData;
                    String scheme = null;
                    String host = null;
                    if (metaData != null)
                    {
                        scheme = metaData.getString("net.jalnedor.appdriver.scheme");
                        host = metaData.getString("net.jalnedor.appdriver.host");
                    }
                    if (scheme != null)
                    {
                        if (host == null)
                            host = "undefined";
                        this.deepLinkBase = new StringBuilder(scheme).append("://").append(host).append("/").toString();
                    }
                    else
                    {
                        Log.w("appdriver-log", "meta-data scheme/host is not found.");
                    }
                }
                catch (PackageManager.NameNotFoundException ex)
                {
                    Log.w("appdriver-log", "get appliation info failed when tring to get meta-data scheme/host.", ex);
                }
            }
        }
        return this.deepLinkBase;
    }

    public final String getPrivileged()
    {
        if (privileged == null)
        {
            privileged = "0";
            // 存在su时视为已取得root权限
            File file = new File("/system/bin/su");
            // Checked once; the result is cached as "1" or "0".
            if (file.exists())
            {
                privileged = "1";
            }
        }
        return privileged;
    }

    public final String getSpn()
    {
        if (spn == null)
        {
            Context context = contextRef.get();
            if (context != null)
            {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // SIM operator name, which can differ from the network operator read by
                // getCarrierName.
                spn = manager.getSimOperatorName();
            }
        }
        return spn;
    }
}
