/*
 * Collects the forms of one document as the parser reports form and control tags. A control
 * outside any form gets an implicit form with no token, which can build controls but cannot
 * submit. The request's FormData, if any, becomes one enumeration shared by every form, so each
 * form continues restoring where the previous one stopped and states line up with items in
 * document order. save closes any open form and gathers every item's state in that same order.
 */
package net.melvorix.kagetaka.addin.form;

import java.util.Enumeration;
import java.util.Vector;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.FormData;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.StartToken;

public class FormManager extends net.melvorix.kagetaka.addin.FormManager {
  private HawkContext context;
  private Document document;
  private Request request;
  private Vector forms = new Vector();
  private Form form;
  /**
   * Shared by every Form of this document; each stateful item advances it by one element.
   */
  private Enumeration initialData;

  FormManager(HawkContext context, Document document, Request request) {
    this.context = context;
    this.document = document;
    this.request = request;
    FormData formData = request.getFormData();
    if (formData != null) {
      initialData = formData.list();
    }
  }

  public void beginForm(StartToken token) {
    // A new form tag while a form is still open closes the earlier one first, so forms never nest.
    if (form != null) {
      endForm();
    }
    form = new Form(context, document, request, token, initialData);
  }

  public void endForm() {
    if (form == null) {
      return;
    }
    form.close();
    forms.addElement(form);
    form = null;
  }

  public FormItem addFormItem(StartToken token, Status status) {
    // An implicit form has a null token, so its items are shown but submit only logs.
    if (form == null) {
      beginForm(null);
    }
    return form.addItem(token, status);
  }

  public void beginSelect(StartToken token, Status status) {
    if (form == null) {
      beginForm(null);
    }
    form.beginSelect(token, status);
  }

  /**
   * These assume a current form, as opened by beginSelect, and do not open one themselves.
   */
  public FormItem endSelect() {
    return form.endSelect();
  }

  public void addOption(StartToken token) {
    form.addOption(token);
  }

  public FormItem addTextarea(StartToken token, Status status) {
    if (form == null) {
      beginForm(null);
    }
    return form.addTextarea(token, status);
  }

  /**
   * Closes a form left open (its end tag was missing) so that it is saved too. Items without a
   * snapshot are skipped, matching the items that took none on restore.
   */
  public FormData save() {
    endForm();
    Vector data = new Vector();
    // Forms are visited in the order they were closed, and items in the order they were added.
    for (int i = 0; i < forms.size(); i++) {
      for (Enumeration e = ((Form)forms.elementAt(i)).listItems();
           e.hasMoreElements(); ) {
        Object s = ((Item)e.nextElement()).getSnapshot();
        if (s != null) {
          data.addElement(s);
        }
      }
    }
    return new Snapshot(data);
  }
}
