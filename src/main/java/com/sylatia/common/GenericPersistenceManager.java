/*
 * Singleton wrapper over one private SharedPreferences file named "GenericPersistenceManager". It
 * stores primitives directly and stores objects as Gson JSON strings. initInstance must supply a
 * Context before any read or write, because every access opens the preferences through it. Every
 * write uses commit, so it finishes on the calling thread before returning. Passing a null object
 * to set removes the key, so get then returns null.
 */
package com.sylatia.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GenericPersistenceManager {

    public static final String USER = "USER";
    public static final String VALID_SUBSCRIPTIONS = "VALID_SUBSCRIPTIONS";
    public static final String APPS_SUPPORTED = "APPS_SUPPORTED";

    //////////////////////////////////////////////////////////
    // preference keys
    //////////////////////////////////////////////////////////
    public static String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
    public static final String TRIGGERING_GAME_APP_PACKAGE_ID = "TRIGGERING_GAME_APP_PACKAGE_ID";
    public static final String TRIGGERING_GAME_APP_SDK_KEY = "TRIGGERING_GAME_APP_SDK_KEY";

    private static GenericPersistenceManager INSTANCE;
    /**
     * Creates the instance lazily on first call; the instance has no Context until initInstance
     * runs.
     */
    public static GenericPersistenceManager getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new GenericPersistenceManager();
        }
        return INSTANCE;
    }
    private Context context;
    private Gson gson = new Gson();
    public void initInstance(Context inContext)
    {
        context = inContext;
    }
    /**
     * A null inObj becomes a null string, which SharedPreferences treats as removing the key.
     */
    public void set(String inKey, Object inObj)
    {
        putString(inKey, inObj == null ? null : gson.toJson(inObj));
    }
    /**
     * Returns null when the key is absent. inType must match the shape that was stored; the result
     * takes the type that the caller assigns or casts it to.
     */
    public <T> T get(String inKey, Type inType)
    {
        T obj = null;
        // An absent key yields the null default, so get returns null rather than throwing.
        String json = getString(inKey, null);
        if(json != null && json != "")
            obj = gson.fromJson(json, inType);
        return obj;
    }

    /**
     * The listener is told about changes to any key in this file, whoever writes them.
     */
    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener inListener) {
        getPreferences().registerOnSharedPreferenceChangeListener(inListener);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener inListener) {
        getPreferences().unregisterOnSharedPreferenceChangeListener(inListener);
    }
    private SharedPreferences getPreferences()
    {
        return context.getSharedPreferences("GenericPersistenceManager", Context.MODE_PRIVATE);
    }
    private SharedPreferences.Editor getEditor()
    {
        return getPreferences().edit();
    }
    public String getString(String inKey, String inDefault)
    {
        return getPreferences().getString(inKey, inDefault);
    }
    public void putString(String inKey, String inData)
    {
        // commit blocks until the change is written, so callers see it immediately on the next
        // read.
        getEditor().putString(inKey, inData).commit();
    }
    public boolean getBoolean(String inKey, boolean inDefault)
    {
        return getPreferences().getBoolean(inKey, inDefault);
    }
    public void putBoolean(String inKey, boolean inData)
    {
        getEditor().putBoolean(inKey, inData).commit();
    }
    public int getInt(String inKey, int inDefault)
    {
        return getPreferences().getInt(inKey, inDefault);
    }
    public void putInt(String inKey, int inData)
    {
        getEditor().putInt(inKey, inData).commit();
    }
    public float getFloat(String inKey, float inDefault)
    {
        return getPreferences().getFloat(inKey, inDefault);
    }
    public void putFloat(String inKey, float inData)
    {
        getEditor().putFloat(inKey, inData).commit();
    }
    public long getLong(String inKey, long inDefault)
    {
        return getPreferences().getLong(inKey, inDefault);
    }
    public void putLong(String inKey, long inData)
    {
        getEditor().putLong(inKey, inData).commit();
    }
    /**
     * CUSTOM matches neither branch, so it leaves whatever environment was stored before.
     */
    public void setEnvironment(@NonNull Environment inEnv) {
        if(inEnv == Environment.TEST)
            putString(KEY_ENVIRONMENT, CommonNetworkBroker.ENV_TEST);
        else if(inEnv == Environment.PRODUCTION)
            putString(KEY_ENVIRONMENT, CommonNetworkBroker.ENV_PROD);
    }
}
