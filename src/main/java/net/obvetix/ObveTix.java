package net.obvetix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/** The ObveTix class connects with the ObveTix.net REST Web Service to provide information about Symbols, Intervals, Conversions and Forex quote data.
 *
 * Response meta data (such as error codes/messages, access info and license info) is kept in this object and exposed through getters.
 * getData() returns an ArrayList of quotes, the other requests return a HashMap.
 *
 * Usage-example:
 *
 * <pre>
 * ObveTix tn = new ObveTix("YOUR_ACCESS_KEY");
 * ArrayList result = tn.getData();           => ArrayList of quote details
 * String version = tn.getAPIVersion();
 * </pre>
 * 
 * <br><br>Parameters sent to the ObveTix.net REST Web Service:
 * <br>
 * key=$access_key&<br>
 * get=$get&<br>
 * symbol=$symbol&<br>
 * interval=$interval&<br>
 * price=$price&<br>
 * periods=$periods&<br>
 * format=csv&<br>
 * separator=,&<br>
 * convert_from=[EUR]&<br>
 * convert_to=[USD]&<br>
 * convert_value=[1]&<br>
 * starttime=[$starttime]&<br>
 * endtime=[$endtime]&<br>
 * client_version=$version&<br>
 */
public class ObveTix {

  private static String _version     = "0.9-4";
  /**
   * Static, so switching it affects every instance.
   */
  private static boolean _debug      = false;           // activate debug mode

  private String _host               = "fxf.obvetix.net";
  private int    _port               = 80;              // I/O host port number
  private int    _timeout            = 60;              // timeout setting in seconds

  private String _access_key         = "";
  private String _symbol             = "EURUSD";
  private int    _interval           = 3600;
  private int    _periods            = 1;
  private int    _starttime          = 0;
  private int    _endtime            = 0;
  private String _price              = "mid";
    
  /**
   * Cleared at the start of each getData() call; set only when a response has status 200.
   */
  private int    _pos                = -1;
  private String _cache              = "";              // quick raw content buffer
  private ArrayList _quotes          = new ArrayList(64);
  
  /**
   * The load factor of 60 puts the resize threshold at 64 * 60 = 3840 entries, so the table keeps
   * its initial size for any realistic symbol list.
   */
  private HashMap _all_symbols       = new HashMap(64, 60f);
  /**
   * 30 * 25 = 750 entries before any resize.
   */
  private HashMap _all_intervals     = new HashMap(30, 25f);
  
  // Response Data
  private int    _response_code;
  private String _response_status  = "";
  private String _response_error   = "";
  private StringBuilder _response_content;
  private StringBuilder _response_headers;
  
  private String _response_error_code;           // error code reported by the service
  private String _response_error_message;        // human readable error description 
  private String _response_api_version;          // version information about this web service 
  private String _response_copyright;            // copyright information 
  private String _response_website;              // website information 
  private String _response_redistribution;       // redistribution information
  private String _response_licence;              // license information
  private String _response_access_period;        // description of the access-period
  private String _response_max_access;           // how many accesses this key can access during one access-period
  private String _response_access_count;         // number of accesses made by this key during this access-period
  private String _response_access_remaining;     // remaining accesses this key can make during this access-period
  private String _response_access_period_began;  // time-stamp of when this access-period began
  private String _response_access_period_starts; // time-stamp of when the next access-period will begin

  /** ObveTix - return a connection to the ObveTix.net REST Web Service with default values and ready to make requests.
   * 
   * @param access_key required access key for the service
   */
  public ObveTix( String access_key ) {
    // All shorter constructors chain to the five-argument form with the defaults EURUSD, 3600, 1
    // and "mid".
    this(access_key, "EURUSD", 3600, 1);
  }

  /** ObveTix - return a connection to the ObveTix.net REST Web Service with default values and ready to make requests.
   *
   * @param access_key required access key for the service
   * @param symbol     see getAvailableSymbols() method
   */
  public ObveTix( String access_key, String symbol ) {
    this(access_key, symbol, 3600, 1);
  }

  /** ObveTix - return a connection to the ObveTix.net REST Web Service with default values and ready to make requests.
   *
   * @param access_key required access key for the service
   * @param symbol     see getAvailableSymbols() method
   * @param interval   see getAvailableIntervals() method
   */
  public ObveTix( String access_key, String symbol, int interval ) {
    this(access_key, symbol, interval, 1);
  }

  /** ObveTix - return a connection to the ObveTix.net REST Web Service with default values and ready to make requests.
   *
   * @param access_key required access key for the service
   * @param symbol     see getAvailableSymbols() method
   * @param interval   see getAvailableIntervals() method
   * @param periods    number of interval-period's requested in this Quote
   */
  public ObveTix( String access_key, String symbol, int interval, int periods ) {
    this(access_key, symbol, interval, periods, "mid");
  }

  /** ObveTix - return a connection to the ObveTix.net REST Web Service with default values and ready to make requests.
   *
   * @param access_key required access key for the service
   * @param symbol     see getAvailableSymbols() method
   * @param interval   see getAvailableIntervals() method
   * @param periods    number of interval-period's requested in this Quote
   * @param price      which Quote-Price to request
   */
  public ObveTix( String access_key, String symbol, int interval, int periods, String price ) {
    // Values are stored as given without checks; they are only sent to the service with the next
    // request.
    _access_key  = access_key;
    _symbol      = symbol;
    _interval    = interval;
    _periods     = periods;
    _price       = price;
  }
  
  /** getHostname - returns the host which is used to retrieve data from.
   * @return the host name
   */
  public String getHostname() { 
    return _host;
  }
  
  /** setHostname - change the target host name to retrieve data from. Default value is fxf.obvetix.net.
   *
   * @param host the web service host name
   * @return the new host name
   */
  public String setHostname( String host ) {
    // Read again on each request, so a change takes effect on the next call.
    _host = host;
    return host;
  }
  
  /** getPort - return the port number currently to retrieve the data from.
   * @return the port number used for I/O
   */
  public int getPort() {
    return _port;
  }
  
  /** setPort - change the port number to be used to when retrieving data. Default value is port 80.
   *
   * @param port the port number
   * @return the new port number used 
   */
  public int setPort( int port ) {
    _port = port;
    return port;
  }
  
  /** getTimeout - return the timeout setting.
   * @return the time out value
   */
  public int getTimeout() {
    return _timeout;
  }
  
  /** setTimeout - change the timeout setting. The default value is 60.
   *
   * @param timeout the new timeout value
   * @return the new timeout value
   */
  public int setTimeout( int timeout ) {
    _timeout = timeout;
    return timeout;
  }
  
  /** getAccessKey - return the Access Key currently used for making requests.
   * @return the access key
   */
  public String getAccessKey() {
    return _access_key;
  }

  /** setAccessKey - change which Access Key is used for making requests.
   *
   * @param access_key the access key to use for subsequent requests
   * @return the new access key as supplied as input
   */
  public String setAccessKey( String access_key ) {
    _access_key = access_key;
    return access_key;
  }
  
  /** getSymbol - returns the Symbol used for making requests.
   * @return the symbol
   */
  public String getSymbol() {
    return _symbol;
  }
  
  /** setSymbol - change the Symbol used for making requests. 
   *
   * @param symbol see getAvailableSymbols() method
   * @return the new symbol used for making requests
   */
  public String setSymbol( String symbol ) {
    _symbol = symbol;
    return symbol;
  }
  
  /** getInterval - return the Interval-time of each requested Quote.
   * @return the interval time
   */
  public int getInterval() {
    return _interval;
  }
  
  /** setInterval - change the Interval-time of each requested Quote.
   *
   * @param interval see getAvailableIntervals() method
   * @return the interval time
   */
  public int setInterval( int interval ) {
    _interval = interval;
    return interval;
  }
  
  /** getPeriods - return the number of of intervals requested in each Quote.
   * @return the number of periods set
   */
  public int getPeriods() {
    return _periods;
  }
  
  /** setPeriods - change the number of periods (interval-periods) in each Quote.
   *
   * @param periods the number of periods to request in each Quote
   * @return the number of periods set in the class
   */
  public int setPeriods( int periods ) {
    _periods = periods;
    return periods;
  }
  
  /** getStartTime - return the StartTime set. 
   * @return the StartTime
   */
  public int getStartTime() {
    return _starttime;
  }
  
  /** setStartTime - change the StartTime setting.
   *
   * @param time the StartTime
   * @return the StartTime set in this class
   */
  public int setStartTime( int time ) {
    _starttime = time;
    return time;
  }
  
  /** getEndTime - return the EndTime set.
   * @return the EndTime
   */
  public int getEndTime() {
    return _endtime;
  }
  
  /** setEndTime - change the EndTime setting.
   *
   * @param time the EndTime
   * @return the EndTime set in this class
   */
  public int setEndTime( int time ) {
    _endtime = time;
    return time;
  }
  
  /** getPrice - return the the current price-type set, defaults to mid-price.
   * @return the price type requested
   */
  public String getPrice() {
    return _price;
  }
  
  /** setPrice - change the the price type set, defaults to mid-price.
   *
   * @param price the price type of the Quote, ask, bid, or mid 
   * @return the price type
   */
  public String setPrice( String price ) {
    _price = price;
    return price;
  }

  /** getNumQuotes - returns the number of quotes in the final Data response.
   * @return the number of quotes found
   */
  public int getNumQuotes() {
    return _quotes.size();
  }
 
  /** getStatus - return the status of the last response, "OK" or the status reported by the service.  
   * @return the response status
   */
  public String getStatus() {
    return _response_status;
  }
  
  /** getErrorCode - return the error code reported by the service.
   * @return an error code from the server
   */
  public String getErrorCode() {
    return _response_error_code;
  }
  
  /** getErrorMessage - return the error message of the last request.
   * @return human readable error description
   */
  public String getErrorMessage() {
    return _response_error_message;
  }
  
  /** getAPIVersion - return the version information for the API.
   * @return the API version string.
   */
  public String getAPIVersion() {
    return _response_api_version;
  }
  
  /** getCopyright - return the copyright information.
   * @return the copyright information.
   */
  public String getCopyright() {
    return _response_copyright;
  }
  
  /** getWebsite - return the website information.
   * @return the website information.
   */
  public String getWebsite() {
    return _response_website;
  }
  
  /** getRedistribution - return the redistribution information.
   * @return the redistribution information.
   */
  public String getRedistribution() {
    return _response_redistribution;
  }
  
  /** getLicense - return the license information.
   * @return the license information.
   */
  public String getLicense() {
    return _response_licence;
  }
  
  /** getLicenseInfo - return the license and redistribution information returned by the service.
   * @return the license and redistribution information, separated by a space.
   */
  public String getLicenseInfo() {
    // Java string concatenation turns a null field into the text "null". Before any getData()
    // response has carried these rows, the result is "null null".
    return getLicense() + ' ' + getRedistribution();
  }
  
  /** getAccessPeriod - return a text based description of the access-period used.
   * @return the text description of the access-period information
   */
  public String getAccessPeriod() {
    return _response_access_period;
  }
  
  /** getAccessPerPeriod - return a text based representation of how many accesses this key may make during this access-period. 
   * @return maximum number of accesses this key will support until the end of this access-period
   */
  public String getAccessPerPeriod() {
    return _response_max_access;
  }

  /** getAccessThisPeriod - return a text based representation of how many accesses this key has already made during this access-period. 
   * @return current number of accesses this key has made during this access-period
   */
  public String getAccessThisPeriod() {
    return _response_access_count;
  }
  
  /** getAccessPeriodRemaining - return a text based representation of remaining how many accesses this key may make during this access-period. 
   * @return remaining number of accesses this key may make during this access-period
   */
  public String getAccessPeriodRemaining() {
    return _response_access_remaining;
  }
  
  /** getAccessPeriodBegan - return a text based representation of when the access-period began. 
   * @return when the end-point service recognised this access-period to begin
   */
  public String getAccessPeriodBegan() {
    return _response_access_period_began;
  }
  
  /** getAccessPeriodStarts - return a text based representation of when the next access-period will begin. 
   * @return when the end-point service recognises the next access-period to begin
   */
  public String getAccessPeriodStarts() {
    return _response_access_period_starts;
  }

  /** doRequest - sends the query as a raw HTTP GET to the host and reads the response.
   * @return the response body, or an error message if the request failed
   */
  private String doRequest( String query_string ) {

    if ( _debug ) System.out.println(" ObveTix.doRequest: ");
 
    // The code, headers and body are reset on every call. Callers test _response_code == 200, so a
    // failure inside this method leaves it at 0 and callers skip parsing. They do not read the
    // returned error text.
    _response_code = 0;
    _response_headers = new StringBuilder(256);
    _response_content = new StringBuilder(512);

    String http_host = this.getHostname();
    // On this path, as on every error path below, the message is also stored in
    // _response_error_message, and _response_code stays 0.
    if ( http_host == null ) {
      _response_error_message = "Invalid hostName: " + http_host;
      System.out.println(_response_error_message);
      return _response_error_message;
    }

    /** build the request object */
    query_string += "&client_version="+_version ;
    if (_debug) System.out.println( "Request: " + http_host +"?"+ query_string ); 

    // The query already begins with "&key=...", so the request line reads "GET /?&key=...". The
    // final empty line ends the header block.
    String get = "GET /?"+ query_string +" HTTP/1.0" +"\n" +
      "Connection: close"                   + "\n" +
      "User-Agent: ObveTix-Java-"+_version+")" + "\n" +
      "Accept: text/html, image/jpeg, image/png, text/*, image/*, */*" + "\n" +
      "Accept-Encoding: identity" + "\n" +
      "Accept-Charset: utf-8, utf-8;q=0.5, *;q=0.5" + "\n" +
      "Accept-Language: en" + "\n" +
      "Host: " + getHostname() + "\n" +
      "\n";

    /** establish destination socket */
    InetAddress inetAddy = null;
    try {
      if ( _debug ) System.out.println(" Looking up DNS for: " + getHostname() );
      // The name lookup happens on every request. Nothing is cached between calls.
      inetAddy = InetAddress.getByName( getHostname() );
    } catch( UnknownHostException e  ) {
      _response_error_message = "Couldn't get Internet address: " + "Unknown host: " + getHostname();
      System.out.println(_response_error_message);
      return _response_error_message;
    }

    Socket mySocket = null;
    PrintWriter     myOut = null;
    BufferedReader  myIn  = null;
    try {
      mySocket = new Socket( inetAddy , getPort() );
      // setSoTimeout takes milliseconds, so the default 60 becomes 60000. A read that blocks
      // longer throws, and the read handler below reports it.
      mySocket.setSoTimeout( getTimeout() * 1000 );
      // Auto-flush is on, so println in the send step pushes the whole request out before the
      // first readLine.
      myOut    = new PrintWriter( mySocket.getOutputStream(), true );
      myIn     = new BufferedReader(
                   new InputStreamReader( mySocket.getInputStream() ));
    } catch( UnknownHostException e ) {
      _response_error_message = "Don't know about host: " + getHostname() ;
      System.err.println( _response_error_message );
      return _response_error_message;
    } catch( IOException e ) {
      _response_error_message = "Couldn't get I/O for the connection to: " + getHostname() ;
      System.err.println( _response_error_message ); 
      return _response_error_message;
    }
      
    /** send the http request to the socket */
    try {
      myOut.println( get );
      if ( _debug ) System.out.println(" Sending Request to: " + inetAddy );

      // headers until the first empty line, body after it
      boolean atBody = false;
      String ln;
      // readLine strips "\r\n" as well as "\n", so the blank line ending the headers reads as ""
      // either way. The loop ends when the server closes the stream, which HTTP/1.0 with
      // "Connection: close" asks for.
      while (( ln = myIn.readLine()) != null ) {
        if ( atBody ) {
          // Empty body lines are dropped, so callers splitting the content on "\n" never see blank
          // rows. Every kept line ends in "\n".
          if ( ln.length() > 0 )
           _response_content.append( ln + "\n" );
        } else {
          if ( ln.equals("") ) {
            atBody = true;
          } else {
            _response_headers.append( ln + "\n" );
          }
        }
      }
    } catch( IOException e  ) {
      _response_error_message = "Couldn't read I/O for the connection to: " + getHostname() + ' ' + 
       "Reason: " + e;
      System.err.println( _response_error_message );
      // Closing the socket also closes the streams built on it. Exceptions from this close are
      // ignored so the read error stays the one reported.
      try { mySocket.close(); } catch( IOException x ) { }
      return _response_error_message;
    }

    /** shut it down */
    try {
      // A failure while closing is reported even though the response was already read. The caller
      // then sees code 0 and skips parsing.
      myOut.close();
      myIn.close();
      mySocket.close();
    } catch( IOException e  ) {
      _response_error_message = "Couldn't close I/O from connection to: " + getHostname();
      System.err.println( _response_error_message );
      return _response_error_message;
    }
    
    /** get the response http code */
    int codePos = _response_headers.indexOf("HTTP/1.");
    if ( codePos > -1 ) {
      _response_code = Integer.parseInt(_response_headers.substring
        (codePos+9, codePos+12), 10);
    }
    if ( _debug ) {
      System.out.println(
         " Finished Request to: " + inetAddy + "\n" +
         "  _response_code: " + _response_code + "\n" +
         "  _response_headers:\n" + _response_headers + "\n" +
         "  _response_content:\n" + _response_content ); 
    }
    return _response_content.toString();
  }
    
  /** getAvailableSymbols - return an array of available Symbols and their descriptions.
   * @param flush_cache clear the cached symbols and request them again
   * @return array of Symbols Title's and values
   */
  public HashMap getAvailableSymbols( boolean flush_cache ) {
    
    // results are cached until flushed
    if ( flush_cache ) {
      _all_symbols.clear();
    }
    // An empty map triggers a request, so a failed or empty response is retried on the next call.
    // A filled map is returned unchanged until flush_cache is true.
    if ( _all_symbols.size() < 1 ) {
      StringBuilder query_string = new StringBuilder("&key="+this.getAccessKey() );
      query_string.append("&get=symbols");
      
      String result = doRequest( query_string.toString() );
      
      if ( _response_code == 200 ) {
        String[] symbols = result.split("\\n");
        
        // add them into a HashMap 
        String[] symbol;
        HashMap s;
        boolean got_error = false;
        // Index 0 is skipped as the header row.
        for (int i = 1; i < symbols.length; i++) {
          if ( _debug ) System.out.println(" getAvailableSymbols() symbols["+i+"] "+symbols[i]);
          symbol = symbols[i].split(",");
          if ( symbol.length > 0 ) {
            // Rows of seven or more fields are symbols. Shorter rows are only checked for the
            // Status, Error Code and Error Message labels.
            if ( symbol.length >= 7 ) {
              s = new HashMap(5, 5f); 
              s.put("symbol", symbol[0]);            
              s.put("title", symbol[1]); 
              s.put("decimals", symbol[2]); 
              s.put("base_symbol", symbol[3]); 
              s.put("base_title", symbol[4]); 
              s.put("quote_symbol", symbol[5]); 
              s.put("quote_title", symbol[6]); 
              // A repeated symbol replaces the earlier entry. The same map instance is returned
              // and kept as the cache.
              _all_symbols.put(symbol[0],s);
            } else 
            if ( symbol[0].equals("\"Status\"") ) {
              got_error = true;
              _response_status = symbol[1].replaceAll("\"", "");
            } else
            if ( symbol[0].equals("\"Error Code\"") ) {
              got_error = true;
              _response_error_code = symbol[1].replaceAll("\"", "");
            } else
            if ( symbol[0].equals("\"Error Message\"") ) {
              got_error = true;
              _response_error_message = symbol[1].replaceAll("\"", "");
            }
          }
        }
        // "OK" is set only when no status or error row appeared. When the code is not 200, status,
        // error code and message keep whatever an earlier call left.
        if ( ! got_error ) {
          _response_status = "OK";
        }
      }
    }
    return _all_symbols;
  }  
    
  /** getAvailableIntervals - return an array of available Interval-times.
   * @param flush_cache clear the cached intervals and request them again
   * @return array of available Interval-times from which to request
   */
  public HashMap getAvailableIntervals( boolean flush_cache ) {
    
    // results are cached until flushed
    if ( flush_cache ) {
      _all_intervals.clear();
    }
    if ( _all_intervals.size() < 1 ) {

      StringBuilder query_string = new StringBuilder("&key="+this.getAccessKey() );
      query_string.append("&get=intervals");
      
      String result = doRequest( query_string.toString() );
      
      if ( _response_code == 200 ) {
        String[] intervals = result.split("\\n");
        
        // add them into a HashMap 
        String[] interval;
        HashMap in;
        boolean got_error = false;
        for (int i = 1; i < intervals.length; i++) {
          if ( _debug ) System.out.println(" getAvailableSymbols() symbols["+i+"] "+intervals[i]);
          interval = intervals[i].split(",");
          if ( interval.length > 0 ) {
            // Every row that is not a status or error row is stored as an interval, keyed by its
            // first field. It needs at least two fields.
            if ( interval[0].equals("\"Status\"") ) {
              got_error = true;
              _response_status = interval[1].replaceAll("\"", "");
            } else 
            if ( interval[0].equals("\"Error Code\"") ) {
              got_error = true;
              _response_error_code = interval[1].replaceAll("\"", "");
            } else 
            if ( interval[0].equals("\"Error Message\"") ) {
              got_error = true;
              _response_error_message = interval[1].replaceAll("\"", "");
            } else {
              in = new HashMap(3, 3f); 
              in.put("interval", interval[0]); 
              in.put("title", interval[1]); 
              _all_intervals.put(interval[0],in);
            }
          }
        }
        if ( ! got_error ) {
          _response_status = "OK";
        }
      }
    }
    return _all_intervals;
  }
  
  /** get Conversion rate information for converting a value from one currency to another.
   *
   * @param convert_from the currency to convert from
   * @param convert_to the currency to convert to
   * @param convert_value the value to be converted
   * @return containing the first conversion record, empty if none was found
   */
  public HashMap getConversion( String convert_from, String convert_to, float convert_value ) {
    
    StringBuilder query_string = new StringBuilder("&key="+this.getAccessKey() );
    query_string.append("&get=conversion");
    query_string.append("&convert_from="+convert_from);
    query_string.append("&convert_to="+convert_to);
    // The float is appended in Java's default text form, so 1f is sent as "1.0".
    query_string.append("&convert_value="+convert_value);

    HashMap conversion = new HashMap();
    
    String result = doRequest( query_string.toString() );
      
    if ( _response_code == 200 ) {
      String[] rows = result.split("\\n");
      String[] row;

      // read in the records until the first data row after the QUOTE START marker
      boolean in_data = false;
      for (int i = 0; i < rows.length; i++) {
        row    = rows[i].split(",");
        // Status and error rows that come before the marker are recorded.
        if ( row[0].equals("QUOTE START") ) {
          in_data = true;
        } else
        if ( row[0].equals("QUOTE END") ) {
          in_data = false;
        } else {
          // Only the first data row after QUOTE START is read; the break skips the remaining rows.
          // If no data row arrives, the returned map is empty.
          if ( in_data ) {
            // populate the output record 
            conversion.put("symbol", row[0]);
            conversion.put("title", row[1]);
            conversion.put("convert_from", row[2]);
            conversion.put("convert_to", row[3]);
            conversion.put("convert_value", row[4]);
            conversion.put("conversion_rate", row[5]);
            conversion.put("conversion_value", row[6]);
            break;
          } else
          if ( row[0].equals("\"Status\"") ) {
            _response_status = row[1].replaceAll("\"", "");
          } else
          if ( row[0].equals("\"Error Code\"") ) {
            _response_error_code = row[1].replaceAll("\"", "");
          } else
          if ( row[0].equals("\"Error Message\"") ) {
            _response_error_message = row[1].replaceAll("\"", "");
          }
        }
      } 
    }
    return conversion;
  }

  /** getData - returns an ArrayList of quotes given the number of interval-periods to request.
   * Each quote is a HashMap containing symbol, title, time, and either price, bid and ask (interval 1)
   * or open, high, low and close.
   *
   * @return the ArrayList of Quotes
   */
  public ArrayList getData() {
    
    // _cache is cleared first, so a failed request leaves it null and nothing from an earlier
    // response is parsed again.
    _cache  = null; 
    // The same ArrayList instance is cleared and refilled on every call and returned each time. A
    // list held from an earlier call changes with the next getData().
    _quotes.clear();   // ArrayList size 0
    
    StringBuilder query_string = new StringBuilder("&key="+this.getAccessKey() );
    query_string.append("&symbol="+getSymbol());
    query_string.append("&interval="+getInterval());
    query_string.append("&periods="+getPeriods());
    query_string.append("&price="+getPrice());
    // A start or end time of 0 or below is left out of the query, so the default of 0 sends
    // neither parameter.
    if ( getStartTime() > 0 ) query_string.append("&starttime="+getStartTime());
    if ( getEndTime() > 0 )   query_string.append("&endtime="+getEndTime());
    query_string.append("&format=csv");
    query_string.append("&separator=,");
      
    String result = doRequest( query_string.toString() );
      
    // keep the raw response only on success
    if ( _response_code == 200 ) {
      _cache = result;
    }

    // process this cache if its valid
    int counter = 0;
    // Bodies of ten characters or fewer are not parsed. In that case the result is an empty list
    // and the meta data fields keep their earlier values.
    if ( _cache != null && _cache.length() > 10 ) {
        String[] quotes = _cache.split("\n");
  
        // add them into a HashMap 
        String[] quote;
        HashMap q;
        boolean in_data = false;
        for (int i = 0; i < quotes.length; i++) {
          quote    = quotes[i].split(",");
          if ( quote[0].equals("QUOTE START") ) {
            in_data = true;
          } else
          if ( quote[0].equals("QUOTE END") ) {
            in_data = false;
          } else {
            if ( in_data ) {
              if ( quote.length > 1 ) {
                 
                q = new HashMap(8, 8f); 
                // With interval 1 each row is a tick: price and bid both take the fourth field.
                // Only a row of exactly five fields supplies a separate ask; otherwise ask equals
                // bid. So "S,T,time,1.1,1.2" gives bid 1.1 and ask 1.2, while "S,T,time,1.1" gives
                // 1.1 for both.
                if ( getInterval() == 1 && quote.length > 3 ) {
                  q.put("symbol", quote[0]);            
                  q.put("title",  quote[1]); 
                  q.put("time",   quote[2]); 
                  q.put("price",  quote[3]); 
                  q.put("bid",    quote[3]); 
                  if ( quote.length == 5 ) {
                    q.put("ask",  quote[4]); 
                  } else {
                    q.put("ask",  quote[3]); 
                  }
                } else
                if ( quote.length >= 7 ) {
                  q.put("symbol", quote[0]);            
                  q.put("title",  quote[1]); 
                  q.put("time",   quote[2]); 
                  q.put("open",   quote[3]); 
                  q.put("high",   quote[4]); 
                  q.put("low",    quote[5]); 
                  q.put("close",  quote[6]); 
                }

                // add each quote in an HashMap into the ArrayList
                if ( q.size() > 0 ) {
                  _quotes.add(q);
                  if ( _debug ) System.out.println("PUSH DATA: " + quotes[i] + "\n" );
                }

                counter++;
              }
            } else {
              // Rows outside the QUOTE START / QUOTE END block carry status and meta data. Rows
              // with an unknown label are ignored. Each getter stays null until a response has
              // carried its label.
              if ( quote[0].equals("\"Status\"") ) {
                _response_status = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Error Code\"") ) {
                _response_error_code = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Error Message\"") ) {
                _response_error_message = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Version\"") ) {
                _response_api_version = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Copyright\"") ) {
                _response_copyright = quote[1].replaceAll("\"", "");
              } else       
              if ( quote[0].equals("\"Website\"") ) {
                _response_website = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Redistribution\"") ) {
                _response_redistribution = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"License\"") ) {
                _response_licence = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Access period\"") ) {
                _response_access_period = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Permitted accesses per period\"") ) {
                _response_max_access = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Accesses so far this period\"") ) {
                _response_access_count = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Accesses remaining in this period\"") ) {
                _response_access_remaining = quote[1].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Access period began\"") ) {
                // The value spans two comma-separated fields after the split, so both are rejoined
                // with one space. The row must have at least three fields.
                _response_access_period_began = quote[1].replaceAll("\"", "") + " " +
                                                quote[2].replaceAll("\"", "");
              } else
              if ( quote[0].equals("\"Next access period begins\"") ) {
                // Like the row above, this value is rebuilt from the second and third fields.
                _response_access_period_starts = quote[1].replaceAll("\"", "") + " " +
                                                 quote[2].replaceAll("\"", "");
              }
            }
          }
        }
    }

    return _quotes;
  }
}
