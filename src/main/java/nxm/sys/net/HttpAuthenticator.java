package nxm.sys.net;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authenticator of this program for web resources (http: and https: reads): a table of
 * service URL, user name and password. When a server asks for credentials, the entry whose URL
 * is the longest prefix of the requested URL answers; without one, the callback (e.g. a login
 * popup) is asked, if set. It answers only while enabled, i.e. while it is the JVM's default
 * authenticator.
 * <p>
 * Used by the HTTPAUTH command.
 */
public class HttpAuthenticator extends Authenticator {

  /** Asks for credentials that the table does not hold (e.g. with a login popup). */
  public interface CallbackIF {
    /**
     * Returns the credentials for a request, or null for none. The arguments are those of the
     * request for authentication (see {@link Authenticator}).
     */
    PasswordAuthentication authenticate(String host, InetAddress addr, int port, String protocol,
        String prompt, String scheme, URL url, Authenticator.RequestorType reqtyp);
  }

  /** The only instance. */
  private static final HttpAuthenticator INSTANCE = new HttpAuthenticator();

  /** User name and password by service URL, in the order added. */
  private final Map<String,String[]> table = new LinkedHashMap<String,String[]>();
  /** Asked when no entry matches, null for none. */
  private CallbackIF callback;
  /** True while this is the default authenticator. */
  private boolean enabled;

  /** Use {@link #getInstance()}. */
  private HttpAuthenticator() {
  }

  /** Returns the authenticator of this program. */
  public static HttpAuthenticator getInstance() {
    return INSTANCE;
  }

  /**
   * Turns the authentication on (it becomes the JVM's default authenticator) or off (the JVM has
   * no default authenticator).
   */
  public synchronized void enable(boolean on) {
    enabled = on;
    // When turned off, the JVM is left with no default authenticator at all, not with the one in
    // place before.
    Authenticator.setDefault(on ? this : null);
  }

  /** Sets the callback asked when no entry matches, null for none. */
  public synchronized void setCallback(CallbackIF cb) {
    callback = cb;
  }

  /**
   * Adds (or replaces) the credentials for a service URL. They answer for every URL that starts
   * with it, e.g. "http://host:8080/secure" answers for "http://host:8080/secure/a.tmp".
   */
  public synchronized void put(String url, String user, String password) {
    table.put(key(url), new String[] { user, password });
  }

  /** Removes the credentials for a service URL. */
  public synchronized void remove(String url) {
    table.remove(key(url));
  }

  /** Removes all credentials. */
  public synchronized void clear() {
    table.clear();
  }

  /** The table key of a URL: scheme and host are not case sensitive. */
  private static String key(String url) {
    if (url == null) return "";
    int i = url.indexOf("://");
    if (i < 0) return url;
    int j = url.indexOf('/', i + 3);
    if (j < 0) j = url.length();
    return url.substring(0, j).toLowerCase() + url.substring(j);
  }

  /** Returns the user and password of the longest entry that is a prefix of the URL, or null. */
  private synchronized String[] find(String url) {
    String u = key(url);
    String best = null;
    for (String k : table.keySet()) {
      // Two different keys that are both prefixes of the URL differ in length, so the longest one
      // is unique.
      if (matches(u, k) && (best == null || k.length() > best.length())) best = k;
    }
    return (best == null) ? null : table.get(best);
  }

  /** True if the key is a prefix of the URL that does not end inside the host name or port. */
  private static boolean matches(String u, String k) {
    if (!u.startsWith(k)) return false;
    if (u.length() == k.length()) return true;
    int i = k.indexOf("://");
    if (i < 0 || k.indexOf('/', i + 3) >= 0) return true;
    char c = u.charAt(k.length());
    return c == '/' || c == ':' || c == '?' || c == '#';
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    URL url = getRequestingURL();
    // Without a requesting URL the table is skipped and only the callback is asked.
    String[] up = (url == null) ? null : find(url.toString());
    if (up != null) return new PasswordAuthentication(up[0], up[1].toCharArray());
    CallbackIF cb;
    // The callback is read under the lock but called outside it, so a slow login popup does not
    // block put, remove or find.
    synchronized (this) {
      cb = callback;
    }
    if (cb == null) return null;
    return cb.authenticate(getRequestingHost(), getRequestingSite(), getRequestingPort(),
        getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(), url,
        getRequestorType());
  }

  /** Lists the state and the entries (user names only, never the passwords). */
  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder("HttpAuthenticator enabled=").append(enabled);
    sb.append(" callback=").append(callback).append(" entries=").append(table.size());
    for (Map.Entry<String,String[]> e : table.entrySet()) {
      sb.append("\n  ").append(e.getKey()).append(" user=").append(e.getValue()[0]);
    }
    return sb.toString();
  }
}
