package com.sylatia.sdk;

/**
 * Implemented by the game and handed to Sylatia.init. Both methods are called on the main thread.
 */
public interface PluginCallback {
    /**
     * Once per init, after the project status request has ended, whether it succeeded or not.
     */
    void pluginReady();

    /**
     * Every second after init.
     */
    void pluginStateChanged();
}
