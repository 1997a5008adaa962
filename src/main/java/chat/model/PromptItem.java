/*
 * Models a chat prompt card: it is parsed from JSON (directly or through a static cache keyed by
 * the raw message text), drawn into a recycled list row, and acts on a tap according to its
 * numeric type. bindView fills the row's image and thumbnail from a per-instance drawable first,
 * then from a disk cache file named by the URL's MD5, and only then from a remote fetch whose
 * callback checks the row tag before touching views. performAction dispatches on type to open a
 * link, launch a plugin or package, or send a background request and refresh the adapter.
 * recordVisit and getStoredValue share the "CntPrompt" preferences, mapping a market package id to
 * the newsId that led to it. toJson writes back the same keys fromJson reads.
 */
package chat.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.chat.MessageParser;
import app.chat.ServerUrls;
import app.match.Navigator;
import app.util.LogUtil;
import app.util.Util;

import chat.ChatCursorAdapter;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;

import app.chatlist.ItemHolder;
import callback.UpdateListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import live.hala.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PromptItem {

    /**
     * Type codes come from the JSON "gt" key; any other value reaches the default branches, which
     * ask the user to update.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_LINK = 1;
    private static final int TYPE_ACTION = 3;
    private static final int TYPE_PLUGIN = 2;

    private final int type;
    private final String label;
    private final String subtitle;
    private final String imageUrl;
    private final String thumbUrl;
    private final String text;
    private String url;
    private final String newsId;
    private String actionLabel;
    /**
     * Decoded bitmaps are kept on the instance so later binds of the same cached item skip disk
     * and network.
     */
    private BitmapDrawable imageDrawable;
    private BitmapDrawable thumbDrawable;

    /**
     * Maps rawText.hashCode() to parsed items; this class only adds entries, so each distinct text
     * is parsed once per process.
     */
    private static final SparseArray cache = new SparseArray();

    /**
     * Sizes the view to the bitmap's aspect ratio across the screen width minus 20dp, plus 5dp.
     * Example: 1080px screen, 20dp = 60px, 5dp = 15px, bitmap 600x300 gives 1020*300/600 + 15 =
     * 525px. The multiply comes before the integer divide so precision is not lost early.
     */
    private static void fitImageHeight(final Activity act, Bitmap bitmap, ImageView iv) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (bw > 0) {
            android.view.ViewGroup.LayoutParams lp = iv.getLayoutParams();
            int fittedHeight = ((Util.getScreenWidth(act) - Util.dpToPx(act, 20)) * bh / bw) + Util.dpToPx(act, 5);
            // Layout params are reapplied only when the height changes, avoiding a relayout on
            // every bind.
            if (lp.height != fittedHeight) {
                lp.height = fittedHeight;
                iv.setLayoutParams(lp);
            }
        }
    }

    public PromptItem(int type, String label, String subtitle, String imgurl, String thumburl,
                      String text, String url, String newsId) {

        this.type = type;
        this.label = label;
        this.subtitle = subtitle;
        // Empty strings stay empty so bindView hides the view; values starting with "http"
        // (including "https") are kept, and anything else is treated as a path under the server's
        // media base.
        if (imgurl.length() > 0) {
            if (!imgurl.startsWith("http")) {
                imgurl = ServerUrls.at("http://media.example/files/") + imgurl;
            }
        }
        this.imageUrl = imgurl;
        if (thumburl.length() > 0) {
            if (!thumburl.startsWith("http")) {
                thumburl = ServerUrls.at("http://media.example/files/") + thumburl;
            }
        }
        this.thumbUrl = thumburl;
        this.text = text;
        this.url = url;
        this.newsId = newsId;
    }

    private String extractMarketId(String url) {
        try {
            if (url.startsWith("market://")) {
                int idIndex = url.indexOf("id=");
                if (idIndex > -1) {
                    url = url.substring(idIndex + 3);
                    int ampIndex = url.indexOf("&");
                    if (ampIndex > -1) {
                        return url.substring(0, ampIndex);
                    }
                    return url;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only "gt" and "d" are required, and either missing throws JSONException; the other keys
     * default to empty strings. "plk" becomes the large image and "img" the thumbnail.
     */
    public static PromptItem fromJson(JSONObject root) throws JSONException {

        PromptItem item = new PromptItem(root.getInt("gt"),
                root.has("k") ? root.getString("k") : "",
                root.has("sm") ? root.getString("sm") : "",
                root.has("plk") ? root.getString("plk") : "",
                root.has("img") ? root.getString("img") : "",
                root.getString("d"),
                root.has("u") ? root.getString("u") : "",
                root.has("_id") ? String.valueOf(root.getLong("_id")) : "");
        if (root.has("ac")) {
            item.setActionLabel(root.getString("ac"));
        }
        return item;
    }

    /**
     * Returns the newsId that recordVisit stored for a package id, or null if none was stored.
     */
    public static String getStoredValue(Context context, String k) {
        return context.getSharedPreferences("CntPrompt", Context.MODE_PRIVATE).getString(k, null);
    }

    /**
     * The offline scheme is stripped before parsing, but the cache key is the hash of the
     * unstripped text. On failure the error is logged, null is returned and nothing is cached, so
     * the next call tries again.
     */
    public static PromptItem obtainFromRawText(String rawText) {
        PromptItem pi;
        try {
            int id = rawText.hashCode();
            pi = (PromptItem) cache.get(id);
            if (pi == null) {
                pi = fromJson(new JSONObject(MessageParser.stripOfflineScheme(rawText)));
                cache.put(id, pi);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("PrompEvt", "ERROR in obtainFromRawText!", e);
            return null;
        }
        return pi;
    }

    public void bindView(final Activity activity, final ItemHolder holder, final long timestamp, final short isdIndex) {

        // One stream variable is shared by the image and thumbnail disk reads below; each read
        // resets it to null and closes it in its own finally block.
        BufferedInputStream bis;
        if (imageUrl != null && imageUrl.length() > 0) {
            if (imageDrawable != null) {
                fitImageHeight(activity, imageDrawable.getBitmap(), holder.imageView);
                holder.imageView.setImageDrawable(imageDrawable);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                // The disk cache file name is the MD5 hex of the full URL, so the same URL always
                // maps to the same file.
                final File cacheFile = new File(ServerUrls.cacheDir, Util.md5Hex(imageUrl));
                if (cacheFile.exists()) {
                    bis = null;
                    try {
                        bis = new BufferedInputStream(new FileInputStream(cacheFile));
                        Bitmap bitmap = BitmapFactory.decodeStream(bis);
                        fitImageHeight(activity, bitmap, holder.imageView);
                        imageDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                        holder.imageView.setImageDrawable(imageDrawable);
                        holder.imageView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        LogUtil.logErrorWithException("PrompEvt", "!!!!!!!!!!!!!!ERROR here", e);
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // The tag is captured before the async fetch; if the holder has been rebound
                    // to another row by the time the callback runs, the result is dropped. The
                    // image stays hidden until a bitmap is ready.
                    final int expectedTag = holder.tag;
                    holder.imageView.setVisibility(View.GONE);
                    IMWrapper.getInstance().fetchImage(activity, imageUrl, new UpdateListener() {
                        @Override
                        public void onUpdate(int result, Object obj) {
                            // A result of 0 is treated as success, and obj is then read as a file
                            // name inside ServerUrls.cacheDir.
                            if (result != 0 || expectedTag != holder.tag) {
                                return;
                            }
                            File f = new File(ServerUrls.cacheDir, (String) obj);
                            BufferedInputStream bis = null;
                            try {
                                bis = new BufferedInputStream(new FileInputStream(f));
                                // Decoding happens on the callback's thread, and only the view
                                // updates are posted to the UI thread.
                                final Bitmap bitmap = BitmapFactory.decodeStream(bis);
                                imageDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            fitImageHeight(activity, bitmap, holder.imageView);
                                            holder.imageView.setImageDrawable(imageDrawable);
                                            holder.imageView.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                LogUtil.logExceptionOnly(getClass(), e);
                            } finally {
                                if (bis != null) {
                                    try {
                                        bis.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } else {
            // Hides the image slot so a recycled row does not keep showing the previous item's
            // picture.
            holder.imageView.setVisibility(View.GONE);
        }

        if (thumbUrl != null && thumbUrl.length() > 0) {
            if (thumbDrawable != null) {
                Util.setCompoundDrawablesSimple(holder.textView, null, null, thumbDrawable, null);
            } else {
                // Same memory, then disk, then network order as the large image, but the text view
                // is not cleared while the fetch is pending.
                final File cacheFile = new File(ServerUrls.cacheDir, Util.md5Hex(thumbUrl));
                if (cacheFile.exists()) {
                    bis = null;
                    try {
                        bis = new BufferedInputStream(new FileInputStream(cacheFile));
                        Bitmap bitmap = BitmapFactory.decodeStream(bis);
                        thumbDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                        Util.setCompoundDrawablesSimple(holder.textView, null, null, thumbDrawable, null);
                    } catch (Exception e) {
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    final int expectedTag = holder.tag;
                    IMWrapper.getInstance().fetchImage(activity, thumbUrl, new UpdateListener() {
                        @Override
                        public void onUpdate(int result, Object obj) {
                            if (result != 0 || expectedTag != holder.tag) {
                                return;
                            }
                            File f = new File(ServerUrls.cacheDir, (String) obj);
                            BufferedInputStream bis = null;
                            try {
                                bis = new BufferedInputStream(new FileInputStream(f));
                                final Bitmap bitmap = BitmapFactory.decodeStream(bis);
                                thumbDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Util.setCompoundDrawablesSimple(holder.textView, null, null, thumbDrawable, null);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                LogUtil.logExceptionOnly(getClass(), e);
                            } finally {
                                if (bis != null) {
                                    try {
                                        bis.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } else {
            // Clears the compound drawables so a recycled row drops the previous item's thumbnail.
            Util.setCompoundDrawablesSimple(holder.textView, null, null, null, null);
        }

        holder.textView.setText(text);

        if (label != null && label.length() > 0) {
            holder.titleView.setText(label);
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        if (subtitle != null && subtitle.length() > 0) {
            holder.subtitleView.setText(subtitle);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        // Picks the footer for each type; a server-sent actionLabel overrides the default text for
        // link, plugin and action cards. For action cards the default depends on isdIndex: below 2
        // gives the "get it" string, otherwise the "got" string.
        switch (type) {
            case TYPE_LINK: {
                holder.bottomLayout.setVisibility(View.VISIBLE);
                if (actionLabel != null) {
                    holder.bottomText.setText(actionLabel);
                } else {
                    holder.bottomText.setText(R.string.prompt_bottom_click_to_view);
                }
                holder.bottomText.setVisibility(View.VISIBLE);
                break;
            }
            case TYPE_PLUGIN: {
                holder.bottomLayout.setVisibility(View.VISIBLE);
                if (actionLabel != null) {
                    holder.bottomText.setText(actionLabel);
                } else {
                    holder.bottomText.setText(R.string.prompt_bottom_click_to_play);
                }
                holder.bottomText.setVisibility(View.VISIBLE);
                break;
            }
            case TYPE_ACTION: {
                holder.bottomLayout.setVisibility(View.VISIBLE);
                if (actionLabel != null) {
                    holder.bottomText.setText(actionLabel);
                } else if (isdIndex < 2) {
                    holder.bottomText.setText(R.string.prompt_bottom_click_to_get_it);
                } else {
                    holder.bottomText.setText(R.string.prompt_bottom_click_to_got);
                }
                holder.bottomText.setVisibility(View.VISIBLE);
                break;
            }
            case TYPE_TEXT: {
                holder.bottomLayout.setVisibility(View.GONE);
                holder.bottomText.setVisibility(View.GONE);
                break;
            }
            default:
                holder.bottomLayout.setVisibility(View.VISIBLE);
                holder.bottomText.setText(R.string.please_update_to_latest_version);
                holder.bottomText.setVisibility(View.VISIBLE);
                break;
        }
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Falls back from label to subtitle to body text. Example: label "" and subtitle "Hi" give
     * "Hi".
     */
    public String getDisplayText() {
        if (label != null && label.length() > 0) {
            return label;
        }
        if (subtitle != null && subtitle.length() > 0) {
            return subtitle;
        }
        return text;
    }

    public void performAction(final Activity activity, final String marker, final int timestamp, final ChatCursorAdapter adapter) {
        // A URL equal to the app's own page URL is shared instead of opened, whatever the type.
        if (url.equals(ServerUrls.getPageUrl(activity))) {
            Navigator.shareText(activity, url);
            return;
        }
        switch (type) {
            case TYPE_TEXT: {
                //do nothing
                break;
            }
            case TYPE_LINK: {
                // A link that does not start with "http" is handed to the plugin launcher instead
                // of a browser intent.
                if (!url.startsWith("http")) {
                    ChatDataHelper.launchPlugin(activity, url);
                    break;
                }
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                } catch (Exception e) {
                    LogUtil.logException("PrompEvt", e);
                }
                break;
            }
            case TYPE_PLUGIN: {
                // Plugin URLs that are neither web nor market links go to the plugin launcher;
                // market and web URLs continue below.
                if (!url.startsWith("http") && !url.startsWith("market")) {
                    ChatDataHelper.launchPlugin(activity, url);
                    break;
                }
                String pkgName = extractMarketId(url);
                if (pkgName != null && pkgName.length() > 0 && ChatDataHelper.isPackageInstalled(activity, pkgName)) {
                    // Reports the event with the newsId saved by recordVisit when the package was
                    // first visited from a prompt, then launches the installed app.
                    String newsId = getStoredValue(activity, pkgName);
                    if (newsId != null && newsId.length() > 0) {
                        IMWrapper.getInstance().onEvent(activity, pkgName, true, newsId);
                    }
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkgName);
                    activity.startActivity(intent);
                } else {
                    IMWrapper.getInstance().onEvent(activity, url, false, newsId);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                }
                break;
            }
            case TYPE_ACTION: {
                // Action cards whose message type, as reported by the adapter, is above 1 ignore
                // the tap.
                if (adapter.getMessageType(timestamp) > 1) {
                    return;
                }
                if (url.startsWith("http")) {
                    // The network request runs on a new thread. Redirects are followed and the
                    // connect timeout is 10 seconds; only the first response line is read.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url2 = new URL(url);
                                HttpURLConnection httpurlconnection = (HttpURLConnection) url2.openConnection();
                                httpurlconnection.setInstanceFollowRedirects(true);
                                httpurlconnection.setConnectTimeout(10000);
                                int responseCode = httpurlconnection.getResponseCode();
                                httpurlconnection.getResponseMessage();
                                BufferedReader rd = new BufferedReader(new InputStreamReader(
                                        httpurlconnection.getInputStream()));
                                try {
                                    rd.readLine();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                } finally {
                                    rd.close();
                                }
                                try {
                                    httpurlconnection.disconnect();
                                } catch (Exception e) {
                                }
                                // Only an HTTP 200 marks the pending entry (keyed by
                                // marker.hashCode()) as seen and refreshes the adapter, both on
                                // the UI thread; other codes and errors leave the card as it was.
                                if (responseCode == 200) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatDataHelper.markPendingAsSeen(activity.getContentResolver(), marker.hashCode());
                                            adapter.refresh();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                LogUtil.logErrorWithException("PrompEvt", "ERROR in click bonus points!", e);
                            }
                        }
                    }).start();
                    return;
                }
                // Non-http action URLs are handed to the plugin launcher.
                ChatDataHelper.launchPlugin(activity, url);
                break;
            }
            default:
                Util.showLongToastRes(activity, R.string.please_update_to_latest_version);
                ChatDataHelper.openMarketPage(activity);
                break;
        }
    }

    /**
     * Returns false for URLs that are not market links with an id, and when the check throws.
     */
    public boolean isTargetInstalled(Context context) {
        try {
            String pkg = extractMarketId(url);
            if (pkg == null) {
                return false;
            }
            return ChatDataHelper.isPackageInstalled(context, pkg);
        } catch (Exception e) {
            LogUtil.logException("PrompEvt", e);
        }
        return false;
    }

    public void recordVisit(Context context) {
        try {
            LogUtil.logInfo("PrompEvt", "into store newsId:" + newsId + "... url:" + url);
            if (newsId != null && newsId.length() > 0) {
                SharedPreferences sp = context.getSharedPreferences("CntPrompt", Context.MODE_PRIVATE);
                String k = extractMarketId(url);
                if (k != null && !sp.contains(k)) {
                    sp.edit().putString(k, newsId).apply();
                }
            }
        } catch (Exception e) {
            LogUtil.logException("PrompEvt", e);
        }
    }

    public void setActionLabel(String label) {
        actionLabel = label;
    }

    /**
     * Empty optional fields are left out, so fromJson reads them back as empty strings. Image URLs
     * are written in full form; since they start with "http", the constructor will not prefix them
     * again. "_id" is written as a string, which Android's JSONObject.getLong in fromJson accepts
     * when it holds a number.
     */
    public String toJson() throws JSONException {

        JSONObject root = new JSONObject();
        root.put("gt", type);
        root.put("d", text);
        if (label != null && label.length() > 0) {
            root.put("k", label);
        }
        if (subtitle != null && subtitle.length() > 0) {
            root.put("sm", subtitle);
        }
        if (imageUrl != null && imageUrl.length() > 0) {
            root.put("plk", imageUrl);
        }
        if (thumbUrl != null && thumbUrl.length() > 0) {
            root.put("img", thumbUrl);
        }
        if (url != null && url.length() > 0) {
            root.put("u", url);
        }
        if (newsId != null && newsId.length() > 0) {
            root.put("_id", newsId);
        }
        if (actionLabel != null && actionLabel.length() > 0) {
            root.put("ac", actionLabel);
        }
        return root.toString();
    }
}
