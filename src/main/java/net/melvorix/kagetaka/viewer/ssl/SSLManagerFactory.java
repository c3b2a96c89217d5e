package net.melvorix.kagetaka.viewer.ssl;

import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class SSLManagerFactory
  implements net.melvorix.kagetaka.viewer.SSLManagerFactory {

  /**
   * Creates the SSLManager, or returns <CODE>null</CODE> when the
   * needed classes are not available.
   **/
  public net.melvorix.kagetaka.viewer.SSLManager
  create(ViewerOption option) {
	try {
	  return new SSLManager(option);
	} catch (NoClassDefFoundError e) {
	  return null;
	}
  }

}
