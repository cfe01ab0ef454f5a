package beldetia.license;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds a request URI from a server URL, a path and encoded query parameters.
 */
class SimpleUriBuilder {

    private final String server;
    private String path = "";
    private final StringBuilder query = new StringBuilder();

    /**
     * @param server the server URL, a trailing slash is dropped
     * @throws MalformedURLException if the server is not a URL
     * @throws URISyntaxException if the server is not a valid URI
     */
    SimpleUriBuilder(String server) throws MalformedURLException, URISyntaxException {
        String base = new URL(server).toURI().toString();
        this.server = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    SimpleUriBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    SimpleUriBuilder addParameter(String name, String value) {
        query.append(query.length() == 0 ? "?" : "&")
                .append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    URI build() throws URISyntaxException {
        return new URI(server + path + query);
    }
}
