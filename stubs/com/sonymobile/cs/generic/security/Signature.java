// Stand-in for the maker's security library, over java.security.
package com.sonymobile.cs.generic.security;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class Signature {

    public enum SignatureAlgorithm {
        SIGNATURE_ALGORITHM_SHA256("SHA256withRSA");

        private final String aJavaName;

        SignatureAlgorithm(String pJavaName) {
            aJavaName = pJavaName;
        }
    }

    /**
     * Takes a Base64 signature and a DER X.509 SubjectPublicKeyInfo RSA key.
     */
    public static boolean verify(Path pFile, String pSignature, Path pPublicKey, SignatureAlgorithm pAlgorithm)
            throws IOException, SignatureException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
        PublicKey vKey;
        try {
            vKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pPublicKey)));
        } catch (InvalidKeySpecException vException) {
            throw new InvalidKeyException(vException);
        }
        java.security.Signature vVerifier = java.security.Signature.getInstance(pAlgorithm.aJavaName);
        vVerifier.initVerify(vKey);
        vVerifier.update(Files.readAllBytes(pFile));
        try {
            return vVerifier.verify(Base64.getDecoder().decode(pSignature.trim()));
        } catch (IllegalArgumentException vException) {
            throw new SignatureException("The signature is not Base64", vException);
        }
    }
}
