/*
 * Base for login-style requests, and the holder of the static session key that other requests use
 * for encryption. After a login reply, decryptAndSaveKey recovers the key from ed and stores it.
 * encodeRequest and encodeParams then RC4-encrypt query strings with it, and encryptRequest
 * handles callers that have no session by recovering a key from an RSA-wrapped value. The getters
 * read individual fields of the login reply held in json.
 */
package app.request;

import android.content.Context;

import app.chat.OptionStore;
import app.chat.ServerUrls;
import app.util.LogUtil;
import util.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class LoginRequest extends JsonRequest {

    protected LoginRequest(final boolean auth, final boolean encrypted) {
        super(auth, encrypted);
    }

    /**
     * Process-wide key shared by every request class. An empty string means no session, so
     * encodeRequest produces an empty string until decryptAndSaveKey succeeds.
     */
    private static String sessionKey = "";

    /**
     * Encrypts with the session key, or with the ssid stored in OptionStore when there is no key
     * yet. The pipeline is: RC4, then ISO-8859-1 bytes, then ResourceUtils.encode, then UTF-8 URL
     * encoding. Any error yields an empty string.
     */
    static public String encodeParams(final Context context, final String paramsString) {
        try {
            return URLEncoder.encode(ResourceUtils.encode(
                    rc4Encrypt(paramsString,
                            (sessionKey == null || sessionKey.length() == 0) ? OptionStore.getSsId(context) : sessionKey)
                            .getBytes("iso-8859-1")),
                    "UTF-8");
        } catch (Exception e) {
            LogUtil.logException("LoginReq", e);

        }
        return "";
    }

    /**
     * Unlike encodeParams, this has no fallback key: without a session key it returns an empty
     * string, and callers then send an empty ed.
     */
    static public String encodeRequest(final String s) {
        try {
            if (sessionKey == null || sessionKey.length() == 0) {
                return "";
            }
            return URLEncoder.encode(
                    ResourceUtils.encode(rc4Encrypt(s, sessionKey).getBytes("iso-8859-1")),
                    "UTF-8");
        } catch (Exception e) {
            LogUtil.logException("LoginReq", e);

        }
        return "";
    }

    /**
     * Decodes encryptedKey with ResourceUtils.decode, runs it through an RSA cipher initialised in
     * decrypt mode with the embedded public key to recover a key string, then RC4-encrypts
     * strToEncrypt with that key and encodes the result as encodeRequest does. An empty key or any
     * failure yields an empty string.
     */
    static public String encryptRequest(final String encryptedKey, final String strToEncrypt) {
        try {
            if (encryptedKey == null || encryptedKey.length() == 0) {
                return "";
            }
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String publickeyString = "4806989335106421368291704758764862065553594443916015927383349214540550992293235126345771747466782734032349170305902614244604083194025523861400606479779547";
            String publicExponentString = "65537";
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(publickeyString), new BigInteger(publicExponentString));

            KeyFactory factory = KeyFactory.getInstance("RSA");
            final PublicKey pubKey = factory.generatePublic(publicKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, pubKey);

            String encodeKey;

            try {
                final byte[] cipherText = ResourceUtils.decode(encryptedKey.getBytes("iso-8859-1"));
                encodeKey = new String(cipher.doFinal(cipherText));

            } catch (UnsupportedEncodingException ex) {
                final byte[] cipherText = ResourceUtils.decode(encryptedKey.getBytes());
                encodeKey = new String(cipher.doFinal(cipherText));
            }
            return URLEncoder.encode(
                    ResourceUtils.encode(
                            rc4Encrypt(strToEncrypt, encodeKey).getBytes("iso-8859-1")),
                    "UTF-8");
        } catch (Exception e) {
            LogUtil.logException("LoginReq", e);

        }
        return "";
    }

    /**
     * ISO-8859-1 maps each byte value from 0 to 255 to exactly one char and back, so the
     * ciphertext survives the String round trip byte for byte. Because RC4 is a stream cipher,
     * three input chars such as abc give three output chars.
     */
    static private String rc4Encrypt(final String str, final String pwd)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {

        final byte[] keyBytes = pwd.getBytes("iso-8859-1");

        final Cipher cipher = Cipher.getInstance("RC4");

        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "RC4"));
        final byte[] dataToEncrypt = str.getBytes("iso-8859-1");

        final byte[] cipherText = cipher.update(dataToEncrypt);

        return new String(cipherText, "iso-8859-1");
    }

    public long getUserType() {
        try {
            return json.getLong("ut");
        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getUserType", e);

        }
        return 0;
    }

    public int getVersionCode() {
        try {
            return json.getInt("vn");
        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getVersionCode", e);

        }
        return 0;
    }

    /**
     * Returns the part of e before the first colon, so host:8080 gives host. A value without a
     * colon is returned whole. A missing or empty e gives an empty string.
     */
    public String getFetchEventsHost() {
        String host = "";
        try {
            final String fetchUrl = json.getString("e");
            if (fetchUrl == null || fetchUrl.length() <= 0) {
                return host;
            }
            final int colon = fetchUrl.indexOf(':');

            if (colon > -1) {
                host = fetchUrl.substring(0, colon);
            } else {
                host = fetchUrl;
            }

        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getFetchEventsIP", e);
        }
        return host;
    }

    /**
     * Throws if json is still null, because unlike the other getters this one has no try block.
     */
    public boolean hasImage() {
        return json.has("img");
    }

    /**
     * True only when type is present and is anything other than n. A missing type or a null json
     * gives false.
     */
    public boolean isNotAnonymous() {
        try {
            return false == json.getString("type").equals("n");
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Call this after execute. It reads ed, RSA-decrypts it with the embedded public key, and
     * stores the result as the shared sessionKey, also persisting it through OptionStore.saveOnce.
     * An empty ed or any failure clears the key, so later encodeRequest calls return empty
     * strings.
     */
    public void decryptAndSaveKey(final Context context) {

        try {
            final String sk = json.getString("ed");
            if (sk == null || sk.length() == 0) {
                sessionKey = "";
                return;
            }
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String publickeyString = "4806989335106421368291704758764862065553594443916015927383349214540550992293235126345771747466782734032349170305902614244604083194025523861400606479779547";
            String publicExponentString = "65537";
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(publickeyString), new BigInteger(publicExponentString));

            KeyFactory factory = KeyFactory.getInstance("RSA");
            final PublicKey pubKey = factory.generatePublic(publicKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, pubKey);


            try {
                final byte[] cipherText = ResourceUtils.decode(sk.getBytes("iso-8859-1"));
                sessionKey = new String(cipher.doFinal(cipherText));
            } catch (UnsupportedEncodingException ex) {
                final byte[] cipherText = ResourceUtils.decode(sk.getBytes());
                sessionKey = new String(cipher.doFinal(cipherText));
            }
            OptionStore.saveOnce(context, sessionKey);

        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR", e);

            sessionKey = "";
        }
    }

    protected String getUrl() {
        return ServerUrls.cdnUrl + "l";
    }

    /**
     * A literal [] in n is treated as no name, so both [] and an empty value give an empty string.
     */
    public String getDisplayName() {
        try {
            String name = json.getString("n");
            if (name != null && name.length() != 0 && !name.equals("[]")) {
                return name;
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getDisplayName", e);

        }
        return "";
    }

    /**
     * Adds the http scheme in front of e and a slash at the end, keeping any port, so host:8080
     * becomes the URL for host:8080 with a trailing slash. An empty e gives an empty string.
     */
    public String getFetchEventsUrl() {
        String url = "";
        try {
            final String fetachEventServer = json.getString("e");
            if (fetachEventServer != null && fetachEventServer.length() > 0) {
                url = "http://" + fetachEventServer + "/";
            }
        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getFetchEventsIP", e);

        }
        return url;
    }

    /**
     * Returns null rather than an empty string when l is missing, so callers must check for null.
     */
    public String getFetchUrl() {
        String url = null;
        try {
            url = json.getString("l");
        } catch (Exception e1) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getFetchURL", e1);
        }
        return url;
    }

    /**
     * Returns 0 silently when v is missing.
     */
    public int getVersion() {
        int n = 0;
        try {
            n = json.getInt("v");
        } catch (Exception e) {

        }
        return n;
    }

    public String getIconLink() {
        try {
            final String iconUrl = json.getString("img");
            if (iconUrl == null || iconUrl.length() == 0 || iconUrl.equals("[]")) {
                return "";
            }
            return iconUrl;
        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getIconLink", e);
        }
        return "";
    }

    /**
     * Returns 0 silently when g is missing.
     */
    public int getGender() {
        int gender = 0;
        try {
            gender = json.getInt("g");
        } catch (Exception e) {

        }
        return gender;
    }

    public String getMyHiNo() {
        String myHiNo = null;
        try {
            myHiNo = json.getString("h");
        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getMyHiNo", e);
        }
        return myHiNo;
    }

    /**
     * Returns null when pk is absent or cannot be read.
     */
    public String getPublicKey() {
        try {
            if (json.has("pk")) {
                return json.getString("pk");

            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns -1 when j is missing, so a score of zero can still be told apart from a failed read.
     */
    public long getScores() {
        try {
            return json.getLong("j");
        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getScores", e);
        }
        return -1;
    }

    public String getSessionId() {
        String sid = null;
        try {
            sid = json.getString("s");
        } catch (Exception e1) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getSessionId!!!", e1);
        }
        return sid;
    }

    public long getServerTimestamp() {//服务器时间
        try {
            if (json.has("ts")) {
                return json.getLong("ts");
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Assumes ls is in the same millisecond scale as the device clock. With a device time of
     * 1000500 and ls of 1000000, the result is 500, which is positive when the device is ahead.
     */
    public long getTimeStampOffset() {//用户时间和服务器的差距
        try {
            return System.currentTimeMillis() - json.getLong("ls");
        } catch (Exception e) {
            LogUtil.logErrorWithException("LoginReq", "ERROR in getTimeStampOffset", e);
        }
        return 0;
    }
}
