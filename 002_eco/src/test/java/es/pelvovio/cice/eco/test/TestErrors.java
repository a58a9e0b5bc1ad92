/*
 * Checks that AESEncrypter and RSAKeyCipher reject bad input with their own exception type and
 * exact message. Each test moves one MessageByteArray through a sequence of states by setting its
 * flags and clearing its key, so each call meets a different check. The order of the steps
 * matters, since each assertion depends on the state the lines before it left. assertError
 * compares the message text exactly, so any change of wording fails the test.
 */
package es.pelvovio.cice.eco.test;

import es.pelvovio.cice.eco.aes.AESEncrypter;
import es.pelvovio.cice.eco.aes.AESEncrypterFactory;
import es.pelvovio.cice.eco.common.MessageByteArray;
import es.pelvovio.cice.eco.common.util.KeyStoreUtils;
import es.pelvovio.cice.eco.exception.AESEncrypterException;
import es.pelvovio.cice.eco.exception.RSAKeyCipherException;
import es.pelvovio.cice.eco.rsa.RSAKeyCipher;
import es.pelvovio.cice.eco.rsa.RSAKeyCipherFactory;

import java.security.KeyStore;

import org.junit.Assert;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Comprobaciones de AESEncrypter y RSAKeyCipher: cada una lanza su excepcion con su mensaje.
 */
public class TestErrors {

	@Test
	public void testAESEncrypterErrors() throws Exception
	{
		AESEncrypter aesEncrypter = new AESEncrypterFactory().createAESEncrypter();
		MessageByteArray msg = new MessageByteArray("texto".getBytes());
		// A new message is not flagged encrypted, so decode refuses.
		assertError(AESEncrypterException.class, "File is not encrypted", () -> aesEncrypter.decode(msg));
		msg.setFileEncoded(true);
		// Setting the flag by hand is enough for encode to refuse, though the bytes are still
		// plain.
		assertError(AESEncrypterException.class, "File is also encrypted", () -> aesEncrypter.encode(msg));
		msg.setKey(null);
		// Flagged encrypted but keyless: decode reports the missing key.
		assertError(AESEncrypterException.class, "Secret key was not stored", () -> aesEncrypter.decode(msg));
		msg.setFileEncoded(false);
		// Back to unencrypted, still keyless: encode reports the null key.
		assertError(AESEncrypterException.class, "Key cannot be null or empty", () -> aesEncrypter.encode(msg));
	}
	
	@Test
	public void testRSAKeyCipherErrors() throws Exception
	{
		RSAKeyCipherFactory rsaKCFactory = new RSAKeyCipherFactory();
		// Loads the test keystore of type JKS from the test resources.
		KeyStore ks = KeyStoreUtils.getInstance().getKeyStore("src/test/resources/eCO.keystore","storeeco","JKS");
		assertError(RSAKeyCipherException.class, "Keystore cannot be null", () -> rsaKCFactory.createRSAKeyCipher(null,"alias1","password1","alias2","password2"));
		// An empty alias is refused with the same message as a null one would need.
		assertError(RSAKeyCipherException.class, "Alias of certificate used to public key encryption cannot be null or empty", () -> rsaKCFactory.createRSAKeyCipher(ks,"","password1","alias2","password2"));
		
		RSAKeyCipher rsaKC = rsaKCFactory.createRSAKeyCipher(ks,"alias1","password1","alias2","password2");
		MessageByteArray msg = new MessageByteArray("texto".getBytes());
		assertError(RSAKeyCipherException.class, "Message cannot be null", () -> rsaKC.encodeKey(null,"alias1"));
		assertError(RSAKeyCipherException.class, "Alias of first encryption cannot be null", () -> rsaKC.encodeKey(msg,null));
		// "sender" is not an alias the cipher was created with.
		assertError(RSAKeyCipherException.class, "First encryption alias does not match with any certificate aliases", () -> rsaKC.encodeKey(msg,"sender"));
		assertError(RSAKeyCipherException.class, "First encryption alias does not match with any ciphers aliases", () -> rsaKC.decodeKey(msg,"sender"));
		// The key flag is still false, so decode refuses before any decryption.
		assertError(RSAKeyCipherException.class, "Message key is not encrypted", () -> rsaKC.decodeKey(msg,"alias1"));
		msg.setKeyEncoded(true);
		assertError(RSAKeyCipherException.class, "Message key is already encrypted", () -> rsaKC.encodeKey(msg,"alias1"));
		msg.setKey(null);
		// With the key flag true and the key null, the empty-key message wins, so that check comes
		// before the already-encrypted one.
		assertError(RSAKeyCipherException.class, "Message SecretKey to encrypt is empty", () -> rsaKC.encodeKey(msg,"alias1"));
	}
	
	private static void assertError(Class<? extends Exception> tipo, String mensaje, ThrowingRunnable llamada)
	{
		// assertThrows fails if nothing, or another type, is thrown; the message must then match
		// exactly.
		Assert.assertEquals(mensaje, Assert.assertThrows(tipo, llamada).getMessage());
	}
	
}
