/*
 * One local camera: started and stopped, given a DataSender and an ErrorNotifier, and capped by a
 * maximum output size.
 */
package com.evrebex.maxhub.crcp.byod.server;

public interface ICameraSource {

    boolean start();

    void setSender(DataSender sender);

    void setErrorNotifier(ErrorNotifier notifier);

    void stop();

    void setMaxOutputSize(int width, int hegiht);
}
