// Stand-in for the ad-quality SDK: the methods and fields it records for one class.
package com.ironsource.adqualitysdk.sdk.connectivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassData {
    private final String name;
    private final Map<String, MethodEntry> methodEntries = new HashMap<>();
    private final Map<String, FieldEntry> fieldEntries = new LinkedHashMap<>();
    private final List<FieldDescriptor> fieldDescriptors = new ArrayList<>();

    ClassData(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    Map<String, MethodEntry> getMethodEntries() {
        return methodEntries;
    }

    Map<String, FieldEntry> getFieldEntries() {
        return fieldEntries;
    }

    Set<String> getFieldNames() {
        return fieldEntries.keySet();
    }

    List<FieldDescriptor> getFieldDescriptors() {
        return fieldDescriptors;
    }
}
