/*
 * Checked exception type that adds only a serialization version identifier to Exception.
 */
package eu.ixvetix.streamer.exception;

public class LibExpiredException extends Exception{

	private static final long serialVersionUID = 374598786949032267L;
	
}
