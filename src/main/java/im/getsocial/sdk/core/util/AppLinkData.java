package im.getsocial.sdk.core.util;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Deferred app link data from the Facebook SDK, reached through reflection so this class needs no
 * compile-time dependency on that library. Without it the handler gets null.
 */
public class AppLinkData {
    private static final String TAG = AppLinkData.class.getSimpleName();

    /**
     * The Facebook SDK's own app link data.
     */
    private final Object facebookAppLinkData;

    AppLinkData(Object facebookAppLinkData) {
        this.facebookAppLinkData = facebookAppLinkData;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
        try {
            Class<?> facebookClass = Class.forName("com.facebook.applinks.AppLinkData");
            Class<?> facebookHandler = Class.forName("com.facebook.applinks.AppLinkData$CompletionHandler");
            Object proxy = Proxy.newProxyInstance(facebookHandler.getClassLoader(), new Class<?>[]{facebookHandler}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("onDeferredAppLinkDataFetched")) {
                        handler.onDeferredAppLinkDataFetched(args[0] == null ? null : new AppLinkData(args[0]));
                        return null;
                    }
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    return method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : TAG;
                }
            });
            facebookClass.getMethod("fetchDeferredAppLinkData", Context.class, facebookHandler).invoke(null, context, proxy);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Facebook SDK not present");
            handler.onDeferredAppLinkDataFetched(null);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, e, "Could not fetch deferred app link data");
            handler.onDeferredAppLinkDataFetched(null);
        }
    }
}
