/*
 * Stand-in for the tax authority's NF-e and CT-e status web services and for the HTTP proxy in
 * front of them, for runs and tests on machines that cannot reach the real hosts. It is no part of
 * the program: stubs/start.sh makes its keys and starts it as
 *   java SefazStandIn.java PORT FOLDER PROXY_USER PROXY_PASSWORD [PAUSED_STATE_CODES, e.g. 33,43]
 * It listens on 127.0.0.1:PORT and takes CONNECT host:port (407 without the matching
 * Proxy-Authorization when PROXY_USER is not empty), then acts as the TLS server for that host with
 * FOLDER/standin.p12, requiring a client certificate that FOLDER/standin-trust.p12 trusts. To each
 * SOAP 1.2 POST it answers the operation's result element holding ret + the request's element name
 * (retConsStatServ, retConsStatServCte): tpAmb and versao from the request, cUF from its *CabecMsg
 * header, cStat 107 "Servico em Operacao", or 108 "Servico Paralisado Momentaneamente" for a paused
 * state code. One line a request goes to stdout: host, path, cUF and cStat.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SefazStandIn {

  static SSLContext tls;
  static String proxyAuthorization;
  static List<String> paused;

  public static void main(String[] args) throws Exception {
    char[] senha = "changeit".toCharArray();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(load(args[1] + "/standin.p12", senha), senha);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(load(args[1] + "/standin-trust.p12", senha));
    tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    if (!args[2].isEmpty())
      proxyAuthorization = "Basic " + Base64.getEncoder()
              .encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.ISO_8859_1));
    paused = List.of(args.length > 4 ? args[4].split(",") : new String[0]);

    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("stand-in listening on 127.0.0.1:" + args[0]);
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  static KeyStore load(String file, char[] senha) throws Exception {
    KeyStore ks = KeyStore.getInstance("pkcs12");
    try (InputStream in = new FileInputStream(file)) {
      ks.load(in, senha);
    }
    return ks;
  }

  static void serve(Socket socket) {
    try (socket) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      Map<String, String> head = readHead(in);
      String[] connect = head.get("").split(" ");
      if (proxyAuthorization != null && !proxyAuthorization.equals(head.get("proxy-authorization"))) {
        out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"stand-in\"\r\n"
                + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      // A real proxy relays the tunnel to host:port. This one never connects out and acts as the
      // TLS server for host itself.
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();

      String host = connect[1].split(":")[0];
      SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, Integer.parseInt(connect[1].split(":")[1]), true);
      ssl.setUseClientMode(false);
      ssl.setNeedClientAuth(true);
      InputStream sslIn = new BufferedInputStream(ssl.getInputStream());
      Map<String, String> request = readHead(sslIn);
      byte[] body = readBody(sslIn, request);
      // Any path gets a status reply, and only one request per connection is answered before
      // closing.
      reply(ssl.getOutputStream(), "200 OK", answer(host + request.get("").split(" ")[1], request.get("content-type"), body));
    } catch (Exception e) {
      System.out.println("stand-in: " + e);
    }
  }

  /** The SOAP 1.2 reply to one status request, computed from that request. */
  static String answer(String endpoint, String contentType, byte[] body) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    Element envelope = doc.getDocumentElement();
    Element cabec = firstChild(firstChild(envelope, "Header"), null);
    Element dados = firstChild(firstChild(envelope, "Body"), null);
    Element cons = firstChild(dados, null);
    String cUF = firstChild(cabec, "cUF").getTextContent();
    String operation = contentType.replaceAll(".*action=\"?[^\"]*/([^\"/;]+)\"?.*", "$1");
    String ret = "ret" + Character.toUpperCase(cons.getLocalName().charAt(0)) + cons.getLocalName().substring(1);
    boolean paralisado = paused.contains(cUF);
    String cStat = paralisado ? "108" : "107";
    System.out.println(endpoint + " cUF=" + cUF + " cStat=" + cStat);

    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
            + "<" + operation + "Result xmlns=\"" + dados.getNamespaceURI() + "\">"
            + "<" + ret + " versao=\"" + cons.getAttribute("versao") + "\" xmlns=\"" + cons.getNamespaceURI() + "\">"
            + "<tpAmb>" + firstChild(cons, "tpAmb").getTextContent() + "</tpAmb>"
            + "<verAplic>stand-in</verAplic>"
            + "<cStat>" + cStat + "</cStat>"
            + "<xMotivo>" + (paralisado ? "Servico Paralisado Momentaneamente" : "Servico em Operacao") + "</xMotivo>"
            + "<cUF>" + cUF + "</cUF>"
            + "</" + ret + "></" + operation + "Result></soap:Body></soap:Envelope>";
  }

  /** The first child element with that local name, or the first child element at all when name is null. */
  static Element firstChild(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
        return (Element) n;
    throw new IllegalArgumentException("no " + name + " in " + parent.getLocalName());
  }

  /** Reads a request line and its headers; the request line is kept under "", header names in lower case. */
  static Map<String, String> readHead(InputStream in) throws IOException {
    Map<String, String> head = new HashMap<>();
    head.put("", readLine(in));
    for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
      head.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
    return head;
  }

  static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) != '\n') {
      if (c == -1)
        throw new IOException("connection closed");
      if (c != '\r')
        line.append((char) c);
    }
    return line.toString();
  }

  static byte[] readBody(InputStream in, Map<String, String> head) throws IOException {
    if (!"chunked".equalsIgnoreCase(head.get("transfer-encoding")))
      return in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
      body.write(in.readNBytes(size));
    while (!readLine(in).isEmpty())
      ;
    return body.toByteArray();
  }

  static void reply(OutputStream out, String status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/soap+xml; charset=utf-8\r\nContent-Length: "
            + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }
}
