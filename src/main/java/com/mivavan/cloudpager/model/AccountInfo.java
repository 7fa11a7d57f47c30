/*
 * Plain mutable record of a cloud account: public fields with no logic, where only hint starts
 * non-null, as an empty string.
 */
package com.mivavan.cloudpager.model;

public class AccountInfo {
    public int cloudtype;
    public String userId;
    public String displayName;

    public boolean isNewUser;
    public String saltKeyPrivateRSA;
    public String RSAPrivateKeySpec;
    public String RSAPublicKeySpec;

    public String AESKey;

    public String saltPIN;
    public String hashedPIN;
    public String hint = "";
}
