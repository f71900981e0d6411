/*
 * Connects a web page's script calls to the SpeechKit speech library for dictation, text-to-speech
 * and custom-vocabulary uploads, and reports each outcome to one registered listener.
 * initializeSpeechKit must run first: it opens the SpeechKit session from decrypted credentials
 * and builds the recognizer and vocalizer listeners that later script calls hand to each new
 * recognizer or vocalizer. The voiceState field lets recording or speech start only from READY.
 * The SpeechKit callbacks move it through RECORDING, PROCESSING, VOCALIZING or ERROR and back to
 * READY, publishing each change. All SpeechKit callbacks and the audio-level polling run on one
 * main-looper Handler.
 */
package com.bellemex.internal.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.nuance.nmdp.speechkit.DataUploadCommand;
import com.nuance.nmdp.speechkit.DataUploadResult;
import com.nuance.nmdp.speechkit.GenericCommand;
import com.nuance.nmdp.speechkit.GenericResult;
import com.nuance.nmdp.speechkit.Recognition;
import com.nuance.nmdp.speechkit.Recognizer;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.SpeechKit;
import com.nuance.nmdp.speechkit.Vocalizer;
import com.nuance.nmdp.speechkit.recognitionresult.DetailedResult;
import com.nuance.nmdp.speechkit.recognitionresult.Token;
import com.nuance.nmdp.speechkit.util.dataupload.Action;
import com.nuance.nmdp.speechkit.util.dataupload.Data;
import com.nuance.nmdp.speechkit.util.dataupload.DataBlock;
import com.nuance.nmdp.speechkit.util.pdx.PdxValue;
import com.bellemex.internal.encryption.DesEncryption;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.interfaces.NuanceVoiceScriptHandler;
import com.bellemex.internal.interfaces.WSNuanceVoiceListener;
import com.bellemex.internal.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods marked JavascriptInterface can be called from page script once this object is registered
 * with a WebView; such calls arrive on a thread other than the main one.
 */
public class NuanceVoiceAdController implements NuanceVoiceScriptHandler {

    private static final String TAG = NuanceVoiceAdController.class.getSimpleName();
    /**
     * Delay in milliseconds between audio-level samples while recording.
     */
    private static final int AUDIO_LEVEL_UPDATE_FREQUENCY = 50;
    /**
     * Keys of the dictionary sent by logEvent; NUANCE_CUSTOM_WORD_UPLOADS is instead the name of
     * the uploaded custom-word data set.
     */
    private static final String NUANCE_NETWORK_ID = "nva_ad_network_id";
    private static final String NUANCE_PUBLISHER_ID = "nva_ad_publisher_id";
    private static final String NUANCE_AD_ID = "nva_ad_id";
    private static final String NUANCE_SESSION_ID = "nva_nvc_session_id";
    private static final String NUANCE_DEVICE_ID = "nva_device_id";
    private static final String NUANCE_CUSTOM_WORD_UPLOADS = "nva_custom_word_uploads";

    private SpeechKit speechKit;
    private DesEncryption desEncryption;
    private WSNuanceVoiceListener nuanceVoiceListener;
    private Recognizer recognizer;
    private Recognizer.Listener recognizerListener;
    private Vocalizer.Listener vocalizerListener;
    private Handler voiceHandler;
    /**
     * Tokens of the latest recognition, reset to null each time recording is asked to start; when
     * null, publishResults sends an empty array.
     */
    private List<Token> results = null;
    /**
     * Last published audio level, already clamped to 0..10, shared by checkVoiceLevelChanged and
     * audioLevelDetector.
     */
    private float oldVoiceLevel = 0;
    private String currentAdId;
    /**
     * Set by each addOrRemoveCustomWords call and read when an upload finishes, to choose between
     * the added and removed events.
     */
    private boolean isCustomWordAdded = false;

    private DataUploadCommand.Listener dataUploadListener = new DataUploadCommand.Listener() {
        @Override
        public void onResults(DataUploadCommand dataUploadCommand, DataUploadResult dataUploadResult) {
            if(isCustomWordAdded) {
                publishCustomWordsAdded();
            }else {
                publishCustomWordsRemoved();
            }
        }

        @Override
        public void onError(DataUploadCommand dataUploadCommand, SpeechError speechError) {
            handleNuanceError(speechError);
        }
    };

    private Vocalizer vocalizer;

    /**
     * Completion of the log command is ignored, so logging results and errors never reach the
     * listener.
     */
    private GenericCommand.Listener commandListener = new GenericCommand.Listener() {

        @Override
        public void onComplete(GenericCommand genericCommand, GenericResult genericResult, SpeechError speechError) {

        }
    };

    private Runnable audioLevelDetector = new Runnable() {
        @Override
        public void run() {
            // Copied into a local because mraid_endRecording can set the field to null from the
            // script thread between the check and the call.
            Recognizer currentRecognizer = recognizer;
            if (currentRecognizer != null) {
                if(checkVoiceLevelChanged(currentRecognizer.getAudioLevel())) {
                    publishAudioLevelChange(oldVoiceLevel);
                }
                // Reposts itself only while RECORDING, so polling stops once the state moves on,
                // even if the callback was not removed.
                if (voiceState == VoiceState.RECORDING) {
                    voiceHandler.postDelayed(audioLevelDetector, AUDIO_LEVEL_UPDATE_FREQUENCY);
                }
            }
        }
    };

    private Context voiceContext;
    private VoiceState voiceState;

    /**
     * toString yields the display name that getVoiceStatus returns and state-change events carry.
     */
    public enum VoiceState {
        ERROR("Error"),  VOCALIZING("Vocalizing"), RECORDING("Recording"), READY("Ready"), PROCESSING("Processing");

        private String name;

        private VoiceState(String name){
            this.name = name;
        }

        public String toString(){
            return this.name;
        }
    }

    public NuanceVoiceAdController(){
        voiceState = VoiceState.READY;
        voiceHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The app id and app key are DES-decrypted with cryptoKey; the key is then turned from a hex
     * string into bytes. If any step throws, the exception is dropped and speechKit may stay null,
     * which makes the recording and speech methods do nothing.
     */
    public void initializeSpeechKit(Context context, SpeechKitInfo speechKitInfo, String currentAdId, String cryptoKey){
        voiceContext = context;
        desEncryption = new DesEncryption(cryptoKey);
        try{
            this.currentAdId = currentAdId;
            speechKit = SpeechKit.initialize(voiceContext, "1.6.0.0B07", desEncryption.decrypt(speechKitInfo.getAppId()), speechKitInfo.getServer(), speechKitInfo.getPort(), speechKitInfo.isSSL(), IOUtils.getBytesFromHexString(desEncryption.decrypt(speechKitInfo.getAppKey())), SpeechKit.CmdSetType.NVC);
            speechKit.connect();
            // Listeners are built only after connect succeeds; they are passed to every recognizer
            // and vocalizer created later.
            recognizerListener = initializeRecognizerListener();
            vocalizerListener = initializeVocalizerListener();
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void mraid_log(String mraidLog) {
    }

    @Override
    @JavascriptInterface
    public void mraid_startRecording(String locale){
        results = null;
        try {
            // Starting needs a READY state; the state becomes RECORDING only when onRecordingBegin
            // fires, not here.
            if ((speechKit != null) && (voiceState == VoiceState.READY)) {
                // Callbacks of the new recognizer are delivered on voiceHandler.
                recognizer = speechKit.createRecognizer("dictation", 1, locale, recognizerListener, voiceHandler);
                recognizer.start();
            }
        } catch (Exception e){
        }
    }

    @Override
    @JavascriptInterface
    public void mraid_endRecording(){
        try{
            if (recognizer != null) {
                // Sets READY at once instead of waiting for the recognizer's own done or results
                // callbacks.
                recognizer.stopRecording();
                recognizer = null;
                changeVoiceState(VoiceState.READY);
            }
        } catch (Exception e){
        }
    }

    @Override
    @JavascriptInterface
    public void mraid_releaseVoice(){
        try {
            if(speechKit != null) {
                // After release, recording and speech calls are skipped until initializeSpeechKit
                // runs again.
                speechKit.release();
                speechKit = null;
            }
            changeVoiceState(VoiceState.READY);
        } catch (Exception e){
        }
    }

    @Override
    @JavascriptInterface
    public void mraid_sampleBackgroundAudioLevel() {
    }

    @Override
    @JavascriptInterface
    public String getAudioLevel(){
        // Returns the raw, unclamped level as text, or null when no recognizer exists or the read
        // throws.
        String result = null;
        try{
            if (recognizer != null)
                result = Float.toString(recognizer.getAudioLevel());
        } catch (Exception e){
        }
        return result;
    }

    @Override
    @JavascriptInterface
    public JSONArray getRecognitionResults() {
        // Always null; recognition results reach the page only through the listener's onResults.
        return null;
    }

    @Override
    @JavascriptInterface
    public String getVoiceStatus(){
        return voiceState.toString();
    }

    @Override
    @JavascriptInterface
    public void mraid_addCustomWords(String words){
        try{
            addOrRemoveCustomWords(true, words);
        } catch (Exception e){
        }
    }

    @Override
    @JavascriptInterface
    public void mraid_deleteCustomWords(String words){
        try{
            addOrRemoveCustomWords(false, words);
        } catch (Exception e){
        }
    }

    @Override
    @JavascriptInterface
    public void mraid_textToSpeech(String text, String locale) {
        // Gated like recording; VOCALIZING is set by onSpeakingBegin, and this controller is
        // passed as the context object the vocalizer returns in its callbacks.
        if ((speechKit != null) && (voiceState == VoiceState.READY)) {
            vocalizer = speechKit.createVocalizerWithLanguage(locale, vocalizerListener, voiceHandler);
            vocalizer.speakString(text, this);
        }
    }


    /**
     * Drives the recording cycle: begin sets RECORDING and starts polling, done sets PROCESSING
     * and stops it, results or error end in READY.
     */
    private Recognizer.Listener initializeRecognizerListener(){
        return new Recognizer.Listener()
        {

            @Override
            public void onError(Recognizer recognizer, SpeechError speechError) {
                // ERROR is set before READY, so from RECORDING the listener sees two state events,
                // "Error" then "Ready".
                changeVoiceState(VoiceState.ERROR);
                handleNuanceError(speechError);
                cancelAudioLlevelTracking();
                changeVoiceState(VoiceState.READY);
            }

            @Override
            public void onRecordingBegin(Recognizer recognizer) {
                changeVoiceState(VoiceState.RECORDING);
                publishRecordingBegin();
                startAudioLevelTracking();
            }

            @Override
            public void onRecordingDone(Recognizer recognizer) {
                changeVoiceState(VoiceState.PROCESSING);
                publishRecordingDone();
                cancelAudioLlevelTracking();
            }

            @Override
            public void onResults(Recognizer recognizer,
                                  Recognition recognition) {
                // The log command is sent before the results are processed and published.
                logEvent();
                processNuanceResults(recognition.getDetailedResults());
                publishResults();
                changeVoiceState(VoiceState.READY);
            }
        };
    }

    private Vocalizer.Listener initializeVocalizerListener(){
        return new Vocalizer.Listener() {
            @Override
            public void onSpeakingDone(Vocalizer vocalizer, String s, SpeechError speechError, Object o) {
                if (speechError != null) {
                    handleNuanceError(speechError);
                }
                // READY is restored whether or not speaking failed.
                changeVoiceState(VoiceState.READY);
            }

            @Override
            public void onSpeakingBegin(Vocalizer vocalizer, String s, Object o) {
                changeVoiceState(VoiceState.VOCALIZING);
            }
        };
    }


    private void handleNuanceError(SpeechError speechError){
        publishError(speechError);
    }

    /**
     * Flattens the tokens of every detailed result in order, so results of 2 and 3 tokens give 5
     * entries; a null list leaves the results as they were.
     */
    private void processNuanceResults(List<DetailedResult> res){
        if (res != null) {
            results = new ArrayList<Token>();
            for (DetailedResult dtr : res) {
                results.addAll(dtr.getTokens());
            }
        }
    }

    public void setNuanceVoiceListener(WSNuanceVoiceListener nuanceVoiceListener){
        this.nuanceVoiceListener = nuanceVoiceListener;
    }

    /**
     * Publishes only a real change but always stores the new state, so repeated READY calls send
     * nothing.
     */
    private void changeVoiceState(VoiceState state){
        if (!this.voiceState.equals(state)) {
            publishVoiceStateChange(state.toString());
        }
        this.voiceState = state;
    }

    public void setWSMraid(WSMraid wsMraid) {
    }

    /**
     * Splits on commas and trims each word, so "a, b ,c" uploads a, b and c; an empty string
     * uploads one empty word. The block's checksum is passed as both checksum arguments, and the
     * outcome arrives on dataUploadListener via voiceHandler.
     */
    public void addOrRemoveCustomWords(boolean isAdd, String customWords){
        isCustomWordAdded = isAdd;
        DataBlock dataBlock = new DataBlock();
        Data customWordData = new Data(NUANCE_CUSTOM_WORD_UPLOADS, Data.DataType.CUSTOMWORDS);
        Action action = new Action(isAdd ?  Action.ActionType.ADD : Action.ActionType.REMOVE);
        String[] words = customWords.split(",");
        for(String word : words){
            action.addWord(word.trim());
        }
        customWordData.addAction(action);
        dataBlock.addData(customWordData);
        int checksum = dataBlock.getChecksum();
        DataUploadCommand uploadDataCmd = speechKit.createDataUploadCmd(dataBlock, checksum, checksum, dataUploadListener, voiceHandler);
        uploadDataCmd.start();
    }

    private void logEvent(){
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(voiceContext);
        PdxValue.Dictionary dict = new PdxValue.Dictionary();
        dict.put(NUANCE_NETWORK_ID, "bellemex");
        // The device id is sent with an "openUdid.sha1:" prefix; the session id fills both the
        // dictionary and the command.
        dict.put(NUANCE_DEVICE_ID, "openUdid.sha1:" + deviceInfo.getDeviceOpenUDIDEncryptedByShaOne());
        dict.put(NUANCE_PUBLISHER_ID, deviceInfo.getDeviceAppId());
        dict.put(NUANCE_AD_ID, currentAdId);
        dict.put(NUANCE_SESSION_ID, speechKit.getSessionId());
        GenericCommand command = speechKit.createLogRevisionCmd("NVA_LOG_EVENT", dict, speechKit.getSessionId(), commandListener, voiceHandler);
        command.start();
    }

    private void startAudioLevelTracking(){
        // Removing before posting keeps at most one polling chain alive if recording begins twice.
        voiceHandler.removeCallbacks(audioLevelDetector);
        voiceHandler.postDelayed(audioLevelDetector, AUDIO_LEVEL_UPDATE_FREQUENCY);
    }

    private void cancelAudioLlevelTracking(){
        voiceHandler.removeCallbacks(audioLevelDetector);
    }

    /**
     * Check the voice level swithces if the level is not the same as the last it's published
     * @param voiceLevel
     */
    private boolean checkVoiceLevelChanged(float voiceLevel){
        // Maps the raw level to 0..10: 60 gives floor(20)/4 = 5, 42 gives 0.5, 30 gives a negative
        // value clamped to 0, and 100 gives 15 clamped to 10. The floor comes before the division,
        // so quarter steps are possible.
        voiceLevel = (float) Math.min(10, Math.max(Math.floor(voiceLevel - 40)/4, 0)) ;
        // The first sample at level 0 matches the initial 0 and publishes nothing.
        boolean changed = voiceLevel != oldVoiceLevel;
        oldVoiceLevel = voiceLevel;
        return changed;
    }

    private void publishRecordingBegin() {
        if (nuanceVoiceListener != null) {
            nuanceVoiceListener.onRecordingBegin();
        }
    }

    private void publishVoiceStateChange(String state) {
        if (nuanceVoiceListener != null) {
            nuanceVoiceListener.onVoiceStateChanged(state);
        }
    }

    private void publishRecordingDone() {
        if (nuanceVoiceListener != null) {
            nuanceVoiceListener.onRecordingDone();
        }
    }

    private void publishAudioLevelChange(float level){
        if(nuanceVoiceListener != null){
            nuanceVoiceListener.onAudioLevelChange(level);
        }
    }

    private void publishCustomWordsAdded(){
        if(nuanceVoiceListener != null){
            nuanceVoiceListener.onCustomWordsAdded();
        }
    }

    private void publishCustomWordsRemoved(){
        if(nuanceVoiceListener != null){
            nuanceVoiceListener.onCustomWordsRemoved();
        }
    }

    /**
     * Each token becomes an object with "result" holding its text and "score" its confidence; with
     * no results the listener gets "[]", and without a listener nothing is built.
     */
    private void publishResults(){
        if(nuanceVoiceListener != null){
            if (results != null) {
                JSONArray jResults = new JSONArray();
                for (Token tk : results) {
                    JSONObject result = new JSONObject();
                    try {
                        // A JSONException skips the remaining keys, yet the partly filled object
                        // is still added.
                        result.accumulate("result", tk.toString());
                        result.accumulate("score", tk.getConfidenceScore());
                    } catch (JSONException e) {
                    }
                    jResults.put(result);
                }
                nuanceVoiceListener.onResults(jResults.toString());
            } else {
                JSONArray jResults = new JSONArray();
                nuanceVoiceListener.onResults(jResults.toString());
            }
        }
    }

    /**
     * The SpeechError is forwarded unchanged; no state change happens here.
     */
    private void publishError(SpeechError speechError){
        if(nuanceVoiceListener != null){
            nuanceVoiceListener.onError(speechError);
        }
    }
}
