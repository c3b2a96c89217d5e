package net.melvorix.kagetaka.net;

import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The usual attributes of an X.500 distinguished name in RFC 2253 form, such as
 * <code>CN=www.example.jp,OU=Web,O=Example\, Inc.,C=JP</code>. Each getter returns the unescaped
 * value of the leftmost (most specific) attribute of its type, or null when there is none.
 * A name that does not parse has no attributes.
 */
public class DistinguishedName
{
	private Hashtable values = new Hashtable();

	public DistinguishedName(String name)
	{
		try {
			List rdns = new LdapName(name).getRdns();
			// The list runs from the rightmost RDN, so it is walked backwards.
			for (int i = rdns.size() - 1; i >= 0; i--) {
				NamingEnumeration e = ((Rdn)rdns.get(i)).toAttributes().getAll();
				while (e.hasMore()) {
					Attribute a = (Attribute)e.next();
					String type = a.getID().toUpperCase();
					Object value = a.get();
					if (value instanceof String && !values.containsKey(type)) {
						values.put(type, value);
					}
				}
			}
		}
		catch (NamingException e) {
		}
		catch (IllegalArgumentException e) {
		}
	}

	public String getCommonName()
	{
		return (String)values.get("CN");
	}

	public String getOrganizationName()
	{
		return (String)values.get("O");
	}

	public String getOrganizationalUnitName()
	{
		return (String)values.get("OU");
	}

	public String getLocalityName()
	{
		return (String)values.get("L");
	}

	public String getStateOrProvinceName()
	{
		return (String)values.get("ST");
	}

	public String getCountryName()
	{
		return (String)values.get("C");
	}
}
