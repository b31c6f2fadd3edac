/*
 * Checked error HTTPUtil raises for a failed request, with its cause or null.
 */
package com.caltedor.proprete29services.utilities;

public class WSException extends Exception
{
	public WSException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
