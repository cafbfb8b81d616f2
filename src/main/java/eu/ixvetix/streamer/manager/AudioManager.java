/*
 * Captures mono 16-bit PCM from the microphone through one shared AudioRecord and passes each
 * chunk read to the queue manager as a timestamped raw packet. Calls go init, startRecording, then
 * listen on a thread it may block, until stopListening clears the atomic running flag from another
 * thread; stopRecording then releases the recorder.
 */
package eu.ixvetix.streamer.manager;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import eu.ixvetix.streamer.datastructures.RawAudioPacket;
import eu.ixvetix.streamer.encoders.AudioEncoder;
import eu.ixvetix.streamer.queues.QueueManager;

import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AudioManager {

	private AtomicBoolean canListen = new AtomicBoolean(false);
	private AtomicBoolean audioMuted = new AtomicBoolean(false);
	private int bufferSize;
	private int sampleAudioRateInHz;
	private AudioRecord audioRecord;
	private short[] audioData;
	private ShortBuffer audioBuffer;
	private int bufferReadResult;
	private long audioRecordStartTs;

	private static AudioManager instance = null;

	private AtomicLong currentAudioTs = new AtomicLong();

	private AudioManager() {
	}

	public static AudioManager getInstance() {
		if (instance == null) {
			instance = new AudioManager();
		}
		return instance;
	}

	public void init(int sampleRate) {
		bufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		audioData = new short[bufferSize];

		audioBuffer = ShortBuffer.wrap(audioData);

		this.sampleAudioRateInHz = sampleRate;
	}

	public void startRecording() {
		audioRecord.startRecording();
		// Start time in microseconds; packet timestamps in listen come from sample counts instead.
		audioRecordStartTs = System.currentTimeMillis() * 1000;
	}

	public void listen(AudioEncoder encoder) {
		canListen.set(true);
		// Registered before any read, since the queue manager calls startConsumer on every
		// accepted packet.
		QueueManager.getInstance().registerAudioPacketsConsumerNotifier(encoder);
		long audioTotalSamples = 0;
		try {
			while (canListen.get()) {
				bufferReadResult = audioRecord.read(audioData, 0, bufferSize);

				if (bufferReadResult > 0) {
					audioTotalSamples += bufferReadResult;
					// Microseconds derived from samples captured so far: at 44100 Hz, 88200
					// samples give 2,000,000.
					currentAudioTs
							.set((1000000L * audioTotalSamples) / sampleAudioRateInHz);
					// Muting zeroes samples but keeps packets and timestamps flowing.
					if (audioMuted.get()) {
						for (int i = 0; i < bufferReadResult; i++) {
							audioData[i] = 0;
						}
					}
					QueueManager.getInstance().addAudioRawPacket(new RawAudioPacket(audioData, bufferReadResult, currentAudioTs.get()));
				}
			}
		} catch (Exception e) {
			// Any exception ends the capture loop without releasing the recorder.
			e.printStackTrace();
		}
	}

	public void stopListening() {
		canListen.set(false);
	}

	/**
	 * Nulling the recorder makes repeat calls no-ops; init must run again before recording
	 * restarts.
	 */
	public void stopRecording() {
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}
}
