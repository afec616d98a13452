/*
 * Finds the module named Calnovex in the package list, built on a plain application context with a
 * null host, and calls multiply twice through one promise. The promise records resolved values and
 * rejection throwables in the order they come, so the single assertion checks the order of the
 * results and that neither call rejected. If no module has that name, the list stays empty and the
 * assertion fails.
 */
package com.calnovex;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PackageList;
import unnamed.ReactPackage;

@RunWith(RobolectricTestRunner.class)
public class CalnovexModuleTest {
    @Test
    public void multiplyResolvesThe32BitProduct() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<Object> resolved = new ArrayList<>();
        Promise promise = new Promise() {
            @Override
            public void resolve(Object value) {
                resolved.add(value);
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                resolved.add(throwable);
            }
        };
        for (ReactPackage reactPackage : new PackageList(null).getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals("Calnovex")) {
                    ((CalnovexModule) module).multiply(6, 7, promise);
                    ((CalnovexModule) module).multiply(46341, 46341, promise);
                }
            }
        }
        // 46341 × 46341 = 2,147,488,281, which exceeds Integer.MAX_VALUE (2,147,483,647) and wraps
        // by 2^32 to -2,147,479,015; the second value therefore matches Java's 32-bit int
        // multiplication.
        assertEquals(List.of(42, -2147479015), resolved);
    }
}
