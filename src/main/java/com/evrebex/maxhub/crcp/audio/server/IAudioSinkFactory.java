package com.evrebex.maxhub.crcp.audio.server;

/**
 * Factory handed to MirrorAudioServer. The app never plays received audio, so it declares no
 * members.
 */
public interface IAudioSinkFactory {
}
