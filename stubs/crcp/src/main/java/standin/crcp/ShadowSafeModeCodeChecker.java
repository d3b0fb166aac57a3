/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of ConnectCallback.SafeModeCodeChecker's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.ConnectCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The checker the stand-in hands to requestSafeModeCode while a board waits for its safe-mode code: check sends the
 * code to that board and returns its verdict (false once the connect is over).
 */
@Implements(value = ConnectCallback.SafeModeCodeChecker.class, isInAndroidSdk = false)
public class ShadowSafeModeCodeChecker {

    @RealObject
    private ConnectCallback.SafeModeCodeChecker real;

    @Implementation
    protected boolean check(int code) {
        ConnectAttempt attempt = NativeHandles.of(real);
        return attempt != null && attempt.checkSafeModeCode(code);
    }
}
