package mpos.sdk.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;

/** Test helper: an app's listeners that record each call as "name(args)". */
final class Calls {
    final List<String> list = new ArrayList<>();
    final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { CommandListener.class, BluetoothListener.class, AudioListener.class },
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                String call = method.getName() + (args == null ? "()" : Arrays.deepToString(args).replace('[', '(').replace(']', ')'));
                synchronized (list) {
                    list.add(call);
                }
                return null;
            });

    /** Runs the main looper until a call that starts with prefix arrives; returns it. */
    String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (list) {
                for (String call : list) {
                    if (call.startsWith(prefix)) {
                        list.remove(call);
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no " + prefix + " in " + list);
        return null;
    }

    /** Runs the main looper for ms of real time and returns what was called. */
    List<String> settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        synchronized (list) {
            List<String> calls = new ArrayList<>(list);
            list.clear();
            return calls;
        }
    }
}
