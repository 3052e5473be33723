/*
 * Runs JUnit 5 tests of the ObveTix client against one ObveTixService that startService opens on a
 * port the OS picks and stopService closes, so every test shares that service's daily access
 * counter. Each test makes its own client through client(), which points it at the service's port.
 * values() pulls named fields out of a returned record in order, so one assertEquals compares a
 * whole record. The tests run in an order that is not fixed, so a test that depends on the counter
 * checks only its change.
 */
package net.obvetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ObveTixService;

/** Each request of ObveTix against the stand-in service; expected values worked out from stubs/ticks.csv and stubs/symbols.csv. */
class ObveTixTest {

  /**
   * Must equal the key given to the service; any other key is answered with code 101, which the
   * "wrong-key" clients rely on.
   */
  private static final String KEY = "test-key";
  private static ObveTixService service;

  @BeforeAll
  static void startService() throws IOException {
    // Port 0 lets the OS choose a free port, read back through getPort(); the limit of 1000
    // accesses a day is far above what all tests together send, so no test runs into code 102.
    service = new ObveTixService(0, KEY, 1000);
    // start() serves on a daemon thread, so the JVM can still exit if stopService is never
    // reached.
    service.start();
  }

  @AfterAll
  static void stopService() throws IOException {
    // Closing the server socket makes the blocked accept() throw, and serve() then leaves its loop
    // without printing because isClosed() is true.
    service.stop();
  }

  private static ObveTix client( String key ) {
    ObveTix tn = new ObveTix(key);
    tn.setHostname("localhost");
    tn.setPort(service.getPort());
    return tn;
  }

  private static List<Object> values( Object record, String... names ) {
    List<Object> values = new ArrayList<>();
    // The cast assumes each record is a HashMap keyed by field name; a missing field adds null, so
    // the failed assertion shows which one differs.
    for (String name : names) values.add(((HashMap) record).get(name));
    return values;
  }

  @Test
  void getDataGivesHourlyBarsOldestFirstAndTicks() {
    ObveTix tn = client(KEY);          // EURUSD, 3600, mid price
    // The service keeps only the last two hourly bars, and the expected values show them oldest
    // first, the 10:00 bar before the 11:00 bar.
    tn.setPeriods(2);
    ArrayList quotes = tn.getData();
    assertEquals(2, tn.getNumQuotes());
    assertEquals(Arrays.asList("EURUSD", "2026-12-11 10:00:00", "1.08476", "1.08526", "1.08446", "1.08496"),
                 values(quotes.get(0), "symbol", "time", "open", "high", "low", "close"));
    // The close is the mid price of the hour's last tick: (1.08530 + 1.08542) / 2 = 1.08536, the
    // same tick that is checked again below.
    assertEquals(Arrays.asList("2026-12-11 11:00:00", "1.08516", "1.08566", "1.08476", "1.08536"),
                 values(quotes.get(1), "time", "open", "high", "low", "close"));

    // Both bounds are inclusive Unix seconds, so ending one second before 11:00 keeps only the
    // 10:00 bar.
    tn.setStartTime(1796983200);       // 2026-12-11 10:00:00 UTC
    tn.setEndTime(1796986799);         // 2026-12-11 10:59:59 UTC
    quotes = tn.getData();
    assertEquals(1, quotes.size());
    assertEquals("2026-12-11 10:00:00", values(quotes.get(0), "time").get(0));
    // Zero removes both bounds, as the service skips the end check for 0 and no tick lies before
    // second 0.
    tn.setStartTime(0);
    tn.setEndTime(0);

    // Interval 1 asks for raw ticks, so records carry bid and ask instead of open, high, low and
    // close; the two periods still apply and keep the last two ticks.
    tn.setInterval(1);
    quotes = tn.getData();
    assertEquals(2, quotes.size());
    // Trailing zeros such as 1.08470 come from the service scaling each price to the symbol's
    // decimals.
    assertEquals(Arrays.asList("2026-12-11 11:39:50", "1.08470", "1.08482"), values(quotes.get(0), "time", "bid", "ask"));
    assertEquals(Arrays.asList("2026-12-11 11:58:10", "1.08530", "1.08542"), values(quotes.get(1), "time", "bid", "ask"));
  }

  @Test
  void symbolsAreCachedUntilFlushed() {
    ObveTix tn = client(KEY);
    HashMap symbols = tn.getAvailableSymbols(false);
    assertEquals(4, symbols.size());
    assertEquals(Arrays.asList("USDJPY", "US Dollar vs Japanese Yen", "3", "USD", "US Dollar", "JPY", "Japanese Yen"),
                 values(symbols.get("USDJPY"), "symbol", "title", "decimals", "base_symbol", "base_title", "quote_symbol", "quote_title"));

    tn.setAccessKey("wrong-key");     // a request would now be refused
    // With flush false the test expects the cached map and no request, so the wrong key is never
    // sent and the status stays OK.
    assertEquals(4, tn.getAvailableSymbols(false).size());
    assertEquals("OK", tn.getStatus());
    // true forces a new request, which the service refuses, and the test expects an empty map with
    // status Error.
    assertTrue(tn.getAvailableSymbols(true).isEmpty());
    assertEquals("Error", tn.getStatus());
  }

  @Test
  void intervalsHoldTheHourlyInterval() {
    HashMap intervals = client(KEY).getAvailableIntervals(false);
    // Seven intervals from 1 (ticks) to 86400 are served, and records are keyed by the interval
    // written as a string.
    assertEquals(7, intervals.size());
    assertEquals(Arrays.asList("3600", "1 Hour"), values(intervals.get("3600"), "interval", "title"));
  }

  @Test
  void conversionThroughPairAndInversePair() {
    ObveTix tn = client(KEY);
    // The service echoes convert_value as sent, so "100.0" is how the client sends the amount; the
    // value is 100 × 1.08536 = 108.536, written to six places.
    assertEquals(Arrays.asList("EURUSD", "EUR", "USD", "100.0", "1.085360", "108.536000"),
                 values(tn.getConversion("EUR", "USD", 100), "symbol", "convert_from", "convert_to",
                        "convert_value", "conversion_rate", "conversion_value"));
    // No USDEUR symbol exists, so the EURUSD rate is inverted: 1 / 1.08536 = 0.921353 to six
    // places, and 100 times the unrounded rate gives 92.135328.
    assertEquals(Arrays.asList("EURUSD", "USD", "EUR", "0.921353", "92.135328"),
                 values(tn.getConversion("USD", "EUR", 100), "symbol", "convert_from", "convert_to",
                        "conversion_rate", "conversion_value"));
    assertEquals("OK", tn.getStatus());
  }

  @Test
  void answerFiguresComeWithData() {
    ObveTix tn = client(KEY);
    tn.getData();
    assertEquals("OK", tn.getStatus());
    // Only the quote-data answer carries these rows, which is why getData is called first.
    assertEquals("1.0 (stand-in)", tn.getAPIVersion());
    // The expected text is the service's License and Redistribution rows joined by a space.
    assertEquals("For testing only Not for redistribution", tn.getLicenseInfo());
    assertEquals("1000", tn.getAccessPerPeriod());
    // Only the form is checked because the period starts at the current UTC midnight; the second
    // argument becomes the failure message.
    assertTrue(tn.getAccessPeriodBegan().matches("\\d{4}-\\d\\d-\\d\\d 00:00:00"), tn.getAccessPeriodBegan());
    // Other tests have already raised the shared counter, so the figures are read first and only
    // their change is asserted.
    int count = Integer.parseInt(tn.getAccessThisPeriod());
    int remaining = Integer.parseInt(tn.getAccessPeriodRemaining());

    tn.getData();
    // Each accepted request adds one to the count and takes one from the remainder.
    assertEquals(count + 1, Integer.parseInt(tn.getAccessThisPeriod()));
    assertEquals(remaining - 1, Integer.parseInt(tn.getAccessPeriodRemaining()));
  }

  private static void assertRefused( ObveTix tn ) {
    // Code 101 is what the service answers when the key does not match.
    assertEquals(Arrays.asList("Error", "101", "Invalid access key"),
                 Arrays.asList(tn.getStatus(), tn.getErrorCode(), tn.getErrorMessage()));
  }

  @Test
  void errorsAreReported() throws IOException {
    // A fresh client for each request, so a cached result or an earlier status cannot hide the
    // refusal.
    ObveTix tn = client("wrong-key");
    assertTrue(tn.getData().isEmpty());
    assertRefused(tn);
    tn = client("wrong-key");
    assertTrue(tn.getAvailableSymbols(false).isEmpty());
    assertRefused(tn);
    tn = client("wrong-key");
    assertTrue(tn.getAvailableIntervals(false).isEmpty());
    assertRefused(tn);
    tn = client("wrong-key");
    assertTrue(tn.getConversion("EUR", "USD", 100).isEmpty());
    assertRefused(tn);

    // no service on the port
    tn = client(KEY);
    // Binding port 0 and closing the socket at once leaves a port with nothing listening, so the
    // connection is refused.
    try (ServerSocket free = new ServerSocket(0)) {
      tn.setPort(free.getLocalPort());
    }
    assertTrue(tn.getData().isEmpty());
    // The test expects a failed connection to come back as an empty result and an error message
    // rather than an exception.
    assertTrue(tn.getErrorMessage().startsWith("Couldn't get I/O"), tn.getErrorMessage());
  }
}
