/*
 * Keeps one process-wide LRU cache from string keys to lists of maps that each hold a "Pic" Bitmap
 * and a "PicId" string. Capacity is one eighth of the VM's maximum heap, counted in the bytes
 * reported by sizeOf.
 */
package com.lanmenix.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

public class BitmapCache extends LruCache<String, ArrayList<HashMap<String, Object>>> {

    private BitmapCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    public static BitmapCache getInstance() {
        return SubjectHolder.SUBJECT;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, ArrayList<HashMap<String, Object>> value, ArrayList<HashMap<String, Object>> newValue) {
        super.entryRemoved(evicted, key, value, newValue);
    }

    @Override
    protected int sizeOf(String key, ArrayList<HashMap<String, Object>> newValue) {
        // Each map counts its bitmap bytes plus its id length, and maps missing either are
        // skipped; e.g. 40000 bytes plus id "ab" counts 40002.
        int bytes = 0;
        for (HashMap<String, Object> map : newValue) {
            Bitmap bitmap = (Bitmap) map.get("Pic");
            String picId = (String) map.get("PicId");
            if (bitmap == null || picId == null)
                continue;
            bytes += bitmap.getByteCount() + picId.length();
        }
        return bytes;
    }

    /**
     * The JVM builds the instance when getInstance first touches the holder class.
     */
    private static class SubjectHolder {
        static final BitmapCache SUBJECT = new BitmapCache();
    }
}
