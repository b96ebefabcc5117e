package com.sylatia.example;

import android.app.Activity;
import android.os.Bundle;

import com.sylatia.sdk.PluginCallback;
import com.sylatia.sdk.Sylatia;

/**
 * The example game: it starts the SDK as a game does and offers the subscription once the SDK is
 * ready. The SDK key and theme index come from the intent, with the stand-in's project as default.
 */
public class ExampleGameActivity extends Activity implements PluginCallback {

    public static final String EXTRA_SDK_KEY = "SDK_KEY";
    public static final String EXTRA_THEME = "THEME";

    public static final String GAME_NAME = "Example Game";
    public static final String PACKAGE_ID = "com.sylatia.example.game";
    public static final String SDK_KEY = "EXAMPLE-GAME-SDK-KEY";

    public boolean ready;
    public int stateChanges;

    private String mSdkKey;
    private int mTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSdkKey = getIntent().hasExtra(EXTRA_SDK_KEY) ? getIntent().getStringExtra(EXTRA_SDK_KEY) : SDK_KEY;
        mTheme = getIntent().getIntExtra(EXTRA_THEME, 0);

        // CUSTOM: the backend's base URL is the one stored under KEY_ENVIRONMENT
        Sylatia.setEnvironment("CUSTOM");
        Sylatia.init(getApplication(), this, Sylatia.ONE_WEEK_GAME_TRIAL,
                Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY, "1.0", mSdkKey, PACKAGE_ID, this);
    }

    @Override
    public void pluginReady() {
        ready = true;
        Sylatia.showPurchaseDialog(this, GAME_NAME, PACKAGE_ID, mSdkKey, mTheme);
    }

    @Override
    public void pluginStateChanged() {
        stateChanges++;
    }
}
