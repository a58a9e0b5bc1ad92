/*
 * One MessageByteArray carries both the file and the key through every step, so each call works on
 * what the previous one left in it. The steps run as encode, then encodeKey under alias1, then
 * decodeKey and decode in reverse order.
 */
package ejemplos;

import es.pelvovio.cice.eco.aes.AESEncrypter;
import es.pelvovio.cice.eco.aes.AESEncrypterFactory;
import es.pelvovio.cice.eco.common.MessageByteArray;
import es.pelvovio.cice.eco.common.util.KeyStoreUtils;
import es.pelvovio.cice.eco.rsa.RSAKeyCipher;
import es.pelvovio.cice.eco.rsa.RSAKeyCipherFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;

/**
 * Cifra los bytes de un archivo con AES y su clave con RSA, descifra ambos y compara.
 * Uso: EjemploEco &lt;keystore JKS&gt; &lt;archivo&gt;
 */
public class EjemploEco {

	public static void main(String[] args) throws Exception {
		byte[] original = Files.readAllBytes(Paths.get(args[1]));
		// The keystore password, the aliases and the key passwords are fixed in the code. Only the
		// keystore path, args[0], and the file, args[1], come from the command line.
		KeyStore ks = KeyStoreUtils.getInstance().getKeyStore(args[0], "storeeco", "JKS");
		RSAKeyCipher rsaKC = new RSAKeyCipherFactory().createRSAKeyCipher(ks, "alias1", "password1", "alias2", "password2");
		AESEncrypter aesEncrypter = new AESEncrypterFactory().createAESEncrypter();

		MessageByteArray msg = new MessageByteArray(original);
		aesEncrypter.encode(msg);
		rsaKC.encodeKey(msg, "alias1");
		System.out.println("Cifrado: archivo " + original.length + " -> " + msg.getFile().length + " bytes, clave cifrada " + msg.getKey().length + " bytes");

		rsaKC.decodeKey(msg, "alias1");
		aesEncrypter.decode(msg);
		System.out.println("Descifrado: archivo " + msg.getFile().length + " bytes, clave " + msg.getKey().length + " bytes, iguales: " + Arrays.equals(original, msg.getFile()));
	}
}
