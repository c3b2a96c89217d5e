package net.melvorix.kagetaka.viewer;

import java.awt.EventQueue;
import java.io.File;

import net.melvorix.kagetaka.protocol.Protocol;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * The start: java -jar kagetaka.jar [URL or file]... When a viewer of this user already runs, the
 * arguments open as new tabs there and this process ends.
 */
public class Kagetaka
{
    public static void main(String[] args) throws Exception
    {
        Protocol.initialize();
        ViewerOption option = new ViewerOption();
        if (args.length == 0)
        {
            String home = option.getPropertyString("url.home");
            args = new String[] {home != null && home.length() > 0 ? home : "about:blank"};
        }
        RequestBroker broker = new RequestBroker(option);
        if (!broker.isServerMode())
        {
            // The running viewer has its own working directory, so file paths go absolute.
            for (int i = 0; i < args.length; i++)
            {
                File file = new File(args[i]);
                broker.send(file.exists() ? file.getAbsolutePath() : args[i]);
            }
            broker.stop();
            System.exit(0);
        }
        HawkViewer viewer = new HawkViewer(option);
        viewer.show();
        for (int i = 0; i < args.length; i++)
        {
            viewer.open(i == 0 ? HawkViewer.CURRENT_TAB : HawkViewer.NEW_TAB, args[i]);
            // A new tab becomes the active one on the event queue; the next opens to its right.
            EventQueue.invokeAndWait(new Runnable() { public void run() { } });
        }
    }
}
