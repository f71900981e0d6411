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

import com.nuance.nmdp.speechkit.recognitionresult.DetailedResult;
import com.nuance.nmdp.speechkit.util.dataupload.Action;
import com.nuance.nmdp.speechkit.util.dataupload.Data;
import com.nuance.nmdp.speechkit.util.dataupload.DataBlock;
import com.nuance.nmdp.speechkit.util.pdx.PdxValue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SpeechKit {
	public enum CmdSetType {
		NVC
	}

	private final String appId;
	private final String server;
	private final int port;
	private final byte[] appKey;
	private final Set<String> customWords = new LinkedHashSet<String>();
	private final List<AudioRecognizer> recognizers = new ArrayList<AudioRecognizer>();
	private String sessionId;

	private SpeechKit(String appId, String server, int port, byte[] appKey) {
		this.appId = appId;
		this.server = server;
		this.port = port;
		this.appKey = appKey;
	}

	public static SpeechKit initialize(Context context, String appVersion, String appId, String server, int port, boolean ssl, byte[] appKey,
			CmdSetType cmdSetType) {
		// Context, appVersion, ssl and cmdSetType are ignored here, since nothing connects
		// anywhere; the real SDK uses them to reach the speech server, with ssl choosing an
		// encrypted link.
		return new SpeechKit(appId, server, port, appKey);
	}

	/**
	 * Starts a session.
	 */
	public void connect() {
		// Only a random session id is made; the real connect() opens the session with the speech
		// server.
		sessionId = UUID.randomUUID().toString();
	}

	/**
	 * Ends the session and stops its recognizers.
	 */
	public void release() {
		for (AudioRecognizer recognizer : recognizers) {
			recognizer.recording = false;
		}
		recognizers.clear();
		sessionId = null;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Recognizer createRecognizer(String type, int detection, String language, Recognizer.Listener listener, Handler handler) {
		// Type, detection and language are ignored, whereas the real SDK uses them to choose the
		// recognition type, end-of-speech detection and language.
		AudioRecognizer recognizer = new AudioRecognizer(listener, handler);
		recognizers.add(recognizer);
		return recognizer;
	}

	public Vocalizer createVocalizerWithLanguage(String language, final Vocalizer.Listener listener, final Handler handler) {
		return new Vocalizer() {
			public void speakString(final String text, final Object context) {
				final Vocalizer vocalizer = this;
				handler.post(new Runnable() {
					public void run() {
						listener.onSpeakingBegin(vocalizer, text, context);
						listener.onSpeakingDone(vocalizer, text, null, context);
					}
				});
			}
		};
	}

	public DataUploadCommand createDataUploadCmd(final DataBlock dataBlock, int checksum, int previousChecksum, final DataUploadCommand.Listener listener,
			final Handler handler) {
		return new DataUploadCommand() {
			public void start() {
				// Both checksums are ignored, and the changes are applied at once on the caller's
				// thread; the real SDK sends the block and checksums to the server.
				for (Data data : dataBlock.getData()) {
					for (Action action : data.getActions()) {
						if (action.getType() == Action.ActionType.ADD) {
							customWords.addAll(action.getWords());
						} else {
							customWords.removeAll(action.getWords());
						}
					}
				}
				final DataUploadCommand command = this;
				handler.post(new Runnable() {
					public void run() {
						listener.onResults(command, new DataUploadResult());
					}
				});
			}
		};
	}

	/**
	 * There is no service to log to, so the command completes at once.
	 */
	public GenericCommand createLogRevisionCmd(String name, PdxValue.Dictionary dictionary, String sessionId, final GenericCommand.Listener listener,
			final Handler handler) {
		return new GenericCommand() {
			public void start() {
				final GenericCommand command = this;
				handler.post(new Runnable() {
					public void run() {
						listener.onComplete(command, new GenericResult(), null);
					}
				});
			}
		};
	}

	/**
	 * Records 16 kHz mono audio on a background thread and keeps its level. It recognizes no
	 * speech, so its recognition has no results.
	 */
	private static final class AudioRecognizer implements Recognizer {
		private static final int SAMPLE_RATE = 16000;

		private final Recognizer.Listener listener;
		private final Handler handler;
		private volatile boolean recording;
		private volatile float audioLevel;

		AudioRecognizer(Recognizer.Listener listener, Handler handler) {
			this.listener = listener;
			this.handler = handler;
		}

		public void start() {
			final AudioRecord audioRecord;
			final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			try {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				audioRecord.startRecording();
			} catch (RuntimeException e) {
				final SpeechError error = new SpeechError(e.getMessage());
				handler.post(new Runnable() {
					public void run() {
						listener.onError(AudioRecognizer.this, error);
					}
				});
				return;
			}
			recording = true;
			handler.post(new Runnable() {
				public void run() {
					listener.onRecordingBegin(AudioRecognizer.this);
				}
			});
			new Thread(new Runnable() {
				public void run() {
					short[] samples = new short[bufferSize / 2];
					while (recording) {
						int count = audioRecord.read(samples, 0, samples.length);
						double sumOfSquares = 0;
						for (int i = 0; i < count; i++) {
							sumOfSquares += (double) samples[i] * samples[i];
						}
						// RMS in dB, 0 when silent.
						double rms = count > 0 ? Math.sqrt(sumOfSquares / count) : 0;
						audioLevel = rms > 1 ? (float) (20 * Math.log10(rms)) : 0;
					}
					audioRecord.stop();
					audioRecord.release();
				}
			}).start();
		}

		public void stopRecording() {
			if (!recording) {
				return;
			}
			recording = false;
			audioLevel = 0;
			handler.post(new Runnable() {
				public void run() {
					listener.onRecordingDone(AudioRecognizer.this);
					listener.onResults(AudioRecognizer.this, new Recognition() {
						public List<DetailedResult> getDetailedResults() {
							return new ArrayList<DetailedResult>();
						}
					});
				}
			});
		}

		public float getAudioLevel() {
			return audioLevel;
		}
	}
}
