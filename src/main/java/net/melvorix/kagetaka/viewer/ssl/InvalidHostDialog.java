/*
 * Builds a modal dialog that names the requested host and the common name of the server's
 * certificate. It offers a button that opens the certificate chain, and show reports whether the
 * user chose to continue.
 */
package net.melvorix.kagetaka.viewer.ssl;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;
import net.melvorix.kagetaka.net.DistinguishedName;

/**
 * Modal dialog asking whether to go on with a server whose certificate names another host.
 */
public class InvalidHostDialog extends DialogBox {
  private static final String RESOURCE = "net.melvorix.kagetaka.viewer.ssl.Resources";
  private static final int MARGIN = 3;

  /**
   * Returns true when the user chooses to continue; closing the dialog refuses.
   */
  public static boolean show(Frame owner, X509Certificate[] certificates, String hostname) {
    InvalidHostDialog dialog = new InvalidHostDialog(owner, certificates, hostname);
    // show blocks here until the modal dialog closes.
    dialog.show();
    // Button 0 carries the continue label, so only that choice yields true.
    return dialog.getResult() == 0;
  }

  private InvalidHostDialog(final Frame owner, final X509Certificate[] certificates, String hostname) {
    super(owner, 1);
    setTitle(getMessage("title", null));
    setResizable(false);
    setModal(true);
    // The indices here fix the results that show tests: 0 is continue, 1 is cancel.
    setButtonLabel(0, getMessage("continue", null));
    setButtonLabel(1, getMessage("cancel", null));

    // Only the first certificate, the server's own, is named, so certificates must hold at least
    // one. A null common name is shown as "null" by String.valueOf below.
    String name = new DistinguishedName(certificates[0].getSubjectX500Principal().getName()).getCommonName();
    GridBagLayout gbl = new GridBagLayout();
    Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
    mainPanel.setLayout(gbl);
    addToPanel(new Label(getMessage("message", new Object[] {hostname, String.valueOf(name)})), gbl, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(new Label(getMessage("question", null)), gbl, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    Button view = new Button(getMessage("view", null));
    // owner and certificates are final so the listener can use them; each click opens the chain in
    // its own CertificateDialog.
    view.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CertificateDialog.show(owner, certificates);
      }
    });
    addToPanel(view, gbl, 0, 2, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
    // pack sizes the dialog to its three rows, since it cannot be resized.
    pack();
  }

  /**
   * Keys are prefixed with "invalidhostdialog.".
   */
  private static String getMessage(String key, Object[] args) {
    // For example, "title" is looked up as "invalidhostdialog.title".
    return Resource.getMessage(RESOURCE, "invalidhostdialog." + key, args);
  }
}
