/*
 * Opens the cardex editor for a date through reflection and re-renders the calling activity after
 * a save. The editor, date and listener types are loaded by name, and a dynamic proxy implements
 * the listener. Any failure while opening is logged and swallowed.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class CardexOpen {
    private CardexOpen() {
    }

    public static void four(Activity activity, Object date) {
        try {
            Class<?> editorClass = Class.forName("com.ixtevik.shiftcalendar.ui.CardexEditor");
            Class<?> dateClass = Class.forName("com.ixtevik.shiftcalendar.core.PersianDate");
            Class<?> listenerClass = Class.forName("com.ixtevik.shiftcalendar.ui.CardexEditor$Listener");

            // The proxy returns null for every call and acts only on onSaved, where it invokes
            // render. getDeclaredMethod searches only the activity's concrete class, not its
            // superclasses.
            InvocationHandler handler = (proxy, method, args) -> {
                if ("onSaved".equals(method.getName())) {
                    try {
                        Method render = activity.getClass().getDeclaredMethod("render");
                        render.setAccessible(true);
                        render.invoke(activity);
                    } catch (Exception refreshError) {
                        Log.e("IXTEVIK_CARDEX", "FourShift refresh", refreshError);
                    }
                }
                return null;
            };

            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    handler
            );
            Method show = editorClass.getMethod("show", Activity.class, dateClass, listenerClass);
            // show is invoked as a static method. date must be an instance of the loaded date
            // class, or invoke throws and the error is only logged.
            show.invoke(null, activity, date, listener);
        } catch (Exception error) {
            Log.e("IXTEVIK_CARDEX", "Open FourShift editor", error);
        }
    }
}
