package unnamed;

import java.math.BigInteger;

/**
 * an RSA private key with the Chinese-remainder values that
 * RSAEngine uses in place of the private exponent.
 */
public final class RSAPrivateCrtKeyParameters extends RSAKeyParameters {
    public BigInteger p;
    public BigInteger q;
    public BigInteger dP;
    public BigInteger dQ;
    public BigInteger qInv;

    public RSAPrivateCrtKeyParameters(BigInteger modulus, BigInteger privateExponent,
            BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
        super(true, modulus, privateExponent);
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }
}
