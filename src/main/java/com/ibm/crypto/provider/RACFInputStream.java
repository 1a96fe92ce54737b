/*
 * Builds an in-memory keystore image from the records of one RACF key ring and then serves those
 * bytes through the InputStream read methods. All of the work happens in the constructor.
 * loadEntries fetches the records and getEntry turns each record into a trusted-certificate entry
 * or a key entry. loadEntries then rebuilds each key entry's chain against the other certificates.
 * The constructor writes a header and every entry to a DataOutputStream that feeds a digest seeded
 * from the password, then appends that digest. After construction, reads use only the byte array
 * ba and the cursor current; mark and reset are not supported.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class provides an input stream that presents the records of a RACF
 * key ring in a keystore format
 *
 */
public class RACFInputStream extends InputStream{

	/**
	 * Holds the entries returned by loadEntries, in the order they are serialized into the image.
	 */
	Vector entries = null;
    /**
     * Collects the serialized image; ba is copied from it once serialization ends.
     */
    ByteArrayOutputStream baos =null;
    /**
     * Writes primitives into baos, passing through the digest stream when a password is present.
     */
    DataOutputStream dos = null;
    /**
     * A snapshot of baos after serialization, which all read methods copy from; current is the
     * index of the next unread byte and moves from 0 up to ba.length.
     */
    byte ba[]=null;
    int current = 0;
    /**
     * The constructor creates and configures this instance, but loadEntries fetches records with
     * its own local RACF instance.
     */
    RACF racf = null;
    /**
     * The magic number and the version are the first two ints of the image, so a reader can
     * recognize the format.
     */
    private static final int JCERACFKS_MAGIC = 0xCECECACF;
    private static final int VERSION_2 = 0x02;
    /**
     * getEntry parses every record certificate with this factory, so it must exist before
     * loadEntries runs; the constructor sets it first.
     */
    CertificateFactory cf=null;

    /**
     * Messages built in the static block, referenced by fixed index. They are used as trace text,
     * as the certificate type, key and digest algorithm names, and as the provider name passed to
     * getInstance.
     */
    private static final String debugMessages[];

    /**
     * May be null, so every trace call below is guarded by a null check.
     */
    private static Debug debug;
    private static String className;

    static {
        // Each encoded entry becomes its message by passing through xorToChars and then
        // xorToString; the resulting array keeps the same indices.
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        debugMessages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++){
            debugMessages[i] = xorToString(xorToChars(encoded[i]));
        }
        // The debug channel name and className are derived the same way as the messages.
        debug = Debug.getInstance(xorToString(xorToChars("")));
        className = xorToString(xorToChars(""));
    }

    /**
	 * 
	 * Constructs a RACFInputStream from the records of a RACF key ring.  
	 * 
	 * 
	 * @param authorizedUserId the user id passed to RACF when the records
	 * are retrieved; it is converted to upper case
	 * 
	 * @param path the key ring to read
	 * @param keyPassword the password used to protect the private keys and
	 * the integrity digest
	 * @throws IOException
	 */

	public RACFInputStream(String authorizedUserId, String path, char keyPassword[]) throws IOException{
	    // Collects the arguments for the entry trace.
	    Object seq[] = {authorizedUserId,path,keyPassword};
	    if (debug != null)debug.entry(16384L, className, debugMessages[14], seq);
		// A null password is replaced by a fixed one from debugMessages[13]; otherwise a copy is
		// used, so the caller's array is left untouched.
		if (keyPassword == null)keyPassword = debugMessages[13].toCharArray();
        else keyPassword = keyPassword.clone();
		
	    MessageDigest messageDigest = null;
		DigestOutputStream digestOut = null;

        // A null user id stays null; any other value is passed to RACF in upper case.
        if (authorizedUserId != null)authorizedUserId = authorizedUserId.toUpperCase();
		
		// With a null path nothing is built, ba stays null, and the check after this block throws
		// IOException.
		if (path != null){
		    baos = new ByteArrayOutputStream();

		    if (keyPassword != null) {
		        try{
		            // buildDigest returns a digest already fed with the password bytes and a fixed
		            // string; any failure there is rethrown as IOException.
		            messageDigest = buildDigest(keyPassword);
		        }catch(Exception e){
		            if (debug != null)debug.exception(16384L, className, debugMessages[14], e);
		            throw new IOException(e.getMessage(),e);
		        }
		    }
		    try{  
				// Certificate type debugMessages[17] from provider debugMessages[18]; getEntry
				// needs this factory.
				cf=CertificateFactory.getInstance(debugMessages[17], debugMessages[18]);
			}catch(Exception e){
				if (debug != null)debug.exception(16384L, className, debugMessages[14], e);
			    throw new IOException(e.getMessage(),e);
			}

		    if (keyPassword != null){
		         // Routing dos through the DigestOutputStream hashes every written byte, so the
		         // digest appended at the end covers the header and all entries.
		         digestOut = new DigestOutputStream(baos, messageDigest);
		         dos = new DataOutputStream(digestOut);
		    } else {
		        dos = new DataOutputStream(baos);
		    }  
            
            racf = new RACF();
            if (debug != null)racf.setDebug(true);
			// Runs after cf is set, because getEntry parses certificates with it.
			entries = loadEntries(authorizedUserId,path, keyPassword);

	        // The header is three ints, 12 bytes: magic, version 2 and the entry count.
	        dos.writeInt(JCERACFKS_MAGIC);
	        dos.writeInt(VERSION_2);

	        dos.writeInt(entries.size());
	        
	        try{
				// loadEntries returns only HWKeyEntry and TrustedCertEntry objects, so every
				// counted entry is written by one of the two branches.
				for (int i = 0; i < entries.size(); i++) {
					Object entry = entries.elementAt(i); 
	
					if (entry instanceof HWKeyEntry) {
					    HWKeyEntry hwEntry = ((HWKeyEntry)entry);
						String alias = hwEntry.alias;
						String owner = hwEntry.certOwner;
	
						// Key entry layout: tag 1, alias and owner in modified UTF-8, creation
						// time in milliseconds, the length-prefixed encrypted key token, a
						// certificate count, then a type, length and encoding for each
						// certificate. For example, a three-certificate chain writes the int 3
						// followed by three such triples.
						dos.writeInt(1);		//entry type
					    dos.writeUTF(alias);
					    dos.writeUTF(owner);
					    dos.writeLong(hwEntry.date.getTime());
	
	                    dos.writeInt(hwEntry.encToken.length);
	                    dos.write(hwEntry.encToken);
	                    
	                    //write the certificate chain
						int certLen = 0;
						// A null chain is written as a count of 0 with no certificates.
						if (hwEntry.chain != null)certLen = hwEntry.chain.length;
						dos.writeInt(certLen);
					    for (int j = 0; j < certLen; j++) {
					        byte bytes[]=hwEntry.chain[j].getEncoded();
					        dos.writeUTF(hwEntry.chain[j].getType());
					        dos.writeInt(bytes.length);
	                        dos.write(bytes);
	                    }
					}
					else if (entry instanceof TrustedCertEntry) {
						TrustedCertEntry tce = (TrustedCertEntry)entry;
						String alias = tce.alias;
						String owner= tce.certOwner;
						// Trusted entry layout: tag 2, alias, owner and time, then exactly one
						// certificate as type, length and encoding, with no count because there is
						// a single certificate.
						dos.writeInt(2);
	
						dos.writeUTF(alias);
						dos.writeUTF(owner);
						dos.writeLong(tce.date.getTime());
					
					    byte bytes[]=tce.cert.getEncoded();
					    dos.writeUTF(tce.cert.getType());
					    dos.writeInt(bytes.length);
                        dos.write(bytes);
					}
				}
				
	            if (keyPassword != null){
					// digest() is taken before the write, so the stored value covers only the
					// preceding bytes. Writing it through dos feeds it into the now-reset digest,
					// which is not read again.
					byte digest[] = messageDigest.digest();
					dos.write(digest);
				}
				// Flushing pushes any buffered bytes down to baos before the snapshot is taken.
				dos.flush();
	
			    ba=baos.toByteArray();
	        }catch(Exception e){
	        	e.printStackTrace();
				if (debug != null)debug.text(16384L, className, debugMessages[14], debugMessages[19] + e.toString() + debugMessages[15]);
		        throw new IOException(e.toString(),e);
	        }
		}
		// ba is null here only when path was null, since every other failure has already thrown.
		if (ba == null){
		    if (debug != null)debug.text(16384L, className, debugMessages[14], debugMessages[16]);
			throw new IOException(debugMessages[16]);
		}
	    if (debug != null)debug.exit(16384L, className, debugMessages[14]);
	}

	/**
	 * Reads into the whole buffer, with an offset of 0 and a length of buf.length.
	 */
	public int read(byte[] buf) throws IOException {
	    Object seq[] = {buf};
	    if (debug != null)debug.entry(16384L, className, debugMessages[0], seq);
		return this.read(buf,0,buf.length);
	}

	/**
	 * Copies up to len bytes from ba at current and advances the cursor. For example, with
	 * ba.length 100, current 90 and len 32, it copies 10 bytes, sets current to 100 and returns
	 * 10; the next call returns -1.
	 */
	public int read(byte[] buf, int off, int len) throws IOException {
	    Object seq[] = {buf,new Integer(off),new Integer(len)};
	    if (debug != null)debug.entry(16384L, className, debugMessages[0], seq);
		// A len larger than the whole buffer returns -1 instead of throwing; off is not part of
		// this check.
		if (buf.length < len) return -1;
		int remaining = ba.length - current;
		// Returns -1 at the end only when len is positive; a request with len 0 returns 0.
		if (len > 0 && remaining <= 0) return -1;
		if (len > remaining) len = remaining;
		System.arraycopy(ba,current,buf,off,len);
		current += len;
	    if (debug != null)debug.exit(16384L, className, debugMessages[0], len);
		return len;
	}

	/**
	 * Returns the next byte as 0 to 255, or -1 at the end.
	 */
	public int read() throws IOException {
	    if (debug != null)debug.entry(16384L, className, debugMessages[0]);
		if (ba.length <= current)return -1;
		int retVal = ba[current++];
		// Masking removes sign extension: the byte 0xF0 reads as -16 and becomes 240.
		retVal = retVal & 0xFF;
	    if (debug != null)debug.exit(16384L, className, debugMessages[0], retVal);
		return retVal;
	}

	/**
	 * Exact, because the whole image is already in memory.
	 */
	public int available(){
		return ba.length-current;
	}

	public boolean markSupported(){
		return false;
	}

	/**
	 * Closing a ByteArrayOutputStream has no effect, so ba stays readable after close.
	 */
	public void close() throws IOException {
	    baos.close();
	}

	/**
	 * Does nothing; markSupported reports false, and reset always throws.
	 */
	public synchronized void mark(int readlimit) { 
	}

	public synchronized void reset() throws IOException{
	
		throw new IOException(debugMessages[60]);

	} 

    
    /**
     * Fetches the key ring records, turns each into an entry, and rebuilds each key entry's chain;
     * it returns every entry it built, with the chains updated.
     */
    private Vector loadEntries(String authorizedUserId, String path, char keyPassword[]) throws IOException{
        Vector entryList = new Vector();
        Vector verifiedList = new Vector();
        
        
        if (debug != null){
            Object seq[] = {authorizedUserId,path};
            debug.entry(16384L, className, debugMessages[9], seq);
        }
        
        RACF racf = new RACF();
        int returnCode = 0;
        
		try{
		    // A failure in the RACF call is rethrown as IOException.
		    returnCode = racf.getRecords(authorizedUserId, debugMessages[3], path);
		}catch(Exception e){
		    if (debug != null)debug.exception(16384L, className, debugMessages[9], e);
		    throw new IOException(e.getMessage(),e);
		}
		
		// A return code above 8 skips record processing; the method then returns an empty list and
		// the image holds 0 entries.
		if (returnCode <= 8){
	    	Hashtable racfHashtable = racf.getRACFHashtable();
	    	Enumeration records = racfHashtable.keys();    
	    	Object object = null;
	    	String recName = null;
	        
	    	// Hashtable key order is not defined, so the order of entries in the image follows
	    	// that enumeration.
	    	while(records.hasMoreElements()){
	    	    recName = (String)records.nextElement();
	    	    object = null;
	    		if (debug != null)debug.text(16384L, className, debugMessages[9], debugMessages[4] + recName);
	    	    // Records for which getEntry returns null are skipped. An IOException from
	    	    // getEntry is not caught, so it aborts the whole load.
	    	    object = getEntry(racfHashtable, recName, keyPassword);
	    	    if (object != null)entryList.addElement(object);
	    	    else if (debug != null)debug.text(16384L, className, debugMessages[9], debugMessages[10] + recName + debugMessages[8]);
	    	}
		}
    	
		try{
			CertChainBuilder certChainBuilder = null;
		    List certChain = null;
			
		    ArrayList trustedCerts = new ArrayList();
		    TrustAnchor trustAnchor = null;
		    HashSet taSet = new HashSet();
		    
		    Enumeration enumList = entryList.elements();
		    
		    //load up the trusted array list
		    while (enumList.hasMoreElements()){
		        Object entry = enumList.nextElement();
				if (entry instanceof HWKeyEntry){
				    if (debug != null){
				        debug.text(16384L, className, debugMessages[9], debugMessages[2] + ((HWKeyEntry)entry).chain[0].getClass().getName());
				        debug.text(16384L, className, debugMessages[9], debugMessages[12] + ((HWKeyEntry)entry).alias);
				    }
	                // getEntry sets chain[0] to the record's own certificate, so this is the key
	                // entry's certificate.
	                trustedCerts.add(((HWKeyEntry)entry).chain[0]);
				}
				else if (entry instanceof TrustedCertEntry){
				    if (debug != null){
 				        debug.text(16384L, className, debugMessages[9], debugMessages[2] + ((TrustedCertEntry)entry).cert.getClass().getName());
				        debug.text(16384L, className, debugMessages[9], debugMessages[12] + ((TrustedCertEntry)entry).alias);
				    }
	                trustedCerts.add(((TrustedCertEntry)entry).cert);
					trustAnchor = new TrustAnchor(((TrustedCertEntry)entry).cert, null);
					taSet.add(trustAnchor);
				}
		    }

		    enumList = entryList.elements();
		    
			// Second pass: for each key entry, CertChainBuilder validates chain[0] against all
			// collected certificates. The chain is then replaced by the built chain plus the trust
			// anchor in the last slot.
			while (enumList.hasMoreElements()){
			    Object entry = enumList.nextElement();

				if (entry instanceof HWKeyEntry){
					if (debug != null)debug.text(16384L, className, debugMessages[9], debugMessages[5] + ((HWKeyEntry)entry).alias);
					try{
						X509Certificate chainTop = ((HWKeyEntry)entry).chain[0];

					    certChainBuilder = new CertChainBuilder();
						certChainBuilder.validateCertificates(chainTop, trustedCerts);
						
					    if (certChainBuilder != null){
					        if (entry instanceof HWKeyEntry){
					            certChain = certChainBuilder.getChain();
		            		    ((HWKeyEntry)entry).chain = new X509Certificate[certChain.size()+1];
					            int chainInd = 0;
							    Iterator certIterator =  certChain.iterator();
							    while(certIterator.hasNext()){
							        ((HWKeyEntry)entry).chain[chainInd++] = (X509Certificate)certIterator.next();
							    }
							    ((HWKeyEntry)entry).chain[chainInd] = (X509Certificate)certChainBuilder.getTrustAnchor();
					        }
				            if (debug != null)debug.text(16384L, className, debugMessages[9], debugMessages[6] + ((HWKeyEntry)entry).alias); 
				            verifiedList.addElement(entry);
					    }
					    else{
					        if (debug != null)debug.text(16384L, className, debugMessages[9], debugMessages[6] + ((HWKeyEntry)entry).alias);
				            verifiedList.addElement(entry);
					    }
					}catch(CertificateException e){
					    if (debug != null){
				            debug.exception(16384L, className, debugMessages[9], e);
				            debug.text(16384L, className, debugMessages[9], debugMessages[1] + e.getMessage());
				            if (debug != null)debug.text(16384L, className, debugMessages[9], debugMessages[6] + ((HWKeyEntry)entry).alias); 
				        }
				        verifiedList.addElement(entry);
					}
			  }
			  else if (entry instanceof TrustedCertEntry){
				    // Trusted certificate entries are kept unchanged.
				    if (debug != null)debug.text(16384L, className, debugMessages[9], debugMessages[7] + ((TrustedCertEntry)entry).alias);
			        verifiedList.addElement(entry);
			  }
			}
		}catch(InvalidAlgorithmParameterException e){
		    if (debug != null){
		        debug.exception(16384L, className, debugMessages[9], e);
		        debug.text(16384L, className, debugMessages[9], debugMessages[11]);
		    }
		    throw new IOException(debugMessages[11],e);
		}catch(Exception e){
		    if (debug != null){
		        debug.exception(16384L, className, debugMessages[9], e);
		        debug.text(16384L, className, debugMessages[9], e.getMessage());
		    }
		    throw new IOException(e.getMessage(),e);
		}
        if (debug != null)debug.exit(16384L, className, debugMessages[9], verifiedList);
        return verifiedList;
    }

    /**
     * Formats bytes as a hex dump of 16 bytes per line, with a space after each group of four.
     * Each line is followed by those bytes decoded with charset debugMessages[53].
     */
    public String x2c(byte b[]){
        StringBuffer sb = new StringBuffer(b.length + 100);
        String leadingBlanks = debugMessages[51];
        sb.append(debugMessages[54] + b.length + debugMessages[56] + debugMessages[52]);
        for (int i = 0; i < b.length; i++){
            Byte mybyte = new Byte(b[i]);
            int k = mybyte.intValue();
            k = k & 0xFF;
            if (k < 16) sb.append("");
            sb.append(Integer.toHexString(k));
            try{
                // After the 16th byte of a line, it appends the separator, the 16 decoded bytes
                // and the line end.
                if ((i % 16) == 15){
                    sb.append(debugMessages[50] + new String(b,i-15,16,debugMessages[53]) + debugMessages[52]);
                }else if ((i+1) == b.length){
                    // For a final partial line, padding aligns the decoded text with full lines.
                    // For example, with 5 bytes the last index is 4, so the padding starts at
                    // offset 4*2+4/4 = 9 and bytes 0 through 4 are decoded.
                    sb.append(leadingBlanks.substring((i % 16)*2+(i % 16)/4));
                    sb.append(new String(b,i-(i % 16),(i % 16)+1,debugMessages[53]) + debugMessages[52]);
                }else if ((i % 4) == 3){
                    sb.append(" ");
                }
            }catch(Exception e){
                // A decoding failure is only traced; the dump continues with the next byte.
                if (debug != null)debug.exception(16384L, className, debugMessages[55], e);
            }

        }
        return sb.toString();
    }
    
    /**
     * Returns a TrustedCertEntry for a CERTAUTH record, or a key entry for a PERSONAL record with
     * a software RSA-type or ECC key. It returns null for a missing record, a record without a
     * certificate, or ICSF, PCICC and PKDS ECC keys. It throws IOException for every other case.
     */
    public Object getEntry(Hashtable racfHashtable,String recName, char keyPassword[]) throws IOException{
		RACFObject racfRecord = null;
		TrustedCertEntry tce =null;
        HWKeyEntry hwkE = null;
		X509Certificate cert=null;
		PrivateKey priKey=null;
	    if (debug != null)debug.entry(16384L, className, debugMessages[40], racfHashtable,recName);
        // The same fixed fallback password as the constructor, so key tokens and the digest use
        // the same password.
        if (keyPassword == null)keyPassword = debugMessages[13].toCharArray();
        Object returnValue = null;
		racfRecord = (RACFObject)racfHashtable.get(recName);
		if (racfRecord == null){
		    if (debug != null){
		        debug.text(16384L, className, debugMessages[40], debugMessages[31] + recName);
		        debug.exit(16384L, className, debugMessages[20], null);
		    }
            return null;
        }
		
		if (racfRecord.getCert() == null){
		    if (debug != null){
		        debug.text(16384L, className, debugMessages[40], debugMessages[25] + recName);
		        debug.exit(16384L, className, debugMessages[33], null);
		    }
            return null;
        }
		try{
			// The raw certificate bytes must parse as X.509; otherwise the whole load fails.
			cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(racfRecord.getCert()));
		}catch(Exception e){
		    if (debug != null){
		        debug.text(16384L, className, debugMessages[40], debugMessages[28] + e.toString() + debugMessages[38]);
		        debug.exception(16384L, className, debugMessages[40], e);
		    }
			throw new IOException(e.getMessage(),e);
		}
        if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[10] + recName + debugMessages[34]);
        if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[10] + recName + debugMessages[21] + racfRecord.getUsage()); 
		if (racfRecord.getUsage() == RACF.RACF_CERTAUTH){
			if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[10] + recName + debugMessages[41]);
			tce = new TrustedCertEntry();
		    // Each entry gets the record name as its alias and the current time as its date.
		    tce.alias = new String(recName);
	        tce.certOwner = racfRecord.getCertOwner();
	        tce.date = new Date();
			tce.cert = cert;
			if (debug != null)debug.exit(16384L, className, debugMessages[26], tce);
			return tce;
		}   
		else if (racfRecord.getUsage() == RACF.RACF_PERSONAL){
            // A personal record with a key length of 0 is rejected before the key type is checked.
            if (racfRecord.getKeyLength() == 0){
                if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[48] + recName + debugMessages[22]);
                throw new IOException(debugMessages[48] + recName + debugMessages[22]);
            }
			if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[10] + recName + debugMessages[46]);
		    //these key types produce no entry
		    if (racfRecord.getKeyType() == RACF.RACF_ICSF_KEY ||
                racfRecord.getKeyType() == RACF.RACF_PCICC_KEY || 
                racfRecord.getKeyType() == RACF.RACF_PKDS_ECC_KEY)
                {
                if (debug != null){
                    debug.text(16384L, className, debugMessages[40], debugMessages[10] + recName + debugMessages[30] + racfRecord.getKeyType() + debugMessages[44]);
                    debug.text(16384L, className, debugMessages[40], debugMessages[32] + recName);
                }
            }
            else if (racfRecord.getKeyType() == RACF.RACF_SOFTWARE_KEY){
			    if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[10] + recName + debugMessages[27]);
			    try{
					hwkE = new HWKeyEntry();
					hwkE.date=new Date();
					hwkE.alias = new String(recName);
					hwkE.certOwner = racfRecord.getCertOwner();
					hwkE.chain = new X509Certificate[1];
					hwkE.chain[0]=cert;
                    hwkE.keyType = racfRecord.getKeyType();
					
	                // The private key is parsed from PKCS#8 with key algorithm debugMessages[47]
	                // and re-encrypted under the password. The encrypted token, not the raw key,
	                // is what the constructor writes.
	                KeyProtector2 protector = new KeyProtector2(keyPassword);
					PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(racfRecord.getKey());
					KeyFactory keyFactory = KeyFactory.getInstance(debugMessages[47],debugMessages[18]);
					priKey = keyFactory.generatePrivate(keySpec);
					hwkE.encToken = protector.encryptPrivateKeySha3Des(priKey);
					returnValue = hwkE;
				}catch(Exception e){
		            if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[28] + e.toString() + debugMessages[38]);
		            if (debug != null)debug.exception(16384L, className, debugMessages[40], e);
					throw new IOException(e.getMessage(),e);
				}
			}
			else if (racfRecord.getKeyType() == RACF.RACF_SOFTWARE_ECC_KEY){
                if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[10] + recName + debugMessages[45]);
				try{
					hwkE = new HWKeyEntry();
					hwkE.date=new Date();
					hwkE.alias = new String(recName);
					hwkE.certOwner = racfRecord.getCertOwner();
					hwkE.chain = new X509Certificate[1];
					hwkE.chain[0]=cert;
                    hwkE.keyType = racfRecord.getKeyType();
					
                    KeyProtector2 protector = new KeyProtector2(keyPassword);
                    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(racfRecord.getKey());
                    KeyFactory keyFactory = KeyFactory.getInstance(debugMessages[24],debugMessages[18]);
                    priKey = keyFactory.generatePrivate(keySpec);
                    hwkE.encToken = protector.encryptPrivateKeySha3Des(priKey);
                    returnValue = hwkE;
				}catch(Exception e){
                    IOException ioe = new IOException(e.getMessage(),e);
                    if (debug != null){
                        debug.text(16384L, className, debugMessages[40], debugMessages[28] + e.toString() + debugMessages[37]);
                        debug.exception(16384L, className, debugMessages[40], e);
                        debug.exception(16384L, className, debugMessages[40], ioe);
                        debug.exit(16384L, className, debugMessages[40]);
                    }
					throw ioe;
				}
			} 
			else if (racfRecord.getKeyType() == RACF.RACF_DSA_KEY ||
					     racfRecord.getKeyType() == RACF.RACF_DH_KEY){
			    // DSA and DH keys are refused with IOException, which aborts loadEntries.
			    IOException ioe = new IOException(debugMessages[48] + recName + debugMessages[43] + debugMessages[29]);
			    if (debug != null){
                    debug.exception(16384L, className, debugMessages[40], ioe);
                    debug.exit(16384L, className, debugMessages[40]);
                }
			    throw ioe;
			}
		    else if (racfRecord.getKeyType() == RACF.RACF_TKDS_DSA_KEY ||
                racfRecord.getKeyType() == RACF.RACF_TKDS_RSA_KEY ||
		        racfRecord.getKeyType() == RACF.RACF_TKDS_ECC_KEY){
			    // TKDS keys are refused in the same way.
			    IOException ioe = new IOException(debugMessages[48]+recName+debugMessages[49]+debugMessages[39]);
                if (debug != null){
                    debug.exception(16384L, className, debugMessages[40], ioe);
                    debug.exit(16384L, className, debugMessages[40]);
                }
			    throw ioe;
			}
            else{
				if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[48]+recName+debugMessages[36]);
				throw new IOException(debugMessages[48]+recName+debugMessages[23]);
			}
		}else{
		    if (debug != null)debug.text(16384L, className, debugMessages[40], debugMessages[42] + recName + debugMessages[35]);
			throw new IOException(debugMessages[42] + recName + debugMessages[35]);
		}
        // Reached only by the software key paths, which return an entry, and by the no-entry key
        // types, which return null.
        if (debug != null)debug.exit(16384L, className, debugMessages[40], returnValue); 
        return returnValue;
    }

	/**
	 * Returns a digest fed with the password and then a fixed string; the constructor's stream
	 * adds the image bytes after these.
	 */
	private MessageDigest buildDigest(char[] keyPassword) throws NoSuchAlgorithmException,UnsupportedEncodingException{
	    MessageDigest messageDigest = null;
		//use the provider-specific implementation if possible
		try{
		    // Prefers provider debugMessages[18]. Only NoSuchProviderException falls back to the
		    // default lookup; a NoSuchAlgorithmException from either call propagates.
		    messageDigest =  MessageDigest.getInstance(debugMessages[58],debugMessages[18]);  
		}catch(NoSuchProviderException e){
		    messageDigest = MessageDigest.getInstance(debugMessages[58]);
		}  
		//compute digest over the key password
		
		byte keyBytes[] = new byte[keyPassword.length * 2];
		
		// Each char becomes two bytes, high byte first. For example, 'A' (0x0041) gives 0x00 then
		// 0x41, so a 4-char password gives 8 bytes.
		for(int i = 0,j=0;i < keyPassword.length;i++){
			keyBytes[j++] = (byte)(keyPassword[i]>>8);
			keyBytes[j++] = (byte)keyPassword[i];
		}
		messageDigest.update(keyBytes);
		
		//clear the password bytes
		for(int i=0;i < keyBytes.length;i++){
			// The bytes are cleared after hashing so the password does not stay in this array.
			keyBytes[i]=0;
		}
		// The fixed string is encoded with charset debugMessages[59].
		messageDigest.update(debugMessages[57].getBytes(debugMessages[59]));

		return messageDigest;        
    }

    /**
     * A one-character string has its single char XORed with 0x13; longer strings pass through
     * unchanged.
     */
    private static char [] xorToChars(String s){
        char[] ca = s.toCharArray();
        if (ca.length < 2){
            ca[0] ^= (char)0x13;
        }
        return ca;
    }

    private static String xorToString(char[] c) {
        int len;
        char k[] = c;
        // Each char is XORed in place with one of five key values chosen by its index modulo 5.
        // For example, index 7 gives 7 % 5 = 2 and uses 0x44.
        for (int i=0, max=(len=k.length); i<max; i++){
        	switch(i % 5){
            	case 0: k[i] = (char)(k[i] ^ (char)0x76); break;
            	case 1: k[i] = (char)(k[i] ^ (char)0x5E); break;
            	case 2: k[i] = (char)(k[i] ^ (char)0x44); break;
            	case 3: k[i] = (char)(k[i] ^ (char)0x33); break;
            	default: k[i] = (char)(k[i] ^ (char)0x13); 
			}
        }
        // Interning returns the shared String instance for equal content.
        return new String(k).intern();
	}

}
