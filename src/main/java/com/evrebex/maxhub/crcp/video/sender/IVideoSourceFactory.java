package com.evrebex.maxhub.crcp.video.sender;

/**
 * Handed to MirrorSender. The native side picks one encoder from getEncoderList and asks for a
 * controller producing that format.
 */
public interface IVideoSourceFactory {

    String[] getEncoderList();

    IDataController createDataController(String mimeType);
}
