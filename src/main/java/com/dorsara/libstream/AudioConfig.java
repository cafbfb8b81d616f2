package com.dorsara.libstream;

/**
 * Audio capture and AAC encoding values; audioSource is a MediaRecorder.AudioSource value.
 */
public class AudioConfig {
    public int sampleRate = 44100;
    public int channelCount = 1;
    public int audioSource = android.media.MediaRecorder.AudioSource.MIC;
    public int bitRate = 64000;
}
