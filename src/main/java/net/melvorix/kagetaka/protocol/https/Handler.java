/*
 * Routes https URL opening to a SuperHandler chosen by name when the handler is built: the package
 * prefix, then Protocol.getBaseProtocolSet(), then "Handler", so a base set named Hawk2 loads
 * Hawk2Handler. A NoClassDefFoundError while loading is rethrown as ClassNotFoundException.
 * Connections come from that delegate, and 443 is the default port.
 */
package net.melvorix.kagetaka.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import net.melvorix.kagetaka.protocol.Protocol;
import net.melvorix.kagetaka.protocol.SuperHandler;

public class Handler extends URLStreamHandler {

    private SuperHandler handler;

    public Handler() throws ClassNotFoundException,
                            InstantiationException,
                            IllegalAccessException {
        String clsname = "net.melvorix.kagetaka.protocol.https."
            + Protocol.getBaseProtocolSet()
            + "Handler";

        try {
            handler = (SuperHandler) Class.forName(clsname).newInstance();
        }
        catch (NoClassDefFoundError err) {
            throw new ClassNotFoundException(err.getMessage());
        }
    }

    public synchronized URLConnection openConnection(URL url)
        throws IOException {
        return handler.openConnection(url);
    }

    protected int getDefaultPort() {
        return 443;
    }
}
