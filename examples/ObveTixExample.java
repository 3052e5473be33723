/*
 * Builds one ObveTix client from the command-line arguments (host, port, access key) and prints
 * the served symbols and intervals, the three latest hourly EURUSD records and 100 EUR converted
 * to USD. The status read after the conversion decides the rest: on "Error" it prints the code and
 * message and stops, otherwise it prints the version, license and access figures.
 */
import java.util.ArrayList;
import java.util.HashMap;

import net.obvetix.ObveTix;

/** ObveTixExample - asks the ObveTix.net REST Web Service (or its stand-in) at HOST PORT for what it serves.
 *
 * java -cp target/classes examples/ObveTixExample.java HOST PORT KEY
 */
public class ObveTixExample {

  public static void main( String[] args ) {
    ObveTix tn = new ObveTix(args[2]);
    tn.setHostname(args[0]);
    tn.setPort(Integer.parseInt(args[1]));

    System.out.println("Symbols:   " + tn.getAvailableSymbols(false).keySet());
    System.out.println("Intervals: " + tn.getAvailableIntervals(false).keySet());

    tn.setSymbol("EURUSD");
    tn.setInterval(3600);
    tn.setPeriods(3);
    ArrayList result = tn.getData();
    for (Object quote : result) {
      System.out.println("Quote:     " + quote);
    }

    HashMap conversion = tn.getConversion("EUR", "USD", 100);
    System.out.println("100 EUR:   " + conversion.get("conversion_value") + " USD");

    System.out.println("Status:    " + tn.getStatus());
    // The literal comes first, so a null status gives false rather than a NullPointerException.
    if ( "Error".equals(tn.getStatus()) ) {
      System.out.println("Error:     " + tn.getErrorCode() + " " + tn.getErrorMessage());
      return;
    }
    System.out.println("Version:   " + tn.getAPIVersion());
    System.out.println("License:   " + tn.getLicenseInfo());
    System.out.println("Accesses:  " + tn.getAccessThisPeriod() + " of " + tn.getAccessPerPeriod() +
                       ", " + tn.getAccessPeriodRemaining() + " remaining until " + tn.getAccessPeriodStarts());
  }
}
