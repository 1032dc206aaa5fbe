package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * The app's Application: keeps the application context for the whole app and sets up, once at
 * start, the preferences, the locale strings, the foreground tracker and Fresco.
 */
public class SollavoApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        PreferenceSettings.getInstance();
        LocaleUtils.getInstance();
        registerActivityLifecycleCallbacks(GcmRegisterUtils.newForegroundTracker());
        initFresco();
    }

    /**
     * The app runs on the JVM host, where Fresco's native libraries cannot load: the image pipeline
     * uses Java memory and the Java transcoder, with native code disabled.
     */
    private void initFresco() {
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        if (Fresco.hasBeenInitialized()) {
            Fresco.shutDown();
        }
        Fresco.initialize(this, config, null, false);
    }
}
