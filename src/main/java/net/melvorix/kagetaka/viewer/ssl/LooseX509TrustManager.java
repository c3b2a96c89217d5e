package net.melvorix.kagetaka.viewer.ssl;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;
import net.melvorix.kagetaka.net.DistinguishedName;

/**
 * Trust manager that, when the stores do not trust a server's certificate, asks the user: accept
 * it for this session, accept it always (it is then saved to the user trust store), or deny it.
 * The answers of the session are kept in the shared map (certificate to Boolean), so each
 * certificate is asked about once.
 */
class LooseX509TrustManager implements javax.net.ssl.X509TrustManager {
  private static final String RESOURCE = "net.melvorix.kagetaka.viewer.ssl.Resources";
  private static final int MARGIN = 3;

  private SSLManager manager;
  private javax.net.ssl.X509TrustManager trustManager;
  private Frame owner;
  private Map trusted;

  LooseX509TrustManager(SSLManager manager, javax.net.ssl.X509TrustManager trustManager,
      Frame owner, Map trusted) {
    this.manager = manager;
    this.trustManager = trustManager;
    this.owner = owner;
    this.trusted = trusted;
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    trustManager.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    try {
      trustManager.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      if (chain == null || chain.length == 0) { throw e; }
      X509Certificate certificate = chain[0];
      // One question at a time; connections waiting for it take its answer.
      synchronized (trusted) {
        Boolean answer = (Boolean)trusted.get(certificate);
        if (answer == null) {
          int result = TrustDialog.show(owner, chain, e);
          if (result == CertificateDialog.ACCEPT_ANYTIME) {
            manager.addCertificateEntry(certificate, true, owner);
          }
          answer = (result == CertificateDialog.DENY) ? Boolean.FALSE : Boolean.TRUE;
          trusted.put(certificate, answer);
        }
        if (!answer.booleanValue()) { throw e; }
      }
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    return trustManager.getAcceptedIssuers();
  }

  /**
   * Keys are prefixed with "trustdialog.".
   */
  private static String getMessage(String key, Object[] args) {
    return Resource.getMessage(RESOURCE, "trustdialog." + key, args);
  }

  /**
   * The question: OK accepts (always, when the box is checked), Cancel or closing denies. The
   * result is one of CertificateDialog's ACCEPT_ANYTIME, ACCEPT_ONETIME and DENY.
   */
  private static final class TrustDialog extends DialogBox {
    private Checkbox always;

    private static int show(Frame owner, X509Certificate[] chain, CertificateException e) {
      TrustDialog dialog = new TrustDialog(owner, chain, e);
      dialog.show();
      if (dialog.getResult() != 0) { return CertificateDialog.DENY; }
      return dialog.always.getState() ? CertificateDialog.ACCEPT_ANYTIME : CertificateDialog.ACCEPT_ONETIME;
    }

    private TrustDialog(final Frame owner, final X509Certificate[] chain, CertificateException e) {
      super(owner, 1);
      setTitle(getMessage("title", null));
      setResizable(false);
      setModal(true);
      setButtonLabel(0, getMessage("accept", null));
      setButtonLabel(1, getMessage("deny", null));

      GridBagLayout gbl = new GridBagLayout();
      Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
      mainPanel.setLayout(gbl);
      String subject = new DistinguishedName(chain[0].getSubjectX500Principal().getName()).getCommonName();
      String issuer = new DistinguishedName(chain[0].getIssuerX500Principal().getName()).getCommonName();
      addToPanel(new Label(getMessage("message", new Object[] {String.valueOf(subject), String.valueOf(issuer)})), gbl, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
      // The innermost cause says it shortest ("unable to find valid certification path ...").
      Throwable cause = e;
      while (cause.getCause() != null) { cause = cause.getCause(); }
      addToPanel(new Label(getMessage("reason", new Object[] {String.valueOf(cause.getMessage())})), gbl, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
      Button view = new Button(getMessage("view", null));
      view.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          CertificateDialog.show(owner, chain);
        }
      });
      addToPanel(view, gbl, 0, 2, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
      addToPanel(always = new Checkbox(getMessage("always", null)), gbl, 0, 3, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
      pack();
    }
  }
}
