package klb.android.GameEngine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import klb.android.GameEngine.billing.util.Inventory;
import klb.android.GameEngine.billing.util.Purchase;

/**
 * Forwards app lifecycle, billing and game events to extension classes named in a comma-separated
 * list. Each hook name maps to a parameter list, and each hook is called with a null receiver, as
 * a static method.
 */
public class KLBExtensionRuntime {
    Context context_ = null;
    Intent intent_ = null;
    static boolean isApplicationCreated = false;
    static boolean isNeedInstallReferrer = false;

    /**
     * Built eagerly, so extension classes are resolved once, when this class is first used.
     */
    static KLBExtensionRuntime ins = new KLBExtensionRuntime();
    Map<String, Class[]> m_signatures    = null;
    Map<String, List<Method>> m_methods = null;

    private KLBExtensionRuntime() {
        resolveExtensionsAndMethods();
    }

    public static KLBExtensionRuntime getInstance() {
        return ins;
    }

    /**
     * Delivers the install referrer to every extension in list order. An exception from one
     * extension is swallowed so the rest still run.
     */
    private void invokeInstallReceiver(Context context, Intent intent) {
        List<Method> m_methodList = m_methods.get("onReceiveInstallReferrer");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, context, intent);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    private void resolveExtensionsAndMethods() {
        String klbExtensionsString = RClassReference.getKlbExtensionsString();
        // Names are split on "," with no trimming. "a.B, c.D" yields " c.D", which Class.forName
        // cannot find, so that extension is skipped. An empty setting names no extension.
        List<String> m_klbExtensions = TextUtils.isEmpty(klbExtensionsString) ? new ArrayList<String>() : Arrays.asList(klbExtensionsString.split(","));

        if (m_signatures == null) {
            m_signatures = new HashMap<>();
            m_signatures.put("afterOnApplicationCreate",    new Class[]{android.app.Application.class});
            m_signatures.put("afterOnCreate",               new Class[]{android.app.Activity.class, android.os.Bundle.class});
            // A null parameter list makes getMethod look for a method with no parameters.
            m_signatures.put("beforeOnRestart",             null);
            m_signatures.put("onReceiveInstallReferrer",    new Class[]{android.content.Context.class, android.content.Intent.class});
            m_signatures.put("afterOnRestart",              null);
            m_signatures.put("afterOnStart",                null);
            m_signatures.put("afterOnStop",                 null);
            m_signatures.put("beforeOnPause",               null);
            m_signatures.put("afterOnPause",                null);
            m_signatures.put("beforeOnResume",              null);
            m_signatures.put("afterOnResume",               new Class[]{android.app.Activity.class});
            // Integer.TYPE matches a primitive int parameter only. A method taking Integer is not
            // found.
            m_signatures.put("afterGlesVerDetermined",      new Class[]{Integer.TYPE});
            m_signatures.put("beforeOnActivityResult",      new Class[]{android.app.Activity.class, Integer.TYPE, Integer.TYPE, android.content.Intent.class});
            m_signatures.put("afterOnActivityResult",       new Class[]{android.app.Activity.class, Integer.TYPE, Integer.TYPE, android.content.Intent.class});
            m_signatures.put("onPayment",                   new Class[]{Purchase.class});
            m_signatures.put("onSuccessQueryInventory",     new Class[]{Inventory.class});
            m_signatures.put("beforeOnDestroy",             null);
            m_signatures.put("onInGameEvent",               new Class[]{java.lang.String.class});
            m_signatures.put("onExtensionEventRequest",     new Class[]{java.lang.String.class, java.lang.String.class, java.lang.String.class});
            m_signatures.put("beforeDispatchKeyEvent",      new Class[]{KeyEvent.class});
        }

        // Every hook gets a list even when no extension implements it, so dispatch gets an empty
        // list rather than null.
        if (m_methods == null) {
            m_methods = new HashMap<>();
            for (String s : m_signatures.keySet()) {
                m_methods.put(s, new ArrayList<Method>());
            }
        }

        Class klass;
        for (String extension : m_klbExtensions) {
            try {
                // An unknown class name is skipped without any report.
                klass = Class.forName(extension);
            } catch (ClassNotFoundException ignored) {
                continue;
            }

            for (String s : m_signatures.keySet()) {
                Method m_method = null;
                try {
                    // getMethod finds only public methods, inherited ones included, whose
                    // parameter types match exactly. The return type is not checked here.
                    m_method = klass.getMethod(s, m_signatures.get(s));
                } catch (NoSuchMethodException ignored) {}

                // Within each hook list, methods keep the order of the extension list.
                if (m_method != null) m_methods.get(s).add(m_method);
            }
        }


    }

    /**
     * invoke all afterGlesVerDetermined methods
     * @param glesVer gles version
     */
    public void afterGlesVerDetermined(int glesVer) {
        // The int is boxed for invoke and unboxed again into the hook's int parameter.
        List<Method> m_methodList = m_methods.get("afterGlesVerDetermined");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, glesVer);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all afterOnActivityResult methods
     * if any extensions return true, break the loop and return true
     * @param activity activity
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data extra data to pass
     * @return return true while any of methods returns true. else return false.
     */
    public boolean afterOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        List<Method> m_methodList = m_methods.get("afterOnActivityResult");
        for (Method m:m_methodList) {
            try {
                // A hook that does not return primitive boolean is never invoked here, not even
                // for its side effects.
                if (m.getReturnType() != Boolean.TYPE) continue;
                Boolean ret = (Boolean) m.invoke(null, activity, requestCode, resultCode, data);
                // A hook that throws counts as false. The first true stops the loop, and later
                // extensions are not called.
                if (ret == null || !ret) continue;
                return true;
            } catch (IllegalAccessException|InvocationTargetException ignored) {
            }
        }

        return false;
    }

    /**
     * invoke all afterOnApplicationCreate methods
     *
     * @param cxt context
     */
    public void afterOnApplicationCreate(Application cxt){
        List<Method> m_methodList = m_methods.get("afterOnApplicationCreate");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, cxt);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
        // The application is created whether or not a hook ran, and a kept referrer is handed on once.
        isApplicationCreated = true;
        if (isNeedInstallReferrer) {
            isNeedInstallReferrer = false;
            invokeInstallReceiver(context_, intent_);
        }
    }

    /**
     * invoke all afterOnCreate methods
     *
     * @param activity activity
     * @param savedInstanceState bundle data
     */
    public void afterOnCreate(Activity activity, Bundle savedInstanceState){
        List<Method> m_methodList = m_methods.get("afterOnCreate");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, activity ,savedInstanceState);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all afterOnPause methods
     */
    public void afterOnPause() {
        List<Method> m_methodList = m_methods.get("afterOnPause");
        for (Method m:m_methodList) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all afterOnRestart methods
     */
    public void afterOnRestart() {
        List<Method> m_methodList = m_methods.get("afterOnRestart");
        for (Method m:m_methodList) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all afterOnResume methods
     *
     * @param activity activity
     */
    public void afterOnResume(Activity activity) {
        List<Method> m_methodList = m_methods.get("afterOnResume");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, activity);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all afterOnStart methods
     */
    public void afterOnStart() {
        List<Method> m_methodList = m_methods.get("afterOnStart");
        for (Method m:m_methodList) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all afterOnStop methods
     */
    public void afterOnStop() {
        List<Method> m_methodList = m_methods.get("afterOnStop");
        for (Method m:m_methodList) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all beforeDispatchKeyEvent methods
     *
     * @param keyEvent keyEvent
     */
    public void beforeDispatchKeyEvent(KeyEvent keyEvent) {
        List<Method> m_methodList = m_methods.get("beforeDispatchKeyEvent");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, keyEvent);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all beforeOnActivityResult methods
     * if any extensions return true, break the loop and return true.
     *
     * @param activity activity
     * @param requestCode requestCode
     * @param resultCode result
     * @param data extended data to pass
     * @return if any extensions return true, break the loop and return true. else return false.
     */
    public boolean beforeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        List<Method> m_methodList = m_methods.get("beforeOnActivityResult");
        for (Method m:m_methodList) {
            try {
                if (m.getReturnType() != Boolean.TYPE) continue;
                Boolean ret = (Boolean) m.invoke(null, activity, requestCode, resultCode, data);
                if (ret == null || !ret) continue;
                return true;
            } catch (IllegalAccessException|InvocationTargetException ignored) {
            }
        }
        return false;
    }

    /**
     * invoke all beforeOnDestroy methods
     */
    public void beforeOnDestroy() {
        List<Method> m_methodList = m_methods.get("beforeOnDestroy");
        for (Method m:m_methodList) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all beforeOnPause methods
     */
    public void beforeOnPause() {
        List<Method> m_methodList = m_methods.get("beforeOnPause");
        for (Method m:m_methodList) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all beforeOnRestart methods
     */
    public void beforeOnRestart() {
        List<Method> m_methodList = m_methods.get("beforeOnRestart");
        for (Method m:m_methodList) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all beforeOnResume methods
     */
    public void beforeOnResume() {
        List<Method> m_methodList = m_methods.get("beforeOnResume");
        for (Method m:m_methodList) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all onExtensionEventRequest methods
     *
     * @param methodName method name
     * @param args arg1
     * @param arg2 arg2
     */
    public void onExtensionEventRequest(String methodName, String args, String arg2) {
        List<Method> m_methodList = m_methods.get("onExtensionEventRequest");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, methodName, args, arg2);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all onInGameEvent methods
     *
     * @param data event data
     */
    public void onInGameEvent(String data) {
        List<Method> m_methodList = m_methods.get("onInGameEvent");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, data);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all onPayment methods
     *
     * @param purchase purchase object
     */
    public void onPayment(Purchase purchase) {
        List<Method> m_methodList = m_methods.get("onPayment");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, purchase);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }

    /**
     * invoke all onReceiveInstallReferrer methods, or keep the referrer
     * until the application has been created
     * @param context context
     * @param intent intent
     */
    public void onReceive(Context context, Intent intent) {
        // Before the application is created, only the most recent context and intent are kept.
        // Each call overwrites the previous pair, which afterOnApplicationCreate later replays.
        if (!isApplicationCreated) {
            isNeedInstallReferrer = true;
            context_ = context;
            intent_ = intent;
            return;
        }
        invokeInstallReceiver(context, intent);
    }

    /**
     * invoke all onSuccessQueryInventory methods
     * @param inventory inventory object
     */
    public void onSuccessQueryInventory(Inventory inventory) {
        List<Method> m_methodList = m_methods.get("onSuccessQueryInventory");
        for (Method m:m_methodList) {
            try {
                m.invoke(null, inventory);
            } catch (IllegalAccessException|InvocationTargetException ignored) {}
        }
    }
}
