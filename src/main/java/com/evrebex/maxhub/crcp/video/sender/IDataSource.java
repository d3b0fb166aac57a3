package com.evrebex.maxhub.crcp.video.sender;

/**
 * A video source factory, so an IDataSource can be handed to MirrorSender.
 */
public interface IDataSource extends IVideoSourceFactory {
}
