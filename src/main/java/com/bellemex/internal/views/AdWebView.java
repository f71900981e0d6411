/*
 * Wraps a WSWebView and a square close button pinned to the top-right corner in a RelativeLayout
 * that fills its parent. The close button starts hidden, and updateCloseButtonState shows or hides
 * it from the isClosable flag, which setClosable stores beforehand. A click on the button is
 * passed to the OnAdCloseListener if one is set. While the layout is attached, every scroll in its
 * window reruns setViewable, which tells the web view whether any part of it is on screen.
 */
package com.bellemex.internal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bellemex.internal.interfaces.OnAdCloseListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

public final class AdWebView extends RelativeLayout {
    private Context          adWebViewContext;
    private WSWebView        wsWebView;
    private ImageButton      closeButton;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    private OnAdCloseListener onAdCloseListener;
    private static final int  WEBVIEW_ID           = 1000034;

    /**
     * Built in initAdWebView with no Looper argument, so it posts to the thread that constructed
     * this view.
     */
    private Handler           adWebViewHandler;
    private boolean           isClosable           = false;
    /**
     * In dp, converted by IOUtils.getDpToPix and used for both width and height, so the button is
     * square.
     */
    private static final int  DEFAULT_BUTTON_WIDTH = 50;

    // *****Constructor****//

    public AdWebView(Context context) {

        super(context);
        adWebViewContext = context;

        // Must run before registerEvents, which attaches a click listener to the closeButton this
        // call creates.
        initAdWebView();
        registerEvents();
    }

    // *****Initialize the AdWebView with set of predifined Layout Parameters.***//

    private void initAdWebView() {

        adWebViewHandler = new Handler();

        RelativeLayout.LayoutParams rlParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.setLayoutParams(rlParams);
        createCloseButton();
        createWSWebView();

        // The web view is added after the button, so it draws on top of it; updateCloseButtonState
        // calls bringToFront to raise the button again.
        this.addView(closeButton);
        this.addView(wsWebView);

        /** ScrollChanged listener to set AdWebview visible or not, registered while attached **/
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Runs on every scroll anywhere in the window, not only scrolls that move this
                // layout.
                setViewable(wsWebView);
            }
        };

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added here rather than in the constructor, because the view's observer can change once
        // it is attached.
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The window's observer outlives this view, so the listener leaves it with the view.
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        super.onDetachedFromWindow();
    }

    public void setOnAdCloseListener(OnAdCloseListener onAdCloseListener) {
        this.onAdCloseListener = onAdCloseListener;
    }

    // ********Create Web View*******//
    private void createWSWebView() {

        wsWebView = new WSWebView(adWebViewContext);
        wsWebView.setId(WEBVIEW_ID);
        // With no rules set, the web view sits at the top-left and sizes to its content.
        RelativeLayout.LayoutParams rlParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wsWebView.setLayoutParams(rlParams);
    }

    // ************CREATING CLOSE BUTTON********///

    private void createCloseButton() {
        closeButton = new ImageButton(adWebViewContext);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH),
                IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH));
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButton.setLayoutParams(closeButtonParams);
        Bitmap closeButtonImage = ImageUtils.getImageBitMapData("modalClose");
        closeButton.setBackgroundDrawable(new BitmapDrawable(adWebViewContext.getResources(), closeButtonImage));
        // GONE takes no layout space; after updateCloseButtonState runs, the button is only ever
        // VISIBLE or INVISIBLE.
        closeButton.setVisibility(View.GONE);
    }

    private void registerEvents() {
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clicks made before setOnAdCloseListener is called are dropped.
                if (onAdCloseListener != null)
                    onAdCloseListener.onAdClose();
            }
        });
    }

    // Updating closebutton visiblity//
    public void updateCloseButtonState() {
        adWebViewHandler.post(new Runnable() {

            @Override
            public void run() {
                // isClosable is read when the runnable runs, not when it is posted, so a
                // setClosable call in between takes effect.
                if (isClosable) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.bringToFront();
                } else
                    closeButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Rebuilds the same square, right-aligned params as createCloseButton to restore the button's
     * placement.
     */
    public void resetCloseButtonLayoutParameter() {
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH),
                IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH));
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButton.setLayoutParams(closeButtonParams);
    }

    public WSWebView getWSWebView() {
        return wsWebView;
    }

    public boolean isClosable() {
        return isClosable;
    }

    /**
     * Only stores the flag; the button changes only on the next updateCloseButtonState.
     */
    public void setClosable(boolean isClosable) {
        this.isClosable = isClosable;
    }

    public ImageButton getCloseButton() {
        return closeButton;
    }

    private void setViewable(WSWebView wsWebView) {
        Rect scrollBounds = new Rect();
        // Seeds the rect with this layout's bounds in its parent's coordinates;
        // getLocalVisibleRect then overwrites it.
        this.getHitRect(scrollBounds);
        // True when any part of the web view is visible, even a single pixel, so partly
        // scrolled-off counts as viewable.
        if (wsWebView.getLocalVisibleRect(scrollBounds)) {
            wsWebView.notifyViewableStateChanged(true);
        } else {
            wsWebView.notifyViewableStateChanged(false);
        }
    }
}
