/*
 * Configures HTTPS connections for viewer windows. The first HTTPS setup call merges the JRE
 * cacerts and the configured system and user store files into in-memory key and trust stores, then
 * builds key and trust managers from them. For each owner Frame, setup builds one SSL socket
 * factory, wrapping the first X509 trust manager in LooseX509TrustManager, and caches it with a
 * LooseHostnameVerifier until that window closes. addCertificateEntry puts accepted certificates
 * into the in-memory trust store and can also write them to the user trust store file after asking
 * for its password.
 */
package net.melvorix.kagetaka.viewer.ssl;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.InputBox;
import net.melvorix.kagetaka.io.SafetyFileOutputStream;
import net.melvorix.kagetaka.net.DistinguishedName;
import net.melvorix.kagetaka.net.HostnameWrongException;
import net.melvorix.kagetaka.net.SSL;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * Manages the key and trust stores and the SSL socket factories
 * used by each window.
 **/
public class SSLManager extends net.melvorix.kagetaka.viewer.SSLManager {

  /**
   * Bundle base name; getMessage prefixes every key with "sslmanager." before looking it up here.
   */
  private static final String RESOURCE =
	  "net.melvorix.kagetaka.viewer.ssl.Resources";
  /**
   * Prepended to aliases when stores are merged, so equal aliases from different files don't
   * overwrite each other; for example, alias "root" from the user trust store becomes "U.root".
   */
  private static final String STORE_JAVA_PREFIX = "J.";
  private static final String STORE_SYSTEM_PREFIX = "S.";
  private static final String STORE_USER_PREFIX = "U.";

  private ViewerOption option;
  /**
   * Maps each owner Frame to its SSLGroup; read and changed only while holding this manager's
   * monitor, and the window listener removes a Frame's entry when it closes.
   */
  Map factories;
  /**
   * Shared by the LooseX509TrustManager of every window; being non-null also marks that initialize
   * has run, even if load stopped early.
   */
  private Map trusted;
  private SecureRandom secureRandom;
  private KeyStore keyStore;
  private KeyStore trustStore;
  private KeyManager[] keyManagers;
  private TrustManager[] trustManagers;
  private WindowListener windowListener;
  private File userTrustStorePath;
  /**
   * Asked for once and kept for later saves; set back to null when the user cancels a retry
   * prompt.
   */
  private char[] userTrustStorePass;

  SSLManager(ViewerOption option) {
	this.option = option;
	factories = new HashMap();
  }

  private synchronized void initialize() {
	String sep = File.separator;
	File systemTrustStorePath = null;
	String javaHome = System.getProperty("java.home");
	// When java.home is unset the path stays null and getKeyStore skips the JRE store.
	if (javaHome != null) systemTrustStorePath =
		new File(javaHome + sep + "lib" + sep + "security" + sep +
			"cacerts");
	// Assigned before load runs, so setup never calls initialize a second time, even after a
	// failed load.
	trusted = Collections.synchronizedMap(new HashMap());
	secureRandom = new SecureRandom();
	load(option.getPropertyFile("ssl.keystore.system.path"),
		STORE_SYSTEM_PREFIX, 
		option.getPropertyFile("ssl.keystore.user.path"),
		STORE_USER_PREFIX, systemTrustStorePath, STORE_JAVA_PREFIX, 
		option.getPropertyFile("ssl.truststore.system.path"),
		STORE_SYSTEM_PREFIX,
		option.getPropertyFile("ssl.truststore.user.path"),
		STORE_USER_PREFIX);
  }

  private void load(File systemKeyStorePath,
	String systemKeyStorePrefix, File userKeyStorePath,
	String userKeyStorePrefix, File javaTrustStorePath,
	String javaTrustStorePrefix, File systemTrustStorePath,
	String systemTrustStorePrefix, File userTrustStorePath,
	String userTrustStorePrefix) {
	// With no path and no base store, getKeyStore returns an empty JKS store, which the next two
	// calls fill.
	keyStore = getKeyStore(null, null, null, null);
	getKeyStore(systemKeyStorePath, null, keyStore, systemKeyStorePrefix);
	getKeyStore(userKeyStorePath, null, keyStore, userKeyStorePrefix);
	trustStore = getKeyStore(null, null, null, null);
	getKeyStore(javaTrustStorePath, null, trustStore, javaTrustStorePrefix);
	getKeyStore(systemTrustStorePath, null, trustStore, 
		systemTrustStorePrefix);
	getKeyStore(userTrustStorePath, null, trustStore, 
		userTrustStorePrefix);
	this.userTrustStorePath = userTrustStorePath;
	// Any failure below returns early and leaves keyManagers, trustManagers and windowListener
	// null.
	String keyManagerFactoryAlgorithm = 
	  KeyManagerFactory.getDefaultAlgorithm();
	String trustManagerFactoryAlgorithm = 
	  TrustManagerFactory.getDefaultAlgorithm();
	KeyManagerFactory keyManagerFactory;
	try {
	  keyManagerFactory =
		KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
	} catch (NoSuchAlgorithmException e) {
	  Debug.out.println(e);
	  return;
	}
	try {
	  keyManagerFactory.init(keyStore, null);
	} catch (UnrecoverableKeyException e) {
	  Debug.out.println(e);
	  return;
	} catch (NoSuchAlgorithmException e) {
	  Debug.out.println(e);
	  return;
	} catch (KeyStoreException e) {
	  Debug.out.println(e);
	  return;
	}
	TrustManagerFactory trustManagerFactory;
	try {
	  trustManagerFactory =
		TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
	} catch (NoSuchAlgorithmException e) {
	  Debug.out.println(e);
	  return;
	}
	try {
	  trustManagerFactory.init(trustStore);
	} catch (KeyStoreException e) {
	  Debug.out.println(e);
	  return;
	}
	keyManagers = keyManagerFactory.getKeyManagers();
	trustManagers = trustManagerFactory.getTrustManagers();
	// drops the factories of a window once it is closed
	windowListener = new WindowAdapter() {
	    public void windowClosed(WindowEvent e) {
		  synchronized (SSLManager.this) {
			factories.remove(e.getWindow());
		  }
		}
	  };
  }

  /**
   * Loads a JKS store. When baseStore is given, the certificates are
   * copied into it under the given prefix.
   **/
  private KeyStore getKeyStore(File path, char[] pass, 
	KeyStore baseStore, String prefix) {
	// While merging, a missing or unreadable file is skipped by returning null before any file is
	// opened.
	if (baseStore != null && (path == null || !path.exists() || 
		!path.canRead())) return null;
	try {
	  KeyStore keyStore = KeyStore.getInstance("JKS");
	  FileInputStream in = null;
	  try {
		in = (path != null)? new FileInputStream(path) : null;
		keyStore.load(in, pass);
	  } catch (NoSuchAlgorithmException e) {
		Debug.out.println(e);
		return null;
	  } catch (CertificateException e) {
		Debug.out.println(e);
		return null;
	  } catch (FileNotFoundException e) {
		Debug.out.println(e);
		return null;
	  } catch (IOException e) {
		Debug.out.println(e);
		return null;
	  } finally {
		if (in != null) {
		  try {
			in.close();
		  } catch (IOException e) {
		  }
		}
	  }
	  // Stores each alias's certificate in baseStore as prefix plus alias, replacing any entry
	  // with that name; the loaded store, not baseStore, is returned.
	  if (baseStore != null) {
		for (Enumeration e = keyStore.aliases(); e.hasMoreElements(); ) {
		  String alias = (String)e.nextElement();
		  baseStore.setCertificateEntry(prefix + alias,
			  keyStore.getCertificate(alias));
		}
	  }
	  return keyStore;
	} catch (KeyStoreException e) {
	  Debug.out.println(e);
	  return null;
	}
  }

  public void setup(Frame owner, URLConnection connection) {
	// Non-HTTPS connections are left unchanged.
	if (!(connection instanceof HttpsURLConnection)) return;
	SSLGroup sslGroup;
	synchronized (this) {
	  sslGroup = (SSLGroup)factories.get(owner);
	  if (sslGroup == null) {
		// Stores are loaded lazily, on the first HTTPS connection of any window.
		if (trusted == null) initialize();
		TrustManager[] trustManagers = this.trustManagers;
		// Only the first trust manager is wrapped, and the others are dropped; if load failed, the
		// null array is passed on unchanged.
		if (trustManagers != null && trustManagers.length > 0 &&
			trustManagers[0] instanceof X509TrustManager) {
		  trustManagers = new TrustManager[1];
		  trustManagers[0] =
			new LooseX509TrustManager(this, (X509TrustManager)
				this.trustManagers[0], owner, trusted);
		}
		SSLContext sslContext;
		try {
		  sslContext = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException e) {
		  Debug.out.println(e);
		  // Returning here leaves the connection with its default factory and caches nothing, so
		  // the next call for this window tries again.
		  return;
		}
		try {
		  // Null manager arrays make SSLContext.init use the installed defaults.
		  sslContext.init(keyManagers, trustManagers, secureRandom);
		} catch (KeyManagementException e) {
		  Debug.out.println(e);
		  return;
		}
		sslGroup =
		  new SSLGroup(sslContext.getSocketFactory(),
			  new LooseHostnameVerifier(owner));
		// The listener removes this entry when the window is closed, so a reopened Frame gets a
		// fresh group.
		owner.addWindowListener(windowListener);
		factories.put(owner, sslGroup);
	  }
	}
	// Done outside the lock because a group never changes after it is created.
	HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
	httpsConnection.setSSLSocketFactory(sslGroup.sslSocketFactory);
	httpsConnection.setHostnameVerifier(sslGroup.hostnameVerifier);
  }

  public boolean ignored(IOException exception) {
	// Treats as ignorable every exception that SSL.hasCertificateException accepts, and any
	// HostnameWrongException.
	return SSL.hasCertificateException(exception) ||
		(exception instanceof HostnameWrongException);
  }

  public net.melvorix.kagetaka.viewer.SSLCertification
  getSSLCertification(URLConnection connection) {
	if (!(connection instanceof HttpsURLConnection)) return null;
	HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
	Certificate[] localCertificates = httpsConnection.getLocalCertificates();
	Certificate[] serverCertificates = null;
	try {
	  // Throws when the peer was not verified; the server certificates then stay null.
	  serverCertificates = httpsConnection.getServerCertificates();
	} catch (SSLPeerUnverifiedException e) {
	}
	return new SSLCertification(localCertificates, serverCertificates);
  }

  /**
   * Adds the certificate to the trust store and, when save is set,
   * also to the user's trust store file.
   **/
  synchronized void addCertificateEntry(X509Certificate certificate, 
	boolean save, Frame owner) {
	DistinguishedName dn =
	  new DistinguishedName(certificate.getSubjectX500Principal().getName());
	// The subject's common name is the base alias in both the in-memory store and the file.
	String alias = dn.getCommonName();
	try {
	  String suffix = "";
	  // finds an alias not yet used in the store
	  for (int i  = 0;
		  trustStore.containsAlias(STORE_USER_PREFIX + alias + suffix);
		  i++) {
		// If "U.foo" is taken, "U.foo.1" is tried next, then "U.foo.2", until a free alias is
		// found.
		suffix = "." + (i + 1);
	  }
	  // The in-memory entry is added whether or not save is set and before any password prompt.
	  trustStore.setCertificateEntry(STORE_USER_PREFIX + alias + suffix,
		  certificate);
	} catch (KeyStoreException e) {
	  Debug.out.println(e);
	}

	if (!save) return;
	KeyStore ts;
	// For an existing file the password is asked for only when none is cached.
	if (userTrustStorePath.exists()) {
	  if (userTrustStorePass == null) {
		if ((userTrustStorePass = getPassword(owner, "exists")) == null) 
		  return;
	  }
	  // A wrong password makes getKeyStore return null, so this loop asks again until the file
	  // loads or the user cancels, which clears the cached password.
	  for (;;) {
		ts = getKeyStore(userTrustStorePath, userTrustStorePass, null, null);
		if (ts != null) break;
		if ((userTrustStorePass = getPassword(owner, "retry")) == null)
		return;
	  }
	} else {
	  if (userTrustStorePass == null) {
		if ((userTrustStorePass = getPassword(owner, "new")) == null)
		  return;
	  }
	  // A missing file is created from an empty store, which is saved with the newly entered
	  // password.
	  ts = getKeyStore(null, null, null, null);
	  if (ts == null) return;
	}
	try {
	  String suffix = "";
	  if (ts.size() > 0) {
		// the certificate is already stored
		for (Enumeration e = ts.aliases(); e.hasMoreElements(); ) {
		  Certificate c = ts.getCertificate((String)e.nextElement());
		  if (c != null && c.equals(certificate)) return;
		}
		// File aliases carry no prefix: if "foo" is taken, "foo.1" is used next.
		int i  = 0;
		while (ts.containsAlias(alias + suffix)) {
		  suffix = "." + (++i);
		}
	  }
	  ts.setCertificateEntry(alias + suffix, certificate);
	  SafetyFileOutputStream os = null;
	  try {
		os = new SafetyFileOutputStream(userTrustStorePath);
		ts.store(os, userTrustStorePass);
		os.close();
		// Clearing os after a successful close means the finally block calls abort only when store
		// or close threw.
		os = null;
	  } finally {
		if (os != null) {
		  try {
			os.abort();
		  } catch (IOException e) {
		  }
		}
	  }
	} catch (KeyStoreException e) {
	  // Errors are only logged; the caller is not told that saving failed.
	  Debug.out.println(e);
	} catch (IOException e) {
	  Debug.out.println(e);
	} catch (NoSuchAlgorithmException e) {
	  Debug.out.println(e);
	} catch (CertificateException e) {
	  Debug.out.println(e);
	}
  }

  private char[] getPassword(Frame owner, String key) {
	String pass =
	  InputBox.show(owner, getMessage("password.message." + key),
		  getMessage("password.title"), "", true);
	// A null result from the input box is returned as null, which callers take as a cancel and
	// stop saving.
	return (pass != null)? pass.toCharArray() : null;
  }

  private String getMessage(String key) {
	// A null key gives an empty string instead of a lookup.
	if (key == null) return "";
	return Resource.getMessage(RESOURCE, "sslmanager." + key, null);
  }

  /**
   * Socket factory and hostname verifier used for one window.
   **/
  private final class SSLGroup {

	/**
	 * The factory and verifier are built once per window in setup and are set on every HTTPS
	 * connection opened for that window.
	 */
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;

	private SSLGroup(SSLSocketFactory sslSocketFactory,
		HostnameVerifier hostnameVerifier) {
	  this.sslSocketFactory = sslSocketFactory;
	  this.hostnameVerifier = hostnameVerifier;
	}

  }

}
