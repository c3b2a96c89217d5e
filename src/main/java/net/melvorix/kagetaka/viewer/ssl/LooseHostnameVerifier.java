/*
 * Accepts or rejects a TLS hostname by handing the peer's X.509 certificates and the hostname to
 * InvalidHostDialog and returning its answer. A session whose peer is unverified, or that has no
 * X.509 certificates, is rejected without asking.
 */
package net.melvorix.kagetaka.viewer.ssl;

import java.awt.Frame;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

class LooseHostnameVerifier implements HostnameVerifier {
  private Frame owner;

  LooseHostnameVerifier(Frame owner) {
    this.owner = owner;
  }

  public boolean verify(String hostname, SSLSession session) {
    Certificate[] certificates;

    try {
      certificates = session.getPeerCertificates();
    } catch (SSLPeerUnverifiedException e) {
      return false;
    }

    X509Certificate[] x509Certificates = SSLCertification.convert(certificates);
    if (x509Certificates == null) { return false; }
    return InvalidHostDialog.show(owner, x509Certificates, hostname);
  }
}
