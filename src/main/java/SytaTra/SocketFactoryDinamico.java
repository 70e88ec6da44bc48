/*
 * Builds TLS client sockets that authenticate with the certificate and private key given at
 * construction and trust only the certificates in the truststore file. A direct connection is
 * opened unless setDadosProxy has stored a proxy host. With a proxy, conectaProxy first opens an
 * HTTP CONNECT tunnel, and createSocket(Socket, ...) then runs TLS over it. A new SSLContext is
 * built for every socket, so the truststore file is read on each connection and changes to it take
 * effect at once.
 */
package SytaTra;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets for the status web services. Each socket presents the client certificate and private
 * key given at construction (client authentication) and trusts the certificates of the truststore
 * file set with setFileCacerts. Once setDadosProxy was called, the host is reached through that
 * HTTP proxy with CONNECT.
 */
public class SocketFactoryDinamico implements SecureProtocolSocketFactory {

  /**
   * One password serves three purposes: it protects the in-memory key entry, it lets the
   * KeyManagerFactory unlock that entry, and it opens the truststore file. The truststore file
   * must therefore be saved with this same password.
   */
  private static final char[] SENHA_CACERTS = "changeit".toCharArray();

  private final X509Certificate certificate;
  private final PrivateKey privateKey;
  private String fileCacerts;

  /**
   * A null value means a direct connection. Only setDadosProxy sets it, so it must be called
   * before the first createSocket for the tunnel to be used.
   */
  private String serverProxy = null;
  private int portaProxy;
  private String userProxy;
  private String senhaProxy;

  public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
    this.certificate = certificate;
    this.privateKey = privateKey;
  }

  /**
   * A JKS file path that getSSLContext reads on every socket, so it must be set before the first
   * connection.
   */
  public void setFileCacerts(String fileCacerts) {
    this.fileCacerts = fileCacerts;
  }

  /**
   * usaProxy is not read: main calls this only when it is "S". An empty userProxy sends no
   * Proxy-Authorization.
   */
  public void setDadosProxy(String usaProxy, String serverProxy, String portaProxy, String userProxy,
          String senhaProxy) {
    this.serverProxy = serverProxy;
    // Text that is not a number throws NumberFormatException here, when the proxy is configured,
    // not when a connection is made.
    this.portaProxy = Integer.parseInt(portaProxy);
    this.userProxy = userProxy;
    this.senhaProxy = senhaProxy;
  }

  public Socket createSocket(String host, int port) throws IOException {
    if (serverProxy == null)
      return getSSLContext().getSocketFactory().createSocket(host, port);
    // TLS is layered over the open tunnel with autoClose true, so closing the TLS socket also
    // closes the proxy connection. The handshake names the target host, not the proxy.
    return createSocket(conectaProxy(host, port), host, port, true);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
    // The local address and port are not used; this gives the same socket as the two-argument
    // overload.
    return createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
          HttpConnectionParams params) throws IOException {
    // params is not used, so connection settings passed in by the client do not reach the socket.
    return createSocket(host, port);
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  private SSLContext getSSLContext() throws IOException {
    try {
      KeyStore ks = KeyStore.getInstance("pkcs12");
      // load(null, null) makes an empty keystore that exists only in memory. The single entry
      // "cliente" is then the only key the KeyManagerFactory can offer the server.
      ks.load(null, null);
      ks.setKeyEntry("cliente", privateKey, SENHA_CACERTS, new Certificate[] { certificate });
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, SENHA_CACERTS);

      KeyStore trustStore = KeyStore.getInstance("JKS");
      try (InputStream in = new FileInputStream(fileCacerts)) {
        trustStore.load(in, SENHA_CACERTS);
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);

      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null SecureRandom makes the context use the default source of randomness.
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      return sslContext;
    } catch (GeneralSecurityException e) {
      // Security failures are wrapped in IOException so they fit the IOException-only signatures
      // of the createSocket methods.
      throw new IOException(e);
    }
  }

  /**
   * Opens the tunnel to host:port through the proxy. The reply is read byte by byte up to its blank
   * line, so nothing of the TLS handshake that follows is consumed.
   */
  private Socket conectaProxy(String host, int port) throws IOException {
    Socket proxy = new Socket(serverProxy, portaProxy);
    StringBuilder connect = new StringBuilder()
            .append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n")
            .append("Host: ").append(host).append(":").append(port).append("\r\n");
    if (!userProxy.isEmpty())
      connect.append("Proxy-Authorization: Basic ")
              .append(Base64.getEncoder().encodeToString((userProxy + ":" + senhaProxy).getBytes(StandardCharsets.ISO_8859_1)))
              .append("\r\n");
    OutputStream out = proxy.getOutputStream();
    out.write(connect.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    out.flush();

    InputStream in = proxy.getInputStream();
    StringBuilder resposta = new StringBuilder();
    int c;
    // The end condition is checked before each read. Reading stops right after the blank line, or
    // earlier if the proxy closes the stream.
    while (resposta.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1)
      resposta.append((char) c);
    // An empty reply splits to a single empty string, which fails the match below, so it also ends
    // with the socket closed and an IOException.
    String status = resposta.toString().split("\r\n")[0];
    // For example, "HTTP/1.1 200 Connection established" passes, while "HTTP/1.1 407 Proxy
    // Authentication Required" fails, and that status line is placed in the exception message.
    if (!status.matches("HTTP/1\\.[01] 200\\b.*")) {
      proxy.close();
      throw new IOException("Proxy " + serverProxy + ":" + portaProxy + " recusou o CONNECT - " + status);
    }
    return proxy;
  }
}
