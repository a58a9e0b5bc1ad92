package es.pelvovio.cice.eco.aes;

public class AESEncrypterFactory {

	public AESEncrypter createAESEncrypter(){
		
		AESEncrypter aesEnc = AESEncrypter.getInstance();
		
		return aesEnc;
	}
	
}
