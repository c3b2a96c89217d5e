/*
 * Builds a modal AWT dialog that shows the subject, issuer, validity and fingerprints of the first
 * certificate in an X.509 array. The constructor lays out a two-column grid of caption labels and
 * empty value labels. setup then fills the value labels from certificates[0] and repacks, so it
 * must run after construction and before display, as the static show method does. Captions, the
 * date pattern and the date locale all come from one resource bundle under keys prefixed
 * "certificatedialog.".
 */
package net.melvorix.kagetaka.viewer.ssl;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;
import net.melvorix.kagetaka.net.DistinguishedName;

public class CertificateDialog extends DialogBox {
  private static final String RESOURCE = "net.melvorix.kagetaka.viewer.ssl.Resources";
  private static final int MARGIN = 3;
  public static final int ACCEPT_ANYTIME = 0;
  public static final int ACCEPT_ONETIME = 1;
  public static final int DENY = 2;

  /**
   * Construction, setup and display run in that order; because the dialog is modal, show blocks
   * the caller until it is closed.
   */
  public static void show(Frame owner, X509Certificate[] certificates) {
    CertificateDialog dialog = new CertificateDialog(owner);
    dialog.setup(certificates);
    dialog.show();
  }

  /**
   * Holds the same array reference given to setup, which getX509Certificate hands back; only its
   * first element is displayed.
   */
  private X509Certificate[] certificates;
  private CertificateException exception;
  /**
   * Value labels start with null text and are filled only by setup.
   */
  private Label subjectCN;
  private Label subjectO;
  private Label subjectOU;
  private Label issuerCN;
  private Label issuerO;
  private Label issuerOU;
  private Label serial;
  private Label start;
  private Label end;
  private Label sha1;
  private Label md5;

  public CertificateDialog(Frame owner) {
    super(owner, 6);
    this.setTitle(getMessage("title"));
    this.setResizable(false);
    this.setModal(true);

    // Each section follows one pattern: a bold header spanning both columns, then caption and
    // value rows. Captions have weightx 0 and values weightx 1, so any extra width goes to the
    // value column.
    GridBagLayout gbl = new GridBagLayout();
    // One Insets object is reused for every cell, and its top and bottom fields change between
    // calls, so a cell gets the values held when it is added. Headers get MARGIN above them and
    // rows get none.
    Insets insets = new Insets(MARGIN, MARGIN, 0, MARGIN);

    mainPanel.setLayout(gbl);

    insets.top = MARGIN;
    addToPanel(new BoldLabel(this, getMessage("subject")), gbl, 0, 0, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    insets.top = 0;
    addToPanel(new Label(getMessage("subject.cn")), gbl, 0, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(subjectCN = new Label(null), gbl, 1, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(new Label(getMessage("subject.o")), gbl, 0, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(subjectO = new Label(null), gbl, 1, 2, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(new Label(getMessage("subject.ou")), gbl, 0, 3, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(subjectOU = new Label(null), gbl, 1, 3, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

    insets.top = MARGIN;
    addToPanel(new BoldLabel(this, getMessage("issuer")), gbl, 0, 4, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    insets.top = 0;
    addToPanel(new Label(getMessage("issuer.cn")), gbl, 0, 5, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(issuerCN = new Label(null), gbl, 1, 5, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(new Label(getMessage("issuer.o")), gbl, 0, 6, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(issuerO = new Label(null), gbl, 1, 6, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(new Label(getMessage("issuer.ou")), gbl, 0, 7, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(issuerOU = new Label(null), gbl, 1, 7, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

    insets.top = MARGIN;
    addToPanel(new BoldLabel(this, getMessage("valid")), gbl, 0, 8, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    insets.top = 0;
    addToPanel(new Label(getMessage("valid.serial")), gbl, 0, 9, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(serial = new Label(null), gbl, 1, 9, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(new Label(getMessage("valid.start")), gbl, 0, 10, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(start = new Label(null), gbl, 1, 10, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(new Label(getMessage("valid.end")), gbl, 0, 11, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(end = new Label(null), gbl, 1, 11, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

    insets.top = MARGIN;
    addToPanel(new BoldLabel(this, getMessage("fp")), gbl, 0, 12, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    insets.top = 1;
    addToPanel(new Label(getMessage("fp.sha1")), gbl, 0, 13, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(sha1 = new Label(null), gbl, 1, 13, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    // Setting bottom here gives only the final MD5 row a bottom margin.
    insets.bottom = MARGIN;
    addToPanel(new Label(getMessage("fp.md5")), gbl, 0, 14, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    addToPanel(md5 = new Label(null), gbl, 1, 14, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

    // Sizes the dialog for the captions alone; setup packs again once the values are known, so the
    // dialog grows to fit the longest value.
    pack();
  }

  /**
   * For example, "subject.cn" is looked up as "certificatedialog.subject.cn"; a null key yields an
   * empty string without a lookup.
   */
  private String getMessage(String key) {
    if (key == null) { return ""; }
    return Resource.getMessage(RESOURCE, "certificatedialog." + key, null);
  }

  public X509Certificate[] getX509Certificate() {
    return certificates;
  }

  /**
   * A null or empty array is stored but leaves every value label blank. Otherwise both names are
   * parsed into CN, O and OU, and the serial is shown in decimal. A fingerprint that cannot be
   * computed comes back null.
   */
  public void setup(X509Certificate[] certificates) {
    this.certificates = certificates;

    if (certificates == null || certificates.length == 0) { return; }
    X509Certificate certificate = certificates[0];

    DistinguishedName dn = new DistinguishedName(certificate.getSubjectX500Principal().getName());
    subjectCN.setText(dn.getCommonName());
    subjectO.setText(dn.getOrganizationName());
    subjectOU.setText(dn.getOrganizationalUnitName());

    dn = new DistinguishedName(certificate.getIssuerX500Principal().getName());
    issuerCN.setText(dn.getCommonName());
    issuerO.setText(dn.getOrganizationName());
    issuerOU.setText(dn.getOrganizationalUnitName());

    serial.setText(String.valueOf(certificate.getSerialNumber()));
    start.setText(toString(certificate.getNotBefore()));
    end.setText(toString(certificate.getNotAfter()));

    sha1.setText(SSLCertification.getCertFingerprint("SHA1", certificate));
    md5.setText(SSLCertification.getCertFingerprint("MD5", certificate));

    pack();
  }

  /**
   * A null date gives an empty string; otherwise the "date.format" pattern is applied in the
   * locale named by "date.locale".
   */
  private String toString(Date date) {
    if (date == null) { return ""; }
    String s = getMessage("date.locale");

    // the locale resource is expected in the form "ll_CC"
    Locale locale;
    // Only an exact five-character value with an underscore at index 2 is used: "ja_JP" gives
    // language "ja" and country "JP", while "en" falls back to the default locale.
    if (s == null || s.length() != 5 || s.charAt(2) != '_') {
      locale = Locale.getDefault();
    } else {
      locale = new Locale(s.substring(0, 2), s.substring(3, 5));
    }

    return new SimpleDateFormat(getMessage("date.format"), locale).format(date);
  }

  private static final class BoldLabel extends Label {
    private final CertificateDialog dialog;

    private BoldLabel(CertificateDialog dialog, String label) {
      super(label);
      this.dialog = dialog;
    }

    /**
     * The font is read after super.addNotify, once the label is in a displayable hierarchy. OR-ing
     * in BOLD keeps the other style bits, so ITALIC (2) becomes BOLD|ITALIC (3).
     */
    public void addNotify() {
      super.addNotify();
      Font font = this.getFont();
      font = new Font(font.getName(), font.getStyle() | Font.BOLD, font.getSize());
      this.setFont(font);
    }
  }
}
