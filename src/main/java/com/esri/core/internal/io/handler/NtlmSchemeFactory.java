package com.esri.core.internal.io.handler;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * Gives HttpClient an NTLM scheme that uses JavaNtlmEngine as its engine.
 */
public class NtlmSchemeFactory implements AuthSchemeFactory {
  
  @Override
  public AuthScheme newInstance(HttpParams params) {
    return new NTLMScheme(new JavaNtlmEngine());
  }
  
}
