/*
 * Checks the net package's certificate and URL helpers against fixed inputs. Host names are
 * matched against a certificate's subject alternative names or, when there are none, its common
 * name. Distinguished name strings are split into their attribute values, text is URL-encoded with
 * form rules in a named charset, and URLUtils builds a path string from a URL. cert() parses the
 * two embedded certificates with the standard X.509 CertificateFactory.
 */
package net.melvorix.kagetaka.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class NetRulesTest {

    /** SAN dNSName *.example.com and www.test.jp, iPAddress 127.0.0.1; CN=other.example.org. */
    private static final String SAN_CERT =
        "MIIByDCCAW+gAwIBAgIJALxFH64przbnMAoGCCqGSM49BAMCMEExCzAJBgNVBAYT"
        + "AkpQMRYwFAYDVQQKEw1FeGFtcGxlLCBJbmMuMRowGAYDVQQDExFvdGhlci5leGFt"
        + "cGxlLm9yZzAgFw0yNjEyMTcxNDE3MDJaGA8yMTI2MTEyMzE0MTcwMlowQTELMAkG"
        + "A1UEBhMCSlAxFjAUBgNVBAoTDUV4YW1wbGUsIEluYy4xGjAYBgNVBAMTEW90aGVy"
        + "LmV4YW1wbGUub3JnMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEYiIPZMt404lJ"
        + "WPqXu2bIE6pPnlKQI43eR5pvgQt2nKJEZQmtLuhmKi2b2px4+DshifiH/0kag4ZR"
        + "aJ4pp1SalaNOMEwwHQYDVR0OBBYEFNoppIKE+et+USbwHRWmM6I7wL/PMCsGA1Ud"
        + "EQQkMCKCDSouZXhhbXBsZS5jb22CC3d3dy50ZXN0LmpwhwR/AAABMAoGCCqGSM49"
        + "BAMCA0cAMEQCIDUJftRReEA9rAjBQ4RkmvW41w98P7gC+0fozMIBWy4iAiAplE7b"
        + "tJoksjZh1V1WWEzYOHA43bQS7HBVyQwlSqWK9g==";
    /** No SAN; CN=*.sample.net, OU=Web, O=Sample. */
    private static final String CN_CERT =
        "MIIBhjCCASugAwIBAgIITJYJyokipXEwCgYIKoZIzj0EAwIwNjEPMA0GA1UEChMG"
        + "U2FtcGxlMQwwCgYDVQQLEwNXZWIxFTATBgNVBAMMDCouc2FtcGxlLm5ldDAgFw0y"
        + "NjEyMTcxNDE3MDNaGA8yMTI2MTEyMzE0MTcwM1owNjEPMA0GA1UEChMGU2FtcGxl"
        + "MQwwCgYDVQQLEwNXZWIxFTATBgNVBAMMDCouc2FtcGxlLm5ldDBZMBMGByqGSM49"
        + "AgEGCCqGSM49AwEHA0IABFdCfYEZtS0kVTO8efQxzuPzbnU/1AyBnT0xFgtD77zZ"
        + "d1wPPdbSv47WjHLq+9j5J4w+OcoFre4Y6SzX/WpPu32jITAfMB0GA1UdDgQWBBRc"
        + "XhLpuQi81lPVC1ykhE9CJYC4hzAKBggqhkjOPQQDAgNJADBGAiEA+vOxPuc+x/sw"
        + "lMkVrHvp/5DJxJMJEjBTtN59bmSMsMoCIQC9Xiw08ZSIbybdKwzQI1bI7Dk++G8N"
        + "e6dg7/8WLY5bXg==";

    private static X509Certificate cert(String base64) throws Exception {
        // The JDK decoder turns the embedded text into DER bytes for generateCertificate. The
        // X.509 factory yields an X509Certificate, so the cast holds.
        byte[] der = java.util.Base64.getDecoder().decode(base64);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    public void hostnameMatchesAlternativeNamesBeforeCommonName() throws Exception {
        X509Certificate c = cert(SAN_CERT);
        assertTrue(HostnameChecker.match("www.example.com", c));
        // Matching ignores case and a trailing dot on the requested name.
        assertTrue(HostnameChecker.match("WWW.Test.JP.", c));
        // An IP literal is compared with the iPAddress entries rather than the dNSName ones. Only
        // the exact listed address matches, as the second address check below confirms.
        assertTrue(HostnameChecker.match("127.0.0.1", c));
        // The wildcard covers exactly one label.
        assertFalse(HostnameChecker.match("example.com", c));
        assertFalse(HostnameChecker.match("a.b.example.com", c));
        // With dNSName entries present the common name is not consulted.
        assertFalse(HostnameChecker.match("other.example.org", c));
        assertFalse(HostnameChecker.match("127.0.0.2", c));
    }

    @Test
    public void hostnameFallsBackToCommonNameWildcard() throws Exception {
        X509Certificate c = cert(CN_CERT);
        // With no alternative names the common name is used, and its wildcard follows the same
        // one-label rule. It covers one label in front of the base domain, not the bare domain,
        // and not a longer name that merely starts with a matching prefix.
        assertTrue(HostnameChecker.match("shop.sample.net", c));
        assertFalse(HostnameChecker.match("sample.net", c));
        assertFalse(HostnameChecker.match("shop.sample.net.evil.jp", c));
        // matchName refuses a wildcard whose remainder is a single label, even though the
        // requested name has the right shape.
        assertFalse(HostnameChecker.matchName("a.com", "*.com"));
    }

    @Test
    public void distinguishedNameTakesMostSpecificUnescapedValues() throws Exception {
        // The string holds a '+'-joined multi-valued RDN, two OU values and an escaped comma
        // inside O. The getters return the leftmost, most specific value of a repeated type (Web,
        // not Dept) and remove the backslash escape.
        DistinguishedName dn = new DistinguishedName(
            "CN=www.example.jp+UID=7,OU=Web,OU=Dept,O=Example\\, Inc.,L=Chiyoda,ST=Tokyo,C=JP");
        assertEquals("www.example.jp", dn.getCommonName());
        assertEquals("Web", dn.getOrganizationalUnitName());
        assertEquals("Example, Inc.", dn.getOrganizationName());
        assertEquals("Chiyoda", dn.getLocalityName());
        assertEquals("Tokyo", dn.getStateOrProvinceName());
        assertEquals("JP", dn.getCountryName());
        DistinguishedName subject =
            new DistinguishedName(cert(SAN_CERT).getSubjectX500Principal().getName());
        assertEquals("Example, Inc.", subject.getOrganizationName());
        assertNull(subject.getLocalityName());
        // Text that is not a distinguished name yields null values rather than an exception.
        assertNull(new DistinguishedName("not a name").getCommonName());
    }

    @Test
    public void urlEncoderUsesFormRulesAndTheEncoding() {
        // Form rules apply: a space becomes '+', reserved characters are percent-escaped in
        // upper-case hex, and '*', '.', '-' and '_' pass through unchanged.
        assertEquals("a+b%26c%3D*.-_", URLEncoder.encode("a b&c=*.-_", "UTF-8"));
        assertEquals("%E3%81%82", URLEncoder.encode("\u3042", "UTF-8"));
        // The same character gives different bytes in each charset. An unknown charset name falls
        // back to the UTF-8 bytes instead of throwing.
        assertEquals("%82%A0", URLEncoder.encode("\u3042", "Shift_JIS"));
        assertEquals("%E3%81%82", URLEncoder.encode("\u3042", "no-such-encoding"));
    }

    @Test
    public void fullPathDropsFragmentAndAddsRoot() throws Exception {
        // getFullPath drops the fragment, adds '/' when the path is empty, and keeps the port and
        // query.
        assertEquals("http://h:8080/?q", URLUtils.getFullPath(new URL("http://h:8080?q#r")));
        assertEquals("https://h/a/b.html?x=1", URLUtils.getFullPath(new URL("https://h/a/b.html?x=1#top")));
    }
}
