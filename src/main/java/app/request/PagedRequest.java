/*
 * Base for requests whose reply holds a d array of items. execute fetches the encrypted reply into
 * json, checks r, then walks the array through iterator, turning each element into an object with
 * parseItem and appending every non-null one to items.
 */
package app.request;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;

public abstract class PagedRequest extends BaseRequest implements Iterable {

    /**
     * Items are added by execute and never cleared here, so running the same instance twice
     * accumulates results.
     */
    protected final ArrayList items = new ArrayList<>();

    /**
     * Iteration state shared by every iterator of this request. index starts at -1 and is never
     * reset, so a second call to iterator continues from the position where the previous one
     * stopped.
     */
    protected int lastIndex, index = -1;

    public JSONObject getJson() {
        return json;
    }

    public JSONObject json;

    public PagedRequest(final boolean requiresSession) {
        super(requiresSession);
    }

    /**
     * Returns 103 when a session is required but missing, and the server's r when it is non-zero.
     * It returns 888 when there is no d array or anything throws, including a null reply, and 0 on
     * success.
     */
    public int execute() {
        try {
            if (sessionId == null && useSession) {
                return 103;
            }

            json = requestHelper.request(getUrl(), true);
            final int result = json.getInt("r");
            if (result != 0) {
                return result;
            }
            ArrayList list = items;
            final Iterator iter = iterator();
            if (iter == null) {
                LogUtil.logError("IRequestIter", "server should return more than 1 result here but 0 is returned!!!!");
                return 888;
            }
            while (iter.hasNext()) {
                final Object e = iter.next();
                if (e != null) {
                    list.add(e);
                }
            }
        } catch (Exception e) {
            LogUtil.logErrorWithClass(getClass(), "ERROR in getJSONResult()", e);
            return 888;
        }

        return 0;
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * Returns null when json is null or has no d array, because getJSONArray throws and the
     * exception is caught.
     */
    public Iterator iterator() {
        try {
            final JSONArray array = json.getJSONArray("d");
            if (array == null) {
                return null;
            }
            // With three elements, lastIndex is 2. next pre-increments index from -1, yielding
            // elements 0, 1 and 2, after which hasNext returns false.
            lastIndex = array.length() - 1;

            class EventItr implements java.util.Iterator {

                @Override
                public boolean hasNext() {
                    return index < lastIndex;
                }

                @Override
                public Object next() {
                    try {
                        // A parse failure is logged and returns null instead of ending the
                        // iteration, and execute skips these nulls.
                        return parseItem(array.getJSONObject(++index));
                    } catch (Exception e) {
                        LogUtil.logErrorWithException("IRequestIter", "ERROR in Event.next!!!()", e);
                        return null;
                    }
                }

                @Override
                public void remove() {
                }
            }
            return new EventItr();
        } catch (Exception e) {
            LogUtil.logErrorWithClass(getClass(), "ERROR in iterator()", e);
            return null;
        }
    }


    /**
     * Called once per element of d. Subclasses may return null, and execute drops such results.
     */
    abstract protected Object parseItem(final JSONObject json) throws JSONException;
}
