/*
 * Builds the controls for one HTML form from the parser's input, select, option and textarea tags,
 * keeps the resulting items in document order, and later encodes their values into a request.
 * Text, checkbox, radio, file, select and textarea items each take the next element of initialData
 * as their saved state, so items must be created in the same order as when that state was saved. A
 * select is built across beginSelect, any number of addOption calls and endSelect, with the
 * pending item held in the select field. close gives a lone text field a submit action, and submit
 * turns the items into a GET query, an urlencoded POST body or multipart PostData, then opens the
 * result through context.openHawk.
 */
package net.melvorix.kagetaka.addin.form;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.ImageButton;
import net.melvorix.kagetaka.awt.image.RotateFilter;
import net.melvorix.kagetaka.awt.tate.Button;
import net.melvorix.kagetaka.awt.tate.Checkbox;
import net.melvorix.kagetaka.awt.tate.Choice;
import net.melvorix.kagetaka.awt.tate.FileField;
import net.melvorix.kagetaka.awt.tate.List;
import net.melvorix.kagetaka.awt.tate.TextArea;
import net.melvorix.kagetaka.awt.tate.TextField;
import net.melvorix.kagetaka.net.URLEncoder;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.StopException;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.form.FormAttribute;
import net.melvorix.kagetaka.token.form.InputAttribute;
import net.melvorix.kagetaka.token.form.OptionAttribute;
import net.melvorix.kagetaka.token.form.SelectAttribute;
import net.melvorix.kagetaka.token.form.TextareaAttribute;
import net.melvorix.kagetaka.util.Charset;
import net.melvorix.kagetaka.util.TextFormat;

/**
 * Item type codes used here: 1 text, 2 password, 3 checkbox, 4 radio, 5 submit, 6 reset, 7 file, 8
 * hidden, 9 image, 10 list, 11 drop-down choice, 12 textarea.
 */
class Form {
  private static final String RESOURCE =
    "net.melvorix.kagetaka.addin.form.Resources";

  final HawkContext context;
  final Document document;
  final Request request;
  final Option option;
  private StartToken formToken;
  /**
   * Saved item states from an earlier visit, consumed one per stateful item by nextSnapshot; null
   * when there is nothing to restore.
   */
  private Enumeration initialData;
  private Vector items = new Vector();
  /**
   * Created on the first named radio; maps a radio name to the group shared by all radios with
   * that name.
   */
  private Hashtable radios;
  /**
   * Pending select item between beginSelect and endSelect; it is not in items until endSelect, and
   * a second beginSelect replaces it.
   */
  private ItemSelect select;

  Form(HawkContext context, Document document, Request request,
       StartToken formToken, Enumeration initialData) {
    this.context = context;
    this.document = document;
    this.request = request;
    this.option = context.getOption();
    this.formToken = formToken;
    this.initialData = initialData;
  }

  /**
   * Maps an input tag's type to a control and an item, appends the item to items, and returns it
   * only if it is visible. A hidden input is therefore stored and submitted but not returned, and
   * an unknown type, or an image with no fallback picture, returns null and adds nothing.
   */
  Item addItem(StartToken childToken, Status status) {
    Item item = null;
    InputAttribute attr = (InputAttribute)childToken.getAttribute();
    String type = null;
    String name = null;
    String value = null;
    boolean disabled = false;
    boolean readonly = false;
    if (attr != null) {
      type = attr.getType();
      name = attr.getName();
      value = attr.getValue();
      disabled = attr.getDisabled();
      readonly = attr.getReadonly();
    }
    if (type != null) {
      type = type.toLowerCase();
    }
    // A missing type means text; the comparisons are effectively case-insensitive because type was
    // lowercased above.
    if (type == null || type.compareTo("text") == 0
        || type.compareTo("password") == 0) {
      int typeInt = 1;
      if (type != null && type.compareTo("password") == 0) {
        typeInt = 2;
      }
      // The default width is 20 columns when no size attribute is given.
      int size = 20;
      if (attr != null && attr.getSize() != null) {
        size = attr.getSize().intValue();
      }
      TextField c = new TextField(option, context, value, size);
      if (disabled) {
        c.setEnabled(false);
      }
      if (readonly) {
        // Readonly locks editing but leaves the control enabled, unlike disabled.
        c.setLocked(true);
      }
      if (attr != null && attr.getMaxlength() != null) {
        c.setMaxLength(attr.getMaxlength());
      }
      if (typeInt == 2) {
        c.setEchoChar('*');
      }
      item = new ItemText(this, typeInt, status, name, value, c,
                          nextSnapshot());
    }
    else if (type.compareTo("checkbox") == 0) {
      boolean state = false;
      if (attr != null) {
        state = attr.getChecked();
      }
      Checkbox c = new Checkbox(option, context, null, state);
      if (disabled) {
        c.setEnabled(false);
      }
      item = new ItemCheckbox(this, 3, status, name, value, c,
                              nextSnapshot());
    }
    else if (type.compareTo("radio") == 0) {
      boolean state = false;
      if (attr != null) {
        state = attr.getChecked();
      }
      net.melvorix.kagetaka.awt.tate.CheckboxGroup group = null;
      if (name != null) {
        // The map is created empty on the first named radio, so the lookup is skipped then and a
        // new group is made below.
        if (radios == null) {
          radios = new Hashtable();
        }
        else {
          group = (net.melvorix.kagetaka.awt.tate.CheckboxGroup)
            radios.get(name);
        }
      }
      // A nameless radio always gets a group of its own; a named one registers its new group so
      // later radios with the same name join it.
      if (group == null) {
        group = new net.melvorix.kagetaka.awt.tate.CheckboxGroup();
        if (name != null) {
          radios.put(name, group);
        }
      }
      Checkbox c = new Checkbox(option, context, null, state, group);
      if (disabled) {
        c.setEnabled(false);
      }
      item = new ItemCheckbox(this, 4, status, name, value, c,
                              nextSnapshot());
    }
    else if (type.compareTo("submit") == 0) {
      String label = value;
      // The default label only affects the display; the item still gets the original value, so a
      // submit button without a value attribute sends nothing for itself.
      if (label == null) {
        label = Resource.getMessage(RESOURCE, "submit.default", null);
      }
      Button c = new Button(option, context, label);
      if (disabled) {
        c.setEnabled(false);
      }
      item = new ItemButton(this, 5, status, name, value, c);
    }
    else if (type.compareTo("reset") == 0) {
      String label = value;
      if (label == null) {
        label = Resource.getMessage(RESOURCE, "reset.default", null);
      }
      Button c = new Button(option, context, label);
      if (disabled) {
        c.setEnabled(false);
      }
      item = new ItemButton(this, 6, status, name, value, c);
    }
    else if (type.compareTo("file") == 0) {
      FileField c = new FileField(option, context, value);
      if (disabled) {
        c.setEnabled(false);
      }
      item = new ItemFileField(this, 7, status, name, value, c,
                               nextSnapshot());
    }
    else if (type.compareTo("hidden") == 0) {
      // A hidden input has no control, and the disabled attribute is passed inverted as a flag.
      item = new ItemHidden(this, 8, status, name, value, !disabled);
    }
    else if (type.compareTo("image") == 0) {
      String src = null;
      if (attr != null) {
        src = attr.getSrc();
      }
      Image image = null;
      try {
      if (src != null) {
        // The image is fetched and loaded synchronously, waiting up to 30000 ms on the context's
        // MediaTracker before the button is built.
        Content content = request.createRequest(document.createURL(src))
          .getContent(context, true);
        if (content != null) {
          Object object = content.getObject(2);
          if (object instanceof Image) {
            image = (Image)object;
            MediaTracker mt = context.getMediaTracker();
            mt.addImage(image, 0);
            try {
              mt.waitForID(0, 30000);
            }
            catch (InterruptedException e) {
              // An interrupted wait aborts rendering; the StopException is rethrown below instead
              // of being logged like other failures.
              throw new StopException("wait to load a source of image button");
            }
            boolean complete = mt.statusID(0, true) == MediaTracker.COMPLETE;
            mt.removeImage(image, 0);
            // Only a fully loaded image is rotated; a partial or failed load is flushed so the
            // fallback image is used instead.
            if (complete) {
              image = Toolkit.getDefaultToolkit()
                .createImage(new FilteredImageSource(image.getSource(),
                                                     new RotateFilter()));
            }
            else {
              image.flush();
              image = null;
            }
          }
        }
      }
      }
      catch (SecurityException e) {
        Debug.out.println(e + "[" + src + "]");
      }
      catch (StopException e) {
        throw e;
      }
      catch (Exception e) {
        Debug.out.println(e + "[" + src + "]");
      }
      // If the source is missing or fails to load, the notfound resource image is used; if that is
      // also unavailable, the input is dropped entirely.
      if (image == null) {
        image = Resource.getImageResource("render.image.notfound",
                                          context.getToolkit());
        if (image == null) {
          return null;
        }
      }
      // The same image serves for every button state.
      ImageButton c = new ImageButton(false, image, image, image, image,
                                      null, null, null, null);
      if (disabled) {
        c.setEnabled(false);
      }
      else {
        c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
      item = new ItemImage(this, 9, status, name, value, c);
    }
    if (item == null) {
      return null;
    }
    items.addElement(item);
    // Invisible items (hidden inputs) are still stored so that submit includes them.
    return item.isVisible() ? item : null;
  }

  void beginSelect(StartToken childToken, Status status) {
    SelectAttribute attr = (SelectAttribute)childToken.getAttribute();
    String name = null;
    Integer size = null;
    boolean multiple = false;
    boolean disabled = false;
    if (attr != null) {
      name = attr.getName();
      size = attr.getSize();
      multiple = attr.getMultiple();
      disabled = attr.getDisabled();
    }
    // A missing size or a size of 1 gives a drop-down Choice (type 11); any other size gives a
    // List (type 10) of that many rows, which honours multiple.
    if (size == null || size.intValue() == 1) {
      Choice c = new Choice(option, context);
      if (disabled) {
        c.setEnabled(false);
      }
      c.select(0);
      select = new ItemChoice(this, 11, status, name, c, nextSnapshot());
    }
    else {
      List c = new List(option, context, size.intValue(), multiple);
      if (disabled) {
        c.setEnabled(false);
      }
      select = new ItemList(this, 10, status, name, c, nextSnapshot());
    }
  }

  /**
   * Moves the pending select into items and clears it, returning it regardless of visibility;
   * without a pending select it returns null.
   */
  Item endSelect() {
    if (select == null) {
      return null;
    }
    else {
      items.addElement(select);
      Item item = select;
      select = null;
      return item;
    }
  }

  /**
   * Options outside a select are ignored. The label comes from the label attribute, otherwise from
   * the tag content converted from XHTML, otherwise it is empty; the value defaults to the label,
   * so an option with content Red and no attributes submits Red.
   */
  void addOption(StartToken childToken) {
    if (select == null) {
      return;
    }
    OptionAttribute attr = (OptionAttribute)childToken.getAttribute();
    String value = null;
    String label = null;
    boolean selected = false;
    if (attr != null) {
      value = attr.getValue();
      label = attr.getLabel();
      selected = attr.getSelected();
    }
    if (label == null) {
      label = childToken.getContent();
      if (label == null) {
        label = "";
      }
      else {
        label = TextFormat.convertXhtml(context.getReporter(), document.content,
                                        childToken.getLineNumber(),
                                        childToken.getColumnNumber(),
                                        label, true, true, true, true);
      }
    }
    if (value == null) {
      value = label;
    }
    select.addValue(value, label, selected);
  }

  /**
   * Missing or non-positive rows and cols default to 2 and 30, and wrap enables word wrap unless
   * it is absent or off.
   */
  Item addTextarea(StartToken childToken, Status status) {
    TextareaAttribute attr = (TextareaAttribute)childToken.getAttribute();
    String name = null;
    String wrap = null;
    Integer rows = null;
    Integer cols = null;
    boolean disabled = false;
    boolean readonly = false;
    if (attr != null) {
      name = attr.getName();
      rows = attr.getRows();
      cols = attr.getCols();
      disabled = attr.getDisabled();
      readonly = attr.getReadonly();
      wrap = attr.getWrap();
    }
    if (wrap != null) {
      wrap = wrap.toLowerCase();
    }
    String value = childToken.getContent();
    if (value != null) {
      // Strips one leading CR, then LF, and one trailing LF, then CR. For example, "\r\nabc\r\n"
      // has length 7: start goes from 0 to 2 and end from 6 to 4, giving substring(2, 5) = "abc".
      // A lone "\n" gives start 1 and end 0, so the value becomes empty.
      int start = 0;
      int end = value.length() - 1;
      if (end >= start && value.charAt(start) == '\r') {
        start++;
      }
      if (end >= start && value.charAt(start) == '\n') {
        start++;
      }
      if (end > start && value.charAt(end) == '\n') {
        end--;
      }
      if (end > start && value.charAt(end) == '\r') {
        end--;
      }
      if (start > 0 || end < value.length() - 1) {
        value = value.substring(start, end + 1);
      }
    }
    boolean wordwrap = (wrap != null && wrap.compareTo("off") != 0);
    TextArea c = new TextArea(option, context, value,
                              (rows != null && rows.intValue() > 0
                               ? rows.intValue()
                               : 2),
                              (cols != null && cols.intValue() > 0
                               ? cols.intValue()
                               : 30),
                              wordwrap ? 1 : 0);
    if (disabled) {
      c.setEnabled(false);
    }
    if (readonly) {
      c.setLocked(true);
    }
    if (wordwrap) {
      c.setWordwrap(true);
    }
    Item item = new ItemText(this, 12, status, name, value, c,
                             nextSnapshot());
    items.addElement(item);
    return item.isVisible() ? item : null;
  }

  /**
   * Scans items from the end for text or password fields (types 1 and 2). If exactly one exists it
   * gets a submit action, so activating that field submits the form; finding a second one clears
   * the candidate and stops the scan.
   */
  void close() {
    int type = 0;
    ItemText it = null;
    for (int i = items.size() - 1; i >= 0; i--) {
      type = ((Item)items.elementAt(i)).type;
      if (type == 1 || type == 2) {
        if (it != null) {
          it = null;
          break;
        }
        it = (ItemText)items.elementAt(i);
      }
    }
    if (it != null) {
      it.addAction(new ActionSubmit(this, it));
    }
  }

  /**
   * Used when no click position applies; the position only matters for an image button.
   */
  void submit(Item origin) {
    submit(origin, 0, 0);
  }

  /**
   * Sends GET unless method is POST, in any case. With POST, multipart enctype switches to a
   * counted multipart body. The first accept-charset token that maps to a known encoding
   * replaces the document encoding.
   */
  void submit(Item origin, int intX, int intY) {
    // A form opened implicitly by FormManager for controls outside any form tag has no token and
    // cannot submit.
    if (formToken == null) {
      Debug.out.println("can not submit");
      return;
    }
    // An action URL that fails to resolve is only logged, and the form is sent to the document's
    // base URL instead.
    URL actionUrl = document.getBaseURL();
    boolean methodGet = true;
    String encoding = document.content.getEncoding();
    String boundary = null;
    FormAttribute attribute =
      (FormAttribute)formToken.getAttribute();
    if (attribute != null) {
      String s = null;
      if ((s = attribute.getAction()) != null) {
        try {
          actionUrl = document.createURL(s);
        }
        catch (SecurityException e) {
          Debug.out.println(e + "[" + actionUrl + "]" + ",[" + s + "]");
        }
        catch (MalformedURLException e) {
          Debug.out.println(e + "[" + actionUrl + "]" + ",[" + s + "]");
        }
      }
      if ((s = attribute.getMethod()) != null) {
        // Any method other than POST, compared case-insensitively, falls back to GET, and the
        // enctype is only consulted for POST.
        methodGet = s.toUpperCase().compareTo("POST") != 0;
      }
      if (!methodGet && (s = attribute.getEnctype()) != null
          && s.toLowerCase().compareTo("multipart/form-data") == 0) {
        // The boundary is a run of dashes followed by a random number padded with zeros to exactly
        // 14 digits.
        DecimalFormat df = new DecimalFormat("00000000000000");
        df.setMaximumIntegerDigits(14);
        df.setMinimumIntegerDigits(14);
        boundary = "-----------------------------" + df.format(Math.random() * 1.0e+14);
      }
      if ((s = attribute.getAcceptCharset()) != null) {
        StringTokenizer st = new StringTokenizer(s, " ,");
        while (st.hasMoreTokens()) {
          if ((s = Charset.toEncoding(st.nextToken())) != null) {
            encoding = s;
            break;
          }
        }
      }
    }
    int size = items.size();
    int nameLen = 0;
    String[] values = null;
    StringBuffer sb = new StringBuffer();
    boolean first = true;
    String[] v1 = new String[1];
    Vector bitems = new Vector();
    // blength accumulates the multipart body length handed to PostData. It starts with one
    // boundary count plus 2, and each part adds blen again together with fixed header counts.
    int blen = (boundary != null ? boundary.length() + 4 : 0);
    int blength = blen + 2;
    for (int i = 0; i < size; i++) {
      Item item = (Item)items.elementAt(i);
      // This skips nameless items (except image buttons), disabled items, and reset buttons.
      // Submit buttons, image buttons and type 13 items are also skipped unless they are the
      // origin, so only the control that triggered the submit sends its own value.
      if ((item.name == null && item.type != 9) || !item.isEnabled()
          || item.type == 6
          || ((item.type == 5 || item.type == 13 || item.type == 9)
              && item != origin)) {
        continue;
      }
      if (item.type == 9) {
        // The image is shown a quarter turn clockwise; the click goes back to its own axes.
        values = new String[] { String.valueOf(intY),
          String.valueOf(item.getSize().width - 1 - intX), item.getValue() };
      }
      else if (item.getMultipleMode()) {
        // Multi-valued items send one pair per selected value; a null array means nothing is
        // selected and the item is omitted.
        if ((values = item.getValues()) == null) {
          continue;
        }
      }
      else {
        // The single-value case reuses v1 so that both cases share the loop below.
        if ((v1[0] = item.getValue()) == null) {
          continue;
        }
        values = v1;
      }
      String name = null;
      for (int j = 0; j < values.length; j++) {
        String value = values[j];
        if (value == null) {
          continue;
        }
        // The name is worked out once per item but again for each value of an image button, since
        // x, y and the value get different names. For GET the name is URL-encoded; for multipart
        // its byte length in the form encoding is kept in nameLen.
        if (name == null || item.type == 9) {
          if (item.type == 9) {
            // For an image named go, a click at (10, 30) with width 100 gives go.x=30, go.y=89,
            // and go=value if it has a value; an unnamed image sends only x and y.
            switch (j) {
            case 0:
              name = ((item.name != null) ? item.name + ".x" : "x");
              break;
            case 1:
              name = ((item.name != null) ? item.name + ".y" : "y");
              break;
            case 2:
              if (item.name == null) {
                continue;
              }
              else {
                name = item.name;
              }
              break;
            }
          }
          else {
            name = item.name;
          }
          if (boundary == null) {
            name = URLEncoder.encode(name, encoding);
          }
          else {
            nameLen = calculateLength(name, encoding);
          }
        }
        if (boundary == null) {
          // Pairs are joined with '&' and values URL-encoded in the chosen encoding, for example
          // name=a+b&c=1.
          if (!first) {
            sb.append('&');
          }
          else {
            first = false;
          }
          sb.append(name);
          sb.append('=');
          sb.append(URLEncoder.encode(value, encoding));
        }
        else {
          // Each part counts another boundary, a fixed header count and the byte length of its
          // name.
          blength += blen;
          blength += 45;
          blength += nameLen;
          if (item instanceof ItemFileField) {
            ItemFileField iff = (ItemFileField)item;
            String type = iff.getContentType();
            File file = new File(value);
            // Fixed counts are the header text around the file name and content type. The file
            // name counts its bytes in the encoding, and the file adds its byte length.
            blength += 13;
            blength += calculateLength(file.getName(), encoding);
            blength += 16;
            blength += type.length();
            blength += file.length();
            // For a file field the value is the local path; the part keeps that path and the
            // content type so PostData can read the file.
            bitems.addElement(new PostData.Item(name, value, type));
          }
          else {
            // Other parts count the byte length of their value in the form encoding.
            blength += calculateLength(value, encoding);
            bitems.addElement(new PostData.Item(name, value, null));
          }
        }
      }
    }
    URL url = actionUrl;
    PostData pd = null;
    // The query replaces any query and fragment of the action URL. If the query URL cannot be
    // built, the request goes to the bare action URL with no data.
    if (methodGet) {
      try {
        url = new URL(actionUrl, actionUrl.getPath() + "?" + sb.toString());
      }
      catch (MalformedURLException e) {
Debug.out.println(e + "[" + actionUrl.toExternalForm() + "?" +
  sb.toString() + "]");
      }
    }
    else if (boundary == null) {
      // An urlencoded POST sends the same string a GET would append to the URL.
      pd = new PostData(sb.toString());
    }
    else {
      Debug.out.println("* post.length=" + blength + "]");
      pd = new PostData(bitems, boundary, blength, encoding);
    }
    // The form's target attribute wins; otherwise the document's base target is used, and the
    // request is opened together with the current document's URL.
    String target = attribute != null && attribute.getTarget() != null
      ? attribute.getTarget() : document.getBaseTarget();
    context.openHawk(new Request(url, pd, document.content.url,
                                 target, 0, 2));
  }

  void reset() {
    for (int i = items.size() - 1; i >= 0; i--) {
      ((Item)items.elementAt(i)).reset();
    }
  }

  /**
   * Items come back in the order they were added, which is the order save records their snapshots.
   */
  Enumeration listItems() {
    return items.elements();
  }

  /**
   * Returns the next saved state, or null when there is none to restore. If the saved states run
   * out, it logs the error and returns null, so that item starts from its defaults.
   */
  private Object nextSnapshot() {
    try {
      return initialData != null ? initialData.nextElement() : null;
    }
    catch (NoSuchElementException e) {
      Debug.err.println("### ERROR ### Form.nextSnapshot : " + e);
      e.printStackTrace(Debug.err);
      return null;
    }
  }

  /**
   * Counts bytes in the given encoding, or in the platform default when encoding is null; an
   * unsupported encoding yields 0.
   */
  private int calculateLength(String value, String encoding) {
    try {
      return (encoding == null
              ? value.getBytes().length
              : value.getBytes(encoding).length);
    }
    catch (UnsupportedEncodingException e) {
      return 0;
    }
  }
}
