/*
 * Holds static image caches shared across the process. BITMAP_CACHE is an LRU cache sized in
 * kilobytes, with a limit of one eighth of the maximum heap. GIF_CACHE holds up to 450 decoded
 * FrameSequences; each counts as 1 because sizeOf is not overridden there. FRAME_POOL gives new
 * bitmaps to FrameSequenceDrawable and tracks them in BITMAP_CACHE under their hash code until
 * released.
 */
package chat.model;

import android.graphics.Bitmap;
import android.support.rastermill.FrameSequence;
import android.support.rastermill.FrameSequenceDrawable;

import androidx.collection.LruCache;

import com.velbetro.sayhi.ServerStub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ImageCache {
  public static final LruCache<String, Bitmap> BITMAP_CACHE =
      new LruCache<String, Bitmap>(
          (int) (Runtime.getRuntime().maxMemory() / (1024 * 8))) {

        @Override
        protected int sizeOf(String key, Bitmap value) {

          return bitmapSize(key, value);
        }

        // size in kilobytes
        protected int bitmapSize(String key, Bitmap value) {
          // Row bytes times height gives the pixel bytes, and the shift by 10 divides by 1024. A
          // 100x100 ARGB_8888 bitmap has 400 row bytes, so 40000 bytes gives 39. Bitmaps under 1
          // KB count as 0.
          return value.getRowBytes() * value.getHeight() >> 10;
        }
      };
  public static final LruCache<String, FrameSequence> GIF_CACHE = new LruCache<String, FrameSequence>(450)  {

      @Override
      protected void entryRemoved(boolean evicted, String key, FrameSequence oldValue, FrameSequence newValue) {
          onEntryEvicted(evicted, key, oldValue, newValue);
      }
      protected void onEntryEvicted(boolean evicted, String key,
                                    FrameSequence frameSequence, FrameSequence newValue) {
        }

  };


    public static final BitmapPool FRAME_POOL = new BitmapPool();

    public static class BitmapPool implements FrameSequenceDrawable.BitmapProvider {
        @Override
        public Bitmap acquireBitmap(int width, int height) {
            // A new bitmap is allocated on every request; cached bitmaps are not reused.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            String key = String.valueOf(bitmap.hashCode());
            BITMAP_CACHE.put(key, bitmap);
            return bitmap;
        }

        @Override
        public void releaseBitmap(Bitmap bitmap) {
            // Uses the same hash-code key as acquireBitmap, so a released bitmap leaves the cache.
            BITMAP_CACHE.remove(String.valueOf(bitmap.hashCode()));
        }

        private BitmapPool() {}
    }

  public static HashSet pendingKeys = new HashSet();
  public static HashSet _failed = new HashSet();

  public static final ConcurrentHashMap loadingMap =
      ServerStub.userCache;
  public static final HashMap pendingMap = new HashMap();


  /**
   * An existing entry under key is kept, and a null bitmap is ignored.
   */
  public static void putBitmap(String key, Bitmap bm) {
    if (getBitmap(key) == null) {
        if(bm != null) {
            BITMAP_CACHE.put(key, bm);
        }
    }
  }

  public static Bitmap getBitmap(String key) {
    return BITMAP_CACHE.get(key);
  }

  public static void removeBitmap(String id) {
    BITMAP_CACHE.remove(id);

  }

}
