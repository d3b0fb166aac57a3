package com.evrebex.maxhub.crcp;

import com.evrebex.maxhub.common.NativeObject;

/**
 * Base of every service a Crcp carries. The constructor's arguments reach the subclass's
 * createNativeInstance unchanged, and getId names the service to the native side.
 */
public abstract class Service extends NativeObject {

    /**
     * The array is handed on as it is, so a subclass that wraps its own array (MirrorReceiver)
     * finds it whole as args[0].
     */
    protected Service(Object... args) {
        super(args);
    }

    public abstract String getId();
}
