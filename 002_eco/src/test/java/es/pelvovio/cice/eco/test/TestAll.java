/*
 * Round-trips a test file through AES encryption and RSA key wrapping, then checks that the
 * decoded bytes match the input. One AES encrypter both encodes and later decodes a
 * MessageByteArray, and the encoded bytes are written under target. Between those calls, an RSA
 * key cipher built from a keystore wraps and unwraps the message's key.
 */
package es.pelvovio.cice.eco.test;

import es.pelvovio.cice.eco.aes.AESEncrypter;
import es.pelvovio.cice.eco.aes.AESEncrypterFactory;
import es.pelvovio.cice.eco.common.MessageByteArray;
import es.pelvovio.cice.eco.common.util.KeyStoreUtils;
import es.pelvovio.cice.eco.common.util.Utils;
import es.pelvovio.cice.eco.rsa.RSAKeyCipher;
import es.pelvovio.cice.eco.rsa.RSAKeyCipherFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestAll {

	protected static Logger log = LoggerFactory.getLogger(TestAll.class);
			
	@Test
	public void testEncodeDecodeFile()
	{
		AESEncrypterFactory aesFactory = new AESEncrypterFactory();
		AESEncrypter aesEncrypter = aesFactory.createAESEncrypter();
		try {
			FileInputStream fis = new FileInputStream (new File("src/test/resources/prueba2.txt"));
			byte[] file = Utils.getInstance().inputStreamToByte(fis);
			MessageByteArray msg = new MessageByteArray(file);
			log.info("Encoding file... ");
			// The result is cast back to MessageByteArray because getFile and the flag checks
			// below depend on that type.
			msg = (MessageByteArray) aesEncrypter.encode(msg);
			log.info("File encoded");
			Assert.assertNotNull(msg);
			Assert.assertTrue(msg.isFileEncoded());
			// assertNotSame only compares references, so it passes whenever encode returns a
			// different array, whatever its contents.
			Assert.assertNotSame(file, msg.getFile());
		
			FileOutputStream fos = new FileOutputStream (new File("target/pruebasEncoded.txt"));
			fos.write(msg.getFile());
			fis.close();
			fos.close();
			
			
			RSAKeyCipherFactory rsaKCFactory = new RSAKeyCipherFactory();
			// Opens the test keystore with its store password; the third argument is passed as
			// null.
			KeyStore ks = KeyStoreUtils.getInstance().getKeyStore("src/test/resources/eCO.keystore","storeeco",null);
			RSAKeyCipher rsaKC = rsaKCFactory.createRSAKeyCipher(ks,"alias1","password1","alias2","password2");
			// The key is encoded and decoded with the same first alias, so the message comes back
			// holding a plain key before the AES decode.
			rsaKC.encodeKey(msg,"alias1");
			Assert.assertTrue(msg.isKeyEncoded());
			rsaKC.decodeKey(msg,"alias1");
			Assert.assertFalse(msg.isKeyEncoded());
			log.info("decoding file...");
			log.info("Key length: " + msg.getKey().length);
			msg = (MessageByteArray) aesEncrypter.decode(msg);
			log.info("File decoded");
			Assert.assertNotNull(msg);
			Assert.assertFalse(msg.isFileEncoded());
			// assertArrayEquals compares contents, so every byte of the original must be restored.
			Assert.assertArrayEquals(file, msg.getFile());
			
			
			fos = new FileOutputStream (new File("target/pruebasDecoded.txt"));
			fos.write(msg.getFile());
			fis.close();
			fos.close();

			
			log.info("Test successful");
			
		} catch (Exception e) {
			// Wrapping any checked exception in AssertionError makes I/O or crypto failures fail
			// the test with the cause kept.
			throw new AssertionError(e);
		}
		
		
	}
	
	
	
}
