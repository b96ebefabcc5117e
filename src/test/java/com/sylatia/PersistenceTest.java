/*
 * Checks two parts of storage. The first is that the broker falls back to built-in placeholders
 * when the backend cannot be reached. The second is that GenericPersistenceManager keeps
 * primitives and JSON-serialised objects in one SharedPreferences file and reports each change to
 * registered listeners.
 */
package com.sylatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.sdk.R;
import com.sylatia.sdk.model.GameImage;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PersistenceTest extends SdkTestCase {

    @Test
    public void missingBackendDataFallsBackToPlaceholders() {
        // With the backend stopped before init, every fetch fails, so the broker has only its
        // built-in defaults to give.
        backend.stop();
        init();
        SDKServiceBroker broker = SDKServiceBroker.getInstance();
        assertNull(broker.getShazingInfo());
        // Six placeholder icons and three placeholder images are used; each image URL is an
        // android.resource URI to the SDK's broken_image drawable.
        assertEquals(6, broker.getAppIcons().size());
        List<GameImage> images = broker.getGameImageList();
        assertEquals(3, images.size());
        assertEquals("android.resource://com.sylatia.sdk/" + R.drawable.broken_image, images.get(0).getGameImageUrl());

        // the carousel shows broken_image in place of the game images
        assertNotNull(firstCarouselImage(show(0)));
    }

    @Test
    public void valuesAreKeptInOneFileAndChangesHeard() {
        GenericPersistenceManager persistence = GenericPersistenceManager.getInstance();
        List<String> changed = new ArrayList<>();
        // Records keys in the order the changes arrive, so the assertion below also checks the
        // order of the writes.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> changed.add(key);
        persistence.registerChangeListener(listener);

        persistence.putLong("LONG", 5L);
        persistence.putInt("INT", 4);
        persistence.putBoolean("BOOLEAN", true);
        persistence.putFloat("FLOAT", 1.5f);
        persistence.set("OBJECT", new GameImage("https://images.example/1.png"));
        // The listener is removed before the null write, so that write is not recorded and OBJECT
        // appears only once in the list.
        persistence.unregisterChangeListener(listener);
        // Setting null removes the stored object, which the get returning null below confirms.
        persistence.set("OBJECT", null);

        assertEquals(List.of("LONG", "INT", "BOOLEAN", "FLOAT", "OBJECT"), changed);
        assertEquals(5L, persistence.getLong("LONG", 0));
        assertEquals(4, persistence.getInt("INT", 0));
        assertEquals(true, persistence.getBoolean("BOOLEAN", false));
        // A delta of 0 demands exact equality, which holds because 1.5 is exactly representable as
        // a float.
        assertEquals(1.5f, persistence.getFloat("FLOAT", 0), 0);
        assertNull(persistence.get("OBJECT", GameImage.class));
        persistence.set("OBJECT", new GameImage("https://images.example/2.png"));
        assertEquals("https://images.example/2.png", persistence.<GameImage>get("OBJECT", GameImage.class).getGameImageUrl());
        // The raw string shows the object is stored as JSON with an imageUrl field, in the
        // preferences file named GenericPersistenceManager.
        assertEquals("{\"imageUrl\":\"https://images.example/2.png\"}", app
                .getSharedPreferences("GenericPersistenceManager", Context.MODE_PRIVATE).getString("OBJECT", null));
    }
}
