/*
 * Holds one VPN profile as a tree: a global VpnConfiguration whose TaggedConfig map keys child
 * configurations by tag objects, each child carrying its own server, port, service, certificate
 * and IPRoutes. Registering a child with setTaggedConfiguration also appends its routes to the
 * global AddedRoutesList, and getTargetTag later chooses a child for a destination by
 * longest-prefix match over the children's routes, hashing the destination to break ties. The
 * getTagged* accessors read a child's value and fall back to this object's own value for a tag
 * without a child. equals, hashCode, compareTo and printToString handle the global settings first
 * and then descend exactly one level into the children, while the nested VpnRoute class supplies
 * CIDR arithmetic and allowedRoutes, which carves excluded blocks out of a route.
 */
package com.elrero.centaur.android;

import android.annotation.TargetApi;
import android.os.Build;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import static com.elrero.common.utils.UtilHelper.areEqual;

/**
 * MI VPN Profile settings format object.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VpnConfiguration implements Serializable, Cloneable {

  /**
   * Log tag used by appendParsingError when error text arrives before resetParsingError has
   * created the buffer.
   */
  private static final String TAG = "MIVPNConfiguration";

  // common strings
  public static final String DELIMIT = ";";
  /**
   * PEM armor lines that bracket a base64-encoded certificate body.
   */
  public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
  public static final String END_CERT = "-----END CERTIFICATE-----";
  /**
   * Printed by printToString in place of any list field that is null.
   */
  private static final String SNULL = "null";

  public static final int DEBUG_LVL_DEFAULT = 0;
  public static final int DEBUG_LVL_VERBOSE = 2;
  public static final int DEBUG_LVL_DEBUG = 3;
  public static final int DEBUG_LVL_INFO = 4;
  public static final int DEBUG_LVL_ERROR = 6;
  private static final String SLASH = "/";

  public static final int DEFAULT_DEBUG_LEVEL = -1;
  /**
   * These retry defaults are installed by reset(); their getters return the stored value with no
   * fallback, so a null stored later through a setter is returned as null.
   */
  public static final int DEFAULT_QUICKRETRYMAXATTEMPTS = 3;
  public static final int DEFAULT_QUICKRETRYINTERVALSEC = 1;
  public static final int DEFAULT_SLOWRETRYINTERVALSEC = 60;
  public static final int DEFAULT_APPRUNNINGCHECKINTERVALSEC = 60;
  /**
   * One hour in milliseconds (3600 * 1000); reset() stores it in TcpIdleTmoMs.
   */
  public static final int DEFAULT_SENTRY_IDLE_TIMEOUT_MSEC = 3600000;
  /**
   * Installed into MTU by both the constructor and reset().
   */
  public static final int DEFAULT_MTU = 1400;

  /**
   * different ui notification level.
   */
  public static final int UI_NOTIFICATION_NEVER = 0;
  public static final int UI_NOTIFICATION_ERRORS_ONLY = 1;
  public static final int UI_NOTIFICATION_ALL = 2;
  /**
   * Stored by the constructor and reset(); getUINotificationLevel returns the field unchanged, so
   * callers see -1 until a level is set.
   */
  public static final int UI_NOTIFICATION_DEFAULT = -1;

  //default tcp socket option
  public static final int DEFAULT_TCP_KEEPIDLE = 0; // Sec
  /**
   * Because the idle default is 0, getTcpKeepCount and getTcpKeepIntervalSec report 0 instead of
   * these stored count and interval defaults until a nonzero idle time is set.
   */
  public static final int DEFAULT_TCP_KEEPCNT = 20; // count
  public static final int DEFAULT_TCP_KEEPINTVL = 2; // Sec
  public static final String DEFAULT_TUNIP = "172.16.13.9";

  // Debug profile setting key
  public static final String DO_DEVDNS = "devdns";

  // Tags identifying the tunnel configurations
  public static final Object TAG_OS_TUN = new String("OS_TUN");
  /**
   * Tags are matched with == in equals, hashCode, compareTo, printToString and
   * getTaggedRetryOnDemand, and new String gives each tag an object distinct from any equal
   * literal; the HashMap behind TaggedConfig still matches keys by String.equals.
   */
  public static final Object TAG_GLOBAL = new String("Global");
  public static final Object TAG_SENTRY = new String("Sentry");
  public static final Object TAG_ACCESS = new String("Access");

  // default server port
  public static final Integer DEFAULT_PORT = 443;

  /*
   * VPN Profile settings are not camelcased.
   *
   * Many of the Boolean object variables allow for null assignement. Such getters return a
   * default value (typically false) if the object is not set.
   */
  private ArrayList<String> AllowedAppList;
  /**
   * Null means unset; getAllowBypass reads null as false, while equals, hashCode and compareTo
   * still tell null apart from false.
   */
  private Boolean AllowBypass;
  private Boolean AllowCapture;
  private String AuthName;
  private String ClientCertAlias;
  private String ClientCertPEM;
  private String ClientKeyPEM;
  private String ConfigUUID;
  private String DebugInfoRecipient;
  private Boolean DisablePinning;
  private ArrayList<String> DisallowedAppList;
  private ArrayList<InetAddress> DNSResolverIPList;

  private Boolean EnableUserControl;
  private Boolean HideUserControl;
  /**
   * Set to the empty string only by the constructor; reset() leaves it as it is.
   */
  private String installVersion;
  private Integer TcpIdleTmoMs;
  /**
   * Routes owned by a tagged child; getTargetTag reads them through getTaggedIPRoutes, and
   * setTaggedConfiguration copies them into the parent's AddedRoutesList.
   */
  private ArrayList<VpnRoute> IPRoutes;
  private String InternalDebugOptions;
  /**
   * Parsed key/value form of InternalDebugOptions, filled by setInternalDebugOptions and rebuilt
   * on demand by getInternalDebugOption.
   */
  private Map<String, String> InternalDebugOptionMap = new HashMap<String, String>();
  private String ServerCertificate;
  /**
   * Child configurations keyed by tag. The global-level methods walk this map once and call each
   * child with its own tag, so a child's own map is never visited.
   */
  private Map<Object, VpnConfiguration> TaggedConfig;
  /**
   * Routes of the whole profile: every setTaggedConfiguration call appends the child's IPRoutes
   * here, and getAddedRoutesString renders the list.
   */
  private ArrayList<VpnRoute> AddedRoutesList;
  private String TrafficVerboseLog;
  private Integer DebugLog;
  private ArrayList<String> SplitDomainsList;
  private String DeviceUUID;
  private Boolean RetryOnDemand;

  private Integer MTU;
  private ArrayList<String> SearchDomainList;
  /**
   * Byte form of the server certificate, held apart from the ServerCertificate string; no method
   * in this class converts one into the other.
   */
  private byte[] decodedServerCertificate;
  private String ServerCertificateCN;
  private String ServerCertificateIssuerCN;
  private String ServerCertificateOverride;
  private Integer quickRetryIntervalSec;
  private Integer quickRetryMaxAttempts;
  private Integer slowRetryIntervalSec;
  private Integer appRunningCheckIntervalSec;

  private ArrayList<Integer> AllowedIPProtocols;
  private String Server;
  private Integer Port;
  private String Service;
  /**
   * Stays null until resetParsingError runs, and appendParsingError drops text while it is null.
   */
  private StringBuilder parsingErrorSB;
  private String serverCertificatePEM;
  private Integer UINotificationLevel;
  private Boolean UIToast;
  private String SchemaVersion;
  /**
   * Each thread reads only the value it set itself. Transient, so readObject installs a fresh
   * ThreadLocal after deserialization.
   */
  private transient ThreadLocal<String> alias;
  private Boolean parsingError;
  /**
   * Starts true in the constructor and in reset(); only setEmpty changes it, nothing here derives
   * it from the settings.
   */
  private Boolean isEmpty;
  private Boolean isDeleted;

  // per-socket options
  private Integer TcpKeepIdleSec;
  /**
   * compareTo files a change in any of these keepalive settings under the configuration's own tag
   * rather than under TAG_OS_TUN.
   */
  private Integer TcpKeepCount;
  private Integer TcpKeepIntervalSec;
  private String TunIP;


  /**
   * Initialised from MiLog defaults in reset() and otherwise changed only through their setters;
   * none of them takes part in equals, hashCode or compareTo.
   */
  private Integer DefaultMaxLogSize;
  private Integer DefaultMaxNumLogs;
  private Integer DefaultMaxPcapSize;
  private Integer DefaultMaxNumPcaps;

  /**
   * Constructor for the VpnConfiguraiton.
   */
  public VpnConfiguration() {
    // Many fields set here are set again by reset() at the end; TaggedConfig, UIToast,
    // installVersion, parsingError and alias are not touched by reset(), so they keep the values
    // assigned in this constructor.
    TaggedConfig = new HashMap<Object, VpnConfiguration>();
    AllowedAppList = new ArrayList<String>();
    DisallowedAppList = new ArrayList<String>();
    AddedRoutesList = new ArrayList<VpnRoute>();
    DNSResolverIPList = new ArrayList<InetAddress>();
    SearchDomainList = new ArrayList<String>();
    SplitDomainsList = new ArrayList<String>();
    InternalDebugOptionMap = new HashMap<String, String>();
    AllowedIPProtocols = new ArrayList<Integer>();
    IPRoutes = new ArrayList<VpnRoute>();
    UINotificationLevel = UI_NOTIFICATION_DEFAULT;
    UIToast = true;
    DebugLog = 0;
    MTU = DEFAULT_MTU;
    AllowCapture = false;
    RetryOnDemand = false;
    installVersion = "";
    parsingError = false;
    isEmpty = true;
    isDeleted = false;
    alias = new ThreadLocal<String>();
    // Called last so the defaults from reset() win over the values assigned above.
    reset();
  }

  /**
   * Resets the profile settings to their defaults.
   */
  protected void reset() {
    // Lists and the debug-option map are replaced by new objects rather than cleared, so a list
    // obtained earlier from a getter keeps its old contents. TaggedConfig, ServerCertificate,
    // ServerCertificateIssuerCN, UIToast and installVersion are left as they are.
    TunIP = null;
    Server = null;

    AllowedAppList = new ArrayList<String>();
    DisallowedAppList = new ArrayList<String>();
    AllowBypass = null;

    AddedRoutesList = new ArrayList<VpnRoute>();
    DNSResolverIPList = new ArrayList<InetAddress>();
    SearchDomainList = new ArrayList<String>();
    SplitDomainsList = new ArrayList<String>();

    InternalDebugOptionMap = new HashMap<String, String>();
    InternalDebugOptions = null;

    IPRoutes = new ArrayList<VpnRoute>();
    AllowedIPProtocols = new ArrayList<Integer>();

    Service = null;
    Port = null;

    DeviceUUID = null;
    ConfigUUID = null;
    AuthName = null;
    ClientCertAlias = null;
    ClientKeyPEM = null;
    ClientCertPEM = null;
    ServerCertificateCN = null;

    // reset() gives these Booleans concrete values, so after construction they hold false or true
    // rather than null, unlike AllowBypass.
    DisablePinning = false;
    EnableUserControl = true;
    HideUserControl = false;
    RetryOnDemand = false;

    UINotificationLevel = UI_NOTIFICATION_DEFAULT;
    DebugLog = 0;

    TcpIdleTmoMs = DEFAULT_SENTRY_IDLE_TIMEOUT_MSEC;
    MTU = DEFAULT_MTU;
    DebugInfoRecipient = null;
    TrafficVerboseLog = "OFF";
    serverCertificatePEM = null;
    SchemaVersion = null;
    decodedServerCertificate = null;
    AllowCapture = false;
    quickRetryMaxAttempts = DEFAULT_QUICKRETRYMAXATTEMPTS;
    quickRetryIntervalSec = DEFAULT_QUICKRETRYINTERVALSEC;
    slowRetryIntervalSec = DEFAULT_SLOWRETRYINTERVALSEC;
    appRunningCheckIntervalSec = DEFAULT_APPRUNNINGCHECKINTERVALSEC;
    isEmpty = true;
    isDeleted = false;

    TcpKeepIdleSec = DEFAULT_TCP_KEEPIDLE;
    TcpKeepCount = DEFAULT_TCP_KEEPCNT;
    TcpKeepIntervalSec = DEFAULT_TCP_KEEPINTVL;

    DefaultMaxLogSize = MiLog.KMI_LOG_DEFAULT_MAX_LOG_SIZE;
    DefaultMaxNumLogs = MiLog.KMI_LOG_DEFAULT_MAX_NUM_LOGS;
    DefaultMaxPcapSize = MiLog.KMI_LOG_DEFAULT_MAX_PCAP_SIZE;
    DefaultMaxNumPcaps = MiLog.KMI_LOG_DEFAULT_MAX_NUM_PCAPS;
  }

  /**
   * Converts a collection to a semicolon-delimited string.
   */
  public static String list2String(Collection<?> ls) {
    // A null collection gives the empty string, and so does an empty one.
    if (ls == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    // Items are joined with DELIMIT and no trailing separator; addresses are written with
    // getHostAddress and everything else by string concatenation, so a null item becomes the text
    // null. Example: [a, null, b] gives a;null;b.
    for (Object item : ls) {
      if (sb.length() > 0) {
        sb.append(DELIMIT);
      }
      if (item != null && item instanceof InetAddress) {
        sb.append(((InetAddress) item).getHostAddress());
      } else {
        sb.append(item + "");
      }
    }

    return sb.toString();
  }

  /**
   * VPN Profile Setting: server.
   */
  public String getServer() {
    return Server;
  }

  /**
   * VPN Profile Setting: server.
   */
  public void setServer(String server) {
    this.Server = server;
  }

  /**
   * VPN Profile Setting: allowedapp.
   */
  public ArrayList<String> getAllowedAppList() {
    return AllowedAppList;
  }

  /**
   * VPN Profile Setting: allowedapp. ... this is a special format variable.
   */
  public String getAllowedAppString() {
    // Derived view for the profile format; the matching string setter discards its argument, so
    // the list is the only stored form.
    return list2String(AllowedAppList);
  }

  /**
   * VPN Profile Setting: allowedapp.
   */
  public void setAllowedAppList(ArrayList<String> allowedAppList) {
    // Stores the caller's list object itself, and null is accepted; getAllowedAppString then
    // returns the empty string.
    this.AllowedAppList = allowedAppList;
  }

  /**
   * VPN Profile Setting: allowedapp. ... this is a special format variable; ignored.
   */
  public void setAllowedAppString(String ignored_allowedAppString) {
  }

  /**
   * VPN Profile Setting: disallowedApp.
   */
  public ArrayList<String> getDisallowedAppList() {
    return DisallowedAppList;
  }

  /**
   * VPN Profile Setting: disallowedApp. ... this is a special format variable.
   */
  public String getDisallowedAppString() {
    return list2String(DisallowedAppList);
  }

  /**
   * VPN Profile Setting: disallowedApp. ... this is a special format variable; ignored.
   */
  public void setDisallowedAppString(String ignored_disallowedAppString) {
  }

  /**
   * VPN Profile Setting: disallowedApp.
   */
  public void setDisallowedAppList(ArrayList<String> disallowedAppList) {
    this.DisallowedAppList = disallowedAppList;
  }

  /**
   * VPN Profile Setting: allowbypass.
   */
  public Boolean getAllowBypass() {
    // Unboxing happens only when the field is non-null, so an unset value reads as false.
    return (AllowBypass == null) ? false : AllowBypass;
  }

  /**
   * Provides HashCOde of the VpnConfiguration global object.
   */
  public int hashCode() {
    // Starts from the global fields, then folds in each child's hash in the iteration order of
    // TaggedConfig's key set. Example: a global hash g and one child hash c give 31 * g + c.
    int result = hashCode(TAG_GLOBAL);
    // children
    for (Object stag : getTunnelTags()) {
      // Each child is hashed with its own tag, so its IPRoutes are mixed in rather than its
      // AddedRoutesList.
      result = result * 31 + getTaggedConfiguration(stag).hashCode(stag);
    }

    return result;
  }

  /**
   * Provides HashCOde of the VpnConfiguration of a tagged object.
   */
  private int hashCode(Object tag) {
    // Like equals(), this takes null fields, which reset() leaves, and hashes only the fields that
    // equals() compares.
    int result = Objects.hashCode(Server);

    // Every step computes result * 31 + field hash, with Objects.hashCode giving 0 for null; int
    // overflow simply wraps around.
    result = result * 31 + Objects.hashCode(AllowedAppList);
    result = result * 31 + Objects.hashCode(DisallowedAppList);
    result = result * 31 + Objects.hashCode(AllowBypass);
    // The global level hashes its collected AddedRoutesList, while a child hashes its own
    // IPRoutes.
    if (tag == TAG_GLOBAL) {
      result = result * 31 + Objects.hashCode(AddedRoutesList);
    } else {
      result = result * 31 + Objects.hashCode(IPRoutes);
    }
    result = result * 31 + Objects.hashCode(DNSResolverIPList);
    result = result * 31 + Objects.hashCode(SplitDomainsList);
    result = result * 31 + Objects.hashCode(InternalDebugOptions);
    result = result * 31 + Objects.hashCode(SearchDomainList);

    result = result * 31 + Objects.hashCode(Service);
    result = result * 31 + Objects.hashCode(Port);

    result = result * 31 + Objects.hashCode(DeviceUUID);
    result = result * 31 + Objects.hashCode(ConfigUUID);
    result = result * 31 + Objects.hashCode(AuthName);
    result = result * 31 + Objects.hashCode(ClientCertAlias);

    result = result * 31 + Objects.hashCode(DisablePinning);
    result = result * 31 + Objects.hashCode(EnableUserControl);

    result = result * 31 + Objects.hashCode(UINotificationLevel);

    result = result * 31 + Objects.hashCode(DebugLog);
    result = result * 31 + Objects.hashCode(TcpIdleTmoMs);
    result = result * 31 + Objects.hashCode(MTU);
    result = result * 31 + Objects.hashCode(DebugInfoRecipient);
    result = result * 31 + Objects.hashCode(AllowCapture);
    result = result * 31 + Objects.hashCode(SchemaVersion);

    result = result * 31 + Objects.hashCode(quickRetryMaxAttempts);
    result = result * 31 + Objects.hashCode(quickRetryIntervalSec);
    result = result * 31 + Objects.hashCode(slowRetryIntervalSec);
    result = result * 31 + Objects.hashCode(appRunningCheckIntervalSec);

    result = result * 31 + Objects.hashCode(TcpKeepIdleSec);
    result = result * 31 + Objects.hashCode(TcpKeepCount);
    result = result * 31 + Objects.hashCode(TcpKeepIntervalSec);

    result = result * 31 + Objects.hashCode(RetryOnDemand);
    result = result * 31 + Objects.hashCode(TunIP);

    result = result * 31 + Objects.hashCode(AllowedIPProtocols);

    return result;
  }

  /**
   * VPN Profile Setting: allowbypass.
   */
  public void setAllowBypass(Boolean allowbypass) {
    this.AllowBypass = allowbypass;
  }

  /**
   * VPN Profile Setting: addedRoutes special.
   */
  public ArrayList<VpnRoute> getAddedRoutesList() {
    return AddedRoutesList;
  }

  /**
   * VPN Profile Setting: addedRoutes Special.
   */
  public String getAddedRoutesString() {
    // A null list gives the empty string.
    if (AddedRoutesList == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (VpnRoute item : AddedRoutesList) {
      if (sb.length() > 0) {
        sb.append(DELIMIT);
      }
      sb.append(item.destination.getHostAddress());
      sb.append(SLASH);
      sb.append(item.prefixLength);
    }

    return sb.toString();
  }

  /**
   * VPN Profile Setting: addedRoutes SPecial.
   */
  public void setAddedRoutesList(ArrayList<VpnRoute> addedRoutesList) {
    this.AddedRoutesList = addedRoutesList;
  }

  /**
   * VPN Profile Setting: addedRoutes Special; ignored.
   */
  public void setAddedRoutesString(String ignored_addedRouteString) {
  }

  /**
   * VPN Profile Setting: dnsresolverip Special.
   */
  public ArrayList<InetAddress> getDNSResolverIPList() {
    return DNSResolverIPList;
  }

  /**
   * VPN Profile Setting: dnsresolverip.
   */
  public String getDNSResolverIPString() {
    if (DNSResolverIPList == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (InetAddress item : DNSResolverIPList) {
      if (sb.length() > 0) {
        sb.append(DELIMIT);
      }
      sb.append(item.getHostAddress());
    }

    return sb.toString();
  }

  /**
   * VPN Profile Setting: dnsresolverip Special.
   */
  public void setDNSResolverIPList(ArrayList<InetAddress> dnsResolverIPList) {
    this.DNSResolverIPList = dnsResolverIPList;
  }

  /**
   * VPN Profile Setting: dnsresolverip Special; ignored.
   */
  public void setDNSResolverIPString(String ignored_dnsResolverIPString) {
  }

  /**
   * VPN Profile Setting: searchdomain.
   */
  public ArrayList<String> getSearchDomainList() {
    // A null field yields a new empty list that is not stored, so items added to it are not kept.
    return (SearchDomainList == null) ? new ArrayList<String>() : SearchDomainList;
  }

  /**
   * VPN Profile Setting: searchdomain.
   */
  public String getSearchDomainString() {
    return list2String(SearchDomainList);
  }

  /**
   * VPN Profile Setting: searchdomain.
   */
  public void setSearchDomainList(ArrayList<String> searchDomainList) {
    this.SearchDomainList = searchDomainList;
  }

  /**
   * VPN Profile Setting: searchdomain; ignored.
   */
  public void setSearchDomainString(String ignored_searchDomainString) {
  }

  /**
   * VPN Profile Setting: allowedipproto.
   */
  public ArrayList<Integer> getAllowedIPProtocols() {
    return AllowedIPProtocols;
  }

  /**
   * VPN Profile Setting: allowedipproto.
   */
  public void setAllowedIPProtocols(ArrayList<Integer> allowedIPProtocols) {
    this.AllowedIPProtocols = allowedIPProtocols;
  }

  /**
   * Returns the live list, so changes made by the caller go straight into this configuration.
   */
  public ArrayList<VpnRoute> getIPRoutes() {
    return IPRoutes;
  }

  /**
   * The Sentry* accessors forward to the server/service accessors, so both names read and write
   * the same fields.
   */
  public String getSentryService() {
    return getService();
  }

  /**
   * VPN Profile Setting: service.
   */
  public String getService() {
    // Null reads as the empty string here, while equals and compareTo still compare the raw field.
    return (Service == null) ? "" : Service;
  }

  public void setSentryService(String service) {
    setService(service);
  }

  /**
   * VPN Profile Setting: service.
   */
  public void setService(String service) {
    this.Service = service;
  }

  public Integer getSentryPort() {
    return getPort();
  }

  /**
   * VPN Profile Setting: port.
   */
  public Integer getPort() {
    // An unset port falls back to DEFAULT_PORT, 443.
    return (Port == null) ? DEFAULT_PORT : Port;
  }

  public void setSentryPort(Integer port) {
    setPort(port);
  }

  /**
   * VPN Profile Setting: port.
   */
  public void setPort(Integer port) {
    this.Port = port;
  }

  /**
   * VPN Profile Setting: deviceuuid.
   */
  public String getDeviceUUID() {
    return (DeviceUUID == null) ? "" : DeviceUUID;
  }

  public void setDeviceUUID(String deviceuuid) {
    this.DeviceUUID = deviceuuid;
  }

  /**
   * VPN Profile Setting: configuuid.
   */
  public String getConfigUUID() {
    return (ConfigUUID == null) ? "" : ConfigUUID;
  }

  /**
   * VPN Profile Setting: configuuid.
   */
  public void setConfigUUID(String configuuid) {
    this.ConfigUUID = configuuid;
  }

  /**
   * VPN Profile Setting: authname.
   */
  public String getAuthName() {
    return (AuthName == null) ? "" : AuthName;
  }

  /**
   * VPN Profile Setting: authname.
   */
  public void setAuthName(String authName) {
    this.AuthName = authName;
  }

  /**
   * VPN Profile Setting: clientcertificate.
   */
  public String getClientCertificateCN() {
    // Returns the ClientCertAlias field, with null read as the empty string.
    return (ClientCertAlias == null) ? "" : ClientCertAlias;
  }

  public String getSentryCertificate() {
    return getServerCertificate();
  }

  /**
   * VPN Profile Setting: servercertificate.
   */
  public String getServerCertificate() {
    // Returns the stored text as is; neither the constructor nor reset() assigns it, so it is null
    // until set.
    return ServerCertificate;
  }

  public String getSentryCertificateCN() {
    return getServerCertificateCN();
  }

  /**
   * VPN Profile Setting: servercertificatecn.
   */
  public String getServerCertificateCN() {
    return (ServerCertificateCN == null) ? "" : ServerCertificateCN;
  }

  /**
   * VPN Profile Setting: servercertificateissuercn.
   */
  public String getSentryCertificateIssuerCN() {
    return getServerCertificateIssuerCN();
  }

  /**
   * VPN Profile Setting: servercertificateissuercn.
   */
  public String getServerCertificateIssuerCN() {
    return (ServerCertificateIssuerCN == null) ? "" : ServerCertificateIssuerCN;
  }

  /**
   * VPN Profile Setting: servercertificateissuercn.
   */
  public void setSentryCertificateIssuerCN(String issuerCN) {
    setServerCertificateIssuerCN(issuerCN);
  }

  /**
   * VPN Profile Setting: servercertificateissuercn.
   */
  public void setServerCertificateIssuerCN(String issuerCN) {
    this.ServerCertificateIssuerCN = issuerCN;
  }

  public void setSentryCertificateCN(String cn) {
    setServerCertificateCN(cn);
  }

  /**
   * VPN Profile Setting: servercertificatecn.
   */
  public void setServerCertificateCN(String serverCertificateCN) {
    this.ServerCertificateCN = serverCertificateCN;
  }

  public void setSentryCertificate(String cert) {
    setServerCertificate(cert);
  }

  /**
   * VPN Profile Setting: servercertificate.
   */
  public void setServerCertificate(String serverCertificate) {
    this.ServerCertificate = serverCertificate;
  }

  /**
   * VPN Profile Setting: disablepinning.
   */
  public Boolean isDisablePinning() {
    return (DisablePinning == null) ? false : DisablePinning;
  }

  /**
   * VPN Profile Setting: disablepinning.
   */
  public void setDisablePinning(boolean disablePinning) {
    this.DisablePinning = disablePinning;
  }

  /**
   * VPN Profile Setting: enableusercontrol.
   */
  public Boolean isEnableUserControl() {
    // An unset value reads as true, the opposite of the false fallback the other Boolean getters
    // use.
    return (EnableUserControl == null) ? true : EnableUserControl;
  }

  public void setEnableUserControl(boolean enableUserControl) {
    this.EnableUserControl = enableUserControl;
  }

  public Boolean isHideUserControl() {
    return (HideUserControl == null) ? false : HideUserControl;
  }

  public void setHideUserControl(boolean hideUserControl) {
    HideUserControl = hideUserControl;
  }

  /**
   * VPN Profile Setting: uinotification.
   */
  public Integer getUINotificationLevel() {
    return UINotificationLevel;
  }

  /**
   * VPN Profile Setting: uinotification.
   */
  public void setUINotificationLevel(Integer uiNotificationLevel) {
    this.UINotificationLevel = uiNotificationLevel;
  }

  /**
   * VPN Profile Setting: debuglog.
   */
  public Integer getDebugLog() {
    return DebugLog;
  }

  public String getTrafficVerboseLog() {
    return TrafficVerboseLog;
  }

  /**
   * VPN Profile Setting: tcpidletmoms.
   */
  public Integer getTcpIdleTmoMs() {
    return TcpIdleTmoMs;
  }

  /**
   * VPN Profile Setting: tcpidletmoms.
   */
  public void setTcpIdleTmoMs(Integer tcpIdleTmoMs) {
    this.TcpIdleTmoMs = tcpIdleTmoMs;
  }

  /**
   * VPN Profile Setting: mtu.
   */
  public void setMTU(Integer mtu) {
    this.MTU = mtu;
  }

  /**
   * VPN Profile Setting: mtu.
   */
  public Integer getMTU() {
    return this.MTU;
  }

  public String getTunIP() {
    return TunIP;
  }

  public String getDebugInfoRecipient() {
    return DebugInfoRecipient;
  }

  public void setDebugInfoRecipient(String debugInfoRecipient) {
    this.DebugInfoRecipient = debugInfoRecipient;
  }

  public String getClientCertificatePEM() {
    return ClientCertPEM;
  }

  public void setClientCertificatePEM(String clientCertificatePEM) {
    this.ClientCertPEM = clientCertificatePEM;
  }

  public String getClientKeyPEM() {
    return ClientKeyPEM;
  }

  public void setClientKeyPEM(String clientKeyPEM) {
    this.ClientKeyPEM = clientKeyPEM;
  }

  public String getServerCertificatePEM() {
    return serverCertificatePEM;
  }

  public void setServerCertificatePEM(String serverCertificatePEM) {
    this.serverCertificatePEM = serverCertificatePEM;
  }

  public Integer getSlowRetryIntervalSec() {
    return slowRetryIntervalSec;
  }

  public void setSlowRetryIntervalSec(Integer slowRetryIntervalSec) {
    this.slowRetryIntervalSec = slowRetryIntervalSec;
  }

  public Integer getQuickRetryIntervalSec() {
    return quickRetryIntervalSec;
  }

  public void setQuickRetryIntervalSec(Integer quickRetryIntervalSec) {
    this.quickRetryIntervalSec = quickRetryIntervalSec;
  }

  public Integer getQuickRetryMaxAttempts() {
    return quickRetryMaxAttempts;
  }

  /**
   * Takes a primitive, so unlike the other retry setters it cannot store null.
   */
  public void setQuickRetryMaxAttempts(int quickRetryMaxAttempts) {
    this.quickRetryMaxAttempts = quickRetryMaxAttempts;
  }

  public Integer getAppRunningCheckIntervalSec() {
    return appRunningCheckIntervalSec;
  }

  public void setAppRunningCheckIntervalSec(Integer appRunningCheckIntervalSec) {
    this.appRunningCheckIntervalSec = appRunningCheckIntervalSec;
  }

  /**
   * Prints current configuration to a string.
   */
  public String printToString() {
    // Starts at the global tag so the child sections are appended after the global one.
    return printToString(TAG_GLOBAL);
  }

  /**
   * Prints current configuration to a string.
   */
  private String printToString(Object tag) {

    // Builds a multi-line dump: a header with the tag, one line per setting, a closing brace and,
    // at the global level, one such block per child; null fields print as null.
    StringBuilder result = new StringBuilder();

    result.append("\n" + tag.toString() + ": {");
    result.append("\nServer: ").append(Server);

    result.append("\nAllowedAppList: ");
    if (AllowedAppList == null) {
      result.append(SNULL);
    } else {
      // Every list item is followed by ';', so a two-item list prints a;b;.
      for (String tmp : AllowedAppList) {
        result.append(tmp);
        result.append(';');
      }
    }

    result.append("\nDisallowedAppList: ");
    if (DisallowedAppList == null) {
      result.append(SNULL);
    } else {
      for (String tmp : DisallowedAppList) {
        result.append(tmp);
        result.append(';');
      }
    }

    // The global block shows TunIP and the collected AddedRoutesList; a child block shows its own
    // IPRoutes instead.
    if (tag == TAG_GLOBAL) {
      result.append("\nTunIP: ").append(TunIP);
      result.append("\nAddedRoutesList: ");
      if (AddedRoutesList == null) {
        result.append(SNULL);
      } else {
        for (VpnRoute tmp : AddedRoutesList) {
          // Route entries are appended back to back as destination/prefix, with
          // InetAddress.toString giving host-name/address text for the destination.
          result.append(tmp.destination.toString());
          result.append(SLASH);
          result.append(tmp.prefixLength);
        }
      }
    } else {
      result.append("\nIPRoutes: ");
      if (IPRoutes == null) {
        result.append(SNULL);
      } else {
        for (VpnRoute tmp : IPRoutes) {
          result.append(tmp.destination.toString());
          result.append(SLASH);
          result.append(tmp.prefixLength);
        }
      }
    }

    result.append("\nDNSResolverIPList: ");
    if (DNSResolverIPList == null) {
      result.append(SNULL);
    } else {
      for (InetAddress tmp : DNSResolverIPList) {
        result.append(tmp.toString());
        result.append(',');
      }
    }

    result.append("\nSplitDomainsList: ");
    if (SplitDomainsList == null) {
      result.append(SNULL);
    } else {
      for (String tmp : SplitDomainsList) {
        result.append(tmp);
        result.append(';');
      }
    }

    result.append("\nSearchDomainList: ");
    if (SearchDomainList == null) {
      result.append(SNULL);
    } else {
      for (String tmp : SearchDomainList) {
        result.append(tmp);
        result.append(';');
      }
    }

    result.append("\nAllowedIPProtocols: ");
    if (AllowedIPProtocols == null) {
      result.append(SNULL);
    } else {
      for (Integer tmp : AllowedIPProtocols) {
        result.append(tmp);
        result.append(';');
      }
    }

    result.append("\nAllowBypass: ").append(AllowBypass);
    result.append("\nService: ").append(Service);
    result.append("\nPort: ").append(Port);
    result.append("\nDeviceUUID: ").append(DeviceUUID);
    result.append("\nConfigUUID: ").append(ConfigUUID);

    result.append("\nAuthName: ").append(AuthName);
    result.append("\nClientCertificate: ").append(ClientCertAlias);
    result.append("\nServerCertificate: ").append(ServerCertificateCN);
    result.append("\nServerCertIssuer: ").append(ServerCertificateIssuerCN);
    result.append("\nDisablePinning: ").append(DisablePinning);

    result.append("\nEnableUserControl: ").append(EnableUserControl);
    result.append("\nHideUserControl: ").append(HideUserControl);

    result.append("\nUINotificationLevel: ").append(UINotificationLevel);
    result.append("\nDebugLog: ").append(DebugLog);
    result.append("\nTrafficVerboseLog: ").append(TrafficVerboseLog);

    result.append("\nTcpIdleTmoMs: ").append(TcpIdleTmoMs);
    result.append("\nMTU: ").append(MTU);
    result.append("\nDebugInfoRecipient: ").append(DebugInfoRecipient);
    result.append("\nInternalDebugOptions: ").append(InternalDebugOptions);
    result.append("\nAllowCapture: ").append(AllowCapture);
    result.append("\nRetryOnDemand: ").append(RetryOnDemand);
    result.append("\nSchemaVersion: ").append(SchemaVersion);

    result.append("\n}");

    // Tagged configurations
    if (tag == TAG_GLOBAL) {
      // Children print with their own tag, which keeps them from descending any further.
      for (Object stag : getTunnelTags()) {
        result.append(getTaggedConfiguration(stag).printToString(stag));
      }
    }

    return result.toString();
  }

  public byte[] getDecodedSentryCertificate() {
    return getDecodedServerCertificate();
  }

  /**
   * VPN Profile Setting: servercertificate - in decoded form.
   */
  public byte[] getDecodedServerCertificate() {
    return decodedServerCertificate;
  }

  public void setDecodedSentryCertificate(byte[] decoded) {
    setDecodedServerCertificate(decoded);
  }

  /**
   * VPN Profile Setting: servercertificate - decoded.
   */
  public void setDecodedServerCertificate(byte[] decoded) {
    this.decodedServerCertificate = decoded;
  }

  /**
   * VPN Profile Setting: debuglog.
   */
  public void setDebugLog(Integer debugLog) {
    this.DebugLog = debugLog;
  }

  /**
   * VPN Profile Setting: trafficverboselog.
   */
  public void setTrafficVerboseLog(String trafficLog) {
    this.TrafficVerboseLog = trafficLog;
  }

  /**
   * Nothings validated by default.
   *
   * @return code
   */
  public int validateProfile() {
    // Returns 0 for every profile in this class.
    return 0;
  }

  /**
   * VPNConfiguration has a TaggedObject structure.
   *
   * <p>The clone gets a new, empty map of tagged configurations.
   */
  public VpnConfiguration clone() throws CloneNotSupportedException {
    // Object.clone copies field references, so the clone shares every list, the debug-option map,
    // the alias ThreadLocal and the byte array with the original.
    VpnConfiguration cloned = (VpnConfiguration) super.clone();

    // Only the child map is replaced, so the clone carries no tagged configurations while its
    // AddedRoutesList, shared with the original, still holds their routes.
    cloned.TaggedConfig = new HashMap<Object, VpnConfiguration>();
    return cloned;
  }

  public boolean equals(Object obj) {
    return equals(obj, TAG_GLOBAL);
  }

  // Compares the settings; for the global tag the tagged configurations too
  private boolean equals(Object obj, Object tag) {
    boolean result = false;

    // Identity gives true and null or a non-VpnConfiguration gives false; otherwise each field
    // pair goes through areEqual and the first mismatch returns false at once. instanceof accepts
    // subclasses, so a subclass instance can equal a plain one.
    if (this == obj) {
      result = true;
    } else if ((obj == null) || !(obj instanceof VpnConfiguration)) {
      result = false;
    } else {
      VpnConfiguration other = (VpnConfiguration) obj;
      if (!areEqual(Server, other.Server)) {
        return false;
      }

      if (!areEqual(AllowedAppList, other.AllowedAppList)) {
        return false;
      }
      if (!areEqual(DisallowedAppList, other.DisallowedAppList)) {
        return false;
      }
      if (!areEqual(AllowBypass, other.AllowBypass)) {
        return false;
      }
      // AddedRoutesList and IPRoutes are both compared here whatever the tag.
      if (!areEqual(AddedRoutesList, other.AddedRoutesList)) {
        return false;
      }
      if (!areEqual(DNSResolverIPList, other.DNSResolverIPList)) {
        return false;
      }
      if (!areEqual(SearchDomainList, other.SearchDomainList)) {
        return false;
      }
      if (!areEqual(SplitDomainsList, other.SplitDomainsList)) {
        return false;
      }
      if (!areEqual(InternalDebugOptions, other.InternalDebugOptions)) {
        return false;
      }

      if (!areEqual(Service, other.Service)) {
        return false;
      }
      if (!areEqual(Port, other.Port)) {
        return false;
      }

      if (!areEqual(DeviceUUID, other.DeviceUUID)) {
        return false;
      }
      if (!areEqual(ConfigUUID, other.ConfigUUID)) {
        return false;
      }

      if (!areEqual(AuthName, other.AuthName)) {
        return false;
      }
      if (!areEqual(ClientCertAlias, other.ClientCertAlias)) {
        return false;
      }
      if (!areEqual(DisablePinning, other.DisablePinning)) {
        return false;
      }

      if (!areEqual(EnableUserControl, other.EnableUserControl)) {
        return false;
      }

      if (!areEqual(UINotificationLevel, other.UINotificationLevel)) {
        return false;
      }
      if (!areEqual(DebugLog, other.DebugLog)) {
        return false;
      }
      if (!areEqual(TrafficVerboseLog, other.TrafficVerboseLog)) {
        return false;
      }

      if (!areEqual(TcpIdleTmoMs, other.TcpIdleTmoMs)) {
        return false;
      }
      if (!areEqual(MTU, other.MTU)) {
        return false;
      }
      if (!areEqual(DebugInfoRecipient, other.DebugInfoRecipient)) {
        return false;
      }

      if (!areEqual(SchemaVersion, other.SchemaVersion)) {
        return false;
      }
      if (!areEqual(AllowCapture, other.AllowCapture)) {
        return false;
      }

      if (!areEqual(quickRetryMaxAttempts, other.quickRetryMaxAttempts)) {
        return false;
      }
      if (!areEqual(quickRetryIntervalSec, other.quickRetryIntervalSec)) {
        return false;
      }
      if (!areEqual(slowRetryIntervalSec, other.slowRetryIntervalSec)) {
        return false;
      }
      if (!areEqual(appRunningCheckIntervalSec, other.appRunningCheckIntervalSec)) {
        return false;
      }
      if (!areEqual(TcpKeepIdleSec, other.TcpKeepIdleSec)) {
        return false;
      }
      if (!areEqual(TcpKeepCount, other.TcpKeepCount)) {
        return false;
      }
      if (!areEqual(TcpKeepIntervalSec, other.TcpKeepIntervalSec)) {
        return false;
      }

      if (!areEqual(TunIP, other.TunIP)) {
        return false;
      }

      if (!areEqual(IPRoutes, other.IPRoutes)) {
        return false;
      }
      if (!areEqual(RetryOnDemand, other.RetryOnDemand)) {
        return false;
      }
      if (!areEqual(AllowedIPProtocols, other.AllowedIPProtocols)) {
        return false;
      }

      // Now do tagged objects
      if (tag == TAG_GLOBAL) {
        // Children are compared only from the global level: first the two tag sets must match,
        // then each common tag's configurations are compared with that tag, which stops further
        // recursion.
        if (!areEqual(getTunnelTags(), other.getTunnelTags())) {
          return false;
        }

        boolean same = true;
        // check if all tagged objects are equal
        Collection<Object> tags = new HashSet<Object>();
        tags.addAll(getTunnelTags());
        for (Object stag : other.getTunnelTags()) {
          if (tags.contains(stag)) {
            // same collects results with &=, so every child is still compared after a mismatch,
            // and any single difference makes the whole result false.
            same &= getTaggedConfiguration(stag).equals(other.getTaggedConfiguration(stag), stag);
          }
        }
        if (!same) {
          return false;
        }
      }
      result = true;
    }
    return result;
  }

  /**
   * Compares two VpnConfigurations, returns TAGS that differ.
   */
  public Collection<Object> compareTo(VpnConfiguration that) {
    return compareTo(that, TAG_GLOBAL);
  }

  /**
   * Compares two VpnConfigurations, returns TAGS that differ.
   */
  private Collection<Object> compareTo(VpnConfiguration that, Object tag) {
    // Set of tags whose settings differ; identical objects and a null argument both yield an empty
    // set.
    Collection<Object> tags = new HashSet<Object>();

    if (this == that) {
      return tags;
    }

    if (that == null) {
      return tags;
    }

    // tun local settings
    if (!areEqual(TunIP, that.TunIP)) {
      tags.add(TAG_OS_TUN);
    }
    if (!areEqual(AllowedAppList, that.AllowedAppList)) {
      tags.add(TAG_OS_TUN);
    }
    if (!areEqual(DisallowedAppList, that.DisallowedAppList)) {
      tags.add(TAG_OS_TUN);
    }
    if (!areEqual(AllowBypass, that.AllowBypass)) {
      tags.add(TAG_OS_TUN);
    }
    if (!areEqual(AddedRoutesList, that.AddedRoutesList)) {
      tags.add(TAG_OS_TUN);
    }
    if (!areEqual(DNSResolverIPList, that.DNSResolverIPList)) {
      tags.add(TAG_OS_TUN);
    }
    if (!areEqual(SearchDomainList, that.SearchDomainList)) {
      tags.add(TAG_OS_TUN);
    }
    if (!areEqual(MTU, that.MTU)) {
      tags.add(TAG_OS_TUN);
    }

    // tag config settings
    if (!areEqual(Server, that.Server)) {
      // Connection settings are filed under the tag being compared: TAG_GLOBAL for the top call,
      // the child's own tag for each recursive call.
      tags.add(tag);
    }
    if (!areEqual(Service, that.Service)) {
      tags.add(tag);
    }
    if (!areEqual(Port, that.Port)) {
      tags.add(tag);
    }
    if (!areEqual(DeviceUUID, that.DeviceUUID)) {
      tags.add(tag);
    }
    if (!areEqual(ConfigUUID, that.ConfigUUID)) {
      tags.add(tag);
    }
    if (!areEqual(AuthName, that.AuthName)) {
      tags.add(tag);
    }
    if (!areEqual(ClientCertAlias, that.ClientCertAlias)) {
      tags.add(tag);
    }
    if (!areEqual(TcpKeepIdleSec, that.TcpKeepIdleSec)) {
      tags.add(tag);
    }
    if (!areEqual(TcpKeepCount, that.TcpKeepCount)) {
      tags.add(tag);
    }
    if (!areEqual(TcpKeepIntervalSec, that.TcpKeepIntervalSec)) {
      tags.add(tag);
    }
    if (!areEqual(TcpIdleTmoMs, that.TcpIdleTmoMs)) {
      tags.add(tag);
    }
    if (!areEqual(RetryOnDemand, that.RetryOnDemand)) {
      tags.add(tag);
    }

    if (tag == TAG_GLOBAL) {
      // All of this side's tags start in the set; each tag on the other side is then either
      // replaced by its finer comparison or added, so tags present on only one side remain.
      // Example: this side has Sentry and Access, the other only Sentry with a different Port; the
      // result holds Access and Sentry, plus TAG_OS_TUN if the children's MTU also differs.
      tags.addAll(getTunnelTags());
      for (Object stag : that.getTunnelTags()) {
        if (tags.contains(stag)) {
          // tag present on both sides: replace it by the differences of its configurations
          tags.remove(stag);
          tags.addAll(getTaggedConfiguration(stag).compareTo(that.getTaggedConfiguration(stag), stag));
        } else {
          // tag only present on the other side
          tags.add(stag);
        }
      }
    }

    return tags;
  }

  // alias is transient, so a deserialized configuration starts with a new, empty ThreadLocal
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    alias = new ThreadLocal<String>();
  }

  public String getAlias() {

    // Returns null on any thread that has not called setAlias on this object.
    return alias.get();
  }

  public void setAlias(String alias) {
    this.alias.set(alias);
  }

  public Boolean getUIToast() {
    return UIToast;
  }

  public void setUIToast(Boolean uiToast) {
    this.UIToast = uiToast;
  }

  public String getInstallVersion() {
    return this.installVersion;
  }

  public void setInstallVersion(String installVersion) {
    this.installVersion = installVersion;
  }

  public Boolean getAllowCapture() {
    return AllowCapture;
  }

  public void setAllowCapture(Boolean allowCapture) {
    this.AllowCapture = allowCapture;
  }

  public Boolean getRetryOnDemand() {
    return RetryOnDemand;
  }

  public void setRetryOnDemand(Boolean retryOnDemand) {
    this.RetryOnDemand = retryOnDemand;
  }

  public ArrayList<String> getSplitDomainsList() {
    return SplitDomainsList;
  }

  public String getSplitDomainsListAsString() {
    return list2String(SplitDomainsList);
  }

  public void setSplitDomainsList(ArrayList<String> splitDomainsList) {
    this.SplitDomainsList = splitDomainsList;
  }

  public String getSplitDNSDeviceIP() {
    // Reads the devdns entry, which setInternalDebugOptions fills from any option written without
    // '='.
    return getInternalDebugOption(DO_DEVDNS);
  }

  public void setSplitDNSDeviceIP(String splitDNSDeviceIP) {
    setInternalDebugOptions(splitDNSDeviceIP);
  }

  public void setInternalDebugOptions(String internalDebugOptions) {
    // Stores the raw text first, then parses it into InternalDebugOptionMap; existing entries stay
    // and are overwritten only by keys that reappear, while null clears the map.
    this.InternalDebugOptions = internalDebugOptions;
    if (internalDebugOptions != null) {
      String[] arrOptions = internalDebugOptions.split(";");
      for (String option : arrOptions) {
        if (option.contains("=")) {
          String[] pair = option.split("=");
          if (pair.length > 1) {
            InternalDebugOptionMap.put(pair[0], pair[1]);
          }
        } else {
          InternalDebugOptionMap.put(DO_DEVDNS, option);
        }
      }
    } else {
      InternalDebugOptionMap.clear();
    }
  }

  /*
   * returns the value of an internal debug option, parsing the options first if needed
   */
  public String getInternalDebugOption(String key) {
    // When the map is still empty but raw text is present, the text is parsed before the lookup; a
    // key that is absent gives null.
    if (InternalDebugOptionMap.isEmpty() && !StringUtils.isEmpty(InternalDebugOptions)) {
      setInternalDebugOptions(InternalDebugOptions);
    }
    return InternalDebugOptionMap.get(key);
  }

  public String getInternalDebugOptions() {
    return InternalDebugOptions;
  }

  public String getParsingError() {
    // Empty string until resetParsingError has created the buffer.
    return parsingErrorSB == null ? "" : parsingErrorSB.toString();
  }

  public void resetParsingError() {
    // Must run before appendParsingError; it clears the error flag, but appending text never sets
    // that flag, only setParsingError does.
    parsingErrorSB = new StringBuilder();
    parsingError = false;
  }

  public void appendParsingError(String error) {
    // Without a prior resetParsingError the text is not kept; only a warning is logged.
    if (parsingErrorSB == null) {
      MiLog.w(TAG, "parsing error was not reset");
    } else {
      parsingErrorSB.append(error);
    }
  }

  public Boolean isParsingError() {
    return parsingError;
  }

  public void setParsingError(Boolean setFlag) {
    this.parsingError = setFlag;
  }

  /*
   * whether this configuration is empty
   */
  public boolean isEmpty() {
    return isEmpty;
  }

  public void setEmpty(boolean empty) {
    isEmpty = empty;
  }

  public boolean isDeleted() {
    return isDeleted;
  }

  public void setDeleted(boolean deleted) {
    isDeleted = deleted;
  }

  public Integer getTcpKeepIdleSec() {
    return TcpKeepIdleSec;
  }

  public void setTcpKeepIdleSec(Integer tcpKeepIdleSec) {
    this.TcpKeepIdleSec = tcpKeepIdleSec;
  }

  public Integer getTcpKeepCount() {

    // An idle time of 0 reports the count as 0 whatever is stored, so with the reset() defaults
    // the stored 20 reads as 0. TcpKeepIdleSec is unboxed here, so it must not be null.
    return (TcpKeepIdleSec == 0) ? 0 : TcpKeepCount;
  }

  public void setTcpKeepCount(Integer tcpKeepCount) {
    this.TcpKeepCount = tcpKeepCount;
  }

  public Integer getTcpKeepIntervalSec() {
    // Same rule as getTcpKeepCount: the stored interval is reported only once TcpKeepIdleSec is
    // nonzero.
    return (TcpKeepIdleSec == 0) ? 0 : TcpKeepIntervalSec;
  }

  public void setTcpKeepIntervalSec(Integer tcpKeepIntervalSec) {
    this.TcpKeepIntervalSec = tcpKeepIntervalSec;
  }

  public Integer getDefaultMaxLogSize() {
    return DefaultMaxLogSize;
  }

  public void setDefaultMaxLogSize(Integer defaultMaxLogSize) {
    this.DefaultMaxLogSize = defaultMaxLogSize;
  }

  public Integer getDefaultMaxNumLogs() {
    return DefaultMaxNumLogs;
  }

  public void setDefaultMaxNumLogs(Integer defaultMaxNumLogs) {
    this.DefaultMaxNumLogs = defaultMaxNumLogs;
  }

  public Integer getDefaultMaxPcapSize() {
    return DefaultMaxPcapSize;
  }

  public void setDefaultMaxPcapSize(Integer defaultMaxPcapSize) {
    this.DefaultMaxPcapSize = defaultMaxPcapSize;
  }

  public Integer getDefaultMaxNumPcaps() {
    return DefaultMaxNumPcaps;
  }

  public void setDefaultMaxNumPcaps(Integer defaultMaxNumPcaps) {
    this.DefaultMaxNumPcaps = defaultMaxNumPcaps;
  }

  /**
   * Figure out proper tag/interface for routing this flow by longest prefix match.
   */
  public Object getTargetTag(InetSocketAddress src, InetSocketAddress dst) {

    // Works on a copy of the tag set, so the candidate order follows TaggedConfig's iteration
    // order.
    ArrayList<Object> allTags = new ArrayList<Object>(getTunnelTags());
    ArrayList<Object> hitTags = new ArrayList<Object>();
    // Starts at 0, so a best hit of /0 ties with the initial value and is kept as a candidate like
    // any other hit.
    int maxPrefixLength = 0;

    for (Object tag : allTags) {
      Collection<VpnRoute> routes = getTaggedIPRoutes(tag);
      if (routes != null) {
        VpnRoute hit = null;
        // Finds this tag's most specific route containing the destination; on equal prefix lengths
        // the earlier route in list order stays.
        for (VpnRoute route : routes) {
          if (route.contains(dst.getAddress())) {
            if (hit == null || route.prefixLength > hit.prefixLength) {
              hit = route;
            }
          }
        }

        if (hit != null) {

          if (hit.prefixLength == maxPrefixLength) {
            // same length as our currently longest one, use it for tie breaking on ECMP
            hitTags.add(tag);
          } else if (hit.prefixLength > maxPrefixLength) {
            // longer match => refresh the candidate list
            hitTags.clear();
            maxPrefixLength = hit.prefixLength;
            hitTags.add(tag);
          }
        }
      }
    }

    // No tag's routes contain the destination, so no tag is chosen.
    if (hitTags.isEmpty()) {
      return null;
    }

    if (hitTags.size() == 1) {
      return hitTags.get(0);
    }

    // We have ECMP candidates, we pick one based on destination hash
    int index = Math.abs(dst.hashCode()) % hitTags.size();
    // The same destination socket address maps to the same candidate while the candidate list is
    // unchanged; e.g. a hash of 7 with three candidates picks index 1.
    return hitTags.get(index);
  }

  // Tagged Object functions
  public Collection<? extends Object> getTunnelTags() {
    // Returns the live key-set view of TaggedConfig, so it reflects later additions, and removals
    // through it change the map.
    return TaggedConfig.keySet();
  }

  /**
   * Retrieve VpnConfiguration of given tag, null if none found.
   */
  public VpnConfiguration getTaggedConfiguration(Object tag) {
    return TaggedConfig.get(tag);
  }

  /**
   * Assign new tagged configuration.
   */
  public void setTaggedConfiguration(Object tag, VpnConfiguration config) {
    // The child's IPRoutes are appended to this object's AddedRoutesList on every call, so
    // assigning the same tag twice adds its routes twice; config must not be null.
    TaggedConfig.put(tag, config);
    AddedRoutesList.addAll(config.getIPRoutes()); // add routes globally
  }

  /**
   * Retrieve routes for given tag
   */
  public Collection<VpnRoute> getTaggedIPRoutes(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    // A tag without a child falls back to this object's own IPRoutes; the other getTagged*
    // accessors below use the same fallback to this object's value.
    return taggedConfig != null ? taggedConfig.getIPRoutes() : getIPRoutes();
  }

  public String getTaggedServer(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getServer() : getServer();
  }

  public Integer getTaggedPort(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getPort() : getPort();
  }

  public String getTaggedService(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getService() : getService();
  }

  public byte[] getTaggedDecodedServerCertificate(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getDecodedServerCertificate()
        : getDecodedServerCertificate();
  }

  public Boolean isTaggedDisablePinning(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.isDisablePinning() : isDisablePinning();
  }

  public Boolean getTaggedRetryOnDemand(Object tag) {
    if (tag == TAG_OS_TUN) { // the OS tunnel never retries
      return false;
    }

    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getRetryOnDemand() : getRetryOnDemand();
  }

  public Integer getTaggedTcpIdleTmoMs(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getTcpIdleTmoMs() : getTcpIdleTmoMs();
  }

  public Integer getTaggedTcpKeepIdleSec(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getTcpKeepIdleSec() : getTcpKeepIdleSec();
  }

  public Integer getTaggedTcpKeepCount(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getTcpKeepCount() : getTcpKeepCount();
  }

  public Integer getTaggedTcpKeepIntervalSec(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getTcpKeepIntervalSec() : getTcpKeepIntervalSec();
  }

  public ArrayList<Integer> getTaggedAllowedIPProtocols(Object tag) {
    VpnConfiguration taggedConfig = getTaggedConfiguration(tag);
    return taggedConfig != null ? taggedConfig.getAllowedIPProtocols() : getAllowedIPProtocols();
  }

  // IP Route management compendium

  /**
   * VpnRoute object, holds a destination address and a prefix length.
   *
   * <p>VpnRoute includes a defaultRoutes static Collection holding the all-net route.
   */
  public static class VpnRoute implements Serializable {

    /**
     * Bits per address byte; a prefix length splits into a byte index (prefix / BITS) and a bit
     * index inside that byte (prefix % BITS).
     */
    protected static final int BITS = 8;
    /**
     * Indexed by the number of prefix bits that fall inside one byte, from 0 to BITS; baseAddress
     * and contains AND with an entry, endAddress ORs with its complement, and increase and
     * decrease compare against the first and last entries to detect a carry or borrow.
     */
    protected static final byte[] MASKS = {
        0, (byte) 0x80, (byte) 0xC0, (byte) 0xE0, (byte) 0xF0,
        (byte) 0xF8, (byte) 0xFC, (byte) 0xFE, (byte) 0xFF};
    public static Collection<VpnRoute> defaultRoutes;
    public static VpnRoute allNet;

    static {
      // build default routes
      try {
        defaultRoutes = new ArrayList<VpnRoute>();
        // Parsed from a numeric literal, so InetAddress.getByName needs no lookup; if parsing
        // fails, allNet is set to null while defaultRoutes stays an empty list.
        allNet = new VpnRoute("0.0.0.0/0"); // default
        defaultRoutes.add(allNet);
      } catch (IllegalArgumentException | UnknownHostException iae) {
        allNet = null;
      }
    }

    public InetAddress destination;
    public int prefixLength;

    /**
     * Constructor, takes IP string in CIDR format.
     */
    public VpnRoute(String cidrFormat) throws IllegalArgumentException, UnknownHostException {
      if (cidrFormat.length() == 0) {
        throw new IllegalArgumentException("Empty Route");
      }

      String[] tmp = cidrFormat.split("/");
      if (tmp.length != 2) {
        throw new IllegalArgumentException("Missing prefix: " + cidrFormat);
      }

      this.destination = InetAddress.getByName(tmp[0]);
      this.prefixLength = Integer.parseInt(tmp[1]);
    }

    /**
     * Constructor, takes InetAddress and int prefixLength.
     */
    public VpnRoute(InetAddress dest, int prefix) {
      // Keeps the address and prefix exactly as given, without masking or checks.
      destination = dest;
      prefixLength = prefix;
    }

    public int hashCode() {
      // Hashes the raw destination and prefix, the same two values equals compares.
      int result = destination.hashCode();
      result = result * 31 + prefixLength;
      return result;
    }

    public boolean equals(Object obj) {
      boolean result = true;

      if (this == obj) {
        result = true;
      } else if (obj == null) {
        return false;
      } else if (!(obj instanceof VpnRoute)) {
        return false;
      } else {
        VpnRoute other = (VpnRoute) obj;
        if (!destination.equals(other.destination)) {
          return false;
        }
        if (prefixLength != other.prefixLength) {
          return false;
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return destination.getHostAddress() + SLASH + prefixLength;
    }

    /**
     * Returns the address following the given one.
     */
    public static InetAddress increase(InetAddress addr) {
      try {
        byte[] ipbytes = addr.getAddress();

        int i = ipbytes.length;
        while (i > 0 && ++ipbytes[--i] == MASKS[0]) {
          // Overflow from one byte to the next
        }

        return InetAddress.getByAddress(ipbytes);
      } catch (UnknownHostException ex) {
        return InetAddress.getLoopbackAddress();
      }
    }

    /**
     * Returns the address preceding the given one.
     */
    public static InetAddress decrease(InetAddress addr) {
      try {
        byte[] ipbytes = addr.getAddress();

        int i = ipbytes.length;
        while (i > 0 && --ipbytes[--i] == MASKS[BITS]) {
          // Underflow from one byte to the next
        }

        return InetAddress.getByAddress(ipbytes);
      } catch (UnknownHostException ex) {
        return InetAddress.getLoopbackAddress();
      }
    }

    /**
     * Returns the first address of the route.
     */
    public InetAddress baseAddress() {
      try {
        byte[] ipbytes = destination.getAddress();
        int byteIndex = prefixLength / BITS;
        int bitIndex = prefixLength % BITS;
        for (int i = byteIndex; i < ipbytes.length; i++) {
          // Bytes after the prefix are cleared
          ipbytes[i] = (byte) (ipbytes[i] & (i > byteIndex ? MASKS[0] : MASKS[bitIndex]));
        }

        return InetAddress.getByAddress(ipbytes);
      } catch (UnknownHostException ex) {
        return InetAddress.getLoopbackAddress();
      }
    }

    /**
     * Returns the last address of the route.
     */
    public InetAddress endAddress() {
      try {
        byte[] ipbytes = destination.getAddress();
        int byteIndex = prefixLength / BITS;
        int bitIndex = prefixLength % BITS;
        for (int i = byteIndex; i < ipbytes.length; i++) {
          // Bytes after the prefix are set
          ipbytes[i] = (byte) (ipbytes[i] | (i > byteIndex ? ~MASKS[0] : ~MASKS[bitIndex]));
        }

        return InetAddress.getByAddress(ipbytes);
      } catch (UnknownHostException ex) {
        return InetAddress.getLoopbackAddress();
      }
    }

    /**
     * Returns the route of the same size following this one.
     */
    public VpnRoute nextSibling() {
      return new VpnRoute(increase(endAddress()), prefixLength);
    }

    /**
     * Returns the route of the same size preceding this one.
     */
    public VpnRoute prevSibling() {
      return new VpnRoute(decrease(baseAddress()), prefixLength);
    }

    /**
     * Returns the lower half of this route.
     */
    public VpnRoute lowerHalf() {
      return new VpnRoute(baseAddress(), prefixLength + 1);
    }

    /**
     * Returns the higher half of this route.
     */
    public VpnRoute higherHalf() {
      return new VpnRoute(endAddress(), prefixLength + 1);
    }

    /**
     * Whether the address lies within this route.
     */
    public boolean contains(InetAddress ip) {
      // Hands the array from ip.getAddress() to contains(byte[]), which masks it in place.
      return contains(ip.getAddress());
    }

    /**
     * Whether the given route lies within this route.
     */
    public boolean contains(VpnRoute vr) {
      return contains(vr.baseAddress()) && contains(vr.endAddress());
    }

    /**
     * Whether the address lies within this route; the given bytes are masked in place.
     */
    public boolean contains(byte[] ipbytes) {
      boolean result = false;
      try {
        int byteIndex = prefixLength / BITS;
        int bitIndex = prefixLength % BITS;
        for (int i = byteIndex; i < ipbytes.length; i++) {
          ipbytes[i] = (byte) (ipbytes[i] & (i > byteIndex ? MASKS[0] : MASKS[bitIndex]));
        }

        result = baseAddress().equals(InetAddress.getByAddress(ipbytes));
      } catch (UnknownHostException ex) {
        return false;
      }
      return result;
    }

    /**
     * Adds to coll the parts of the wanted route that are not covered by the unwanted routes.
     */
    public static void allowedRoutes(Collection<VpnRoute> coll,
                                     VpnRoute wanted, Collection<VpnRoute> unwanted) {
      // Per unwanted route: one that equals or covers wanted drops it entirely, and one lying
      // inside wanted stops the scan and forces a split. Routes disjoint from wanted are ignored,
      // so with no overlap wanted is added whole.
      boolean overlapped = false;
      for (VpnRoute unw : unwanted) {
        // The wanted route is fully excluded, nothing to add
        if (wanted.equals(unw) || unw.contains(wanted)) {
          return;
        }

        if (wanted.contains(unw)) {
          overlapped = true;
          break;
        }
      }

      if (overlapped) {
        // split in half, check both halfs...
        VpnRoute lHalf = wanted.lowerHalf();
        allowedRoutes(coll, lHalf, unwanted);
        // The upper half is built as the lower half's sibling, so its destination is its base
        // address rather than an end address.
        allowedRoutes(coll, lHalf.nextSibling(), unwanted);
      } else {
        coll.add(wanted);
      }
    }
  }



}
