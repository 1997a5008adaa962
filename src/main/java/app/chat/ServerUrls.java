package app.chat;

import android.content.Context;

import com.velbetro.sayhi.ChatDataHelper;

/**
 * The fields are mutable statics set during class initialisation in the order written.
 */
public abstract class ServerUrls {

    public static String unusedA;
    public static String unusedB;
    public static String cdnUrl = "https://cdn-main.example/";
    public static String apiUrl = "https://api-server.example/";
    public static String appCdnUrl = "https://cdn-main.example/app/";
    public static String strategyUrl = "https://games-server.example";
    public static String ahaCdnUrl = "https://cdn-aha.example/";
    public static String auxServerUrl = "https://aux-server.example/";
    public static String serviceUrl = "https://service-server.example/";
    /**
     * Storage root and the cache folder under it, each ending in "/". Tracking.onCreate sets them
     * and the other folder names, which all stand for one of these two.
     */
    public static String storageDir, baseDir;
    public static String cacheDir, dataDir, cachePath, imageDir, photoDir, picFolder, imageCacheDir,
            unusedPhotoCacheDir, SP_DIR_IMAGES_B, DATA_DIR_TEMP;
    public static boolean isSupported() {
        return true;
    }

   /**
    * With no current id, the concatenation gives "c=null".
    */
   public static String getPageUrl(Context context){
      return at("https://api-server.example/p?c=") + OptionStore.getCurrentId(context);
   }

    public static String assetCdnUrl = "http://cdn-assets.example/h/";
    public static String mediaCdnUrl = "http://cdn-media.example/";
    public static String fileCdnUrl = "http://cdn-files.example/";
    public static String thumbCdnUrl = "http://cdn-thumbs.example/";
    public static String imageCdnUrl = "http://cdn-images.example/";
    public static String s3Url = "http://storage-bucket.example/";
    /**
     * The pool is read once, when this class is initialised.
     */
    public static final java.util.concurrent.ExecutorService executor = ChatDataHelper.workerPool;
    /**
     * Built from s3Url at class initialisation. A later change to s3Url does not reach this field.
     */
    public static String ahaDirUrl = s3Url + "h/";
    public static String deviceModel = "iPhone 16 Pro max";
    public static final String[] coinTiers = {
            "aha.100", "aha.500","aha.1k", "aha.5k", "aha.10k", "aha.50k"
    };

    /**
     * The server setting: the system property "hala.server" (e.g. http://127.0.0.1:8080) points
     * every host that the app calls at that one server, its websocket at the next port. Unset, the
     * app keeps its own hosts.
     */
    public static final String server = System.getProperty("hala.server", "");

    /** The url on the server setting's host, its path kept; the url itself without the setting. */
    public static String at(String url) {
        if (server.isEmpty() || url == null) {
            return url;
        }
        String base = server.replaceFirst("/+$", "");
        if (url.startsWith("ws")) {
            final java.net.URI uri = java.net.URI.create(base);
            base = uri.getScheme().replace("http", "ws") + "://" + uri.getHost() + ":" + (uri.getPort() + 1);
        }
        return base + url.replaceFirst("^[a-z]+://[^/]*", "");
    }

    static {
        cdnUrl = at(cdnUrl);
        apiUrl = at(apiUrl);
        appCdnUrl = at(appCdnUrl);
        strategyUrl = at(strategyUrl);
        ahaCdnUrl = at(ahaCdnUrl);
        auxServerUrl = at(auxServerUrl);
        serviceUrl = at(serviceUrl);
        assetCdnUrl = at(assetCdnUrl);
        mediaCdnUrl = at(mediaCdnUrl);
        fileCdnUrl = at(fileCdnUrl);
        thumbCdnUrl = at(thumbCdnUrl);
        imageCdnUrl = at(imageCdnUrl);
        s3Url = at(s3Url);
        ahaDirUrl = at(ahaDirUrl);
    }

}
