/*
 * Contract for a bitmap cache keyed by string, with lookup, insertion, the current size and its
 * limit.
 */
package cache.bitmap;

import android.graphics.Bitmap;

public interface BitmapCache {
   Bitmap get(String key);

   void put(String key, Bitmap bitmap);

   int size();

   int getMaxSize();
}
