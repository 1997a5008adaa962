package app.chat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

import com.velbetro.sayhi.IMWrapper;

import callback.AdapterProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import live.hala.R;

import app.util.LogUtil;
import app.util.Util;

import chat.ChatCursorAdapter;

import chat.model.PromptItem;

public abstract class MessageParser {

    public static SpannableString parseSystemMsg(String content) {
        try {
            SpannableString ss = new SpannableString(content.substring(4));
            int underlineStart = ss.toString().indexOf("<u>");
            int underlineEnd = ss.toString().indexOf("</u>");
            if (underlineStart > -1 && underlineEnd > -1) {
                ss.setSpan(null, underlineStart, underlineEnd + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return ss;
        } catch (Exception e) {
            LogUtil.logErrorWithException("protocol", "ERROR in parseSystemMsg", e);
        }
        return new SpannableString(content);
    }

    public static String parseGiftName(String content) {
        try {
            content = content.substring(5); // "g://1ldl~1"
            int tildeIndex = content.indexOf('~');
            // A '~' at index 0, or no '~' at all, returns the whole remainder after the skipped
            // characters.
            if (tildeIndex > 0) {
                return content.substring(0, tildeIndex);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("protocol", "ERROR in parseGiftName!", e);
        }
        return content;
    }

    public static String parseGiftSmallFileName(String content) {
        try {
            return new StringBuilder(content.substring(4)).toString();    //"g://" + "xxx_s"
        } catch (Exception e) {
            LogUtil.logErrorWithException("protocol", "ERROR in parseGiftSmallFileName", e);
        }
        return content;
    }

    public static int parseGiftType(String content) {
        int type = 0;
        try {
            type = Integer.valueOf(content.substring(4, 5));
        } catch (Exception e) {
            LogUtil.logErrorWithException("protocol", "ERROR in parseGiftType", e);
        }
        return type;
    }

    public static String[] parseGiftParts(String content) {
        final String[] rtn = new String[3];
        String firstPart = "";
        try {
            content = stripProtocolPrefix(content);//remove the 4-character prefix
            int index = content.indexOf("/");
            // With no slash here, indexOf returns -1 and substring throws, so the fallback returns
            // {"", "", ""}. If only the second slash is missing, it returns {firstPart, "", ""}.
            firstPart = content.substring(0, index);
            rtn[0] = firstPart;
            content = content.substring(index + 1);
            index = content.indexOf("/");
            rtn[1] = content.substring(0, index);
            rtn[2] = content.substring(index + 1);
            return rtn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[]{firstPart, "", ""};
    }

    public static String parsePicFileName(String content) {
        try {
            return content.substring(4);   //"p://" + "xxx"
        } catch (Exception e) {
            LogUtil.logErrorWithException("protocol", "ERROR in parsePicFileName", e);
        }
        return content;
    }

    public static String stripOfflineScheme(String content) {
        // Strings without the prefix are returned unchanged, unlike stripProtocolPrefix, which
        // cuts four characters from any input.
        if (!content.startsWith("o://")) {
            return content;
        }

        return content.substring(4);    //"o://" + "xxx"
    }

    public static String stripProtocolPrefix(String content) {
        try {
            // Removes four characters whatever the prefix is; input shorter than four characters
            // throws and is returned unchanged.
            return content.substring(4);    //"o://" + "xxx"
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * The part of a "g://" message between the prefix and '~', e.g. "1ldl" for "g://1ldl~1"; the
     * whole rest when there is no '~'.
     */
    public static String getFirstPart(String content) {
        final String rest = stripProtocolPrefix(content);
        final int tilde = rest.indexOf('~');
        return tilde > -1 ? rest.substring(0, tilde) : rest;
    }

    public static String parseAfterTilde(String content) {
        try {
            int tilde = content.indexOf('~');
            if (tilde > 0) {
                return content.substring(tilde + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    public static void saveSmallPic(String imageFileName) {
        Bitmap bitmap = null;
        try {
            // The small copy is written next to the original under the same name with "_s" added,
            // the path buildCachePath builds.
            final String imageFileName_s = buildSmallName(imageFileName);

            int mScreenWidth = 96;
            int mScreenHeight = 96;

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass decodes only the image size so that the sample size for a 96 by 96
            // target can be computed without loading the full bitmap.
            opt.inJustDecodeBounds = true;
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(ServerUrls.imageDir + imageFileName)));
            BitmapFactory.decodeStream(bis, null, opt);
            bis.close();
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = Util.calculateSampleSize(opt, mScreenWidth, mScreenHeight);

            File smallPhoto = new File(ServerUrls.imageDir + imageFileName_s);// 缩小图

            OutputStream outStream = new BufferedOutputStream(new FileOutputStream(
                    smallPhoto));// 输出流
            // The stream is reopened because the bounds pass consumed the first one. A decode that
            // returns null makes compress throw, and the catch logs and returns before recycle is
            // reached.
            bis = new BufferedInputStream(new FileInputStream(new File(
                    ServerUrls.imageDir + imageFileName)));//原图
            bitmap = BitmapFactory.decodeStream(bis, null, opt);
            // Writes a JPEG at quality 80 to the small file; the stream is closed afterwards, but
            // not if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            try {
                bis.close();
            } catch (Exception e1) {
            }
            outStream.close();
        } catch (Exception e) {
            LogUtil.logErrorWithException("protocol", "ERROR in save small pic", e);
            return;
        }
        try {
            bitmap.recycle();
        } catch (Exception e) {
        }
    }

    public static long getServerTimeMillis() {
        long time;
        try {
            // Calls getInstance before reading the uptime. Its result is unused, and any exception
            // from either call falls back to the local clock.
            IMWrapper.getInstance();
            time = IMWrapper.getUptime();
            // fall back to the local clock when no server time is known yet
            if (time == 0L) {
                time = System.currentTimeMillis();
            }
        } catch (Exception e) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    public static String buildIconName(String userId) {
        // Produces "moca-icon_<userId>_<millis>", the layout replaceIconPrefix expects when it
        // skips ten characters after "moca-icon".
        return "moca-icon_" + userId + "_" + System.currentTimeMillis();
    }

    public static String buildBackgroundName() {
        return "bkg" + System.currentTimeMillis();
    }

    //"g://" + tokens + giftId + "~" + id
    public static String buildGiftUrl(String giftId, int tokens, int id) {
        final StringBuilder sb = new StringBuilder("g://");
        sb.append(tokens).append(giftId);
        sb.append("~").append(id);
        return sb.toString();
    }

    // m://bucketName/id/name
    public static String buildMessageUrl(final String bucketName, final String id, final String name) {
        StringBuilder sb = new StringBuilder("m://");
        sb.append(bucketName).append("/");
        sb.append(id).append("/");
        sb.append(name);
        return sb.toString();
    }

    public static String buildPicFileName(Activity activity) {
        final long time = getServerTimeMillis();
        // Example shape: month tag, "_", current id, "_", server time and "-jpg", giving
        // "<tag>_<id>_<millis>-jpg".
        return new StringBuilder(Util.buildMonthTag(time))
                .append("_").append(OptionStore.getCurrentId(activity))
                .append("_").append(time).append("-jpg").toString();
    }

    public static String buildPicUrl(String picName) {
        return new StringBuilder("p://").append(picName).toString();    //"p://" + "xxx"
    }

    public static String buildSmallName(final String name) {
        return name + "_s";
    }

    //'r://' + mDownloadId + ' ' + mDuration;
    public static String buildRecordUrl(String downloadId, int duration) {
        return "r://" + downloadId + ' ' + duration;
    }

    public static String buildSystemUrl(String content) {
        return new StringBuilder("s://").append(content).toString();    //"s://" + "xxx"
    }

    public static String buildOfflineUrl(String content) {
        return new StringBuilder("o://").append(content).toString();    //"o://" + "xxx"
    }

    public static String buildZoneUrl(String content) {
        return new StringBuilder("Z://").append(content).toString();    //"Z://" + "xxx"
    }

    public static String buildCachePath(String content) {
        if (content.startsWith("p://")) {
            content = content.substring(4);
        }
        return new StringBuilder(ServerUrls.imageDir).append(content).append("_s").toString();
    }

    public static CharSequence getDisplayText(Context context, String content) {

        // Codes without a case here, such as 11, 12 and 22 to 28, show as empty text.
        switch (getMessageType(content)) {
            case 0:
                // Plain text that begins with one of these three prefixes is hidden, returning an
                // empty string.
                if (content.startsWith("REM") || content.startsWith("LFT") || content.startsWith("ADM")) {
                    return "";
                }
                return Util.processText(context, content);
            case 1: {
                // The context must implement AdapterProvider, or this cast throws. Sent or
                // received is decided by the adapter's selected position, not by the content.
                ChatCursorAdapter adapter = ((AdapterProvider) context).getAdapter();
                if (adapter.isSent(adapter.getSelectedPosition())) {
                    return context.getString(R.string.you_send_gift);
                }
                return context.getString(R.string.you_receive_gift, IMWrapper.getInstance().getSelfBuddy().getName());
            }
            case 3:
                return context.getString(R.string.new_picture);
            case 6:
                return stripProtocolPrefix(content);
            case 13:
                return PromptItem.obtainFromRawText(content).getText();
            default:
                return "";
        }
    }

    public static String replaceIconPrefix(final String filePath) {
        try {
            int index = filePath.indexOf("moca-icon");
            if (index == -1) {
                return filePath;
            }
            // Skips the nine letters of "moca-icon" plus one more character, so
            // "dir/moca-icon_42_100" becomes assetCdnUrl + "42_100".
            return ServerUrls.assetCdnUrl + filePath.substring(index + 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    // message type codes: 0 is plain text (also "d://")
    public static int getMessageType(final String content) {
        // The string needs at least four characters and ':' at index 1 to count as prefixed;
        // anything else is plain text, code 0.
        if (content.length() > 3 && content.charAt(1) == ':') {
            if (content.startsWith("g://")) {
                return 1;
            }
            if (content.startsWith("p://")) {
                return 3;
            }
            if (content.startsWith("s://")) {
                return 6;
            }
            if (content.startsWith("d://")) {
                return 0;
            }
            if (content.startsWith("W://STAMP")) {
                return 12;
            }
            if (content.startsWith("o://")) {
                return 13;
            }
            if (content.startsWith("c://")) {
                return 24;
            }
            if (content.startsWith("Q://")) {
                return 22;
            }
            if (content.startsWith("Z://")) {
                return 23;
            }
            if (content.startsWith("n://")) {
                return 25;
            }
            if (content.startsWith("a://")) {
                return 26;
            }
            if (content.startsWith("m://")) {
                return 27;
            }
            if (content.startsWith("G://")) {
                return 28;
            }
            if (content.charAt(2) == '/' && content.charAt(3) == '/') {
                return 11;
            }
        }

        return 0;
    }

    public static int getTypeLabelRes(String content) {
        if (content.startsWith("g://")) {
            return R.string.type_gift;

        }
        if (content.startsWith("p://")) {
            return R.string.type_pic;
        }
        if (content.startsWith("G://")) {
            return R.string.gif;
        }
        if (content.startsWith("w://")) {
            return R.string.plugin_animation;
        }
        if (content.startsWith("W://STAMP")) {
            return R.string.plugin_animation;
        }
        if (content.startsWith("t://")) {
            return R.string.category_notification;
        }
        if (content.startsWith("c://")) {
            String[] st = stripProtocolPrefix(content).split("/");
            final int len = st.length;
            if (len > 1) {
                return st[1].equals("0") ? R.string.call_video : R.string.call_audio;
            }
        }
        return R.string.type_chat;
    }

    public static boolean hasPendingRows(Cursor cursor) {
        // Returns false for a null or empty cursor, but true for a closed cursor with rows,
        // because its rows cannot be checked.
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        }
        if (cursor.isClosed()) {
            return true;
        }
        // Scans from the last row back to the first and returns on the first row whose third
        // column is at most 2. The scan moves the cursor, and its position is not restored.
        for (int i = cursor.getCount() - 1; i > -1; i--) {
            cursor.moveToPosition(i);
            if (cursor.getShort(2) <= 2) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZSuffixed(String content) {
        // The check is case-sensitive, so only a lowercase final 'z' matches.
        if (content.endsWith("z")) {
            return true;
        }
        return false;
    }

    public static int extractTypeBits(long messageId) {
        // Takes the four bits starting at bit 41 of the id, giving 0 to 15. Example: (5L << 41) |
        // 123 gives 5.
        return (int) ((messageId >> 41) & 0x0F);
    }

    public static String[] splitBucketName(String bucketName) {
        String parts[] = new String[2];

        // Splits at the first underscore only, so "a_b_c" gives {"a", "b_c"}. A name without an
        // underscore is logged and returns null.
        int index = bucketName.indexOf("_");

        if (index == -1) {
            LogUtil.logError("protocol", "ERRROR in parseBucketName");
            return null;
        }

        parts[0] = bucketName.substring(0, index);
        parts[1] = bucketName.substring(index + 1);

        return parts;
    }

    public static String parseStampBucket(String message) {

        if (message.startsWith("W://STAMP_")) {

            message = message.substring(10);
            int index = message.indexOf('_');
            if (index > -1) {
                return message.substring(0, index);
            }
        }
        return null;
    }

    public static String stripCodePrefix(String code) {
        // Unlike stripProtocolPrefix, this throws on input shorter than four characters.
        return code.substring(4);
    }

    public static void bindCallLabel(
            final Context context, final TextView callLabelView,
            final String msg, final boolean isPeer) {
        //"c://" + "status/video:0/duration/..."
        String[] s = stripProtocolPrefix(msg).split("/");
        // A non-numeric status throws NumberFormatException. Video is assumed when the string
        // holds only a status.
        final int status = Integer.parseInt(s[0]);
        final int len = s.length;
        boolean isVideo = true;

        if (len > 1) {
            isVideo = s[1].equals("0");
        }

        // The failed flag stays true only for statuses 5 to 8 and only changes the bubble
        // background when isPeer is set.
        int drawable = 0;
        int drawableBk = 0;
        boolean failed = true;
        String callLabel = "";

        switch (status) {
            case 1:
                callLabel = context.getString(R.string.call_calling);
                failed = false;
                break;
            case 3:
                callLabel = context.getString(R.string.call_calling);
                failed = false;
                break;
            case 5:
                callLabel = context.getString(R.string.call_missed);
                break;
            case 6:
                callLabel = context.getString(R.string.call_missed);
                break;
            case 7:
                callLabel = context.getString(R.string.call_declined);
                break;
            case 8:
                callLabel = context.getString(R.string.call_canceled);
                break;
            case 2:
            case 4:
                callLabel = new StringBuilder(context.getString(isVideo ?
                        R.string.call_video : R.string.call_audio)).append(" ").append(Util.formatDuration(Integer.parseInt(s[2]))).toString();
                failed = false;
                break;
            default:
                callLabel = "";
                failed = false;
                break;
        }

        callLabelView.setText(callLabel);
        // Icons and background are set only for peer messages; for others only the text changes,
        // so recycled views keep whatever icon and background they had.
        if (isPeer) {
            drawable = isVideo ? R.drawable.img_video : R.drawable.icon_audio;
            drawableBk = failed ? R.drawable.chat_bubble_call_fail : R.drawable.chat_bubble_call_through;
            callLabelView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 0, 0, 0);
            callLabelView.setBackgroundResource(drawableBk);
        }
    }

    public static String getCallLabel(Context context, String content) {
        String[] s = stripProtocolPrefix(content).split("/");
        // Uses the same status mapping as bindCallLabel but returns the text without touching any
        // view, and throws on the same malformed input.
        final int status = Integer.parseInt(s[0]);
        final int len = s.length;
        boolean isVideo = true;

        if (len > 1) {
            isVideo = s[1].equals("0");
        }

        String callLabel;

        switch (status) {
            case 1:
                callLabel = context.getString(R.string.call_calling);
                break;
            case 3:
                callLabel = context.getString(R.string.call_calling);
                break;
            case 5:
                callLabel = context.getString(R.string.call_missed);
                break;
            case 6:
                callLabel = context.getString(R.string.call_missed);
                break;
            case 7:
                callLabel = context.getString(R.string.call_declined);
                break;
            case 8:
                callLabel = context.getString(R.string.call_canceled);
                break;
            case 2:
            case 4:
                callLabel = new StringBuilder(context.getString(isVideo ?
                        R.string.call_video : R.string.call_audio)).append(" ").append(Util.formatDuration(Integer.parseInt(s[2]))).toString();
                break;
            default:
                callLabel = "";
                break;
        }

        return callLabel;
    }

}
