package io.adjoe.sdk.reactnative;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Adjoe ad SDK's React Native module: it tells its own process apart by name and
 * keeps the suppliers the app gives it.
 */
public class RNAdjoeSdkModule {
    public static WebViewSupplier webViewSupplier;
    public static PhoneVerificationSupplier phoneVerificationSupplier;

    public interface WebViewSupplier {
        FrameLayout getWebViewContainer();
    }

    public interface PhoneVerificationSupplier {
        Activity getActivity();

        GoogleApiClient getGoogleApiClient();

        FragmentActivity getFragmentActivity();
    }

    /** The SDK runs its own work in the process named "<package>:adjoe". */
    public static boolean isAdjoeProcess() {
        String processName = Application.getProcessName();
        return processName != null && processName.endsWith(":adjoe");
    }

    public static void setWebViewSupplier(WebViewSupplier supplier) {
        webViewSupplier = supplier;
    }

    public static void setPhoneVerificationSupplier(PhoneVerificationSupplier supplier) {
        phoneVerificationSupplier = supplier;
    }
}
