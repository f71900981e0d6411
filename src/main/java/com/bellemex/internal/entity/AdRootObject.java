/*
 * A mutable bean for one ad's response values (status, type, ids, timing, animation and layout)
 * with a public getter and setter per field and no logic between them. Layout and content are held
 * as separate AdLayoutObject and AdContentObject instances, and SpeechKit parameters as an
 * optional SpeechKitInfo.
 */
package com.bellemex.internal.entity;

/**
 * Holds the properties of a single ad.
 */
public class AdRootObject {
    private com.bellemex.AdInfo.AdStatus status;
    private com.bellemex.AdInfo.AdType type;
    /**
     * Exposed through getRequestId and setRequestId, whose names differ from the field's.
     */
    private String reqId;
    private String adId;
    private String code;
    private String errorText;
    private int updateFrequency;
    /**
     * Unlike updateFrequency, which is an int, this value is kept as a raw string with no
     * conversion here.
     */
    private String locationCacheUpdateFrequency;
    private int showTime;
    private boolean vibration;
    private com.bellemex.AdInfo.AdAnimationType inAnimation;
    private com.bellemex.AdInfo.AdAnimationType outAnimation;
    private AdLayoutObject adLayoutObject;
    private String contentType;
    private AdContentObject contentObject;
    private boolean transparent;
    private boolean clickToContinue;
    /**
     * These flags start false, so an ad that never sets them neither fades nor counts as MRAID;
     * every other field starts at the Java default of null, 0 or false.
     */
    private boolean shouldFadeInAnimation = false;
    private boolean shouldFadeOutAnimation = false;
    private boolean isMraid = false;
    /**
     * Contains SpeechKitInfo if Ad contains SpeechKit params
     */
    private SpeechKitInfo speechKitInfo = null;

    /**
     * Leaves every field at its default; callers fill the object through the setters.
     */
    public AdRootObject() {
        super();
    }

    public com.bellemex.AdInfo.AdStatus getStatus() {
        return status;
    }

    public void setStatus(com.bellemex.AdInfo.AdStatus status) {
        this.status = status;
    }

    public com.bellemex.AdInfo.AdType getType() {
        return type;
    }

    public void setType(com.bellemex.AdInfo.AdType type) {
        this.type = type;
    }

    public String getRequestId() {
        return reqId;
    }

    public void setRequestId(String reqId) {
        this.reqId = reqId;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public int getUpdateFrequency() {
        return updateFrequency;
    }

    public void setUpdateFrequency(int updateFrequency) {
        this.updateFrequency = updateFrequency;
    }

    public String getLocationCacheUpdateFrequency() {
        return locationCacheUpdateFrequency;
    }

    public void setLocationCacheUpdateFrequency(String locationCacheUpdateFrequency) {
        this.locationCacheUpdateFrequency = locationCacheUpdateFrequency;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * A boolean getter named with get rather than is, as are getTransparent and
     * getClickToContinue.
     */
    public boolean getVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public com.bellemex.AdInfo.AdAnimationType getInAnimation() {
        return inAnimation;
    }

    public void setInAnimation(com.bellemex.AdInfo.AdAnimationType inAnimation) {
        this.inAnimation = inAnimation;
    }

    public com.bellemex.AdInfo.AdAnimationType getOutAnimation() {
        return outAnimation;
    }

    public void setOutAnimation(com.bellemex.AdInfo.AdAnimationType outAnimation) {
        this.outAnimation = outAnimation;
    }

    public AdLayoutObject getAdLayoutObject() {
        return adLayoutObject;
    }

    /**
     * Stores the passed reference itself; no copy is made.
     */
    public void setAdLayoutObject(AdLayoutObject adLayoutObject) {
        this.adLayoutObject = adLayoutObject;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public AdContentObject getContentObject() {
        return contentObject;
    }

    public void setContentObject(AdContentObject contentObject) {
        this.contentObject = contentObject;
    }

    public boolean getTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean getClickToContinue() {
        return clickToContinue;
    }

    public void setClickToContinue(boolean clickToContinue) {
        this.clickToContinue = clickToContinue;
    }

    /**
     * Reads shouldFadeInAnimation; the getter name drops the Animation suffix that the setter
     * keeps.
     */
    public boolean shouldFadeIn() {
        return shouldFadeInAnimation;
    }

    public void setShouldFadeInAnimation(boolean shouldFadeInAnimation) {
        this.shouldFadeInAnimation = shouldFadeInAnimation;
    }

    /**
     * Reads shouldFadeOutAnimation, paired with setShouldFadeOutAnimation.
     */
    public boolean shouldFadeOut() {
        return shouldFadeOutAnimation;
    }

    public void setShouldFadeOutAnimation(boolean shouldFadeOutAnimation) {
        this.shouldFadeOutAnimation = shouldFadeOutAnimation;
    }

    /**
     * Reads isMraid; setMraidAd is its setter.
     */
    public boolean isMraidAd() {
        return isMraid;
    }

    public void setMraidAd(boolean isMraid) {
        this.isMraid = isMraid;
    }

    /**
     * Sets the SpeechKit parameters of the ad.
     */
    public void setSpeechKitInfo(SpeechKitInfo speechKitInfo) {
        // Passing null restores the state in which getSpeechKitInfo reports no SpeechKit
        // parameters.
        this.speechKitInfo = speechKitInfo;
    }

    /**
     * Returns the SpeechKit parameters of the ad, or null if it has none.
     */
    public SpeechKitInfo getSpeechKitInfo() {
        return this.speechKitInfo;
    }
}
