/*
 * Clears DoDB's private static field instance by reflection, then calls DoDB.getInstance with the
 * given context, so the holder is rebuilt on it before a test touches DoDB.
 */
package com.evrarel.hidephotos.database;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * DoDB keeps the first database it opens for the life of the process, while Robolectric gives each
 * test a new application: the holder is emptied and opened again on the test's application.
 */
public final class FreshDatabase {

    private FreshDatabase() {
    }

    public static void open(Context context) throws Exception {
        Field instance = DoDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DoDB.getInstance(context);
    }
}
