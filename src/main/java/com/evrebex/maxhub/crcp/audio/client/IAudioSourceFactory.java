package com.evrebex.maxhub.crcp.audio.client;

/**
 * Handed to MirrorAudioClient. The native side picks one codec from getCodecList and asks for a
 * source encoding it.
 */
public interface IAudioSourceFactory {

    String[] getCodecList();

    IAudioSource createAudioSource(String codec);
}
