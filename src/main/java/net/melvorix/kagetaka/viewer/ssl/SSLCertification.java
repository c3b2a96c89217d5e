/*
 * Holds a connection's local and server certificate arrays, and show displays the server ones
 * through CertificateDialog. Its static helpers are shared with the dialogs and the hostname
 * verifier: convert narrows a Certificate array to X.509, getCertFingerprint hashes a certificate
 * into colon-separated hex, and dump prints a certificate's fields to the debug stream.
 */
package net.melvorix.kagetaka.viewer.ssl;

import java.awt.Frame;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.net.DistinguishedName;

class SSLCertification implements net.melvorix.kagetaka.viewer.SSLCertification {
  private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  private Certificate[] localCertificates;
  private Certificate[] serverCertificates;

  SSLCertification(Certificate[] localCertificates, Certificate[] serverCertificates) {
    this.localCertificates = localCertificates;
    this.serverCertificates = serverCertificates;
  }

  public void show(Frame owner) {
    CertificateDialog.show(owner, convert(serverCertificates));
  }

  static void dump(X509Certificate certificate) {
    DistinguishedName dn = new DistinguishedName(certificate.getSubjectX500Principal().getName());
    Debug.out.println("Subject.CN=[" + dn.getCommonName() + "]");
    Debug.out.println("Subject.O =[" + dn.getOrganizationName() + "]");
    Debug.out.println("Subject.OU=[" + dn.getOrganizationalUnitName() + "]");
    Debug.out.println("Subject.L =[" + dn.getLocalityName() + "]");
    Debug.out.println("Subject.ST=[" + dn.getStateOrProvinceName() + "]");
    Debug.out.println("Subject.C =[" + dn.getCountryName() + "]");

    dn = new DistinguishedName(certificate.getIssuerX500Principal().getName());
    Debug.out.println("Issuer .CN=[" + dn.getCommonName() + "]");
    Debug.out.println("Issuer .O =[" + dn.getOrganizationName() + "]");
    Debug.out.println("Issuer .OU=[" + dn.getOrganizationalUnitName() + "]");
    Debug.out.println("Issuer .L =[" + dn.getLocalityName() + "]");
    Debug.out.println("Issuer .ST=[" + dn.getStateOrProvinceName() + "]");
    Debug.out.println("Issuer .C =[" + dn.getCountryName() + "]");

    Debug.out.println("Version   =[" + certificate.getVersion() + "]");
    Debug.out.println("Serial    =[" + certificate.getSerialNumber() + "]");
    Debug.out.println("Start     =[" + certificate.getNotBefore() + "]");
    Debug.out.println("End       =[" + certificate.getNotAfter() + "]");
    Debug.out.println("SigAlgName=[" + certificate.getSigAlgName() + "]");
    Debug.out.println("SHA1      =[" + getCertFingerprint("SHA1", certificate) + "]");
    Debug.out.println("MD5       =[" + getCertFingerprint("MD5", certificate) + "]");
  }

  /**
   * Hashes the certificate's encoded form with the named MessageDigest algorithm, such as "SHA1"
   * or "MD5". It returns null if the certificate cannot be encoded or the algorithm is
   * unavailable.
   */
  static String getCertFingerprint(String algorithm, Certificate certificate) {
    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      md.update(certificate.getEncoded());
      return toHexString(md.digest());
    } catch (CertificateEncodingException e) {
      return null;
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  /**
   * Each byte becomes two uppercase hex digits and a colon, and the trailing colon is cut off, so
   * {0x0A, 0xFF} gives "0A:FF". An empty array returns "" early because shortening an empty buffer
   * by one would throw.
   */
  private static String toHexString(byte[] bytes) {
    int length = bytes.length;
    if (length == 0) { return ""; }
    StringBuffer sb = new StringBuffer(length * 3);

    for (int i = 0; i < length; i++) {
      // The byte is sign-extended, but both masks keep the index within 0 to 15: for byte -1,
      // (0xFFFFFFFF & 0xF0) >> 4 is 15, giving 'F'.
      int n = bytes[i];
      sb.append(DIGITS[(n & 0xF0) >> 4]);
      sb.append(DIGITS[n & 0x0F]);
      sb.append(':');
    }

    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Returns the same array when its runtime type is already X509Certificate[]; otherwise only the
   * X509Certificate elements are copied into a new array. Null input, or input with no X.509
   * elements, yields null, while an empty X509Certificate[] is returned as is.
   */
  static X509Certificate[] convert(Certificate[] certificates) {
    if (certificates == null) { return null; }
    if (certificates instanceof X509Certificate[]) { return (X509Certificate[])certificates; }
    ArrayList list = new ArrayList(certificates.length);
    for (int i = 0; i < certificates.length; i++) {
      if (certificates[i] instanceof X509Certificate) {
        list.add(certificates[i]);
      }
    }
    if (list.size() == 0) { return null; }
    return (X509Certificate[])list.toArray(new X509Certificate[list.size()]);
  }
}
