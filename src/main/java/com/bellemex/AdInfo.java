/*
 * Turns a JSON ad response string into an AdRootObject held in jsonAdObject, then exposes its
 * fields through getters. The constructor runs createAdInfoFromJSON, which reads status and
 * errorText first and stops there when errorText is non-blank. Otherwise it copies the scalar
 * fields and then fills animations, layout, speech credentials and media content through the parse
 * helpers; each helper does nothing when its key is missing. The three nested enums map response
 * strings to constants case-insensitively and fall back to a default on unknown input. Getters
 * return SIZE_AUTO, zero, false, null or the DEFAULT_ constants when nothing was parsed, while the
 * cached flag is kept apart from the parsed data.
 */
package com.bellemex;

import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AdLayoutObject;
import com.bellemex.internal.entity.AdRootObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo  
{
	/**
	 * Returned by getAdLayoutWidth and getAdLayoutHeight when there is no layout or its value is
	 * null.
	 */
	public  static final String SIZE_AUTO = "auto";
	public  static final String CONTENT_TYPE_VIDEO = "html+video";
	public  static final String CONTENT_TYPE_AUDIO = "html+audio";
	/**
	 * The leading space matters: "zoomIn fade" is read as ZOOM_IN with fade on, but a bare "fade"
	 * has no space before it, so it is neither counted nor stripped and maps to NONE.
	 */
	public  static final String FADE_STRING_IN_RESPONSE = " fade";
		
	/**
	 * Used when the response has no showTime, and by getShowTime when nothing was parsed.
	 */
	public static final int DEFAULT_SHOW_TIME = 30;
	/**
	 * Used when the response has no updateFrequency, and by getUpdateFrequency when nothing was
	 * parsed.
	 */
	public static final int DEFAULT_UPDATE_FREQUENCY = 0;
	
	/**
	 * Changed only through setCached; parsing never touches it.
	 */
	private boolean cached = false;
	/**
	 * Holds every parsed value; created in createAdInfoFromJSON and read by all the getters.
	 */
	private AdRootObject jsonAdObject;
	

	/**
	 * Throws JSONException when the string is not a JSON object or an audio or video entry is not
	 * an object, so the caller gets no partly built AdInfo.
	 */
	public AdInfo(String jsonAdInfoResponse) throws JSONException
	{
		createAdInfoFromJSON(jsonAdInfoResponse);
	}
	
	private void createAdInfoFromJSON(String jsonAdInfoResponse) throws JSONException {
		
		// The org.json opt methods below return an empty string, 0 or false for missing keys
		// unless a default is given, so absent fields do not throw.
		JSONObject rawJsonObject = new JSONObject(jsonAdInfoResponse);	
		jsonAdObject = new AdRootObject();

		// Kolla status
		jsonAdObject.setStatus(AdStatus.getEnumFromString(rawJsonObject.optString("status", "error")));
		// Skaffa feltext
		jsonAdObject.setErrorText(rawJsonObject.optString("errorText"));
		
		// An error response stops here with only status and errorText set; every other field stays
		// as the new AdRootObject left it, so getters return those values rather than the DEFAULT_
		// constants.
		if(!StringUtils.isBlank(jsonAdObject.getErrorText())){
			return;
		}
		
		// Hämta rest av data
		jsonAdObject.setRequestId(rawJsonObject.optString("reqId"));
		// Missing reqId and adId become empty strings, not null.
		jsonAdObject.setAdId(rawJsonObject.optString("adId"));
		// A missing type becomes "normal", and an unrecognised one also ends as NORMAL through the
		// enum's fallback.
		jsonAdObject.setType(AdType.getEnumFromString(rawJsonObject.optString("type", "normal")));
		// Stored as the raw string; no number is parsed from it here.
		jsonAdObject.setLocationCacheUpdateFrequency(rawJsonObject.optString("locationCacheUpdateFrequency"));
		jsonAdObject.setCode(rawJsonObject.optString("code"));
		jsonAdObject.setMraidAd(rawJsonObject.optBoolean("mraid"));
		jsonAdObject.setShowTime(rawJsonObject.optInt("showTime", DEFAULT_SHOW_TIME));
		jsonAdObject.setContentType(rawJsonObject.optString("contentType"));
		jsonAdObject.setUpdateFrequency(rawJsonObject.optInt("updateFrequency", DEFAULT_UPDATE_FREQUENCY));

		// The helpers below each read their own key and leave jsonAdObject unchanged when that key
		// is absent.
		parseAnimations(rawJsonObject);

		// Parsa ad layout
		parseAdLayout(rawJsonObject);
		
		// Ställ in nuance credentials
		parseNuanceCredentials(rawJsonObject);
		
		//Parsa content object
		parseContentObjects(rawJsonObject);
		
	}
	
	/**
	 * Splits each animation string into a fade flag and an animation type: "left fade" gives fade
	 * true and LEFT, "left" gives fade false and LEFT. A blank or missing string leaves both
	 * fields unset.
	 */
	private void parseAnimations(JSONObject rawJsonObject){
		String rawInAnimation = rawJsonObject.optString("inAnimation");
		if(!StringUtils.isBlank(rawInAnimation)){	
			jsonAdObject.setShouldFadeInAnimation( rawInAnimation.contains(FADE_STRING_IN_RESPONSE));
			jsonAdObject.setInAnimation(AdAnimationType.getEnumFromString(rawInAnimation.replace(FADE_STRING_IN_RESPONSE, "").trim()));
		}

		// Same treatment as the in-animation, for the out-animation fields.
		String rawOutAnimation = rawJsonObject.optString("outAnimation");
		if(!StringUtils.isBlank(rawOutAnimation)){
			jsonAdObject.setShouldFadeOutAnimation( rawOutAnimation.contains(FADE_STRING_IN_RESPONSE));
			jsonAdObject.setOutAnimation(AdAnimationType.getEnumFromString(rawOutAnimation.replace(FADE_STRING_IN_RESPONSE, "").trim()));
		}	
	}
	
	/**
	 * Builds one AdContentObject whenever contentObject is a JSON object, even one with no audio
	 * or video key, so hasMediaContent can be true with nothing inside. Audio clips are added
	 * before video clips.
	 */
	private void parseContentObjects(JSONObject rawJsonObject) throws JSONException{	
		JSONObject rawJSONContentObject = rawJsonObject.optJSONObject("contentObject"); 	
		if(rawJSONContentObject != null){
			AdContentObject adContentObject = new AdContentObject(null,null);
			
			parseAudioContentObjects(rawJSONContentObject,adContentObject);
			parseVideoContentObjects(rawJSONContentObject,adContentObject);
			jsonAdObject.setContentObject(adContentObject);
		}
	}
	
	/**
	 * Each key under video names one clip. The name is kept on the VideoObject, and a name equal
	 * to "autoPlay" in any case marks that clip as autoplay. Width and height default to "auto",
	 * fullscreen to false and closable to true. Key order follows JSONObject.keys(), which
	 * org.json does not tie to the order in the response.
	 */
	private void parseVideoContentObjects(JSONObject rawJSONContentObject,AdContentObject adContentObject) throws JSONException{
		JSONObject rawJSONContentObjectVideos = rawJSONContentObject.optJSONObject("video"); 	
		if(rawJSONContentObjectVideos != null){
			Iterator<?> videoKeys = rawJSONContentObjectVideos.keys();
			while(videoKeys.hasNext()){
				String videoName = (String)videoKeys.next();			
				// getJSONObject throws JSONException when the value is not an object, which aborts
				// the whole constructor.
				JSONObject rawJSONVideoObject = rawJSONContentObjectVideos.getJSONObject(videoName);
				if(rawJSONVideoObject != null){
					String videoSource = rawJSONVideoObject.optString("src");
					String videoWidth = rawJSONVideoObject.optString("width","auto");
					String videoHeight = rawJSONVideoObject.optString("height","auto");
					boolean isFullScreen = rawJSONVideoObject.optBoolean("fullscreen",false);
					boolean isClosable = rawJSONVideoObject.optBoolean("closable",true);
					VideoObject videoObject = new VideoObject(videoSource, isFullScreen, videoWidth, videoHeight,
							isClosable, videoName.equalsIgnoreCase("autoPlay"), videoName);
				
					adContentObject.addVideo(videoObject);
				}
				
			}
		}
	}
	
	/**
	 * Same scheme as the video parser: the key is the clip name, "autoPlay" in any case marks
	 * autoplay, src is the only field read, and a non-object entry throws out of the constructor.
	 */
	private void parseAudioContentObjects(JSONObject rawJSONContentObject,AdContentObject adContentObject) throws JSONException{
		JSONObject rawJSONCotentObjectAudios = rawJSONContentObject.optJSONObject("audio");
		if(rawJSONCotentObjectAudios != null){
			Iterator<?> audioKeys = rawJSONCotentObjectAudios.keys();
			while(audioKeys.hasNext()){
				String audioName = (String)audioKeys.next();			
				JSONObject rawJSONAudio = rawJSONCotentObjectAudios.getJSONObject(audioName);
				if(rawJSONAudio != null){
					String audioSource = rawJSONAudio.optString("src");
					AudioObject adAudioObjet = new AudioObject(audioSource,
																audioName,
																audioName.equalsIgnoreCase("autoPlay"));
					adContentObject.addAudio(adAudioObjet);
				}
			}
		}
	}
	
	/**
	 * Copies the speech credential block into a SpeechKitInfo; missing text fields become empty
	 * strings and a missing port becomes 0.
	 */
	private void parseNuanceCredentials(JSONObject rawJsonObject){
		JSONObject rawNuanceCredential = rawJsonObject.optJSONObject("nuance_credential");
		if(rawNuanceCredential != null){
			// Sparar dessa parametrar till senere bruk
			SpeechKitInfo speechKitInfo = new SpeechKitInfo();
			speechKitInfo.setAppId(rawNuanceCredential.optString("ndevAppId"));
			speechKitInfo.setAppKey(rawNuanceCredential.optString("ndevAppKey"));
			speechKitInfo.setDescription(rawNuanceCredential.optString("description"));
			speechKitInfo.setLang(rawNuanceCredential.optString("defaultLanguage"));
			speechKitInfo.setLogicalName(rawNuanceCredential.optString("logicalName"));
			speechKitInfo.setPort(rawNuanceCredential.optInt("defaultPort"));
			speechKitInfo.setServer(rawNuanceCredential.optString("defaultServer"));
			
			// SSL is always off here; no response field controls it.
			speechKitInfo.setSSL(false);
			jsonAdObject.setSpeechKitInfo(speechKitInfo);
		}
	}
	
	/**
	 * Builds a layout only when adLayout is an object; fields missing inside it are passed on as
	 * empty strings, not null.
	 */
	private void parseAdLayout(JSONObject rawJsonObject){
		JSONObject rawJSONAdLayout = rawJsonObject.optJSONObject("adLayout");
		if(rawJSONAdLayout != null){
			
			String rawJsonAdLayoutWidth = rawJSONAdLayout.optString("width");
			String rawJsonAdLayoutHeight = rawJSONAdLayout.optString("height");
			String rawJsonAdLayoutShadowColor = rawJSONAdLayout.optString("shadowColor");
			String rawJsonAdLayoutShadowSize = rawJSONAdLayout.optString("shadowSize");
			AdLayoutObject adLayout = new AdLayoutObject(rawJsonAdLayoutWidth,rawJsonAdLayoutHeight,
														 rawJsonAdLayoutShadowColor,rawJsonAdLayoutShadowSize);
			jsonAdObject.setAdLayoutObject(adLayout);
		}
	}
	
	
	/**
	 * Status of the response. The lookup maps "ok", "error" and "noAd" in any case and turns
	 * anything else into ERROR, the same value a missing status gets.
	 */
	public enum AdStatus {
		OK ("ok"),
		ERROR ("error"),
		NO_AD ("noAd");

		private String status; 

		private AdStatus(String status) {
			this.status = status;
		}
		@Override
		public String toString() {
			return status;
		}
	    /**
	     * value must not be null. It is compared with each constant's toString using
	     * equalsIgnoreCase, so "NOAD" gives NO_AD.
	     */
	    public static AdStatus getEnumFromString(String value) {
	    	AdStatus statusToReturn = ERROR;
	    	for (AdStatus status : AdStatus.values()) {
	    		if(value.equalsIgnoreCase(status.toString())){
	    			statusToReturn = status;
	    			break;
	    		}
	    	}
	    	return statusToReturn;
	    }
	};
	
	/**
	 * Ad kinds as named in the response; unknown or missing strings map to NORMAL.
	 */
	public enum AdType{
		NORMAL ("normal"),
		EXPANDABLE ("expandable"),
		RAW ("raw"),
		SPLASH ("splash");
		
		private String type; 

		private AdType(String type) {
			this.type = type;
		}
		@Override
		public String toString() {
			return type;
		}
		
	    /**
	     * Same lookup as AdStatus with NORMAL as fallback, so "Splash" gives SPLASH and "banner"
	     * gives NORMAL.
	     */
	    public static AdType getEnumFromString(String value) {
	    	AdType typeToReturn = NORMAL;
	    	for (AdType type : AdType.values()) {
	    		if(value.equalsIgnoreCase(type.toString())){
	    			typeToReturn = type;
	    			break;
	    		}
	    	}
	    	return typeToReturn;
	    }
		
	};
	
	/**
	 * Animation names as they appear after the fade suffix is stripped; matching ignores case, so
	 * "zoomin" gives ZOOM_IN.
	 */
	public enum AdAnimationType{
		NONE ("none"),
		LEFT ("left"),
		RIGHT ("right"),
		UP ("up"),
		DOWN("down"),
		ZOOM_IN("zoomIn"),
		ZOOM_OUT("zoomOut"),
		ROTATE_X("rotateX"),
		ROTATE_Y("rotateY");
		
		private String animationType; 
		
		private AdAnimationType(String animationType) {
			this.animationType = animationType;
		}
		@Override
		public String toString() {
			return animationType;
		}
		
	    /**
	     * Falls back to NONE for any name that matches no constant.
	     */
	    public static AdAnimationType getEnumFromString(String value) {
	    	AdAnimationType typeToReturn = NONE;
	    	for (AdAnimationType type : AdAnimationType.values()) {
	    		if(value.equalsIgnoreCase(type.toString())){
	    			typeToReturn = type;
	    			break;
	    		}
	    	}
	    	return typeToReturn;
	    }
	}
	
	
	public void setCached(boolean cached) {
		this.cached = cached;
	}


	public boolean isCached() {
		return cached;
	}
	
	public AdStatus getStatus() {
		return jsonAdObject != null?jsonAdObject.getStatus():null;
	}
	
	public AdType getType() {
		return jsonAdObject != null?jsonAdObject.getType():null;
	}

	public String getRequestId() {
		return jsonAdObject != null?jsonAdObject.getRequestId():null;
	}

	public String getAdId() {
		return jsonAdObject != null?jsonAdObject.getAdId():null;
	}
	
	public String getCode() {
		return jsonAdObject != null?jsonAdObject.getCode():null;
	}
	
	public String getErrorText() {
		return jsonAdObject != null?jsonAdObject.getErrorText():null;
	}

	/**
	 * A parsed response without the key already carries DEFAULT_UPDATE_FREQUENCY, so the two paths
	 * agree.
	 */
	public int getUpdateFrequency() {
		return jsonAdObject != null?jsonAdObject.getUpdateFrequency():DEFAULT_UPDATE_FREQUENCY;
	}

	public String getLocationCacheUpdateFrequency() {
		return jsonAdObject != null?jsonAdObject.getLocationCacheUpdateFrequency():null;
	}
	
	public int getShowTime() {
		return jsonAdObject != null?jsonAdObject.getShowTime():DEFAULT_SHOW_TIME;
	}
	
	public boolean isVibrationEnabled() {
		return jsonAdObject != null?jsonAdObject.getVibration():false;
	}
	
	public boolean isMRAID() {
		return jsonAdObject != null?jsonAdObject.isMraidAd():false;
	}
		
	public AdAnimationType getInAnimation() {
		return jsonAdObject != null?jsonAdObject.getInAnimation():null;
	}

	public AdAnimationType getOutAnimation() {
		return jsonAdObject != null?jsonAdObject.getOutAnimation():null;
	}

	/**
	 * Returns a boxed Boolean; the false fallback is autoboxed.
	 */
	public Boolean shouldFadeIn() {
		return jsonAdObject != null?jsonAdObject.shouldFadeIn():false;
	}

	public Boolean shouldFadeOut() {
		return jsonAdObject != null?jsonAdObject.shouldFadeOut():false;
	}
	
	public String getAdLayoutWidth() {
		String result = SIZE_AUTO;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() !=null && jsonAdObject.getAdLayoutObject().getWidth() != null){
			result = jsonAdObject.getAdLayoutObject().getWidth();
		}
		return result;
	}
	
	/**
	 * Converts the width through IOUtils.parsePixelString, and returns 0 when there is no layout
	 * or no width.
	 */
	public int getAdLayoutWidthInPixels() {
		int result = 0;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() !=null && jsonAdObject.getAdLayoutObject().getWidth() != null){
			result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getWidth());
		}
		return result;
	}
	
	public String getAdLayoutHeight() {
		String result = SIZE_AUTO;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getHeight() != null){
			result = jsonAdObject.getAdLayoutObject().getHeight();
		}
		return result;
	}

	public int getAdLayoutHeightInPixels() {
		int result = 0;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getHeight() != null){
			result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getHeight());
		}
		return result;
	}
	
	/**
	 * Unlike width and height, a missing shadow value gives null rather than a default string.
	 */
	public String getAdLayoutShadowColor() {
		String result = null;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowColor() != null){
			result = jsonAdObject.getAdLayoutObject().getShadowColor();
		}
		return result;
	}
	
	public String getAdLayoutShadowSize() {
		String result = null;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowSize() != null){
			result = jsonAdObject.getAdLayoutObject().getShadowSize();
		}
		return result;
	}
	
	/**
	 * Returns 0 when no shadow size was parsed; otherwise it converts through
	 * IOUtils.parsePixelString.
	 */
	public int getAdLayoutShadowSizeInPixels(){
		int result = 0;
		if (jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowSize() != null){
			result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getShadowSize());
		}
		return result;
	}
	
	public String getContentType() {
		return jsonAdObject != null?jsonAdObject.getContentType():null;
	}

	public boolean isTransparent() {
		return jsonAdObject != null?jsonAdObject.getTransparent():false;
	}

	public boolean isClickToContinue() {
		return jsonAdObject != null?jsonAdObject.getClickToContinue():false;
	}

	/**
	 * True whenever a content object was built, even an empty one; hasVideo and hasAudio ask the
	 * content object itself.
	 */
	public boolean hasMediaContent(){
		return jsonAdObject != null && jsonAdObject.getContentObject() != null;
	}
	
	public AdContentObject getContentObject(){
		return jsonAdObject != null && jsonAdObject.getContentObject() != null?jsonAdObject.getContentObject():null;
	}
	
	public SpeechKitInfo getSpeechKitInfo(){
		return jsonAdObject != null?jsonAdObject.getSpeechKitInfo():null;
	}
	
	/**
	 * False when there is no content object; otherwise the answer comes from
	 * AdContentObject.hasVideo.
	 */
	public boolean hasVideo(){
		boolean result = false;
		if(jsonAdObject != null && jsonAdObject.getContentObject() != null){
			result = jsonAdObject.getContentObject().hasVideo();
		}
		return result;
	}
	
	public boolean hasAudio(){
		boolean result = false;
		if(jsonAdObject != null && jsonAdObject.getContentObject() != null){
			result = jsonAdObject.getContentObject().hasAudio();
		}
		return result;
	}
}
