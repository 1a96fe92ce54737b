package com.ibm.crypto.provider;

/**
 * The Class SHA5DRBG.
 */
public final class SHA5DRBG extends HASHDRBG {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 5409852467898802316L;
    
    /** The Constant DEFAULT_DIGEST_ALG. */
    protected static final String DEFAULT_DIGEST_ALG = 
        "".intern();

	/** The Constant DEFAULT_STRENGTH. */
	protected static final int DEFAULT_STRENGTH = 256;
	
    
    /**
     * Instantiates a new SHA5DRBG.
     */
	public SHA5DRBG() {
		super(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH);
	}

}
