/*
 * getPackages builds a new mutable list of new package instances on every call, so callers may
 * change their copy. The tests and the start harness walk it to find native modules by name.
 */
package unnamed;

import com.calnovex.CalnovexPackage;

import java.util.ArrayList;
import java.util.Arrays;

import io.belriza.BelriZaSdkPackage;

/**
 * The app's React Native packages, as the host hands them to its ReactInstanceManager.
 */
public class PackageList {
    /** The host is what React Native hands every package list; these packages need nothing of it. */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // The order of the list is the order in which callers meet the modules, so a later module
        // with the same name would replace an earlier one in their name maps.
        return new ArrayList<>(Arrays.asList(
                new BelriZaSdkPackage(),
                new CalnovexPackage()
        ));
    }
}
