package net.melvorix.kagetaka.net;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.Debug;

class KeepAliveManager
{
	private static final int MAX_CONNECITONS = 5;
	/**
	 * Milliseconds the Monitor sleeps between scans.
	 */
	private static final int SCAN_INTERVAL = 5000;

	private Hashtable cache = new Hashtable();
	private Monitor monitor;


	KeepAliveManager()
	{
	}


	/**
	 * Read on every add, so a changed property applies at once. kagetaka.http.maxConnections wins
	 * over http.maxConnections, and a missing or unparsable value such as "abc" gives 5. A value
	 * of 0 or less makes every add close the connection instead of pooling it.
	 */
	private static int getMaxConnections()
	{
		String max;
		if ((max = System.getProperty("kagetaka.http.maxConnections")) == null) {
			max = System.getProperty("http.maxConnections");
		}
		if (max != null) {
			try {
				return Integer.parseInt(max);
			}
			catch (NumberFormatException e) {
				return MAX_CONNECITONS;
			}
		}
		return MAX_CONNECITONS;
	}


	HttpConnection  get(String protocol, String host, int port)
	{
		Target target = (Target)cache.get(createKey(protocol, host, port));
		if (target == null) {
			return null;
		}

		HttpConnection connection = target.get();
		if (connection == null) {
			return null;
		}
		connection.reuse();
		return connection;
	}


	void add(HttpConnection connection)
	{
		// Checks the monitor first without locking and again under the lock, so only one timer
		// thread is started even when several callers race here. The thread goes into the root
		// thread group, found by following getParent from the caller's group.
		Monitor nowMonitor = monitor;
		if (nowMonitor == null || nowMonitor.isAlive() == false) {
			ThreadGroup group = Thread.currentThread().getThreadGroup();
			ThreadGroup parent = null;
			while ((parent = group.getParent()) != null) {
				group = parent;
			}

			synchronized (this) {
				if (monitor == null || monitor.isAlive() == false) {
					monitor = new Monitor(this, group);
					monitor.start();
				}
			}
		}

		String key = createKey(connection.protocol, connection.serverHost, connection.serverPort);
		Target target;
		// Lookup and creation share the cache lock so two adders for the same key end up in one
		// Target.
		synchronized (cache) {
			target = (Target)cache.get(key);
			if (target == null) {
				cache.put(key, target = new Target(key));
			}
		}
		target.add(connection);
	}


	void remove(HttpConnection connection)
	{
		Target target = (Target)cache.get(createKey(connection.protocol, connection.serverHost, connection.serverPort));
		if (target == null) {
			return;
		}
		target.remove(connection);
	}


	private String createKey(String protocol, String host, int port)
	{
		StringBuffer sb = new StringBuffer(protocol.length() + host.length() + 9);
		sb.append(protocol);
		sb.append("://");
		sb.append(host);
		sb.append(':');
		sb.append(port);
		return sb.toString();
	}


	private final class Target
	{
		private String key;
		private int count;
		private HttpConnection top;
		private HttpConnection last;


		private Target(String key)
		{
			this.key = key;
		}

		/**
		 * Every popped connection lowers count, dead ones included; those are closed and skipped,
		 * and null comes back once the list is exhausted.
		 */
		private synchronized HttpConnection get()
		{
			while (top != null) {
				count--;
				HttpConnection connection = top;
				top = connection.next;
				if (top != null) {
					top.prev = null;
					connection.next = null;
				}
				else {
					last = null;
				}
				if (connection.isAlive() == true) {
					Debug.out.println(
						"% " + Integer.toHexString(connection.hashCode()) +
							", km.get: " + connection.protocol + "://" + connection.serverHost + ":" + connection.serverPort);
					return connection;
				}
				connection.close();
			}
			return null;
		}

		private synchronized void add(HttpConnection connection)
		{
			// At the limit the connection is closed rather than queued, so a Target never holds
			// more than the maximum.
			if (count >= getMaxConnections()) {
				Debug.out.println(
					"% " + Integer.toHexString(connection.hashCode()) +
					", km.max: " + connection.protocol + "://" + connection.serverHost + ":" + connection.serverPort);
				connection.close();
			}
			else {
				if (top == null) {
					last = connection;
					top = connection;
				}
				else {
					last.next = connection;
					connection.prev = last;
					last = connection;
				}
				count++;
				Debug.out.println(
					"% " + Integer.toHexString(connection.hashCode()) +
						", km.add: " + connection.protocol + "://" + connection.serverHost + ":" + connection.serverPort);
			}
		}

		private synchronized void remove(HttpConnection connection)
		{
			// Both links null means the connection is either the only member or not in this list;
			// only the first case, recognised through top, changes count.
			if (connection.next == null && connection.prev == null) {
				if (top == connection) {
					last = null;
					top = null;
					count--;
				}
			}
			else {
				if (connection.prev == null) {
					top = connection.next;
					if (top != null) {
						top.prev = null;
						connection.next = null;
					}
					else {
						last = null;
					}
				}
				else if (connection.next == null) {
					last = connection.prev;
					last.next = null;
					connection.prev = null;
				}
				else {
					connection.prev.next = connection.next;
					connection.next.prev = connection.prev;
					connection.next = null;
					connection.prev = null;
				}
				count--;
			}
		}

		private synchronized void check()
		{
			if (top == null) {
				return;
			}

			HttpConnection connection = top;
			do {
				// The next link is saved first because remove clears the links of the connection
				// it unlinks.
				HttpConnection nextConnection = connection.next;
				if (connection.isAlive() == false) {
					connection.close();
					remove(connection);
				}
				connection = nextConnection;
			} while (connection != null);
		}


		public String toString()
		{
			return super.toString() + "[" + key + ", " + count + "]";
		}

	}


	private static final class Monitor extends Thread
	{
		private final KeepAliveManager owner;
		private Vector removeList;


		private Monitor(KeepAliveManager owner, ThreadGroup group)
		{
			super(group, "Keep-Alive-Timer");
			this.owner = owner;
			removeList = new Vector();
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY + 3);
		}

		public void run()
		{
			try {
				while (true) {
					Thread.sleep(SCAN_INTERVAL);
					if (owner.cache.size() == 0) {
						continue;
					}

					for (Enumeration e = owner.cache.elements(); e.hasMoreElements();) {
						Target target = (Target)e.nextElement();
						target.check();
						// Empty Targets are only collected here; they are removed under the cache
						// lock after the scan.
						if (target.top == null) {	// if empty
							removeList.addElement(target);
						}
					}

					if (removeList.size() > 0) {
						synchronized (owner.cache) {
							for (Enumeration e = removeList.elements(); e.hasMoreElements();) {
								Target target = (Target)e.nextElement();
								// Checked again because an add may have refilled the Target after
								// the scan.
								if (target.top == null) {	// remove again
									owner.cache.remove(target.key);
								}
							}
						}
						removeList.removeAllElements();;
					}
				}
			}
			catch (InterruptedException ex) {
				// On interrupt the manager forgets this thread, so the next add starts a new one.
				synchronized (owner) {
					if (owner.monitor == this) {
						owner.monitor = null;
					}
				}
			}
		}

	}

}
