/*
 * Stand-in for the application server's PasswordDigest: the base64 MD5
 * digest of a password. The user name does not enter the digest, so a
 * password stays valid when the user logs in by public name or changes
 * the email address.
 */
package com.caucho.http.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class PasswordDigest {
  public String getPasswordDigest(String user, String password)
  {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");

      // The user argument is ignored here. Resin's PasswordDigest digests the user, the realm and
      // the password together.
      return Base64.getEncoder().encodeToString(md5.digest(password.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
