/*
 * Sends HTTP GET and POST requests for subclasses and returns each response as a status code plus
 * a text body. Public send methods funnel into sendRequest, which picks a proxy, opens an
 * HttpURLConnection, applies headers and timeouts through setUpConnection, writes any body, then
 * reads the success or error stream. getUri builds request URIs from the server base given to the
 * constructor. The server and timeout are fixed at construction and shared by every request.
 */
package beldetia.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;

abstract class BaseRemoteClient {

  protected final String server;
  /**
   * Used as both the connect and the read timeout after conversion to milliseconds: 30 becomes
   * 30000. A value of 0 means no timeout, and a negative value makes the timeout setters throw
   * IllegalArgumentException.
   */
  final int clientTimeoutSec;
  private static final String GET = "GET";
  private static final String POST = "POST";

  BaseRemoteClient(String server, int clientTimeoutSec) {
    this.server = server;
    this.clientTimeoutSec = clientTimeoutSec;
    // Runs after both fields are assigned, so a null server fails construction; the timeout is not
    // checked here.
    checkArguments();

  }

  private void checkArguments() {
    if (server == null) {
      throw new IllegalArgumentException("Invalid arguments. Server can not be null.");
    }
  }

  public HttpResult sendPostRequest(URI uri, Map<String, String> headers, String requestBody)
      throws IOException, InterruptedException {
    return sendRequest(uri, headers, requestBody, POST);
  }

  public HttpResult sendGetRequest(URI uri, Map<String, String> headers)
      throws IOException, InterruptedException {
    // A null body means sendRequest never opens the output stream, so nothing is written.
    return sendRequest(uri, headers, null, GET);
  }

  private HttpResult sendRequest(URI uri, Map<String, String> headers,
      String requestBody, String requestMethod)
      throws IOException, InterruptedException {


    // A relative or malformed URI fails here, before any connection exists, so the finally block
    // sees a null connection.
    URL u = uri.toURL();
    HttpURLConnection conn = null;
    try {
      // Use the first proxy chosen by the default selector, or a direct connection.
      ProxySelector selector = ProxySelector.getDefault();
      Proxy proxy;
      if (selector == null) {
        proxy = Proxy.NO_PROXY;
      } else {
        List<Proxy> proxies = selector.select(uri);
        // An empty selection falls back to a direct connection instead of failing on get(0).
        proxy = proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
      }

      // The cast holds only for http and https URLs.
      conn = (HttpURLConnection) u.openConnection(proxy);
      setUpConnection(conn, requestMethod, headers);

      if (requestBody != null) {
        try (OutputStream os = conn.getOutputStream()) {
          // getBytes() encodes with the platform default charset.
          os.write(requestBody.getBytes());
        }
      }

      // Sends the request and waits for the status line, bounded by the read timeout.
      int statusCode = conn.getResponseCode();

      String responseBody;
      // For statuses of 400 and above, getInputStream throws IOException, so the error body is
      // read instead (none gives ""), and the caller gets the status in an HttpResult.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(statusCode < HttpURLConnection.HTTP_BAD_REQUEST
          ? conn.getInputStream() : Objects.requireNonNullElse(conn.getErrorStream(), InputStream.nullInputStream())))) {
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
          // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
          sb.append(line);
        }
        responseBody = sb.toString();
      }
      return new HttpResult(statusCode, responseBody);
    } finally {
      if (conn != null) {
        // Runs on success and on every exception after the connection was opened.
        conn.disconnect();
      }
    }
  }

  private void setUpConnection(HttpURLConnection con, String requestMethod,
      Map<String, String> headers) throws
      ProtocolException {
    con.setRequestMethod(requestMethod);
    // Only the POST path writes a body, because the output stream is opened only for a non-null
    // body.
    con.setDoOutput(true);
    // Redirects are followed only within the same protocol.
    con.setInstanceFollowRedirects(true);

    // A null map throws NullPointerException; an empty map adds no headers.
    for (Map.Entry<String, String> header : headers.entrySet()) {
      con.setRequestProperty(header.getKey(), header.getValue());
    }

    // Set after the caller's headers, so it replaces any Connection header they passed.
    con.setRequestProperty("Connection", "close");

    con.setConnectTimeout(clientTimeoutSec * 1000);
    con.setReadTimeout(clientTimeoutSec * 1000);
  }

  /**
   * Wraps the checked URI and URL exceptions in IllegalArgumentException, whose message lists each
   * parameter as key:value followed by a comma and newline.
   */
  protected URI getUri(String endpoint, Map<String, String> params) {
    try {
      SimpleUriBuilder uriBuilder = new SimpleUriBuilder(server).setPath(endpoint);
      for (Map.Entry<String, String> param : params.entrySet()) {
        uriBuilder.addParameter(param.getKey(), param.getValue());
      }
      return uriBuilder.build();
    } catch (URISyntaxException | MalformedURLException e) {
      StringBuilder exceptionMsg = new StringBuilder();
      exceptionMsg.append("Invalid arguments. Can not build URI with endpoint: ")
          .append(endpoint).append(" , params: ");
      for (Map.Entry<String, String> param : params.entrySet()) {
        exceptionMsg.append(param.getKey()).append(":").append(param.getValue());
        exceptionMsg.append(", \n");
      }
      throw new IllegalArgumentException(exceptionMsg.toString(), e);
    }
  }

  /**
   * For a 400 or higher status with no error stream, body is the empty string.
   */
  public record HttpResult(int statusCode, String body) {

  }

}
