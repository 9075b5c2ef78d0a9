/*
 * Builds the client's two NTLM handshake messages for the HTTP client's NTLM scheme using jcifs,
 * and returns each one Base64-encoded. The type 1 message needs only the domain and workstation.
 * The type 3 message is built from the server's Base64 type 2 challenge and reuses its flags, so
 * it can only follow the challenge that answered a type 1.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

public class JavaNtlmEngine implements NTLMEngine {

	private static final int NTLM_TYPE1_FLAGS = -1610055676;
	private static final String NO_DOMAIN_MESSAGE = "NTLM authentication requires a non-null domain to be specified";

	@Override
	public String generateType1Msg(String domain, String workstation) {
		Type1Message type1Message = new Type1Message(NTLM_TYPE1_FLAGS, domain, workstation);
		return Base64.encode(type1Message.toByteArray());
	}

	@Override
	public String generateType3Msg(final String username, final String password, final String domain, final String workstation,
			final String challenge) throws NTLMEngineException {
		// A null domain is rejected before the challenge is decoded, and the cause is wrapped as
		// an EsriSecurityException so callers can tell it apart from a bad challenge.
		if (domain == null) {
			throw new NTLMEngineException(NO_DOMAIN_MESSAGE, new EsriSecurityException(EsriSecurityException.NTLM_NULL_DOMAIN,
					NO_DOMAIN_MESSAGE));
		}

		Type2Message type2Message = null;
		try {
			type2Message = new Type2Message(Base64.decode(challenge));
		} catch (final IOException exception) {
			// A challenge that jcifs cannot parse is rethrown as the interface's checked
			// NTLMEngineException.
			throw new NTLMEngineException("Invalid NTLM type 2 message", exception);
		}

		final int type2Flags = type2Message.getFlags();
		// clear the target type flags of the type 2 message
		final int type3Flags = type2Flags & ~0x30000;

		final Type3Message type3Message = new Type3Message(type2Message, password, domain, username, workstation, type3Flags);
		return Base64.encode(type3Message.toByteArray());
	}

}
