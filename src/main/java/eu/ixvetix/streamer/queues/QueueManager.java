package eu.ixvetix.streamer.queues;

import eu.ixvetix.streamer.datastructures.RawAudioPacket;
import eu.ixvetix.streamer.datastructures.RawFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared bounded queues between capture producers and encoder consumers. Audio holds up to 100
 * packets and video up to 5 frames.
 */
public class QueueManager {

	private static final String TAG = "QueueManager";

	public interface ConsumerNotifier {
		public void startConsumer();
		public void stopConsuming();
		public void flushData();
	}

	private AtomicBoolean acceptAudioPackets = new AtomicBoolean(false);
	private AtomicBoolean acceptRawFrames = new AtomicBoolean(false);
	private static QueueManager instance = null;
	private BlockingQueue<RawAudioPacket> audioQueue;
	private BlockingQueue<RawFrame> videoQueue;
	private ConsumerNotifier audioPacketsConsumerNotifier;
	private ConsumerNotifier rawFramesConsumerNotifier;

	private QueueManager() {
		// When a queue is full, offer returns false and the item is dropped rather than blocking
		// the producer.
		audioQueue = new LinkedBlockingQueue<RawAudioPacket>(100);
		videoQueue = new LinkedBlockingQueue<RawFrame>(5);
	}

	public synchronized static QueueManager getInstance() {
		if (instance == null) {
			instance = new QueueManager();
		}
		return instance;
	}

	/**
	 * Both queues reject input until this is called with true.
	 */
	public void acceptRawPackets(boolean acceptValue) {
		acceptAudioPackets.set(acceptValue);
		acceptRawFrames.set(acceptValue);
	}

	/**
	 * This method registers at what instance you can notify that you have
	 * packets to consume.
	 * 
	 * @param consumerNotifier
	 */
	public void registerAudioPacketsConsumerNotifier(ConsumerNotifier consumerNotifier) {
		this.audioPacketsConsumerNotifier = consumerNotifier;
	}

	/**
	 * This method registers at what instance you can notify that you have
	 * packets to consume.
	 * 
	 * @param consumerNotifier
	 */
	public void registerRawFramesConsumerNotifier(ConsumerNotifier consumerNotifier) {
		this.rawFramesConsumerNotifier = consumerNotifier;
	}

	/**
	 * Accept {@link RawAudioPacket} to be written into audioQueue
	 * 
	 * @param packet
	 * @return boolean if offer was possible
	 */
	public boolean addAudioRawPacket(RawAudioPacket packet) {
		boolean returnValue = false;
		if (acceptAudioPackets.get()) {
			// The consumer is notified of each packet, as it may have drained the queue and stopped
			// between isEmpty and offer. A notifier must be registered before packets are accepted.
			if (audioQueue.isEmpty()) {
				audioQueue.offer(packet);
				// notify that there is something to consume 
				audioPacketsConsumerNotifier.startConsumer();
				returnValue = true;
			} else {
				returnValue = audioQueue.offer(packet);
				audioPacketsConsumerNotifier.startConsumer();
			}
		}
		return returnValue;
	}

	/**
	 * Accept {@link RawFrame} to be written into videoQueue
	 * 
	 * @param packet
	 * @return boolean if offer was possible
	 */
	public boolean addRawFrame(RawFrame packet) {
		boolean returnValue = false;
		if (acceptRawFrames.get()) {
			// The consumer is notified of each frame, as it may have drained the queue and stopped
			// between isEmpty and offer. A notifier must be registered first.
			if (videoQueue.isEmpty()) {
				videoQueue.offer(packet);
				// notify that there is something to consume
				rawFramesConsumerNotifier.startConsumer();
				returnValue = true;
			} else {
				returnValue = videoQueue.offer(packet);
				rawFramesConsumerNotifier.startConsumer();
			}
		}
		return returnValue;
	}

	/**
	 * Taking next packet - returns immediately (removes from queue)
	 * 
	 * @return the next {@link RawAudioPacket} from the queue
	 */
	public RawAudioPacket pollNextRawAudioPacket() {
		// Returns null when the queue is empty.
		return this.audioQueue.poll();
	}

	/**
	 * Taking next frame - returns immediately (removes from queue)
	 * 
	 * @return the next {@link RawFrame} from the queue
	 */
	public RawFrame pollNextRawFrame() {
		return this.videoQueue.poll();
	}

	/**
	 * Drops queued frames without telling the consumer.
	 */
	public void flushRawFrames() {
		this.videoQueue.clear();
	}

	public void flushRawAudioPackets() {
		this.audioQueue.clear();
	}

}
