/*
 * Builds the Android animations an ad view uses: a fade-in set, a fade-out set and, when the ad
 * object lacks one, an expand animation with its matching collapse. A caller sets the expand
 * direction and any numeric parameters first, then calls calculateAdAnimations, which fills the
 * given AdAnimationObject and returns it. Every animation comes from getAnimation, which matches a
 * name against the constants below ignoring case and reads offsets from the shared parameter map.
 * Names it does not know yield AdAnimationsHolder.none().
 */
package com.bellemex.internal.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.internal.entity.AdAnimationObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class AdAnimationController {

    // Animation data
    public static final String ANIMATION_LEFT = "left";
    public static final String ANIMATION_LEFT_OUT = "leftOut";
    public static final String ANIMATION_RIGHT = "right";
    public static final String ANIMATION_RIGHT_OUT = "rightOut";
    public static final String ANIMATION_UP = "up";
    public static final String ANIMATION_UP_OUT = "upOut";
    public static final String ANIMATION_DOWN = "down";
    public static final String ANIMATION_DOWN_OUT = "downOut";
    public static final String ANIMATION_ZOOMIN = "zoomIn";
    public static final String ANIMATION_ZOOMOUT = "zoomOut";
    public static final String ANIMATION_ROTATEX = "rotateX";
    public static final String ANIMATION_ROTATEY = "rotateY";
    public static final String ANIMATION_EXPAND_UP = "expandUp";
    public static final String ANIMATION_EXPAND_DOWN = "expandDown";
    public static final String ANIMATION_COLLAPSED_UP = "collapsedUp";
    public static final String ANIMATION_COLLAPSED_DOWN = "collapsedDown";
    public static final String ANIMATION_FADEIN = "fadeIn";
    public static final String ANIMATION_FADEOUT = "fadeOut";
    public static final String ANIMATION_VERTICAL_SLIDE = "verticalSlide";

    /**
     * The object filled by the latest calculateAdAnimations call; calculateExpandAnimation writes
     * into it, so it must be assigned before that runs.
     */
    private AdAnimationObject adAnimation;
    private AdInfo currentAdInfo;
    /**
     * Parameters shared by every getAnimation call made from calculateAdAnimations; keys are
     * matched ignoring case and values are read as numeric strings such as "40".
     */
    private Map<String, Object> animationParams = new HashMap<String, Object>();
    /**
     * Its toString() is passed to getAnimation as a name and to getCollapsedDirections. A value
     * printing as expandDown gives expandDown() and collapseUp(). It must be non-null whenever an
     * expand animation is computed, or toString() throws NullPointerException.
     */
    private AdSpace.AnimationDirection expandDirection;


    public AdAnimationController() {
    }

    /**
     * Both sets are rebuilt on each call and replace any in/out animations already on the object.
     * The expand and collapse pair is computed only when the object has no expand animation, so
     * one supplied by the caller is kept. AnimationSet(true) makes the child animations share the
     * set's interpolator.
     */
    public AdAnimationObject calculateAdAnimations(AdAnimationObject animation, AdInfo adInfo) {
        this.adAnimation = animation;
        this.currentAdInfo = adInfo;

        // Set in-animations combinations
        AnimationSet inAnimationSet = new AnimationSet(true);
        inAnimationSet.addAnimation(getAnimation(ANIMATION_FADEIN, animationParams));

        // Set out-animations combinations
        AnimationSet outAnimationSet = new AnimationSet(true);
        outAnimationSet.addAnimation(getAnimation(ANIMATION_FADEOUT, animationParams));

        // Expand (Resize) animation
        if (adAnimation.getExpandAnimation() == null) {
            calculateExpandAnimation();
        }

        adAnimation.setInAnimation(inAnimationSet);
        adAnimation.setOutAnimation(outAnimationSet);

        return adAnimation;
    }

    private void calculateExpandAnimation() {
        adAnimation.setExpandAnimation(getAnimation(expandDirection.toString(), animationParams));

        // Collapse animation
        adAnimation.setCollapseAnimation(getAnimation(getCollapsedDirections(expandDirection.toString()), animationParams));
    }

    /**
     * A null map is recreated before the put, and a repeated key overwrites its earlier value.
     * Keys that differ only in case stay separate entries here, but findvalue returns whichever
     * one it meets first.
     */
    public void addAnimationParams(String animationKey, Object animationValue) {
        if (this.animationParams == null)
            this.animationParams = new HashMap<String, Object>();

        animationParams.put(animationKey, animationValue);
    }

    /**
     * Compares name with each constant in turn, ignoring case, so "LEFT" and "left" both give
     * leftIn(). Unknown names fall through to none() rather than returning null.
     */
    public Animation getAnimation(String name, Map<?, ?> params) {
        Animation animation = null;

        if (name.equalsIgnoreCase(ANIMATION_LEFT))
            animation = AdAnimationsHolder.leftIn();
        else if (name.equalsIgnoreCase(ANIMATION_LEFT_OUT))
            animation = AdAnimationsHolder.leftOut();
        else if (name.equalsIgnoreCase(ANIMATION_RIGHT))
            animation = AdAnimationsHolder.rightIn();
        else if (name.equalsIgnoreCase(ANIMATION_RIGHT_OUT))
            animation = AdAnimationsHolder.rightOut();

        else if (name.equalsIgnoreCase(ANIMATION_UP)) {
            // deltaY must be stored as a String. For {"deltaY": "50"} this gives bottomToUp(50),
            // and a missing key gives 0. A non-String value throws ClassCastException and a
            // non-numeric string throws NumberFormatException.
            Object yDeltaParam = findvalue(params, "deltaY");
            int deltaY = yDeltaParam != null ? Integer.parseInt((String) yDeltaParam) : 0;

            animation = AdAnimationsHolder.bottomToUp(deltaY);
        } else if (name.equalsIgnoreCase(ANIMATION_UP_OUT)) {
            Object yDeltaParam = findvalue(params, "deltaY");
            int deltaY = yDeltaParam != null ? Integer.parseInt((String) yDeltaParam) : 0;

            animation = AdAnimationsHolder.upToUp(deltaY);
        } else if (name.equalsIgnoreCase(ANIMATION_DOWN)) {
            Object yDeltaParam = findvalue(params, "deltaY");
            int deltaY = yDeltaParam != null ? Integer.parseInt((String) yDeltaParam) : 0;

            animation = AdAnimationsHolder.upToBottom(deltaY);
        } else if (name.equalsIgnoreCase(ANIMATION_DOWN_OUT)) {
            Object yDeltaParam = findvalue(params, "deltaY");
            int deltaY = yDeltaParam != null ? Integer.parseInt((String) yDeltaParam) : 0;

            animation = AdAnimationsHolder.bottomToBottom(deltaY);
        }

        else if (name.equalsIgnoreCase(ANIMATION_FADEIN))
            animation = AdAnimationsHolder.fadeIn();
        else if (name.equalsIgnoreCase(ANIMATION_FADEOUT))
            animation = AdAnimationsHolder.fadeOut();

        else if (name.equalsIgnoreCase(ANIMATION_ZOOMIN))
            animation = AdAnimationsHolder.zoomIn();
        else if (name.equalsIgnoreCase(ANIMATION_ZOOMOUT))
            animation = AdAnimationsHolder.zoomOut();

        else if (name.equalsIgnoreCase(ANIMATION_ROTATEX))
            animation = AdAnimationsHolder.rotateIn(Rotate3dAnimation.ReferenceAxis.XDirection);
        else if (name.equalsIgnoreCase(ANIMATION_ROTATEY))
            animation = AdAnimationsHolder.rotateIn(Rotate3dAnimation.ReferenceAxis.YDirection);

        else if (name.equalsIgnoreCase(ANIMATION_EXPAND_UP))
            animation = AdAnimationsHolder.expandUp();
        else if (name.equalsIgnoreCase(ANIMATION_EXPAND_DOWN))
            animation = AdAnimationsHolder.expandDown();
        else if (name.equalsIgnoreCase(ANIMATION_COLLAPSED_UP))
            animation = AdAnimationsHolder.collapseUp();
        else if (name.equalsIgnoreCase(ANIMATION_COLLAPSED_DOWN))
            animation = AdAnimationsHolder.collapseDown();

        else if (name.equalsIgnoreCase(ANIMATION_VERTICAL_SLIDE)) {
            // Both offsets are read the same way as deltaY and each defaults to 0 when absent, so
            // {"fromYDelta": "-20"} alone gives verticalSlide(-20, 0).
            Object yFromDeltaParam = findvalue(params, "fromYDelta");
            Object yToDeltaParam = findvalue(params, "toYDelta");
            int yFromDelta = yFromDeltaParam != null ? Integer.parseInt((String) yFromDeltaParam) : 0;
            int yToDelta = yToDeltaParam != null ? Integer.parseInt((String) yToDeltaParam) : 0;

            animation = AdAnimationsHolder.verticalSlide(yFromDelta, yToDelta);
        }

        else
            animation = AdAnimationsHolder.none();


        return animation;
    }

    /**
     * Scans the entries instead of calling get() so that keys match regardless of case. The first
     * matching entry wins, and null is returned when none matches. Every key is cast to String, so
     * a map with other key types throws ClassCastException.
     */
    private Object findvalue(Map<?, ?> params, String key) {
        Object value = null;

        for (Entry<?, ?> entry : params.entrySet()) {
            String entryKey = (String) entry.getKey();
            if (key.equalsIgnoreCase(entryKey)) {
                value = entry.getValue();
                break;
            }
        }

        return value;
    }

    /**
     * Maps each of the four directional entry names to its exit counterpart, for example "up" to
     * "upOut". Any other name is returned unchanged.
     */
    @SuppressWarnings("unused")
    private String getAlternativeAnimation(String name) {
        String result = name;

        if (name.equalsIgnoreCase(ANIMATION_LEFT))
            result = ANIMATION_LEFT_OUT;
        else if (name.equalsIgnoreCase(ANIMATION_RIGHT))
            result = ANIMATION_RIGHT_OUT;
        else if (name.equalsIgnoreCase(ANIMATION_UP))
            result = ANIMATION_UP_OUT;
        else if (name.equalsIgnoreCase(ANIMATION_DOWN))
            result = ANIMATION_DOWN_OUT;

        return result;
    }

    /**
     * Pairs an expand name with the opposite collapse, for example expandDown to collapsedUp. Any
     * other input yields a name that matches no constant, so getAnimation then returns none().
     */
    private String getCollapsedDirections(String direction) {
        String result = "";

        if (direction.equalsIgnoreCase(ANIMATION_EXPAND_DOWN))
            result = ANIMATION_COLLAPSED_UP;
        else if (direction.equalsIgnoreCase(ANIMATION_EXPAND_UP))
            result = ANIMATION_COLLAPSED_DOWN;

        return result;
    }

    public AdInfo getCurrentAdInfo() {
        return currentAdInfo;
    }

    public void setCurrentAdInfo(AdInfo currentAdInfo) {
        this.currentAdInfo = currentAdInfo;
    }

    public AdSpace.AnimationDirection getExpandDirection() {
        return expandDirection;
    }

    public void setExpandDirection(AdSpace.AnimationDirection expandDirection) {
        this.expandDirection = expandDirection;
    }
}
