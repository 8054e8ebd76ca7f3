package com.elrero.common.utils;

import com.elrero.common.MiLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 *
 * Helper methods for String objects
 */
public final class StringUtils {

  private static final String TAG = "StringUtils";

  private StringUtils() {
  }

  /**
   * Validate that the input string is not null and greater than 0 excluding spaces.
   *
   * @param string
   *          the string to validate.
   * @return returns true if the input is null, 0 length, or contains only spaces.
   */
  public static boolean isEmpty(String string) {
    boolean isEmpty = true;
    // trim() also drops control characters below space, so tabs and newlines count as empty too.
    if (string != null && string.trim().length() != 0) {
      isEmpty = false;
    }
    return isEmpty;
  }

  /**
   * Matches one octet 0-255 with no leading zeros; "01" and "256" are rejected.
   */
  private static final String TWO_FIVE_FIVE = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
  private static final Pattern IP_PATTERN =
      Pattern.compile("^(?:" + TWO_FIVE_FIVE + "\\.){3}" + TWO_FIVE_FIVE + "$"); // x.x.x.x made up of 0-255
  public static boolean isIPv4Address(String possibleIPAddress) {
    // Throws NullPointerException on null input.
    return IP_PATTERN.matcher(possibleIPAddress).matches();
  }

  /**
   * This method writes a given String value to a specified file.
   *
   * @return true only if data is successfully written out to the file, false if it fails silently.
   */
  public static boolean saveStringToFile(String data, File outFile) {

    FileOutputStream os = null;

    boolean retval = false;

    try {
      // An existing file is overwritten, not appended to.
      if (outFile.exists() || outFile.createNewFile()) {
        os = new FileOutputStream(outFile);
        // getBytes() uses the platform default charset.
        os.write(data.getBytes());
        retval = true;
      }
    } catch (FileNotFoundException e) {
      MiLog.e(TAG, e.toString());
    } catch (IOException e) {
      MiLog.e(TAG, e.toString());
    } finally {
      safeClose(os);
    }

    return retval;
  }

    /**
     * Closes quietly; IOException is swallowed and null is ignored.
     */
    public static void safeClose(Closeable c) {
        try {
                if (c != null) {
                        c.close();
                }
        } catch (IOException e) {
        }
    }

  /**
   * This method replaces the content enclosed by the given tag with the
   * replace string
   *
   * @param xmlSource
   * @param searchStr
   * @param replaceStr
   *
   * @return String
   */
  public static String xmlSearchReplace(String xmlSource, String searchStr, String replaceStr) {

    // searchStr is used raw inside a regex, and the greedy .* spans from the first opening tag to
    // the last closing one on a single line; "." does not cross newlines.
    String stringToSearch = "<" + searchStr + ">(.*)</" + searchStr + ">";

    // Build the replacement with opening and ending tags:
    String replaceWithStr = "<" + searchStr + ">" + replaceStr + "</" + searchStr + ">";

    // Replace the string in the source:
    return xmlSource.replaceAll(stringToSearch, Matcher.quoteReplacement(replaceWithStr));
  }

  /**
   * This method replaces all line breaks (\n,\r\n,\r) with spaces ( )
   *
   * @param rawString
   *
   * @return String
   */
  public static String replaceAllLineBreaksWithSpaces(String rawString) {
    if (rawString == null) {
      return null;
    } else {
      // CRLF is handled first so each Windows line break becomes one space rather than two.
      return rawString.replaceAll("\\r\\n", " ").replaceAll("\\r", " ").replaceAll("\\n", " ");
    }
  }

  /**
   * Returns null for null input or a non-positive size; the last chunk may be shorter, e.g.
   * "abcde" with size 2 gives "ab","cd","e". An empty string gives an empty list.
   */
  public static List<String> splitInChunks(String s, int chunkSize) {
    List<String> result = null;
    if (s != null && chunkSize > 0) {
      result = new ArrayList<String>();

      for (int offset = 0, l = s.length(); offset < l; offset += chunkSize) {
        result.add(s.substring(offset, Math.min(l, offset + chunkSize)));
      }
    }

    return result;
  }

  /**
   * Compares two SSIDs, stripping surrounding double quotes only from those that are fully
   * quoted. If an SSID starts with a double quote but does not end in one, that is considered
   * an unquoted one that begins with a double quote.
   *
   * @param ssidOne
   * @param ssidTwo
   * @return true if the SSIDs match after quote trimming
   */
  public static boolean compareSSIDs(String ssidOne, String ssidTwo) {
    boolean result = false;

    if (null == ssidOne) {
      // Null is treated as the empty SSID, so null matches "" and "\"\"".
      ssidOne = "";
    }
    if (null == ssidTwo) {
      ssidTwo = "";
    }

    String trimmedSsidOne = ssidOne;
    // A lone "\"" is not fully quoted, so it is kept as it is.
    if (trimmedSsidOne.length() > 1 && trimmedSsidOne.startsWith("\"") && trimmedSsidOne.endsWith("\"")) {
      trimmedSsidOne = trimmedSsidOne.substring(1, trimmedSsidOne.length() - 1);
    }

    String trimmedSsidTwo = ssidTwo;
    if (trimmedSsidTwo.length() > 1 && trimmedSsidTwo.startsWith("\"") && trimmedSsidTwo.endsWith("\"")) {
      trimmedSsidTwo = trimmedSsidTwo.substring(1, trimmedSsidTwo.length() - 1);
    }

    result = trimmedSsidOne.equals(trimmedSsidTwo);

    return result;
  }

  /**
   * Unlike compareSSIDs, strips a leading and a trailing quote independently, so "\"abc" becomes
   * "abc".
   */
  public static String trimQuotesFromReportedSsid(String ssid) {
    String str = null;
    if (ssid != null) {
      str = ssid;
      if (str.endsWith("\"")) {
        str = str.substring(0, str.length() - 1);
      }

      if (str.startsWith("\"")) {
        str = str.substring(1, str.length());
      }
    }
    return str;
  }

  /**
   * This method is for parsing the raw data received from core regarding a Remote Control request.
   *
   * @param stringFromCore
   * @return String array of size 2 where the indice represents: 0: sessionId, and 1: connectionUrl
   */
  public static String[] parseRawRemoteControlTLVCommand(String stringFromCore) {

    String[] teamViewerDetails;

    // Check that the input isn't null
    if (null == stringFromCore) {
      MiLog.w(TAG, "null remote control command.");
      return null;
    }

    // If the string doesn't look like:
    // "teamViewer.sessionCode=" + sessionCode + "&" + "teamViewer.endUserUrl=" + url
    // then Reject the input String
    boolean isExpectedFormat = stringFromCore.matches("teamViewer.sessionCode=(.*)&teamViewer.endUserUrl=(.*)");
    if (!isExpectedFormat) {
      MiLog.w(TAG, "Unexpected remote control request formatting.");
      return null;
    }

    // If the string we got DOES look like an appropriate request, then we parse it out
    teamViewerDetails = new String[2];
    String sessionId = null;
    String connectionUrl = null;

    // An "&" inside either value would shift the split parts, and an "=" inside the values would
    // cut them short.
    String[] splitString = stringFromCore.split("\\&");

    // We will strip out everything leading up to and including the first "=" sign
    String sessionIdWithCodeDescriptor = splitString[0];
    String[] splitSessionIdString = sessionIdWithCodeDescriptor.split("=");
    sessionId = splitSessionIdString[1];

    // remove the "s"
    sessionId = sessionId.replace("s", "");

    // remove any "-"
    sessionId = sessionId.replaceAll("-", "");

    String encodedUrl = splitString[1];
    String[] splitEncodedUrlString = encodedUrl.split("=");
    String rawUrl = splitEncodedUrlString[1];

    try {
      // Decoding also turns "+" into a space; on failure the URL slot is left null.
      connectionUrl = URLDecoder.decode(rawUrl, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      MiLog.e(TAG, "Unsupported Encoding detected while trying to translate the TeamViewer url");
      e.printStackTrace();
    }

    teamViewerDetails[0] = sessionId;
    teamViewerDetails[1] = connectionUrl;

    return teamViewerDetails;

  }

  /**
   * Goes through each app entry and checks that it compiles as a regular expression. Invalid
   * entries are taken out of the list, valid ones are kept.
   *
   * @param appList
   * @return the input app List, but with the invalid regEx ones removed.
   */
  public static ArrayList<String> removeInvalidRegExEntriesFromApplicationList(ArrayList<String> appList) {

    ArrayList<String> appListClearedOfInvalidRegExEntries = new ArrayList<String>();
    for (String app : appList) {
      try {
        // Matching against a fixed string only forces evaluation; the result is ignored.
        Pattern.compile(app).matcher("Dummy").matches();
      } catch (PatternSyntaxException pse) { // invalid regEx, don't add to the new list
        continue;
      }
      // if it didn't throw an exception, add it to the cleared list
      appListClearedOfInvalidRegExEntries.add(app);
    }
    return appListClearedOfInvalidRegExEntries;
  }

  /**
   * Goes through each app entry and checks that it compiles as a regular expression. Invalid
   * entries are added to the list that gets returned.
   *
   * @param appList
   * @return all of the invalid regular expressions from the list that was passed in.
   */
  public static ArrayList<String> detectInvalidRegExEntriesFromApplicationList(ArrayList<String> appList) {

    ArrayList<String> appListOfDetectedInvalidRegExEntries = new ArrayList<String>();
    for (String app : appList) {
      try {
        Pattern.compile(app).matcher("Dummy").matches();
      } catch (PatternSyntaxException pse) { // invalid regEx, add to new list
        appListOfDetectedInvalidRegExEntries.add(app);
      }
    }
    return appListOfDetectedInvalidRegExEntries;
  }

  public static boolean hasWildCard(String str) {
    if (str.contains("*") || str.contains("?")) {
      return true;
    }

    return false;
  }
}
