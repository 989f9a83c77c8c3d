/*
 * Stand-in for the Foursquare client's exception: a failed request, with its cause's message.
 */
package fi.jalbevia.foursquare.api;

public class FoursquareApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public FoursquareApiException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
