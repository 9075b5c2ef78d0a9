package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

import a.b.b_2;
import a.b.c;
import a.b.d;
import a.d.a_2;

public class JavaNtlmEngine implements NTLMEngine {

	private static final int NTLM_TYPE1_FLAGS = -1610055676;
	private static final String NO_DOMAIN_MESSAGE = "NTLM authentication requires a non-null domain to be specified";

	@Override
	public String generateType1Msg(String domain, String workstation) {
		b_2 type1Message = new b_2(NTLM_TYPE1_FLAGS, domain, workstation);
		return a_2.a(type1Message.a());
	}

	@Override
	public String generateType3Msg(final String username, final String password, final String domain, final String workstation,
			final String challenge) throws NTLMEngineException {
		if (domain == null) {
			throw new NTLMEngineException(NO_DOMAIN_MESSAGE, new EsriSecurityException(-10005,
					NO_DOMAIN_MESSAGE));
		}

		c type2Message = null;
		try {
			type2Message = new c(a_2.a(challenge));
		} catch (final IOException exception) {
			throw new NTLMEngineException("Invalid NTLM type 2 message", exception);
		}

		final int type2Flags = type2Message.c;
		// clear the target type flags of the type 2 message
		final int type3Flags = type2Flags & ~0x30000;

		final d type3Message = new d(type2Message, password, domain, username, workstation, type3Flags);
		return a_2.a(type3Message.a());
	}

}
