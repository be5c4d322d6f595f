// Stand-in for the outbound-email service ("SES" in discovery), which can't be had here: it
// prints each email that it is asked to send instead of sending it.
package com.syratec.outboundemail;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes POST /outbound-email/v1/email/notifications/domains/{domainId}/profiles/{profileId} on the
 * port of the system property "ses.port" (8089 by default).
 */
public class OutboundEmailServer {
  private static final Pattern PATH = Pattern.compile("/outbound-email/v1/email/notifications/domains/([^/]+)/profiles/([^/]+)");

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("ses.port", 8089)), 0);
    server.createContext("/outbound-email/", exchange -> {
      Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
      int status = 404;
      if ("POST".equals(exchange.getRequestMethod()) && path.matches()) {
        Map<?, ?> email = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        System.out.printf("email for domain %s, profile %s%n  to: %s%n  subject: %s%n  body: %s%n  account type: %s%n",
            path.group(1), path.group(2), email.get("toAddresses"), email.get("subject"), email.get("body"), email.get("mailAccountType"));
        status = 200;
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    System.out.println("outbound-email stand-in listening on " + server.getAddress());
  }
}
