/*
 * Holds static state that every subclass shares: a thumbnail cache, flag and language directory
 * URLs under the thumbnail CDN base, an item list, two maps and an initialization flag.
 */
package chat;

import android.util.SparseArray;
import android.widget.BaseAdapter;

import app.chat.ServerUrls;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ChatCache extends BaseAdapter {

	public static SparseArray thumbCache = new SparseArray();
	public static final String flagDir = ServerUrls.thumbCdnUrl + "flg/";
	private static final String langDir = ServerUrls.thumbCdnUrl + "lan/";
	public static final ArrayList items = new ArrayList();
	public static final HashMap lookupMap = new HashMap();
	public static final HashMap cacheMap = new HashMap();
	private static boolean initialized = false;
}
