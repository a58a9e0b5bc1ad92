/*
 * Checks that an AES encode and then a decode of a message backed by a file stream give back the
 * file's exact bytes, with the encoded flag set between the two calls and cleared after them.
 */
package es.pelvovio.cice.eco.test;

import es.pelvovio.cice.eco.aes.AESEncrypter;
import es.pelvovio.cice.eco.aes.AESEncrypterFactory;
import es.pelvovio.cice.eco.common.MessageInputStream;
import es.pelvovio.cice.eco.common.util.Utils;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;

/**
 * Ida y vuelta por stream: cifra y descifra con AES un MessageInputStream y compara los bytes.
 */
public class TestStream {

	@Test
	public void testEncodeDecodeStream() throws Exception
	{
		// Read from disk here, not through the message, so the expected bytes don't depend on the
		// code under test.
		byte[] file = Files.readAllBytes(Paths.get("src/test/resources/prueba2.txt"));
		AESEncrypter aesEncrypter = new AESEncrypterFactory().createAESEncrypter();
		MessageInputStream msg = new MessageInputStream(new FileInputStream("src/test/resources/prueba2.txt"));
		aesEncrypter.encode(msg);
		Assert.assertTrue(msg.isFileEncoded());
		aesEncrypter.decode(msg);
		Assert.assertFalse(msg.isFileEncoded());
		Assert.assertArrayEquals(file, Utils.getInstance().inputStreamToByte(msg.getFile()));
	}
	
}
