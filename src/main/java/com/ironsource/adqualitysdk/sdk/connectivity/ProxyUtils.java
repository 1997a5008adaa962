/*
 * Wraps an object in a java.lang.reflect dynamic proxy that reports calls to a callback before
 * passing them on to the wrapped object. createProxy builds the proxy over the requested interface
 * plus the ProxiedObject marker, and isProxy later checks for that marker. ProxyHandler.invoke
 * first tests the method name with isTargetRequest; a match hands back the wrapped object, and any
 * other call goes to the callback and then to the target by reflection. The static flowCounter and
 * flowIndex fields are updated as a side effect of these calls and are shared by all handlers.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class ProxyUtils {

    /**
     * True only when the object's class is a dynamic proxy class and the object also implements
     * ProxiedObject, as the proxies from createProxy do; null gives false.
     */
    public static boolean isProxy(Object object) {
        return (object != null && Proxy.isProxyClass(object.getClass()) && (object instanceof ProxiedObject));
    }

    /**
     * clazz must be an interface visible to the current thread's context class loader, or
     * Proxy.newProxyInstance throws IllegalArgumentException. The object may be null; the handler
     * then answers only methods declared by Object, on itself.
     */
    public static Object createProxy(Class<?> clazz, Object object, ProxyCallback callback) {
        return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[]{clazz, ProxiedObject.class}, new ProxyHandler(object, callback));
    }

    /**
     * Called on the proxied calls that isTargetRequest does not claim, before the call reaches the
     * target; whatever it throws is reported and swallowed, so the target call still runs.
     */
    public interface ProxyCallback {
        void onInvoke(Object proxy, Method method, Object[] args);
    }

    /**
     * Holds the wrapped target and callback for one proxy; the flow fields are static, so their
     * values depend on calls made through any handler.
     */
    final static class ProxyHandler implements InvocationHandler {
        // Control-flow state; the parity of these values selects branches.
        private static int flowCounter = 1;
        private static long decodeKey = 1912296993511852828L;
        private static int flowIndex;
        /**
         * Receiver for forwarded calls; when null, only Object methods get a result, computed by
         * the handler itself.
         */
        private Object target;
        private ProxyCallback callback;

        ProxyHandler(Object obj, ProxyCallback proxyCallback) {
            this.target = obj;
            this.callback = proxyCallback;
        }

        /**
         * Returns the target only when the method name passes a hash and equality test like the
         * one in isTargetRequest; otherwise, and for a null method, returns null.
         */
        private Object handleTargetRequest(Method method) {
            if (method != null) {
                int state = flowIndex + 35;
                flowCounter = state % 128;
                if (state % 2 == 0) {
                    method.getName().hashCode();
                    throw null;
                }
                String name = method.getName();
                // The hashCode check is a cheap filter; equals still confirms the name, since
                // different strings can share a hash.
                if (name.hashCode() == 1622498214
                        && name.equals(decode("", TextUtils.getCapsMode("", 0, 0)).intern())) {
                    flowCounter = (flowIndex + 85) % 128;
                    return getTarget();
                }
            }
            return null;
        }

        // Replaces proxy arguments by their invocation handlers.
        private static Object[] unwrapProxies(Object[] objArr) {
            flowCounter = (flowIndex + 109) % 128;
            // A null array is returned as is. Each proxy element becomes its InvocationHandler, so
            // with no target, equals(otherProxy) compares two handlers by identity: [proxyA, "x"]
            // becomes [handlerA, "x"].
            if (objArr != null) {
                try {
                    List arrayList = new ArrayList();
                    int length = objArr.length;
                    int i = 0;
                    while (i < length) {
                        Object obj = objArr[i];
                        if (Proxy.isProxyClass(obj.getClass())) {
                            int state = flowIndex + 121;
                            flowCounter = state % 128;
                            if (state % 2 == 0) {
                                arrayList.add(Proxy.getInvocationHandler(obj));
                                throw null;
                            }
                            arrayList.add(Proxy.getInvocationHandler(obj));
                        } else {
                            arrayList.add(obj);
                        }
                        i++;
                    }
                    return arrayList.toArray();
                } catch (Throwable th) {
                    // Any failure, such as the NullPointerException a null element raises at
                    // getClass, is reported and the original array is returned unchanged.
                    float pointLength = PointF.length(0.0F, 0.0F);
                    ErrorReporter.report(decode("", pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1).intern(),
                            decode("", -1 - android.os.Process.getGidForName("")).intern(), th, true);
                }
            }
            return objArr;
        }

        /**
         * Decides per call: a name claimed by isTargetRequest returns the wrapped target; any
         * other call notifies the callback, then runs on the target, or on this handler for Object
         * methods when there is no target, and otherwise returns null. Failures in the callback
         * and in handleTargetRequest are reported through ErrorReporter; exceptions from the
         * reflective call reach the caller through rethrow, still wrapped in
         * InvocationTargetException by Method.invoke.
         */
        @Override
        public final Object invoke(Object obj, Method method, Object[] objArr) {
            try {
                if (isTargetRequest(method)) {
                    int state = flowCounter + 47;
                    flowIndex = state % 128;
                    Object result;
                    try {
                        if (state % 2 != 0) {
                            handleTargetRequest(method);
                            throw null;
                        }
                        result = handleTargetRequest(method);
                    } catch (Throwable th2) {
                        ErrorReporter.report(decode("", -1 - TextUtils.indexOf("", '0')).intern(), new StringBuilder().append(decode("", -1 - TextUtils.indexOf("", '0')).intern()).append(method.getName()).toString(), th2, true);
                        return null;
                    }
                    flowIndex = (flowCounter + 115) % 128;
                    return result;
                }
                try {
                    // The callback runs before the target call and receives the proxy itself plus
                    // the raw arguments.
                    this.callback.onInvoke(obj, method, objArr);
                } catch (Throwable th) {
                    String tag = decode("", Gravity.getAbsoluteGravity(0, 0)).intern();
                    StringBuilder builder = new StringBuilder().append(decode("", Color.argb(0, 0, 0, 0)).intern());
                    // The report text includes the target's toString, or a fixed string when there
                    // is no target.
                    Object target = this.target;
                    ErrorReporter.report(tag, builder.append(target != null ? target.toString() : decode("", -1 - MotionEvent.axisFromString("")).intern()).append(decode("", Drawable.resolveOpacity(0, 0)).intern()).append(method.getName()).toString(), th, true);
                }
                Object target = this.target;
                // Arguments pass through unchanged, so proxy arguments reach the target still as
                // proxies.
                if (target != null) {
                    return method.invoke(target, objArr);
                }
                // Without a target, only Object methods such as equals, hashCode and toString get
                // a result; any other method yields null.
                if (Object.class.equals(method.getDeclaringClass())) {
                    int state = flowIndex + 17;
                    flowCounter = state % 128;
                    if (state % 2 == 0) {
                        Object result = method.invoke(this, unwrapProxies(objArr));
                        int quotient = 84 / 0;
                        return result;
                    }
                    return method.invoke(this, unwrapProxies(objArr));
                }
                return null;
            } catch (Throwable th3) {
                // rethrow lets checked throwables leave invoke without being declared or wrapped
                // here.
                throw rethrow(th3);
            }
        }

        /**
         * Besides returning the target, advances flowIndex as a side effect.
         */
        private Object getTarget() {
            int state = flowCounter;
            Object target = this.target;
            flowIndex = (state + 31) % 128;
            return target;
        }

        /**
         * Claims a call by its method name alone, ignoring parameters and declaring class. A null
         * method throws NullPointerException, which invoke passes on through rethrow.
         */
        private static boolean isTargetRequest(Method method) {
            flowIndex = (flowCounter + 57) % 128;
            String name = method.getName();
            if (name.hashCode() == 1622498214
                    && name.equals(decode("", Color.alpha(0)).intern())) {
                int state = flowIndex + 107;
                int next = state % 128;
                flowCounter = next;
                if (state % 2 != 0) {
                    next += 25;
                    flowIndex = next % 128;
                    if (next % 2 != 0) {
                        throw null;
                    }
                    return true;
                }
            }
            flowCounter = (flowIndex + 109) % 128;
            return false;
        }

        // Decodes an obfuscated string constant.
        private static String decode(String encoded, int seed) {
            char[] chars = encoded != null ? encoded.toCharArray() : null;
            // The lock guards DecoderState's static fields, which every decode call reuses.
            synchronized (DecoderState.lock) {
                char[] decoded = DecoderState.prepare(decodeKey, chars, seed);
                // The first four chars of the prepared array serve as the key and are left out of
                // the result; each later char i is XORed with decoded[i % 4] and with (i - 4)
                // times decodeKey, cut to a char.
                DecoderState.index = 4;
                while (true) {
                    int index = DecoderState.index;
                    if (index >= decoded.length) {
                        // The result starts after the four key chars, so its length is the
                        // prepared length minus four.
                        return new String(decoded, 4, decoded.length - 4);
                    }
                    index -= 4;
                    DecoderState.position = index;
                    int current = DecoderState.index;
                    decoded[current] = (char) (int) (decoded[current] ^ decoded[current % 4] ^ DecoderState.position * decodeKey);
                    DecoderState.index++;
                }
            }
        }

        // Rethrows any throwable, checked or not, without wrapping it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
