package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The parameters of the named elliptic curves, handed on to the JDK's own
 * curve parameters.
 */
final class ECNamedCurve
{
    private ECNamedCurve()
    {
    }

    /**
     * Returns the parameters of the named curve, or null for an unknown name.
     */
    static ECParameterSpec getECParameterSpec(String name)
    {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(name));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
