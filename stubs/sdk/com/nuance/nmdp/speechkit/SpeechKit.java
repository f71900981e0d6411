/*
 * Stand-in for the speech service SDK (stubs/, see README): keeps what it was initialised with and
 * makes recognizers, vocalizers and commands that report on the caller's handler. It talks to no
 * speech service: recognizers record the microphone but recognize nothing, vocalizers speak
 * nothing, and data uploads only change the custom vocabulary kept here.
 */
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.nuance.nmdp.speechkit.recognitionresult.DetailedResult;
import com.nuance.nmdp.speechkit.util.dataupload.Action;
import com.nuance.nmdp.speechkit.util.dataupload.Data;
import com.nuance.nmdp.speechkit.util.dataupload.DataBlock;
import com.nuance.nmdp.speechkit.util.pdx.PdxValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SpeechKit {
	public enum CmdSetType {
		NVC
	}

	private final Context context;
	private final String appVersion;
	private final String appId;
	private final String server;
	private final int port;
	private final boolean ssl;
	private final byte[] appKey;
	private final CmdSetType cmdSetType;

	private final Set<String> customWords = new LinkedHashSet<String>();
	private final List<AudioRecognizer> recognizers = new ArrayList<AudioRecognizer>();
	private volatile boolean connected;
	private volatile boolean released;
	private String sessionId;

	private SpeechKit(Context context, String appVersion, String appId, String server, int port,
			boolean ssl, byte[] appKey, CmdSetType cmdSetType) {
		this.context = context;
		this.appVersion = appVersion;
		this.appId = appId;
		this.server = server;
		this.port = port;
		this.ssl = ssl;
		this.appKey = appKey == null ? null : appKey.clone();
		this.cmdSetType = cmdSetType;
	}

	public static SpeechKit initialize(Context context, String appVersion, String appId, String server,
			int port, boolean ssl, byte[] appKey, CmdSetType cmdSetType) {
		return new SpeechKit(context, appVersion, appId, server, port, ssl, appKey, cmdSetType);
	}

	/**
	 * Marks this instance connected and makes a new session id.
	 */
	public synchronized void connect() {
		checkNotReleased();
		sessionId = UUID.randomUUID().toString();
		connected = true;
	}

	/**
	 * Releases this instance and stops its recognizers. Callbacks still pending on a handler are
	 * not delivered after this.
	 */
	public void release() {
		List<AudioRecognizer> toRelease;
		synchronized (this) {
			released = true;
			connected = false;
			toRelease = new ArrayList<AudioRecognizer>(recognizers);
			recognizers.clear();
		}
		for (AudioRecognizer recognizer : toRelease) {
			recognizer.release();
		}
	}

	/**
	 * @return the session id made by connect(), or null before it
	 */
	public synchronized String getSessionId() {
		return sessionId;
	}

	public synchronized Recognizer createRecognizer(String type, int detection, String language,
			Recognizer.Listener listener, Handler handler) {
		checkNotReleased();
		AudioRecognizer recognizer = new AudioRecognizer(listener, handler);
		recognizers.add(recognizer);
		return recognizer;
	}

	public Vocalizer createVocalizerWithLanguage(String language, final Vocalizer.Listener listener,
			final Handler handler) {
		checkNotReleased();
		return new Vocalizer() {
			@Override
			public void speakString(final String text, final Object context) {
				// No speech engine here: report the text as spoken at once.
				final Vocalizer vocalizer = this;
				post(handler, new Runnable() {
					@Override
					public void run() {
						listener.onSpeakingBegin(vocalizer, text, context);
					}
				});
				post(handler, new Runnable() {
					@Override
					public void run() {
						listener.onSpeakingDone(vocalizer, text, null, context);
					}
				});
			}
		};
	}

	/**
	 * The two checksums are not used by this stand-in (the caller passes the block's checksum for
	 * both).
	 */
	public DataUploadCommand createDataUploadCmd(final DataBlock dataBlock, int firstChecksum,
			int secondChecksum, final DataUploadCommand.Listener listener, final Handler handler) {
		checkNotReleased();
		return new DataUploadCommand() {
			@Override
			public void start() {
				applyToVocabulary(dataBlock);
				final DataUploadCommand command = this;
				post(handler, new Runnable() {
					@Override
					public void run() {
						listener.onResults(command, new DataUploadResult());
					}
				});
			}
		};
	}

	public GenericCommand createLogRevisionCmd(String name, PdxValue.Dictionary dictionary, String sessionId,
			final GenericCommand.Listener listener, final Handler handler) {
		checkNotReleased();
		return new GenericCommand() {
			@Override
			public void start() {
				// No service to send the log to: report completion.
				final GenericCommand command = this;
				post(handler, new Runnable() {
					@Override
					public void run() {
						listener.onComplete(command, new GenericResult(), null);
					}
				});
			}
		};
	}

	private synchronized void applyToVocabulary(DataBlock dataBlock) {
		for (Data data : dataBlock.getData()) {
			if (data.getType() != Data.DataType.CUSTOMWORDS) {
				continue;
			}
			for (Action action : data.getActions()) {
				for (String word : action.getWords()) {
					if (word == null || word.isEmpty()) {
						continue;
					}
					if (action.getType() == Action.ActionType.ADD) {
						customWords.add(word);
					} else if (action.getType() == Action.ActionType.REMOVE) {
						customWords.remove(word);
					}
				}
			}
		}
	}

	private void checkNotReleased() {
		if (released) {
			throw new IllegalStateException("SpeechKit has been released");
		}
	}

	/**
	 * Posts the callback on the handler (the main looper if none); it is dropped if this instance
	 * is released before it runs.
	 */
	private void post(Handler handler, final Runnable callback) {
		Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
		target.post(new Runnable() {
			@Override
			public void run() {
				if (!released) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Records 16 kHz mono 16-bit audio from the microphone on a background thread and keeps its
	 * level. It recognizes no speech: its recognition always has no detailed results.
	 */
	private final class AudioRecognizer implements Recognizer {
		private static final int SAMPLE_RATE = 16000;
		private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
		private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

		private final Recognizer.Listener listener;
		private final Handler handler;
		private final Object lock = new Object();

		private AudioRecord audioRecord;
		private boolean started;
		private volatile boolean recording;
		private volatile float audioLevel;

		AudioRecognizer(Recognizer.Listener listener, Handler handler) {
			this.listener = listener;
			this.handler = handler;
		}

		@Override
		public void start() {
			final int bufferSize;
			synchronized (lock) {
				if (started) {
					throw new IllegalStateException(released ? "SpeechKit has been released"
							: "Recognizer already started");
				}
				started = true;
				int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
				if (minBufferSize <= 0) {
					postError("No recording buffer size for this audio format (" + minBufferSize + ")");
					return;
				}
				bufferSize = minBufferSize;
				try {
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING,
							bufferSize * 2);
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
						throw new IllegalStateException("AudioRecord not initialized");
					}
					audioRecord.startRecording();
					if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
						throw new IllegalStateException("AudioRecord did not start recording");
					}
				} catch (RuntimeException e) {
					releaseAudioRecord();
					postError("Cannot record from the microphone: " + e.getMessage());
					return;
				}
				recording = true;
			}
			post(handler, new Runnable() {
				@Override
				public void run() {
					listener.onRecordingBegin(AudioRecognizer.this);
				}
			});
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					readAudio(bufferSize / 2);
				}
			}, "SpeechKit-recorder");
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void stopRecording() {
			synchronized (lock) {
				if (!recording) {
					return;
				}
				stopAudioRecord();
			}
			post(handler, new Runnable() {
				@Override
				public void run() {
					listener.onRecordingDone(AudioRecognizer.this);
				}
			});
			post(handler, new Runnable() {
				@Override
				public void run() {
					listener.onResults(AudioRecognizer.this, new Recognition() {
						@Override
						public List<DetailedResult> getDetailedResults() {
							// No speech recognition here, so there is never a result.
							return Collections.<DetailedResult> emptyList();
						}
					});
				}
			});
		}

		@Override
		public float getAudioLevel() {
			return audioLevel;
		}

		// Stops recording without any callback (the SpeechKit is being released).
		void release() {
			synchronized (lock) {
				started = true;
				if (recording) {
					stopAudioRecord();
				}
			}
		}

		private void readAudio(int samplesPerRead) {
			short[] samples = new short[samplesPerRead];
			try {
				while (recording) {
					int count = audioRecord.read(samples, 0, samples.length);
					if (count < 0) {
						failWhileRecording("Reading from the microphone failed (" + count + ")");
						return;
					}
					if (count == 0) {
						audioLevel = 0;
						Thread.sleep(10);
						continue;
					}
					audioLevel = levelOf(samples, count);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (RuntimeException e) {
				failWhileRecording("Reading from the microphone failed: " + e.getMessage());
			} finally {
				synchronized (lock) {
					releaseAudioRecord();
				}
			}
		}

		private void failWhileRecording(String message) {
			synchronized (lock) {
				if (!recording) {
					return; // stopped meanwhile: not an error
				}
				stopAudioRecord();
			}
			postError(message);
		}

		// Called with the lock held.
		private void stopAudioRecord() {
			recording = false;
			audioLevel = 0;
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (IllegalStateException e) {
					// not recording any more: nothing to stop
				}
			}
		}

		// Called with the lock held.
		private void releaseAudioRecord() {
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
		}

		private void postError(String message) {
			final SpeechError error = new SpeechError(SpeechError.RECORDER_ERROR, message);
			post(handler, new Runnable() {
				@Override
				public void run() {
					listener.onError(AudioRecognizer.this, error);
				}
			});
		}
	}

	/**
	 * @return the RMS level of the samples in dB relative to one sample step (full scale is about
	 *         90 dB), or 0 when silent
	 */
	private static float levelOf(short[] samples, int count) {
		double sumOfSquares = 0;
		for (int i = 0; i < count; i++) {
			sumOfSquares += (double) samples[i] * samples[i];
		}
		double rms = Math.sqrt(sumOfSquares / count);
		if (rms <= 1) {
			return 0;
		}
		return (float) (20 * Math.log10(rms));
	}
}
