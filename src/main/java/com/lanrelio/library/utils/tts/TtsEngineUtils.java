/*
 * Finds installed text-to-speech engines and picks the one to use. getDefaultEngine checks the
 * package named in the secure default-synth setting through getEngineInfo, which asks the package
 * manager for TTS services in that package. If that package does not resolve, it falls back to
 * getHighestRankedEngine, which walks the list from getEngines. Both getEngines paths sort with
 * ENGINE_PRIORITY_COMPARATOR (system engines first, then higher priority) and return an
 * unmodifiable list.
 */
package com.lanrelio.library.utils.tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TtsEngineUtils {

    /**
     * The result is the setting's package name, the first system engine, or null when neither
     * applies.
     */
    public static String getDefaultEngine(Context context) {
        String engine = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
        if (!isEngineInstalled(context, engine)) {
            TtsEngineInfo info = getHighestRankedEngine(context);
            engine = info != null ? info.name : null;
        }
        return engine;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static List<TtsEngineInfo> getEngines(Context context) {
        PackageManager pm = context.getPackageManager();
        // From Ice Cream Sandwich on, engines are found as services answering the TTS service
        // intent. Older levels query activities for the start-engine action instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
            List<TtsEngineInfo> engines = new ArrayList<TtsEngineInfo>(resolveInfos.size());
            for (ResolveInfo resolveInfo : resolveInfos) {
                TtsEngineInfo engine = getEngineInfo(resolveInfo, pm);
                // Entries without serviceInfo come back null from getEngineInfo and are dropped.
                if (engine != null) {
                    engines.add(engine);
                }
            }
            Collections.sort(engines, ENGINE_PRIORITY_COMPARATOR);
            return Collections.unmodifiableList(engines);
        } else {
            List<TtsEngineInfo> engines = new ArrayList<TtsEngineInfo>();
            // Entries from this path carry only a name and a label. Icon and priority stay 0 and
            // system stays false, so the comparator ranks every pair equal and the stable sort
            // keeps query order. getHighestRankedEngine then finds no system engine here.
            Intent intent = new Intent("android.intent.action.START_TTS_ENGINE");
            ResolveInfo[] resolveInfos = new ResolveInfo[0];
            if (pm != null) {
                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                if (list != null) {
                    resolveInfos = list.toArray(resolveInfos);
                }
            }
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo != null) {
                    TtsEngineInfo engine = new TtsEngineInfo();
                    CharSequence cs = resolveInfo.loadLabel(pm);
                    // Unlike the service path, an empty label stays null here rather than falling
                    // back to the package name.
                    engine.label = TextUtils.isEmpty(cs) ? engine.label : cs.toString();
                    engine.name = resolveInfo.activityInfo.packageName;
                    engines.add(engine);
                }
            }
            Collections.sort(engines, ENGINE_PRIORITY_COMPARATOR);
            return Collections.unmodifiableList(engines);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static TtsEngineInfo getEngineInfo(Context context, String engine) {
        TtsEngineInfo ret = null;
        // A null engine name yields null without querying, which isEngineInstalled also guards.
        if (engine != null) {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setPackage(engine);
            List<ResolveInfo> receivers = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (receivers != null && !receivers.isEmpty()) {
                // Only the first matching service of the package is described.
                ResolveInfo resolveInfo = receivers.get(0);
                ret = getEngineInfo(resolveInfo, pm);
            }
        }
        return ret;
    }

    private static TtsEngineInfo getEngineInfo(ResolveInfo resolveInfo, PackageManager pm) {
        ServiceInfo service = resolveInfo.serviceInfo;
        TtsEngineInfo engine = null;
        if (service != null) {
            engine = new TtsEngineInfo();
            engine.name = service.packageName;
            CharSequence cs = service.loadLabel(pm);
            // The label falls back to the package name when the service has no label.
            engine.label = TextUtils.isEmpty(cs) ? engine.name : cs.toString();
            engine.icon = service.getIconResource();
            // This is the intent-filter priority the package manager reports for the match, and
            // the comparator uses it.
            engine.priority = resolveInfo.priority;
            engine.system = isSystemEngine(service);
        }
        return engine;
    }

    private static boolean isSystemEngine(ServiceInfo info) {
        ApplicationInfo appInfo = info.applicationInfo;
        // An engine counts as a system engine only when its application info is present and
        // carries FLAG_SYSTEM.
        return appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static boolean isEngineInstalled(Context context, String engine) {
        if (engine == null) return false;
        return getEngineInfo(context, engine) != null;
    }


    /**
     * Because system engines sort first, the first system entry is the system engine with the
     * highest priority. Non-system engines are never returned, so a device with only third-party
     * engines gets null.
     */
    private static TtsEngineInfo getHighestRankedEngine(Context context) {
        List<TtsEngineInfo> engines = getEngines(context);
        for (TtsEngineInfo info : engines) {
            if (info.system) {
                return info;
            }
        }
        return null;
    }

    public static class TtsEngineInfo {

        /**
         * Package name of the engine, used as its identity by getEngineInfo and getDefaultEngine.
         */
        public String name;

        /**
         * Localized label for the engine.
         */
        public String label;

        /**
         * Icon for the engine.
         */
        public int icon;

        /**
         * Whether this engine is a part of the system
         * image.
         */
        public boolean system;

        /**
         * Priority of the resolved engine service.
         */
        public int priority;

        @Override
        public String toString() {
            return "TtsEngineInfo{" +
                    "name=" + name +
                    '}';
        }

    }

    public static final Comparator<TtsEngineInfo> ENGINE_PRIORITY_COMPARATOR =
            new Comparator<TtsEngineInfo>() {
                // A negative result puts lhs first. For two non-system engines with priorities 5
                // (lhs) and 10 (rhs), 10 - 5 = 5, so the priority-10 engine sorts ahead, giving
                // descending order.
                public int compare(TtsEngineInfo lhs, TtsEngineInfo rhs) {
                    return
                            // Built-in engines always win the sort.
                            lhs.system && !rhs.system ? -1 :
                                    rhs.system && !lhs.system ? 1 :

                                            // Then we sort in order of priority.
                                            rhs.priority - lhs.priority;
                }
            };
}
