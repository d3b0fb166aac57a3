/*
 * Callbacks from the verify server that display a code and then hide it.
 */
package com.evrebex.maxhub.crcp.verify.server;

public interface IVerifyServerListener {
    void show(String code);
    void hide();
}
