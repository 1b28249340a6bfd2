/*
 * Unchecked exception that carries only a message, built on java.security.ProviderException.
 */
package com.velririo.driver;

import java.security.ProviderException;

public final class CodecException extends ProviderException
{
	public
		CodecException
		(
		String message
		)
	{
		super(message);
	} // CodecException(String)


} // CodecException
