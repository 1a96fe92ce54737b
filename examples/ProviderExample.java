/*
 * Registers the provider with the JDK and prints the type and algorithm of each service it offers.
 * It then encrypts a short text with RC4 and decrypts it again, printing the recovered text. Both
 * the key factory and the cipher are requested from this provider object directly rather than by
 * name.
 */
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.crypto.provider.IBMJCE;

/**
 * Adds the provider to the JDK, lists its services and runs RC4 end to end.
 */
public class ProviderExample {

    public static void main(String[] args) throws Exception {
        Provider provider = new IBMJCE();
        // The provider is appended after those already installed, so lookups that name no provider
        // still reach the others first.
        Security.addProvider(provider);

        for (Provider.Service service : provider.getServices()) {
            System.out.println(service.getType() + " " + service.getAlgorithm());
        }

        SecretKey key = SecretKeyFactory.getInstance("RC4", provider)
            .generateSecret(new SecretKeySpec("example key".getBytes(StandardCharsets.UTF_8), "RC4"));
        Cipher cipher = Cipher.getInstance("RC4", provider);
        // One Cipher object serves both directions; each init resets it, and RC4 as a stream
        // cipher gives ciphertext as long as the plaintext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal("a short text".getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, key);
        System.out.println("RC4 round trip: " + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }
}
