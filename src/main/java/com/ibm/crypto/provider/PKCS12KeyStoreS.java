package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi {
  
  private static Date creationDate = new Date(0L);

  private static final byte[] verificationData = xorDecode(toObfuscatedChars("")).getBytes();

  private Hashtable entries = new Hashtable();

  private CertificateFactory certificateFactory = null;

  private static Class certificateClass = null;
  private static final String[] strings;
  
  static {
    {
      // Save all strings used in this class using an array to defeat simple text scanners
      String strs[] = new String[22];
      {
        int t = 0;
        String s = "";
        char c[];
        while (true) {
          c = toObfuscatedChars (s);
          s = xorDecode (c);
          switch (t) {
          case 0 : strs[ 0] = s; t++; s = ""; break;
          case 1 : strs[ 1] = s; t++; s = ""; break;
          case 2 : strs[ 2] = s; t++; s = ""; break;
          case 3 : strs[ 3] = s; t++; s = ""; break;
          case 4 : strs[ 4] = s; t++; s = ""; break;
          case 5 : strs[ 5] = s; t++; s = ""; break;
          case 6 : strs[ 6] = s; t++; s = ""; break;
          case 7 : strs[ 7] = s; t++; s = ""; break;
          case 8 : strs[ 8] = s; t++; s = ""; break;
          case 9 : strs[ 9] = s; t++; s = ""; break;
          case 10 : strs[10] = s; t++; s = ""; break;
          case 11 : strs[11] = s; t++; s = ""; break;
          case 12 : strs[12] = s; t++; s = ""; break;
          case 13 : strs[13] = s; t++; s = ""; break;
          case 14 : strs[14] = s; t++; s = ""; break;
          case 15 : strs[15] = s; t++; s = ""; break;
          case 16 : strs[16] = s; t++; s = ""; break;
          case 17 : strs[17] = s; t++; s = ""; break;
          case 18 : strs[18] = s; t++; s = ""; break;
          case 19 : strs[19] = s; t++; s = ""; break;
          case 20 : strs[20] = s; t++; s = ""; break;
          case 21 : strs[21] = s; t++; s = ""; break;
          } 
          if (t == strs.length)
            break;
        }
      }
      strings = strs;
    }
    
    // Look up the certificate class used to decide when certificates are regenerated.
    try { 
      certificateClass = Class.forName(xorDecode(toObfuscatedChars("")));
    } catch(Exception e) {
    }
  }

/*
 * Get the encrypted private key with the specified alias. 
 */
  public Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException {
    Key priKey = null;

    Object entry = entries.get(alias.toLowerCase());

    if (entry == null) {
      return null;
    }
    if (entry instanceof NamedCertificateEntry) {
      return null;
    } 
    if (entry instanceof UnnamedCertificateEntry) {
      return null;
    } 

    KeyProtector2 keyProtector = new KeyProtector2(password);  

    if (entry instanceof NamedKeyEntry) {
      byte entryData[] = ((NamedKeyEntry)entry).encryptedKey;
      EncryptedPrivateKeyInfo encrInfo = null;
      try {
         encrInfo = new EncryptedPrivateKeyInfo( entryData );
      } catch ( IOException e ) {
         throw new UnrecoverableKeyException( strings[6] );
      }
      priKey = keyProtector.decryptPrivateKey(encrInfo);
    }
    else if (entry instanceof UnnamedKeyEntry) {
      byte entryData[] = ((UnnamedKeyEntry)entry).encryptedKey;
      EncryptedPrivateKeyInfo encrInfo = null;
      try {
        encrInfo = new EncryptedPrivateKeyInfo(entryData);
      } catch (IOException e) {
        throw new UnrecoverableKeyException( strings[6] );
      }
      priKey = keyProtector.decryptPrivateKey(encrInfo);
    }
    return priKey;
  }

/*
 * Get the certificate chain associated with the specified key. 
 */
  public Certificate[] engineGetCertificateChain(String alias) {
    Certificate chain[] = null;

    Object entry = entries.get(alias.toLowerCase());

    if (entry == null) {
      return null;
    }
    if (entry instanceof NamedKeyEntry) {
      if ( ((NamedKeyEntry)entry).certificateChain != null ) {
        chain = ((NamedKeyEntry)entry).certificateChain.clone();
      }
    }
    else if (entry instanceof UnnamedKeyEntry) {
      if ( ((UnnamedKeyEntry)entry).certificateChain != null ) {
        chain = ((UnnamedKeyEntry)entry).certificateChain.clone();
      }
    }

    if(chain != null && certificateFactory != null && chain[0] != null) {
      // If the chain is not of the expected certificate class,
      // regenerate each certificate through the certificate factory.
      if ( certificateClass != null && !certificateClass.isInstance(chain[0]) ) {
        for(int i = 0; i < chain.length; i++) {
          if(chain[i] != null) {
            Certificate tmp = chain[i];
            try { 
              byte a[] = chain[i].getEncoded();
              ByteArrayInputStream bais = new ByteArrayInputStream(a);
              chain[i] = certificateFactory.generateCertificate(bais);
            }
            catch(Exception e) { // Defaults back to what it was
              chain[i] = tmp;
            }
          }
        }
      }
    }
    
    return chain;
  }

/*
 * Get the certificate associated with the specified alias. 
 */
  public Certificate engineGetCertificate(String alias) {
    Certificate cert = null;

    Object entry = entries.get(alias.toLowerCase());

    if (entry == null) {
      return null;
    }
    if (entry instanceof NamedCertificateEntry) {
      cert = ((NamedCertificateEntry)entry).certificate;
    }
    else if (entry instanceof UnnamedCertificateEntry) {
      cert = ((UnnamedCertificateEntry)entry).certificate;
    }
    else if (entry instanceof NamedKeyEntry) {
      if ( ((NamedKeyEntry)entry).certificateChain != null ) {
        cert = ((NamedKeyEntry)entry).certificateChain[0];
      }
    }
    else if (entry instanceof UnnamedKeyEntry) {
      if ( ((UnnamedKeyEntry)entry).certificateChain != null ) {
        cert = ((UnnamedKeyEntry)entry).certificateChain[0];
      }
    }

    // Regenerate the certificate through the certificate factory if it is of the looked-up class
    if(cert != null && certificateFactory != null) {
      if(certificateClass != null && certificateClass.isInstance(cert)) {
        Certificate tmp = cert;
        try { 
          byte a[] = cert.getEncoded();
          ByteArrayInputStream bais = new ByteArrayInputStream(a);
          cert = certificateFactory.generateCertificate(bais);
        }
        catch(Exception e) { 
          // Fall back on what was returned earlier
          cert = tmp;
        }
      }
    }

    return cert;
  }

/*
 * Get the creation date for the entry specified by the given alias.
 */
  public Date engineGetCreationDate(String alias) {
// No creation dates are kept; return a date of 1/1/1970 instead

    return creationDate;
  }

/*
 * Assign the key, with the specified alias, to the private key and certificate chain.
 */
  public void engineSetKeyEntry(String alias, Key key, char[] keyPassword, Certificate[] chain)
    throws KeyStoreException {
    synchronized(entries) {
      try {

        KeyProtector2 keyProtector = new KeyProtector2(keyPassword);  

        if (key instanceof PrivateKey) {
          NamedKeyEntry entry = new NamedKeyEntry(this);
          entry.encryptedKey = keyProtector.encryptPrivateKeyMd5((PrivateKey)key);

          if ( chain != null ) {
            if(chain.length > 1 && !isValidChain(chain)) {
              throw new KeyStoreException(strings[0]);
            }
            entry.certificateChain = chain.clone();
          }

          // NOTE: entries are stored in this keystore
          // using the given alias converted to
          // lower case. This is to provide an
          // in-memory, case-insensitive keystore.
          // NOTE: there is no need to determine
          // if the alias currently exists.
          // Any existing entry will be overwritten.
          entries.put(alias.toLowerCase(), entry);
        } else {
          throw new KeyStoreException("Only private keys can be stored");
        }
      } catch(Exception e) {
        throw new KeyStoreException(e.getMessage());
      }
    }
  }

/*
 * Assign the key, with the specified alias, to the private key and certificate chain.
 */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException {
    throw new KeyStoreException( strings[21] );
  }

/*
 * Assign the certificate to the specified alias. If a private key with this alias already exists,
 * a key store exception will be thrown.
 */
  public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException {
    synchronized(entries) {
// check if the entry already exists
      Object entry = entries.get(alias.toLowerCase());

      if (entry != null && (entry instanceof NamedKeyEntry || entry instanceof UnnamedKeyEntry)) {
        throw new KeyStoreException(strings[5]);
      }

      NamedCertificateEntry certEntry = new NamedCertificateEntry(this);
      certEntry.certificate = cert;
// NOTE: entries are stored in this keystore
// using the given alias converted to
// lower case. This is to provide an
// in-memory, case-insensitive keystore.
// NOTE: there is no need to determine
// if the alias currently exists.
// Any existing entry will be overwritten.
      entries.put(alias.toLowerCase(), certEntry);
    }
  }

/*
 * Delete the entry with the specified alias.
 */
  public void engineDeleteEntry(String alias)
    throws KeyStoreException {
    synchronized(entries) {
      entries.remove(alias.toLowerCase());
    }
  }

/*
 * Enumerate all the entries.
 */
  public Enumeration engineAliases() {
    return entries.keys();
  }

/*
 * Determine if an entry exists with the specified alias.
 */
  public boolean engineContainsAlias(String alias) {
    return entries.containsKey(alias.toLowerCase());
  }

/*
 * Return the number of entries.
 */
  public int engineSize() {
    return entries.size();
  }

/*
 * Determine if the entry with the specified alias is a private key.
 */
  public boolean engineIsKeyEntry(String alias) {
    boolean returnValue = false;

    Object entry = entries.get(alias.toLowerCase());

    if (entry != null) {
      if (entry instanceof NamedKeyEntry || entry instanceof UnnamedKeyEntry) {
        returnValue = true;
      }
    }

    return returnValue;
  }

/*
 * Determine if the entry with the specified alias is a certificate.
 */
  public boolean engineIsCertificateEntry(String alias) {

    boolean returnValue = false;

// get the entry with the given alias
    Object entry = entries.get(alias.toLowerCase());

    if ( entry != null ) {
      if (entry instanceof NamedCertificateEntry ||
        entry instanceof UnnamedCertificateEntry) {
        returnValue = true;
      }
    }

    return returnValue;
  }

/*
 * Return the alias for the certificate.
 */
  public String engineGetCertificateAlias(Certificate cert) {

// get all the aliases
    Enumeration all = entries.keys();

    while (all.hasMoreElements()) {

// get the alias (key).
      String alias = (String)all.nextElement();

// get the entry keyed by alias
      Object entry = entries.get(alias);

      Certificate tmp = null;

      if (entry instanceof NamedCertificateEntry) {
        tmp = ((NamedCertificateEntry)entry).certificate;
      }
      else if (entry instanceof UnnamedCertificateEntry) {
        tmp = ((UnnamedCertificateEntry)entry).certificate;
      }
      else if (entry instanceof NamedKeyEntry) {
        if ( ((NamedKeyEntry)entry).certificateChain != null ) {
          tmp = ((NamedKeyEntry)entry).certificateChain[0];
        }
        else {
          continue; // no certificate
        }
      }
      else if (entry instanceof UnnamedKeyEntry) {
        if ( ((UnnamedKeyEntry)entry).certificateChain != null ) {
          tmp = ((UnnamedKeyEntry)entry).certificateChain[0];
        }
        else {
          continue; // no certificate
        }
      }
      else {
        continue;
      }

// see if this certificate matches the certificate to find

      if ( tmp.equals(cert) ) {
// the given certificate is equal to the certificate stored in this entry
// return the alias
        return alias;
      }
    }
    return null;
  }

/*
 * Store the keys and certificates in this key store.
 */
  public void engineStore(OutputStream stream, char[] password) 
    throws IOException, NoSuchAlgorithmException, CertificateException {

    synchronized(entries) {
// password is mandatory when storing
      if (password == null) {
        throw new IllegalArgumentException(strings[1]);
      }

// Create new PFX object

      long friendlyNameId = new Date().getTime();

      try {
        PFX pfx = new PFX();

// get all the aliases
        Enumeration all = entries.keys();

        while (all.hasMoreElements()) {

// get the alias (key).
          String alias = (String)all.nextElement();

// get the entry keyed by alias
          Object entry = entries.get(alias);

          byte element[] = String.valueOf(friendlyNameId++).getBytes();

          if (entry instanceof NamedKeyEntry) {
            KeyProtector2 keyProtector = new KeyProtector2(password);  

            byte entryData[] = ((NamedKeyEntry)entry).encryptedKey;
            EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(entryData);
            Key key = keyProtector.decryptPrivateKey(encrInfo);
            pfx.addPrivateKey((PrivateKey)key, alias, element);

            Certificate chain[] = ((NamedKeyEntry)entry).certificateChain;

            if (chain != null) {
              for(int i = 0; i < chain.length; i++) {
                pfx.addCertificate(chain[i], alias, element);
                element = String.valueOf(friendlyNameId++).getBytes();
              }
            }
          }
          else if (entry instanceof UnnamedKeyEntry) {
            KeyProtector2 keyProtector = new KeyProtector2(password);  
            
            byte entryData[] = ((UnnamedKeyEntry)entry).encryptedKey;
            EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(entryData);
            Key key = keyProtector.decryptPrivateKey(encrInfo);
            pfx.addPrivateKey((PrivateKey)key, null, element);

            Certificate chain[] = ((UnnamedKeyEntry)entry).certificateChain;
            if (chain != null) {
              for(int i = 0; i < chain.length; i++) {
                pfx.addCertificate(chain[i], null, element);
                element = String.valueOf(friendlyNameId++).getBytes();
              }
            }
          }
          else if (entry instanceof NamedCertificateEntry) {
            pfx.addCertificate(((NamedCertificateEntry)entry).certificate, alias, element);
          }
          else if (entry instanceof UnnamedCertificateEntry) {
            pfx.addCertificate(((UnnamedCertificateEntry)entry).certificate, null, element);
          }
        }

// protect all we've added

        pfx.protect(strings[3], password);
        pfx.encode(stream);
      }
      catch(Exception e) {
        throw new IOException(strings[2] + e.getMessage());
      }
    }
  }

/*
 * Load the key store from the given stream
 */
  public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {

    // Set up the certificate factory depending on a system property
    try { 
      if (System.getProperty(strings[15]).compareTo(strings[17]) < 0)
        certificateFactory = 
           CertificateFactory.getInstance(strings[19], strings[18]);
    } catch (NoSuchProviderException e) {
      certificateFactory = null;
    } catch (SecurityException e) {
      // Property can't be read
      certificateFactory = null;
    } 


    synchronized(entries) {

      if (stream == null) {
        return;
      }
      if (password == null) {
        return;
      }
      
      byte fullStream[] = stream.readAllBytes();

      PFX pfx = null;
      
      try {
        pfx = new PFX(fullStream);
      }
      catch ( IOException e ) {
        // If we fail to create a PFX object with the byte[] given,
        // then there probably is something wrong with the stream passed.
        throw new IOException(strings[20], e );
      }
    	
      if (!pfx.verifyMac(password)) {
        throw new IOException(strings[16]);
      }

      String[] uniqueFriendlyNames = null;

      try {
// Get the friendly names; none if they can't be read

        uniqueFriendlyNames = pfx.getFriendlyNames(password);
      }
      catch(Exception e) {
      }

      PrivateKeyInfo[] privateKeys = null;
      EncryptedPrivateKeyInfo[] shroudedKeys = null;
      Certificate[] certs = null;

      Vector uniqueFNcerts = new Vector();
      Vector uniqueKeys = new Vector();
      Vector encryptedKeys = new Vector();
      Vector retrievedCerts = new Vector();

      try {
        certs = pfx.getCertificates(password);
        privateKeys = pfx.getPrivateKeys(password);
        shroudedKeys = pfx.getShroudedKeys(password);
      }
      catch(Exception e) {
        throw new IOException(strings[14] + e.getMessage());
      }

      if (uniqueFriendlyNames != null) {
        try {
          for(int j = 0; j < uniqueFriendlyNames.length; j++) {

            PrivateKeyInfo[] namedPrivateKeys = pfx.getPrivateKeysByFriendlyName(password, uniqueFriendlyNames[j]);
            EncryptedPrivateKeyInfo[] namedShroudedKeys = pfx.getShroudedKeysByFriendlyName(password, uniqueFriendlyNames[j]);
            Certificate[] certificates = pfx.getCertificatesByFriendlyName(password, uniqueFriendlyNames[j]);
            if (certificates != null) {
	      for (int i = 0; i < certificates.length; i++) {
	        uniqueFNcerts.add(certificates[i]);
              }
            }
            
            // Collect the keys found under this name
            
            if (namedPrivateKeys != null) {
              for (int i = 0; i < namedPrivateKeys.length; i++) 
                uniqueKeys.add(namedPrivateKeys[i]);
            }

            if (namedShroudedKeys != null) {
              for (int i = 0; i < namedShroudedKeys.length; i++) 
                encryptedKeys.add(namedShroudedKeys[i]);
            }

            if (namedPrivateKeys != null && namedPrivateKeys.length != 0) {

              PrivateKey foundPrivateKey = rebuildPrivateKey(namedPrivateKeys[0]);

              Certificate[] theSpecificChain = 
                 buildCertificateChain(foundPrivateKey, certs);
              
              NamedKeyEntry entry = new NamedKeyEntry(this);

              if ( theSpecificChain != null ) {
                entry.certificateChain = theSpecificChain.clone();
                retrievedCerts.add(entry.certificateChain[0]);
              }

// Protect namedPrivateKeys[0]

              KeyProtector2 keyProtector = new KeyProtector2(password);  
              entry.encryptedKey = keyProtector.encryptPrivateKeyMd5(namedPrivateKeys[0]);
  
              entries.put(uniqueFriendlyNames[j].toLowerCase(), entry);
            
            } else if (namedShroudedKeys != null && namedShroudedKeys.length != 0) {
              
              // the private key is re-derived here as well
              PrivateKeyInfo pKI = new PrivateKeyInfo(namedShroudedKeys[0].decrypt(password));
              PrivateKey foundPrivateKey = rebuildPrivateKey(pKI); 
              Certificate[] certificateChain = pfx.getCertificates(password);
              Certificate[] specificChain = 
                 buildCertificateChain(foundPrivateKey, certificateChain);
              
              NamedKeyEntry entry = new NamedKeyEntry(this);

              if ( specificChain != null ) {
                entry.certificateChain = specificChain.clone();
                retrievedCerts.add(entry.certificateChain[0]);
              }
                    
              KeyProtector2 keyProtector = new KeyProtector2(password);
              entry.encryptedKey = keyProtector.encryptPrivateKeyMd5(foundPrivateKey);
    
              // entries are always put by lowercase
              entries.put(uniqueFriendlyNames[j].toLowerCase(), entry);

            } else if (certificates != null && certificates.length != 0) {

              NamedCertificateEntry entry = new NamedCertificateEntry(this);

              entry.certificate = certificates[certificates.length - 1];

              // entries are always put by lowercase
              entries.put(uniqueFriendlyNames[j].toLowerCase(), entry);
            
            }
          }
        } catch(Exception e) {
          throw new IOException(strings[14] + e.getMessage());
        }
      }

      
      if (privateKeys != null && privateKeys.length != 0) {
        if (uniqueKeys.size() == 0) {
          for(int i = 0; i < privateKeys.length; i++) {
            try {

              PrivateKey foundPrivateKey = 
                 rebuildPrivateKey(privateKeys[i]);

              Certificate[] theSpecificChain = 
                 buildCertificateChain(foundPrivateKey, certs);
              
              UnnamedKeyEntry entry = new UnnamedKeyEntry(this);

              if ( theSpecificChain != null ) {
                entry.certificateChain = theSpecificChain.clone();

                retrievedCerts.add(entry.certificateChain[0]);
             
// Protect privateKeys[i]

                KeyProtector2 keyProtector = new KeyProtector2(password);  
                entry.encryptedKey = keyProtector.encryptPrivateKeyMd5(privateKeys[i]);
    
                String alias = ((X509Certificate)(entry.certificateChain[0])).getSerialNumber().toString() + 
                               ((X509Certificate)(entry.certificateChain[0])).getSubjectDN().toString() +
                               ((X509Certificate)(entry.certificateChain[0])).getIssuerDN().toString() ;
                entries.put(alias.toLowerCase(), entry);
              }
            }
            catch(Exception e) {
              throw new IOException(e.getMessage());
            }
          }
        }
        else if (uniqueKeys.size() < privateKeys.length) {
          Vector remainingKeys = new Vector();
          
          for (int i = 0; i < privateKeys.length; i++) 
            remainingKeys.add(privateKeys[i]);

          Enumeration keyEnum = uniqueKeys.elements();
          while (keyEnum.hasMoreElements()) {
            PrivateKey next = (PrivateKey)keyEnum.nextElement();

            for (int i = 0; i < remainingKeys.size(); i++) {
              if (bytesEqual(next.getEncoded(), ((PrivateKey)remainingKeys.elementAt(i)).getEncoded()) ) {
                remainingKeys.remove(i);
                i = remainingKeys.size();
              }
            }
          }
          if (remainingKeys.size() != 0) {
            for (int i = 0; i < remainingKeys.size(); i++) {
              try { // Be able to recover from a cert/key that doesn't match.
                PrivateKey foundPrivateKey = 
                     rebuildPrivateKey((PrivateKey)remainingKeys.elementAt(i));

                Certificate[] theSpecificChain = 
                     buildCertificateChain(
                        foundPrivateKey, 
                        certs
                     );

                UnnamedKeyEntry entry = new UnnamedKeyEntry(this);
                if (theSpecificChain !=  null) {
                  entry.certificateChain = theSpecificChain.clone();

                  retrievedCerts.add(entry.certificateChain[0]);

// Protect the rebuilt key

                  KeyProtector2 keyProtector2 = new KeyProtector2(password);  
                  entry.encryptedKey = keyProtector2.encryptPrivateKeyMd5(foundPrivateKey);
    
                  String alias = ((X509Certificate)(entry.certificateChain[0])).getSerialNumber().toString() + 
                                 ((X509Certificate)(entry.certificateChain[0])).getSubjectDN().toString() +
                                 ((X509Certificate)(entry.certificateChain[0])).getIssuerDN().toString() ;
                  entries.put(alias.toLowerCase(), entry);
                }
              }
              catch(Exception e) {
                // Skip a key that can't be used.
              }
            }
          }
        }
      }
      
      if (shroudedKeys != null && shroudedKeys.length != 0) {
        
        if (encryptedKeys.size() == 0) {
          
          for(int i = 0; i < shroudedKeys.length; i++) {
            
            try {
              
              PrivateKeyInfo pKI = new PrivateKeyInfo(shroudedKeys[i].decrypt(password));
              PrivateKey foundPrivateKey = rebuildPrivateKey(pKI);

              Certificate[] theSpecificChain = 
                     buildCertificateChain(
                        foundPrivateKey, 
                        certs
                     );

              UnnamedKeyEntry entry = new UnnamedKeyEntry(this);

              if ( theSpecificChain != null ) {
                entry.certificateChain = theSpecificChain.clone();
                retrievedCerts.add(entry.certificateChain[0]);
           
// Protect shroudedKeys[i]
               
                KeyProtector2 keyProtector = new KeyProtector2(password);  
                entry.encryptedKey = keyProtector.encryptPrivateKeyMd5(pKI);
    
                String alias = ((X509Certificate)(entry.certificateChain[0])).getSerialNumber().toString() + 
                               ((X509Certificate)(entry.certificateChain[0])).getSubjectDN().toString() +
                               ((X509Certificate)(entry.certificateChain[0])).getIssuerDN().toString() ;
                entries.put(alias.toLowerCase(), entry);
              }
            }
            catch(Exception e) {
              throw new IOException(e.getMessage());
            }
          }
        }
        
        else if (encryptedKeys.size() < shroudedKeys.length) {
          
          Vector remainingKeys = new Vector();
          
          for (int i = 0; i < shroudedKeys.length; i++) 
            remainingKeys.add(shroudedKeys[i]);

          Enumeration keyEnum = encryptedKeys.elements();
          while (keyEnum.hasMoreElements()) {
            EncryptedPrivateKeyInfo next = (EncryptedPrivateKeyInfo)keyEnum.nextElement();

            for (int i = 0; i < remainingKeys.size(); i++) {
              if (bytesEqual(next.encode(), ((EncryptedPrivateKeyInfo)remainingKeys.elementAt(i)).encode()) ) {
                remainingKeys.remove(i);
                i = remainingKeys.size();
              }
            }
          }
          
          if (remainingKeys.size() != 0) {
            
            for (int i = 0; i < remainingKeys.size(); i++) {
              
              try { // Be able to recover from a cert/key that doesn't match.
                
                PrivateKeyInfo pKI = new PrivateKeyInfo(((EncryptedPrivateKeyInfo)remainingKeys.elementAt(i)).decrypt(password));
                PrivateKey foundPrivateKey = rebuildPrivateKey(pKI);

                Certificate[] theSpecificChain = 
                     buildCertificateChain(
                        foundPrivateKey, 
                        certs
                     );

                UnnamedKeyEntry entry = new UnnamedKeyEntry(this);
                if (theSpecificChain !=  null) {
                  entry.certificateChain = theSpecificChain.clone();

                  retrievedCerts.add(entry.certificateChain[0]);

// Protect the rebuilt key

                  KeyProtector2 keyProtector2 = new KeyProtector2(password);  
                  entry.encryptedKey = keyProtector2.encryptPrivateKeyMd5(foundPrivateKey);
    
                  String alias = ((X509Certificate)(entry.certificateChain[0])).getSerialNumber().toString() + 
                                 ((X509Certificate)(entry.certificateChain[0])).getSubjectDN().toString() +
                                 ((X509Certificate)(entry.certificateChain[0])).getIssuerDN().toString() ;
                  entries.put(alias.toLowerCase(), entry);
                }
              }
              catch(Exception e) {
                // Skip a key that can't be used.
              }
            }
          }
        }
      }  

      if (certs != null && certs.length != 0) {
        if (uniqueFNcerts.size() == 0 && retrievedCerts.size() == 0) {
          for (int i = 0; i < certs.length; i++) {
            try {
              UnnamedCertificateEntry entry = new UnnamedCertificateEntry(this);
              entry.certificate = certs[i];
              String alias = ((X509Certificate)entry.certificate).getSerialNumber().toString() + 
                             ((X509Certificate)entry.certificate).getSubjectDN().toString() +
                             ((X509Certificate)entry.certificate).getIssuerDN().toString(); 
              entries.put(alias.toLowerCase(), entry);
            }
            catch(Exception e) {
              throw new IOException(e.getMessage());
            }
          }
        }
        else if (uniqueFNcerts.size() < certs.length) {
          Vector remainingCertificates = new Vector();
          
          for (int i = 0; i < certs.length; i++) 
            remainingCertificates.add(certs[i]);

          Enumeration certEnum = uniqueFNcerts.elements();
          while (certEnum.hasMoreElements()) {
            Certificate next = (Certificate)certEnum.nextElement();
            for (int i = 0; i < remainingCertificates.size(); i++) {
              
// match on serial number

              if ( ((X509Certificate)next).getSerialNumber().compareTo
              (((X509Certificate)remainingCertificates.elementAt(i)).getSerialNumber()) == 0 ) {

// match on encoding

                if ( bytesEqual(next.getEncoded(), ((X509Certificate)remainingCertificates.elementAt(i)).getEncoded()) ) {
                  remainingCertificates.remove(i);
                }
              }
            }
          }

          if (retrievedCerts.size() != 0) {
            Enumeration certEnum2 = retrievedCerts.elements();
            while (certEnum2.hasMoreElements()) {
              Certificate next2 = (Certificate)certEnum2.nextElement();
              for (int i = 0; i < remainingCertificates.size(); i++) {
                if ( ((X509Certificate)next2).getSerialNumber().compareTo
                (((X509Certificate)remainingCertificates.elementAt(i)).getSerialNumber()) == 0 ) {
                  if ( bytesEqual(next2.getEncoded(), ((X509Certificate)remainingCertificates.elementAt(i)).getEncoded()) ) {
                    remainingCertificates.remove(i);
                  }
                }
              }
            }
          }
          if (remainingCertificates.size() != 0) {
            for (int i = 0; i < remainingCertificates.size(); i++) {
              UnnamedCertificateEntry entry = new UnnamedCertificateEntry(this);
              entry.certificate = (Certificate)remainingCertificates.elementAt(i);
              String alias = ((X509Certificate)entry.certificate).getSerialNumber().toString() +
                             ((X509Certificate)entry.certificate).getIssuerDN().toString(); 
              entries.put(alias.toLowerCase(), entry);
            }
          }
        }
      }     
    } // end SYNCHRONIZED section
  }

  // Rebuild the private key through the provider's key factory
  // from its PKCS#8 encoding.
  private PrivateKey rebuildPrivateKey(PrivateKey key) throws Exception {
    PKCS8EncodedKeySpec realPKeySpec = 
       new PKCS8EncodedKeySpec(key.getEncoded());
    return KeyFactory
      .getInstance(key.getAlgorithm(), strings[4])
      .generatePrivate(realPKeySpec);
  }
    
  private boolean bytesEqual(byte[] b1, byte[] b2) {
    boolean matched = true;

    if (b1.length != b2.length)
      matched = false;
    for (int i = 0; matched && i < b1.length; i++) {
      if (b1[i] != b2[i])
        matched = false;
    }
    return matched;
  }
    
  private Certificate[] buildCertificateChain(PrivateKey foundPrivateKey, 
                                              Certificate[] collection) 
     throws Exception
    {
      Certificate[] toReturn = null;

      Signature signIt = null;
      boolean foundCert = false;
      Certificate certToUse = null;
      
      String keyAlgorithm = foundPrivateKey.getAlgorithm();

// Let's see if we can locate the associated certificate
      for (int i = 0; !foundCert && i < collection.length; i++) {
        if ( keyAlgorithm.equalsIgnoreCase(strings[10]) || 
             keyAlgorithm.equalsIgnoreCase(strings[13]) )
          signIt = Signature.getInstance(
                      strings[7],
                      strings[4]
                   ); 
        else if ( keyAlgorithm.equalsIgnoreCase(strings[9]) )
          signIt = Signature.getInstance(
                      strings[12],
                      strings[4]
                   ); 
        else if ( keyAlgorithm.equalsIgnoreCase(strings[11]) )
          signIt = Signature.getInstance(
                      strings[8],
                      strings[4]
                   );

        try {
          signIt.initSign(foundPrivateKey);
          signIt.update(verificationData);

          byte[] signedData = signIt.sign();
          signIt.initVerify(collection[i].getPublicKey());
          signIt.update(verificationData);

          if (signIt.verify(signedData)) {
            foundCert = true;
            certToUse = collection[i];
          }

        } catch (Exception e) {
            // This key does not match this certificate.
        }
      }
      
      if (foundCert == false) {
        return toReturn;
      }
        
      // Now we have to figure out which order the other certificates go in.
      // We know certToUse is the first element, so now find the rest.
      try {
        certToUse.verify(certToUse.getPublicKey());
        toReturn = new Certificate[1];
        toReturn[0] = certToUse;
        return toReturn;
      } catch ( Exception e ) { // There are more certificates in the chain

        int j = 0;
        boolean foundRoot = false;
        Certificate rootElement = certToUse;
        Vector tmpToReturn = new Vector();
        tmpToReturn.addElement(certToUse);

        Principal rootPrincipal = 
           ((X509Certificate)rootElement).getIssuerDN();

        while (!foundRoot && j < collection.length)
        {
          Principal keyPrincipal =
             ((X509Certificate)collection[j]).getSubjectDN();

          // First principal is the DN, second principal is who issued it.
          if ( keyPrincipal.equals( rootPrincipal ) ) 
          {
            if ( !tmpToReturn.isEmpty() && 
                 tmpToReturn.contains( collection[j] ) )
            {
              // Stop at a certificate already in the chain
              break;
            }

            // We found the next principal in the chain
            tmpToReturn.addElement( collection[j] );

            rootPrincipal = 
               ((X509Certificate) collection[j]).getIssuerDN();

            if (keyPrincipal.equals( rootPrincipal ) ) 
            {
              foundRoot = true;
            } 
            j = -1; // Need to start at the beginning of the list again
          }
          j++;
        }

        toReturn = new Certificate[tmpToReturn.size()];       
        for (j = 0; j < toReturn.length; j++) {
          toReturn[j] = (Certificate) tmpToReturn.elementAt(j);
        }

        tmpToReturn.removeAllElements();
      }

      return toReturn;
    }


    private boolean isValidChain (Certificate[] chain) {   
      for(int i = 0; i < chain.length-1; i++) {
        if(!(((X509Certificate) chain[i]).getIssuerX500Principal().equals(
           ((X509Certificate) chain[i+1]).getSubjectX500Principal()))){
           return false;
        }
      }
  
      HashSet h = new HashSet(Arrays.asList(chain));
      if(h.size() == chain.length) {
        return true;
      }
      return false;
    }

private static char [] toObfuscatedChars ( String aString ) { 
  // Strings shorter than two characters get an extra xor on their first character
  char [] aData = aString.toCharArray();   
  int len = aData.length; 
  if (len < 2) aData[0] ^= 43; 
  return aData; 
}  

private static String xorDecode ( char  [] aChars ) { 
  // A simple un-obfuscation routine using a repeating exclusive-or key.
  for ( int i = 0, len = aChars.length ; i < len ; i++ ) { 
                  
      char myChar = aChars[i]; 		 
      int  myKey;                 

      switch ( i % 5 ) { 
             case 0  : myKey = 123; break;
             case 1  : myKey =  29; break;   
             case 2  : myKey =  52; break;   
             case 3  : myKey =   8; break;   
          default : myKey =  43; break; 					 
      }   
      aChars[i] = (char) ( myChar ^ myKey );  		 
   }    
   return ( new String ( aChars ) ).intern();  
}			  
		  
  // The entries of this store; each is made for the store it is in.

  // A private key protected by KeyProtector2 under a friendly name, with its certificate chain
  private static class NamedKeyEntry {
    byte[] encryptedKey;
    Certificate[] certificateChain;

    NamedKeyEntry(PKCS12KeyStoreS keyStore) {
    }
  }

  // A protected private key loaded without a friendly name, with its certificate chain
  private static class UnnamedKeyEntry {
    byte[] encryptedKey;
    Certificate[] certificateChain;

    UnnamedKeyEntry(PKCS12KeyStoreS keyStore) {
    }
  }

  // A certificate under a friendly name
  private static class NamedCertificateEntry {
    Certificate certificate;

    NamedCertificateEntry(PKCS12KeyStoreS keyStore) {
    }
  }

  // A certificate loaded without a friendly name
  private static class UnnamedCertificateEntry {
    Certificate certificate;

    UnnamedCertificateEntry(PKCS12KeyStoreS keyStore) {
    }
  }

}
