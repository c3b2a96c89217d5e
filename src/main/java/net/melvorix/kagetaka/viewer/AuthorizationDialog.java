/*
 * Modal prompt that collects a username and password for a server or proxy login. show builds the
 * dialog, fills in the site and realm labels, sets the title from the type, waits while the dialog
 * is open and turns an accepted result into an AuthenticationInfo. The constructor lays out a
 * five-row grid of labels and text fields. getMessage fetches each text through
 * Resource.getMessage under an "authorizationdialog." key prefix.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;

/**
 * AuthorizationDialog
 */
public class AuthorizationDialog extends DialogBox {

  // constant

  private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";
  private static final int MARGIN = 3;

  /**
   * Values for setType; they select the title key "authorizationdialog.title.0" or
   * "authorizationdialog.title.1".
   */
  public static final int SERVER = 0;
  public static final int PROXY = 1;

  // member variable

  private Label site;
  private Label realm;
  private int type;
  private TextField username;
  private TextField password;

  // constructor

  public static AuthenticationInfo show(Frame parent, String site, String realm, char authType, int type) {
    AuthorizationDialog dialog = new AuthorizationDialog(parent);
    dialog.setSite(site);
    dialog.setRealm(realm);
    dialog.setType(type);
    // The dialog is modal, so this call returns only after it closes; any result other than 0
    // counts as a cancel and yields null.
    dialog.show();
    if (dialog.getResult() != 0) {
      return null;
    }
    // The realm and authType come from the arguments, not from the labels; username and password
    // are the field texts.
    return new AuthenticationInfo(realm, authType, dialog.getUsername(), dialog.getPassword());
  }

  public AuthorizationDialog(Frame parent) {
    super(parent, 1);
    {
      // type is still 0 here, so the title starts as the SERVER one until setType changes it.
      setTitle(getMessage(new StringBuffer().append("title.").append(type).toString()));
    }
    setResizable(false);
    setModal(true);
    // initialize components
    {
      GridBagLayout gbl = new GridBagLayout();
      Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
      mainPanel.setLayout(gbl); {
        // Row 0 holds the message across both columns; rows 1 to 4 pair a label in column 0
        // (weight 0) with a value in column 1 (weight 1.0), so only the value column widens.
        addToPanel(new Label(getMessage("message")), gbl, 
            0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        addToPanel(new Label(getMessage("label.site")), gbl, 
            0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        // getMessage(null) returns "", so the site and realm labels stay empty until show sets
        // them.
        addToPanel(site = new Label(getMessage(null)), gbl, 
            1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        addToPanel(new Label(getMessage("label.realm")), gbl, 
            0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        addToPanel(realm = new Label(getMessage(null)), gbl, 
            1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        addToPanel(new Label(getMessage("label.username")), gbl, 
            0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        addToPanel(username = new TextField(40), gbl, 
            1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        addToPanel(new Label(getMessage("label.password")), gbl, 
            0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        addToPanel(password = new TextField(40), gbl, 
            1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
        password.setEchoChar('*');
      }
      pack();
    }
  }

  // method

  private String getMessage(String key) {
    if (key == null) {
      return "";
    }
    return Resource.getMessage(RESOURCE, new StringBuffer().append("authorizationdialog.").append(key).toString(), null);
  }

  // property

  public String getSite() {
    return site.getText();
  }
  public void setSite(String value) {
    site.setText(value);
  }

  public String getRealm() {
    return realm.getText();
  }
  public void setRealm(String value) {
    realm.setText(value);
  }

  /**
   * Returns the SERVER or PROXY value given to setType, not an auth scheme.
   */
  public int getAuthType() {
    return type;
  }
  public void setType(int type) {
    this.type = type;
    setTitle(getMessage(new StringBuffer().append("title.").append(type).toString()));
  }

  public String getUsername() {
    return username.getText();
  }
  public void setUsername(String value) {
    username.setText(value);
  }

  public String getPassword() {
    return password.getText();
  }
  public void setPassword(String value) {
    password.setText(value);
  }

}
