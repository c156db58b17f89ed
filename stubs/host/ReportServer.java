package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for the web server and its report page (the ASP parameter): it serves a folder on
 * 127.0.0.1 and records each report that TCImagePanel.SendData sends to a page ending in ".asp",
 * printing it and appending it to reports.log in that folder.
 * Usage: java host.ReportServer 8080 web
 */
public class ReportServer
{
  public static void main(String[] args) throws IOException
  {
    start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + args[0] + "/");
  }

  public static HttpServer start(int port, final File folder) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", (HttpExchange ex) -> {
      String path = ex.getRequestURI().getPath();
      byte[] answer;
      int status = 200;
      if(path.endsWith(".asp"))
      {
        String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
        String report = "REPORT " + path + " query=" + ex.getRequestURI().getRawQuery() + " body=" + body;
        System.out.println(report);
        FileWriter log = new FileWriter(new File(folder, "reports.log"), true);
        log.write(report + "\n");
        log.close();
        answer = "Report received\n".getBytes("ISO-8859-1");
      }
      else
      {
        File f = new File(folder, path);
        if(f.isFile())
          answer = Files.readAllBytes(f.toPath());
        else
        {
          status = 404;
          answer = ("Not found: " + path + "\n").getBytes("ISO-8859-1");
        }
      }
      ex.sendResponseHeaders(status, answer.length);
      OutputStream os = ex.getResponseBody();
      os.write(answer);
      os.close();
    });
    server.start();
    return server;
  }
}
