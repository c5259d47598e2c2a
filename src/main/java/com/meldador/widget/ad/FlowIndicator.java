package com.meldador.widget.ad;

/**
 * ViewFlowIndicator for {@link ViewFlow}
 * 
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener{

	/**
	 * Set the current ViewFlow. This method is called by the ViewFlow when the
	 * Indicator is added to it. An Implementation may add ViewSwitchListener
	 * here.
	 * 
	 * !!Warning: Don't forget to remove the listener, if you explicitly remove
	 * the Indicator from the ViewFlow!!
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * The ViewFlow is being scrolled. Scrolling position might be calculated
	 * with: position = w * index + content where 'w' is the width of the
	 * ViewFlow
	 * 
	 * @param h scroll position in pixels
	 * @param v scroll position in pixels
	 * @param oldh previous scroll position in pixels
	 * @param oldv previous scroll position in pixels
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
