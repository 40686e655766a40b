/*
 * Declares the callbacks the agent and its activities invoke. Apps must implement onError and
 * onReceivePoints and may override empty hooks for start and stop, page opening and closing, and
 * counts. The boolean returned by onError decides whether the agent returns quietly or throws a
 * RuntimeException.
 */
package com.galtafen.sdk;

/**
 * An abstract class whose abstract methods must be implemented by the
 * developer. It is needed in order for the SDK to notify you about various
 * events which took place in real time.
 * <ul>
 * <li>GaltaFenEventListener.onError()</li>
 * <li>GaltaFenEventListener.onReceivePoints()</li>
 * </ul>
 * 
 * 
 */
public abstract class GaltaFenEventListener {

	/**
	 * Enum containing different kinds of errors that could occur in the process
	 * of either retrieving the points for the current user or serving offers to
	 * him.
	 * 
	 */
	public static enum Error {
		/**
		 * Ordinals are part of the contract, because fromOrdinal and toString depend on them.
		 * Reordering or inserting constants renumbers everything after the change; today
		 * API_ERROR_NO_INTERNET_CONNECTION is 7 and API_ERROR_SERVER is 8.
		 */
		API_ERROR_AGENT_NOT_STARTED, API_ERROR_NO_APP, API_ERROR_INVALID_APP, API_ERROR_NO_CLIENT, API_ERROR_INVALID_CLIENT, API_ERROR_NO_TOKEN, API_ERROR_INVALID_TOKEN, API_ERROR_NO_INTERNET_CONNECTION, API_ERROR_SERVER, API_ERROR_NO_OFFERS, API_ERROR_OPEN_OFFER, API_ERROR_FRAUD;

		public static Error fromOrdinal(int n) {
			// A negative or too large n throws ArrayIndexOutOfBoundsException. values() returns a
			// new array on each call.
			return Error.values()[n];
		}

		/**
		 * Returns a string representing the error which is useful for debugging
		 * purposes.
		 */
		@Override
		public String toString() {
			// API_ERROR_SERVER prints as "API_ERROR_SERVER 8", which is the text the agent puts
			// into the RuntimeException it throws.
			return this.name() + " " + this.ordinal();
		}
	}

	/**
	 * Callback function that will be invoked by the SDK to notify you of
	 * certain error(s) that took place.
	 * 
	 * @param errorType
	 *            - ErrorType (Enum) that will indicate the type of the issue.
	 * @return boolean. If returns false, the sdk developer should be aware that
	 *         he didn't wire the event or he simply isn't handling the errors
	 *         (either way - he may want to know about it via a thrown
	 *         exception). He can ignore it or throw exceptions to avoid such
	 *         incidents which can't be debugged via the log.
	 */
	public abstract boolean onError(Error error);

	/**
	 * Callback method invoked after looking up the user's current points
	 * balance. The content in this case is a simple string containing a number
	 * i.e "33" which indicates a balance of 33 tokens.
	 * 
	 * @param content
	 *            - A String containing the balance value. For example, if the
	 *            user has 200 tokens, the content we'll receive in this function
	 *            is: "200".
	 */
	public abstract void onReceivePoints(String content);

	/**
	 * Called after the offers page is opened.
	 */
	public void onShowOffers() {
	}

	/**
	 * Called after the offers page is closed.
	 */
	public void onCloseOffers() {
	}

	/**
	 * 
	 * Called after the popup content is open.
	 */
	public void onShowPopup() {
	}

	/**
	 * 
	 * Called after the popup content is closed.
	 */
	public void onClosePopup() {
	}

	/*
	 * Called after the agent is started
	 */
	public void onStarted() {
	}

	/*
	 * Called after the agent is stopped
	 */
	public void onStopped() {
	}

	/**
	 * Called with the number of available offers.
	 * 
	 * @param amount
	 *            - the number of offers.
	 */
	public void onOffersCount(int amount) {
	}

	/**
	 * Called with the number of available popups of the given type.
	 * 
	 * @param amount
	 *            - the number of popups.
	 * @param type
	 *            - the popup type that was counted.
	 */
	public void onPopupCount(int amount, GaltaFenAgent.PopupType type) {
	}

}
