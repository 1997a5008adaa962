/*
 * Resolves members through a chain of class metadata nodes, and searches a Java class's methods by
 * reflection. Each instance wraps one ClassData and an optional parent. Lookups start at this node
 * and climb through parents until the first hit. The list getters append this level's entries
 * before the parent's. The static search builds one MethodMatcher per call from the criteria,
 * gathers candidate methods from the class (and from its superclasses if the criteria ask), and
 * keeps the ones the matcher accepts, in iteration order.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ClassMetadata {

    /**
     * Must be set before use: the no-argument constructor leaves it null, and every instance
     * method except getParent dereferences it.
     */
    private ClassData data;
    /**
     * Null marks the top of the chain, where the lookups stop.
     */
    private ClassMetadata parent;

    public ClassMetadata() {
    }

    public ClassMetadata(ClassData data, ClassMetadata parent) {
        this.data = data;
        this.parent = parent;
    }

    public final ClassMetadata getParent() {
        return parent;
    }

    /**
     * The nearest definition wins: if this class and its parent both hold the key, the entry from
     * this class is returned. Null comes back only after the whole chain misses.
     */
    public final MethodEntry lookupMethod(String methodKey) {
        MethodEntry methodEntry;
        ClassMetadata current = this;
        do {
            methodEntry = (MethodEntry) current.data.getMethodEntries().get(methodKey);
            if (methodEntry != null) break;
            current = current.parent;
        } while (current != null);
        return methodEntry;
    }

    /**
     * This level's names come first, then the parent's, recursively; a name present at several
     * levels appears once per level.
     */
    public final List<String> getAllFieldNames() {
        List<String> allNames = new ArrayList<>(data.getFieldNames());
        if (parent != null) allNames.addAll(parent.getAllFieldNames());
        return allNames;
    }

    /**
     * Uses the same upward walk as lookupMethod, keyed by field name.
     */
    public final FieldEntry lookupField(String fieldName) {
        FieldEntry fieldEntry;
        ClassMetadata current = this;
        do {
            fieldEntry = (FieldEntry) current.data.getFieldEntries().get(fieldName);
            if (fieldEntry != null) break;
            current = current.parent;
        } while (current != null);
        return fieldEntry;
    }

    /**
     * Ordered like getAllFieldNames: nearest class first, no merging of repeats.
     */
    public final List<FieldDescriptor> getAllFields() {
        List<FieldDescriptor> allFields = new ArrayList<>(data.getFieldDescriptors());
        if (parent != null) allFields.addAll(parent.getAllFields());
        return allFields;
    }

    public final String getName() {
        return data.getName();
    }

    public static List<Method> findMethods(Class<?> objectType, SearchCriteria criteria) {
        List<Method> methods = new ArrayList<>();
        addMatchingMethods(objectType, criteria, methods);
        return methods;
    }

    /**
     * Returns the first accepted method, or null. Because the matcher skips the first limit
     * matches, a limit of 2 yields the third method that passes every check.
     */
    public static Method findMethod(Class<?> objectType, SearchCriteria criteria) {
        List<Method> resultList = new ArrayList<>();
        addMatchingMethods(objectType, criteria, resultList);
        return !resultList.isEmpty() ? resultList.get(0) : null;
    }

    private static void addMatchingMethods(Class<?> objectType, SearchCriteria criteria, List<Method> result) {
        MethodMatcher matcher = new MethodMatcher();
        matcher.setCriteria(criteria);
        collectMatches(objectType, matcher, result);
    }

    private static void collectMatches(Class<?> type, MethodMatcher matcher, List<Method> result) {
        List<Method> methods;
        BaseFilter criteria = matcher.getCriteria();
        // Without superclass search only this class's declared methods are scanned, so inherited
        // methods are not seen.
        boolean shouldObtain = (criteria != null) && criteria.isSearchSuperclass();
        methods = shouldObtain ? getMethodsUpTo(type, criteria.isSearchSuperclass(), criteria.getSuperclassDepth())
                : Arrays.asList(type.getDeclaredMethods());

        for (Method method : methods) if (matcher.matches(method)) result.add(method);
    }

    /**
     * Holds a countdown taken from the criteria's limit; one matcher is created per search, so the
     * count starts fresh each time.
     */
    static final class MethodMatcher {
        private SearchCriteria criteria;
        private int remaining;

        public final SearchCriteria getCriteria() {
            return criteria;
        }

        public final void setCriteria(SearchCriteria value) {
            criteria = value;
            remaining = value.getLimit();
        }

        public final boolean matches(Method method) {
            if (criteria == null) return false;

            // Every required bit must be present: a required mask of PUBLIC|STATIC is 1|8 = 9, and
            // a public instance method gives 1 & 9 = 1, not 9, so it is rejected.
            if ((method.getModifiers() & criteria.getRequiredModifiers()) != criteria.getRequiredModifiers()) return false;
            if ((method.getModifiers() & criteria.getExcludedModifiers()) != 0) return false;

            if (criteria.getExcludedReturnTypes().contains(method.getReturnType())) return false;

            Class<?>[] paramTypes = method.getParameterTypes();
            // A count of -1 accepts any arity.
            if (criteria.getParameterCount() != -1 && criteria.getParameterCount() != paramTypes.length) return false;

            List<Class> criteriaParams = criteria.getParameterTypes();
            if (criteriaParams != null) {
                // An explicit type list also fixes the arity and must equal the declared types
                // position by position; subtypes do not count.
                if (criteriaParams.size() != paramTypes.length) return false;
                for (int i = 0; i < criteriaParams.size(); i++) {
                    if (!criteriaParams.get(i).equals(paramTypes[i])) return false;
                }
            }

            if (criteria.getReturnType() != null) {
                // Exact mode needs the identical Class; otherwise any return type assignable to
                // the requested one passes, e.g. requesting Object accepts a method returning
                // String.
                boolean returnTypeMatches = criteria.isExactReturnType()
                        ? method.getReturnType().equals(criteria.getReturnType())
                        : criteria.getReturnType().isAssignableFrom(method.getReturnType());
                if (!returnTypeMatches) {
                    return false;
                }
            }

            // Skips the first matches until the limit counter runs out.
            if (remaining == 0) {
                return true;
            }
            // With a limit of 2, the first two fully matching methods are rejected as the count
            // drops 2, 1, 0; every later match returns true. A negative limit never reaches zero,
            // so nothing is accepted.
            remaining--;

            return false;
        }
    }

    /**
     * Depth counts superclasses to add: 0 adds none, 2 adds the direct superclass and its parent,
     * and -1 never equals the counter, so the walk runs until getSuperclass returns null. A null
     * type yields an empty list.
     */
    private static List<Method> getMethodsUpTo(Class<?> objectType, boolean scanSuperClasses, int superClassDeep) {
        Method[] methods = new Method[0];
        if (objectType != null) {
            // Declared methods include this class's non-public ones; getMethods adds public
            // inherited ones.
            methods = MethodArrayUtils.merge(objectType.getDeclaredMethods(), objectType.getMethods());
            if (!scanSuperClasses) {
                return Arrays.asList(methods);
            }
            int currentDepth = 0;
            for (Class<?> superClass = objectType.getSuperclass(); superClass != null && currentDepth != superClassDeep;
                    superClass = superClass.getSuperclass(), currentDepth++) {
                methods = MethodArrayUtils.merge(methods, superClass.getDeclaredMethods());
                methods = MethodArrayUtils.merge(methods, superClass.getMethods());
            }
        }
        return Arrays.asList(methods);
    }
}
