// Stand-in for the ad-quality SDK: collects the root views of the app's windows.
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

final class ViewCollector {

    private ViewCollector() {
    }

    static List<View> collect() {
        List<View> views = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field field = global.getDeclaredField("mViews");
            field.setAccessible(true);
            for (Object view : (List<?>) field.get(instance)) {
                views.add((View) view);
            }
        } catch (ReflectiveOperationException e) {
            Logger.logError("ViewCollector", "cannot read the window views: " + e);
        }
        return views;
    }
}
