package unnamed;

import java.math.BigInteger;

/**
 * an RSA key: modulus and exponent, with the inherited privateKey flag telling
 * whether the exponent is the private one.
 */
public class RSAKeyParameters extends AsymmetricKeyParameter {
    public BigInteger modulus;
    public BigInteger exponent;

    public RSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
