/*
 * Carries one flag marking an asymmetric key as private; RSAPrivateCrtKeyParameters always sets it
 * true.
 */
package unnamed;

public class AsymmetricKeyParameter implements CipherParameters {
    public boolean privateKey;

    public AsymmetricKeyParameter(boolean privateKey) {
        this.privateKey = privateKey;
    }
}
