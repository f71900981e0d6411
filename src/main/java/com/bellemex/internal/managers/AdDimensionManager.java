/*
 * Sizes ad views to fit a parent area while keeping the creative's aspect ratio, and returns a
 * size and a percentage scaling factor. The constructor stores a parent width and height, and
 * setAdContainerSize replaces them. getAdDimension fills in default creative sizes, then goes
 * through getDimensionAndScaling. For splash ads that method uses the full device size; for other
 * types it fits the creative with calculateDimensionAndScaling. A splash call also overwrites the
 * stored parent size with the device size, so later non-splash fits on the same instance use that
 * size.
 */
package com.bellemex.internal.managers;

import android.content.Context;

import com.bellemex.AdInfo;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.entity.DeviceInfo;

public class AdDimensionManager
{
    private static final int DEFAULT_WIDTH = 320;
    private static final int SPLASH_DIALOG_HEIGHT = 480;
    private static final int SPLASH_DIALOG_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 48;
    private static final int DEFAULT_EXPAND_HEIGHT = 252;
    /**
     * Scaling is a percentage: 100 means the creative is drawn at its own width or height.
     */
    private static final int DEFAULT_SCALING_FACTOR = 100;
    private Context adDimensionContext;
    private DeviceInfo deviceInfo;
    private int parentHeight;
    private int parentWidth; 
    
    public AdDimensionManager(Context context, int windowWidth, int windowHeight)
    {
        adDimensionContext = context;
        deviceInfo = DeviceInfo.getDeviceInfo(adDimensionContext); 
        parentWidth = windowWidth;
        parentHeight = windowHeight;
        // A zero size falls back to the content display size
        if(parentWidth == 0)
        {
            parentWidth = deviceInfo.getContentDisplayWidth();
        }
        if(parentHeight == 0)
        {
            parentHeight = deviceInfo.getContentDisplayHeight();
        }
    }
    
    /**
     * Unlike the constructor, this has no fallback for zero, so a zero size is stored as given.
     */
    public void setAdContainerSize(int width, int height)
    {
        parentWidth = width;
        parentHeight = height;
    }
 
    /**
     * Computes the default and expanded dimensions and scaling of the ad
     */
    public AdDimensionObject getAdDimension(AdInfo adInfo)
    {
        AdDimensionObject adDimensionObject = new AdDimensionObject();
        AdInfo.AdType adType = adInfo.getType();
        
        int adLayoutWidthInPixels = adInfo.getAdLayoutWidthInPixels();
        int adLayoutHeightInPixels = adInfo.getAdLayoutHeightInPixels();
        // A zero layout size means no size was given: splash ads default to 320x480 and other
        // types to 320x48.
        if(adType == AdInfo.AdType.SPLASH)
        {
            if(adLayoutWidthInPixels == 0)
            {
                adLayoutWidthInPixels = SPLASH_DIALOG_WIDTH;
            }
            if(adLayoutHeightInPixels == 0)
            {
                adLayoutHeightInPixels = SPLASH_DIALOG_HEIGHT;
            }
        }
        else
        {
        	if(adLayoutWidthInPixels == 0)
        	{ 
        		adLayoutWidthInPixels = DEFAULT_WIDTH;
        	}
        	if(adLayoutHeightInPixels == 0)
        	{ 
        		adLayoutHeightInPixels = DEFAULT_HEIGHT;
        	}
        }
        
        int[] defaultDimensions = getDimensionAndScaling(adLayoutWidthInPixels, adLayoutHeightInPixels,adType);
        adDimensionObject.setDefaultAdWidth(defaultDimensions[0]);
        adDimensionObject.setDefaultAdHeight(defaultDimensions[1]);
        adDimensionObject.setDefaultScalingFactor(defaultDimensions[2]);
        
        // Splash ads get no expanded size. Other types keep the layout width and expand to a
        // height of 252, so the expanded fit uses the ratio width/252.
        if (adType != AdInfo.AdType.SPLASH)
        {
            int[] expandedDimensions = getDimensionAndScaling(adLayoutWidthInPixels, DEFAULT_EXPAND_HEIGHT,adType);
            adDimensionObject.setExpandedAdWidth(expandedDimensions[0]);
            adDimensionObject.setExpandedAdHeight(expandedDimensions[1]);
            adDimensionObject.setExpandedScalingFactor(expandedDimensions[2]);
        } 
        return adDimensionObject;
    }
    

    private int[] getDimensionAndScaling(int creativeWidth, int creativeHeight, AdInfo.AdType adType)
    {
        int dimensions[];
        // DeviceInfo is fetched again on each call rather than reusing the one from the
        // constructor.
        deviceInfo = DeviceInfo.getDeviceInfo(adDimensionContext);
        if (adType == AdInfo.AdType.SPLASH)
        {
            // Splash ads fill the whole device with scaling 0. The device size comes back as
            // strings, which are parsed as integers, and this assignment changes the parent size
            // used by every later fit on this instance.
            parentWidth = Integer.parseInt(deviceInfo.getDeviceWidth());
            parentHeight = Integer.parseInt(deviceInfo.getDeviceHeight());
            dimensions = new int[]
            {
                    Integer.parseInt(deviceInfo.getDeviceWidth()), Integer.parseInt(deviceInfo.getDeviceHeight()), 0
            };
        }
        else
        {
            dimensions = calculateDimensionAndScaling(creativeWidth, creativeHeight);
        }
        return dimensions;
    }
    
    
	/**
     * Calculate the dimension and scaling of the creative
     */
    public int[] calculateDimensionAndScaling(int creativeWidth, int creativeHeight)
	{
		// Uses the stored parent size, which may have been replaced by setAdContainerSize or by an
		// earlier splash call.
		return calculateDimensionAndScaling(creativeWidth, creativeHeight, parentWidth, parentHeight);
	}

    /**
     * Fits the creative inside the parent and truncates each result with an int cast. For example,
     * a 320x48 creative in a 360x640 parent is limited by width: 360 wide, (int)(360/6.667)=54
     * high, and scaling (int)(1.125*100)=112.
     */
    public static int[] calculateDimensionAndScaling(int creativeWidth, int creativeHeight, int parentWidth, int parentHeight) {
        int[] dimensions = {0, 0, 0};
        double deviceRatio = (double) parentWidth / (double) parentHeight;
        double creativeRatio = (double) creativeWidth / (double) creativeHeight;

        // If the parent is relatively narrower than the creative, width is the limit; otherwise
        // height is. For example, a 320x160 creative in a 640x200 parent (ratio 3.2 > 2.0) becomes
        // 400x200 with scaling (int)(200/160*100)=125.
        if (deviceRatio <= creativeRatio) {
            dimensions[0] = parentWidth;
            dimensions[1] = (int) ((double) parentWidth / creativeRatio);

            dimensions[2] = (int) ((parentWidth / (double) creativeWidth) * DEFAULT_SCALING_FACTOR);
        } else {
            dimensions[0] = (int) ((double) parentHeight * creativeRatio);
            dimensions[1] = parentHeight;
            dimensions[2] = (int) ((parentHeight / (double) creativeHeight) * DEFAULT_SCALING_FACTOR);
        }

        return dimensions;
    }
}
