/*
 * Stand-in for the ObveTix.net REST web service, which can't be reached here.
 * It answers the raw HTTP GET requests of net.obvetix.ObveTix with CSV worked out from
 * stubs/symbols.csv and stubs/ticks.csv, and counts the accesses of its one key per UTC day.
 * As a web server does, it refuses a request target that is no path, gzips the answer when the
 * request accepts gzip, and sends an HTTP/1.1 answer in chunks of at most 256 bytes.
 *
 * Start from the project root: java stubs/ObveTixService.java PORT KEY [MAX_ACCESSES]
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class ObveTixService {

  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final int[] INTERVALS = { 1, 60, 300, 900, 3600, 14400, 86400 };
  private static final String[] INTERVAL_TITLES =
    { "Tick", "1 Minute", "5 Minutes", "15 Minutes", "1 Hour", "4 Hours", "1 Day" };

  private final String key;
  private final int maxAccesses;
  private final List<String> symbolLines;                        // symbols.csv, header first
  private final Map<String, String[]> symbols = new HashMap<>();
  private final List<String[]> ticks = new ArrayList<>();        // symbol, time, bid, ask
  private final ServerSocket server;
  private LocalDate accessDay;
  private int accesses;

  public ObveTixService( int port, String key, int maxAccesses ) throws IOException {
    this.key = key;
    this.maxAccesses = maxAccesses;
    symbolLines = Files.readAllLines(Paths.get("stubs", "symbols.csv"));
    for (String line : symbolLines.subList(1, symbolLines.size())) {
      String[] symbol = line.split(",");
      symbols.put(symbol[0], symbol);
    }
    List<String> tickLines = Files.readAllLines(Paths.get("stubs", "ticks.csv"));
    for (String line : tickLines.subList(1, tickLines.size())) {
      ticks.add(line.split(","));
    }
    server = new ServerSocket(port);
  }

  public static void main( String[] args ) throws IOException {
    ObveTixService service = new ObveTixService(Integer.parseInt(args[0]), args[1],
      args.length > 2 ? Integer.parseInt(args[2]) : 1000);
    System.out.println("ObveTix.net stand-in listening on port " + service.getPort());
    service.serve();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** start - serves requests on a background thread until stop() */
  public void start() {
    Thread thread = new Thread(this::serve, "ObveTixService");
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() throws IOException {
    server.close();
  }

  private void serve() {
    while ( !server.isClosed() ) {
      try (Socket socket = server.accept()) {
        handle(socket);
      } catch( IOException | RuntimeException e ) {
        if ( !server.isClosed() ) System.err.println("ObveTixService: " + e);
      }
    }
  }

  private void handle( Socket socket ) throws IOException {
    BufferedReader in = new BufferedReader(
      new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    String request = in.readLine();
    boolean gzip = false;
    String ln = request;
    while ( ln != null && !ln.isEmpty() ) {
      ln = in.readLine();
      if ( ln != null && ln.toLowerCase().startsWith("accept-encoding:") ) gzip = ln.contains("gzip");
    }

    // "GET /?<query> HTTP/1.x": the query runs from the first '?' to the protocol
    String[] line = request == null ? new String[0] : request.split(" ");
    String version = line.length == 3 ? line[2] : "HTTP/1.0";
    String status = "200 OK";
    byte[] body = new byte[0];
    if ( line.length != 3 || !line[1].startsWith("/") ) {
      status = "400 Bad Request";
    } else {
      Map<String, String> params = new HashMap<>();
      int start = line[1].indexOf('?');
      for (String param : line[1].substring(start + 1).split("&")) {
        int eq = param.indexOf('=');
        if ( eq > 0 ) params.put(param.substring(0, eq), param.substring(eq + 1));
      }
      body = answer(params).getBytes(StandardCharsets.UTF_8);
    }
    if ( gzip ) {
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
        zip.write(body);
      }
      body = zipped.toByteArray();
    }
    boolean chunked = version.equals("HTTP/1.1");
    OutputStream out = socket.getOutputStream();
    out.write((version + " " + status + "\r\n" +
      "Content-Type: text/csv; charset=utf-8\r\n" +
      (gzip ? "Content-Encoding: gzip\r\n" : "") +
      (chunked ? "Transfer-Encoding: chunked\r\n" : "Content-Length: " + body.length + "\r\n") +
      "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    for (int i = 0; chunked && i < body.length; i += 256) {
      int size = Math.min(256, body.length - i);
      out.write((Integer.toHexString(size) + "\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(body, i, size);
      out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    out.write(chunked ? "0\r\n\r\n".getBytes(StandardCharsets.UTF_8) : body);
    out.flush();
    // let the client read to the end and close first, so that no reset cuts the answer short
    socket.shutdownOutput();
    while ( in.read() != -1 ) { }
  }

  private String answer( Map<String, String> p ) {
    String get = p.get("get");
    String header = "symbols".equals(get) ? symbolLines.get(0)
      : "intervals".equals(get) ? "interval,title"
      : "conversion".equals(get) ? "symbol,title,convert_from,convert_to,convert_value,conversion_rate,conversion_value"
      : "1".equals(p.get("interval")) ? "symbol,title,time,bid,ask"
      : "symbol,title,time,open,high,low,close";
    StringBuilder out = new StringBuilder(header).append('\n');

    if ( !key.equals(p.get("key")) ) {
      return error(out, "101", "Invalid access key");
    }
    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    if ( !today.equals(accessDay) ) {
      accessDay = today;
      accesses = 0;
    }
    if ( ++accesses > maxAccesses ) {
      return error(out, "102", "Access limit reached for this period");
    }

    if ( "symbols".equals(get) ) {
      for (String line : symbolLines.subList(1, symbolLines.size())) {
        out.append(line).append('\n');
      }
      return out.append(row("Status", "OK")).toString();
    }

    if ( "intervals".equals(get) ) {
      for (int i = 0; i < INTERVALS.length; i++) {
        out.append(INTERVALS[i]).append(',').append(INTERVAL_TITLES[i]).append('\n');
      }
      return out.append(row("Status", "OK")).toString();
    }

    if ( "conversion".equals(get) ) {
      String from = p.get("convert_from");
      String to = p.get("convert_to");
      String[] symbol = symbols.get(from + to);
      boolean inverse = symbol == null;
      if ( inverse ) symbol = symbols.get(to + from);
      if ( symbol == null ) {
        return error(out, "203", "No symbol to convert " + from + " to " + to);
      }
      String[] last = null;
      for (String[] tick : ticks) {
        if ( tick[0].equals(symbol[0]) ) last = tick;
      }
      BigDecimal rate = mid(last);
      if ( inverse ) rate = BigDecimal.ONE.divide(rate, MathContext.DECIMAL64);
      BigDecimal value = new BigDecimal(p.get("convert_value")).multiply(rate);
      return out.append(row("Status", "OK")).append("QUOTE START\n")
        .append(String.join(",", symbol[0], symbol[1], from, to, p.get("convert_value"),
          scale(rate, 6), scale(value, 6)))
        .append("\nQUOTE END\n").toString();
    }

    // quote data
    String[] symbol = symbols.get(p.get("symbol"));
    if ( symbol == null ) {
      return error(out, "201", "Unknown symbol " + p.get("symbol"));
    }
    int interval = 0;
    for (int served : INTERVALS) {
      if ( String.valueOf(served).equals(p.get("interval")) ) interval = served;
    }
    if ( interval == 0 ) {
      return error(out, "202", "Interval not served " + p.get("interval"));
    }
    int decimals = Integer.parseInt(symbol[2]);
    String price = p.get("price");
    long starttime = Long.parseLong(p.getOrDefault("starttime", "0"));
    long endtime = Long.parseLong(p.getOrDefault("endtime", "0"));

    List<String> rows = new ArrayList<>();
    Map<Long, BigDecimal[]> bars = new LinkedHashMap<>();      // period start => open, high, low, close
    for (String[] tick : ticks) {
      if ( !tick[0].equals(symbol[0]) ) continue;
      long time = LocalDateTime.parse(tick[1], TIME).toEpochSecond(ZoneOffset.UTC);
      if ( time < starttime || (endtime > 0 && time > endtime) ) continue;
      if ( interval == 1 ) {
        rows.add(tick[1] + ',' + scale(new BigDecimal(tick[2]), decimals) + ',' + scale(new BigDecimal(tick[3]), decimals));
        continue;
      }
      BigDecimal value = "bid".equals(price) ? new BigDecimal(tick[2])
        : "ask".equals(price) ? new BigDecimal(tick[3]) : mid(tick);
      long period = time - time % interval;
      BigDecimal[] bar = bars.get(period);
      if ( bar == null ) {
        bars.put(period, new BigDecimal[] { value, value, value, value });
      } else {
        bar[1] = bar[1].max(value);
        bar[2] = bar[2].min(value);
        bar[3] = value;
      }
    }
    for (Map.Entry<Long, BigDecimal[]> bar : bars.entrySet()) {
      StringBuilder r = new StringBuilder(LocalDateTime.ofEpochSecond(bar.getKey(), 0, ZoneOffset.UTC).format(TIME));
      for (BigDecimal value : bar.getValue()) {
        r.append(',').append(scale(value, decimals));
      }
      rows.add(r.toString());
    }

    out.append(row("Status", "OK"))
      .append(row("Version", "1.0 (stand-in)"))
      .append(row("Copyright", "Made-up data of the stand-in service"))
      .append(row("Website", "http://localhost:" + getPort() + "/"))
      .append(row("Redistribution", "Not for redistribution"))
      .append(row("License", "For testing only"))
      .append(row("Access period", "1 day (UTC)"))
      .append(row("Permitted accesses per period", String.valueOf(maxAccesses)))
      .append(row("Accesses so far this period", String.valueOf(accesses)))
      .append(row("Accesses remaining in this period", String.valueOf(maxAccesses - accesses)))
      .append(row("Access period began", accessDay.toString(), "00:00:00"))
      .append(row("Next access period begins", accessDay.plusDays(1).toString(), "00:00:00"))
      .append("QUOTE START\n");
    int periods = Integer.parseInt(p.get("periods"));
    for (String r : rows.subList(Math.max(0, rows.size() - periods), rows.size())) {
      out.append(symbol[0]).append(',').append(symbol[1]).append(',').append(r).append('\n');
    }
    return out.append("QUOTE END\n").toString();
  }

  private static BigDecimal mid( String[] tick ) {
    return new BigDecimal(tick[2]).add(new BigDecimal(tick[3])).divide(BigDecimal.valueOf(2));
  }

  private static String scale( BigDecimal value, int decimals ) {
    return value.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
  }

  private static String row( String... fields ) {
    StringBuilder r = new StringBuilder();
    for (String field : fields) {
      r.append(r.length() == 0 ? "\"" : ",\"").append(field).append('"');
    }
    return r.append('\n').toString();
  }

  private static String error( StringBuilder out, String code, String message ) {
    return out.append(row("Status", "Error"))
      .append(row("Error Code", code))
      .append(row("Error Message", message)).toString();
  }
}
