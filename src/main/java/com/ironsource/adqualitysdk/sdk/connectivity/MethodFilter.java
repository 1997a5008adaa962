/*
 * Describes a method search on top of the fields it shares with BaseFilter: a return type with an
 * exact-or-assignable flag, a modifier value, and an ordered list of parameter types. The nested
 * Builder writes straight into one MethodFilter instance. build hands back that same object, so
 * builder calls made after build still change the returned filter. Callers can drive the builder
 * by name through invoke, which picks a target by the name's hash, confirms it with a string
 * comparison, and pulls typed arguments from the list.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class MethodFilter extends BaseFilter {

    /**
     * Kept in insertion order; reset empties this same list rather than replacing it.
     */
    private List<Class> parameterTypes = new ArrayList<>();
    private Class returnType;
    private int modifiers;
    private boolean exactReturnType;

    public MethodFilter() {
        // Starts from the same defaults that reset sets, including exact return-type matching.
        reset();
    }

    @Override
    protected final void reset() {
        // BaseFilter's state is reset first, then this class's own fields.
        super.reset();
        returnType = null;
        modifiers = 0;
        // Defaults to true, so a configured return type must match exactly unless the flag is
        // cleared.
        exactReturnType = true;
        parameterTypes.clear();
    }

    public final void setReturnType(Class returnType) {
        this.returnType = returnType;
    }

    /**
     * Each builder owns a single target filter for its whole life; build never creates a new one.
     */
    public static final class Builder extends BaseFilterBuilder implements Invokable {
        private static long cipherKey = 5447816819038256735L;
        /**
         * Together with branchCounter, this is static, so it is shared by every Builder instance;
         * both are rewritten modulo 128 on most calls and only choose between branches inside the
         * builder methods.
         */
        private static int branchState = 1;
        private static int branchCounter;
        /**
         * Every setter mutates this object, and reset clears it in place.
         */
        private MethodFilter target = new MethodFilter();

        private Builder setExactReturnType(boolean exactReturnType) {
            branchState = (branchCounter + 75) % 128;
            target.exactReturnType = exactReturnType;
            int i = branchState + 105;
            branchCounter = i % 128;
            if (i % 2 != 0) {
                int i2 = 28 / 0;
                return this;
            }
            return this;
        }

        /**
         * Overwrites the plain modifiers value, unlike withModifiers and withExcludedModifiers,
         * which OR bits into existing masks.
         */
        private Builder setModifiers(int modifiers) {
            int i = branchCounter + 103;
            branchState = i % 128;
            if (i % 2 == 0) {
                target.modifiers = modifiers;
                throw null;
            } else {
                target.modifiers = modifiers;
            }
            int i3 = branchCounter + 63;
            branchState = i3 % 128;
            if (i3 % 2 == 0) {
                int i4 = 61 / 0;
            }
            return this;
        }

        /**
         * Appends, so calling it for int and then String describes the parameter list (int,
         * String).
         */
        private Builder addParameterType(Class type) {
            int i = branchCounter + 63;
            branchState = i % 128;
            if (i % 2 == 0) {
                target.parameterTypes.add(type);
                throw null;
            } else {
                target.parameterTypes.add(type);
            }
            return this;
        }

        /**
         * Clears the target in place, so a filter already returned by build is cleared as well.
         */
        private Builder reset() {
            branchCounter = (branchState + 51) % 128;
            target.reset();
            branchCounter = (branchState + 47) % 128;
            return this;
        }

        /**
         * A depth of -1, which invoke passes when no second argument is given, puts no limit on
         * how many superclasses are scanned.
         */
        private Builder withSuperclassSearch(boolean searchSuperclass, int depth) {
            int i = branchState + 117;
            branchCounter = i % 128;
            if (i % 2 != 0) {
                target.searchSuperclass = searchSuperclass;
                target.superclassDepth = depth;
                int i2 = 20 / 0;
                return this;
            }
            target.searchSuperclass = searchSuperclass;
            target.superclassDepth = depth;
            return this;
        }

        /**
         * Accumulates: PUBLIC (1) and then STATIC (8) leave a required mask of 9.
         */
        public final Builder withModifiers(int modifiers) {
            branchState = (branchCounter + 67) % 128;
            target.requiredModifiers |= modifiers;
            branchState = (branchCounter + 103) % 128;
            return this;
        }

        public final Builder withReturnType(Class returnType) {
            int i = branchState + 85;
            branchCounter = i % 128;
            if (i % 2 != 0) {
                target.returnType = returnType;
                throw null;
            }
            target.returnType = returnType;
            return this;
        }

        /**
         * Also ORs bits in, so flags excluded by earlier calls remain excluded.
         */
        public final Builder withExcludedModifiers(int modifiers) {
            branchCounter = (branchState + 57) % 128;
            target.excludedModifiers |= modifiers;
            int i = branchCounter + 103;
            branchState = i % 128;
            if (i % 2 == 0) {
                throw null;
            }
            return this;
        }

        /**
         * Returns the builder's own target, not a copy.
         */
        public final MethodFilter build() {
            branchCounter = (branchState + 17) % 128;
            MethodFilter methodFilter = target;
            branchState = (branchCounter + 33) % 128;
            return methodFilter;
        }

        // Dispatches a call by its encoded method name to the matching builder method.
        @Override
        public final Object invoke(String methodName, List<Object> args, InvokeContext context) {
            branchCounter = (branchState + 51) % 128;
            // The first switch maps the name to a case number and the second runs that case.
            // Because i starts at 7, a recognised name whose case leaves i untouched runs reset.
            int i = 7;
            // Switching on hashCode narrows the candidates; the equals check in each case makes a
            // different name with the same hash fall through to -1.
            switch (methodName.hashCode()) {
                case -1347544616:
                    if (methodName.equals(decode("", (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1).intern())) {
                        i = 2;
                        break;
                    }
                    i = -1;
                    break;
                case -923635536:
                    if (methodName.equals(decode("", -ExpandableListView.getPackedPositionChild(0)).intern())) {
                        i = 0;
                        break;
                    }
                    i = -1;
                    break;
                case -216533736:
                    if (methodName.equals(decode("", -TextUtils.lastIndexOf("", '0', 0, 0)).intern())) {
                        i = 1;
                        break;
                    }
                    i = -1;
                    break;
                case 94094958:
                    if (methodName.equals(decode("", 1 - TextUtils.getCapsMode("", 0, 0)).intern())) {
                        branchState = (branchCounter + 125) % 128;
                        i = 8;
                        break;
                    }
                    i = -1;
                    break;
                case 108404047:
                    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                    if (methodName.equals(decode("", (packedPositionForGroup < 0L ? -1 : (packedPositionForGroup == 0 ? 0 : 1)) + 1).intern())) {
                        break;
                    }
                    i = -1;
                    break;
                case 387034026:
                    if (methodName.equals(decode("", 1 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)).intern())) {
                        branchCounter = (branchState + 7) % 128;
                        i = 5;
                        break;
                    }
                    i = -1;
                    break;
                case 391966482:
                    if (methodName.equals(decode("", (ViewConfiguration.getTapTimeout() >> 16) + 1).intern())) {
                        int i2 = branchState + 57;
                        branchCounter = i2 % 128;
                        if (i2 % 2 != 0) {
                            i = 5;
                            break;
                        }
                        i = 3;
                        break;
                    }
                    i = -1;
                    break;
                case 1067445448:
                    if (methodName.equals(decode("", ExpandableListView.getPackedPositionGroup(0) + 1).intern())) {
                        branchCounter = (branchState + 25) % 128;
                        i = 6;
                        break;
                    }
                    i = -1;
                    break;
                case 1423210564:
                    if (methodName.equals(decode("", (ViewConfiguration.getDoubleTapTimeout() >> 16) + 1).intern())) {
                        branchState = (branchCounter + 25) % 128;
                        i = 4;
                        break;
                    }
                    i = -1;
                    break;
                // Unknown names end at -1, and invoke then returns null instead of throwing.
                default:
                    i = -1;
                    break;
            }
            switch (i) {
                case 0:
                    // Arguments are read by position and type through ArgumentHelper; Integer and
                    // Boolean results are unboxed into the setters' primitive parameters.
                    return withReturnType(ArgumentHelper.getArgument(args, 0, Class.class));
                case 1:
                    return setModifiers(ArgumentHelper.getArgument(args, 0, Integer.class));
                case 2:
                    return setExactReturnType(ArgumentHelper.getArgument(args, 0, Boolean.class));
                case 3:
                    return withExcludedModifiers(ArgumentHelper.getArgument(args, 0, Integer.class));
                case 4:
                    return withModifiers(ArgumentHelper.getArgument(args, 0, Integer.class));
                case 5:
                    // The depth argument is optional; with a single argument the depth becomes -1.
                    return withSuperclassSearch(ArgumentHelper.getArgument(args, 0, Boolean.class),
                            args.size() > 1 ? ArgumentHelper.getArgument(args, 1, Integer.class) : -1);
                case 6:
                    return addParameterType(ArgumentHelper.getArgument(args, 0, Class.class));
                case 7:
                    // Reached for the name matched under hash 108404047, whose case keeps the
                    // initial value 7.
                    return reset();
                case 8:
                    return build();
                default:
                    return null;
            }
        }

        // Decodes an encrypted string literal.
        private static String decode(String str, int i) {
            // Works on the shared static CipherState fields, so the whole pass holds
            // CipherState.lock; without it, concurrent calls would overwrite each other's position
            // and keyOffset.
            char[] charArray = (char[]) (str != null ? str.toCharArray() : str);
            synchronized (CipherState.lock) {
                char[] process = CipherState.process(cipherKey, charArray, i);
                // The first four processed characters seed the mixing and are left out of the
                // returned string.
                CipherState.position = 4;
                while (true) {
                    int i2 = CipherState.position;
                    if (i2 >= process.length) {
                        return new String(process, 4, process.length - 4);
                    }
                    int i3 = i2 - 4;
                    CipherState.keyOffset = i3;
                    int i4 = CipherState.position;
                    // Each character from index 4 on is XORed with one of the first four (index
                    // mod 4) and with its offset past index 4 times the key; the char cast keeps
                    // the low 16 bits.
                    process[i4] = (char) ((process[i4 % 4] ^ process[i4]) ^ (CipherState.keyOffset * cipherKey));
                    CipherState.position++;
                }
            }
        }
    }

    public final Class getReturnType() {
        return returnType;
    }

    public final int getModifiers() {
        return modifiers;
    }

    public final boolean isExactReturnType() {
        return exactReturnType;
    }

    /**
     * Returns the live list, so a caller's changes alter this filter.
     */
    public final List<Class> getParameterTypes() {
        return parameterTypes;
    }
}
