/*
 * Finds data loggers on the local networks and builds Dl2VBusDataSource objects for them.
 * Discovery has two phases: UDP query datagrams sent to each target address on port 7053 collect
 * the hosts that answer with the expected reply, then each answering host is asked over HTTP for a
 * device information property list, whose cleaned values fill the data source. A single instance
 * is created in the static initializer and registered with the data source service when the class
 * loads. Progress goes to an optional ProgressListener, and a cancel request ends the loops early.
 */
package de.elvirix.protocols.vbus.impl.dl2;

import de.elvirix.progress.ProgressListener;
import de.elvirix.protocols.vbus.VBusDataSource;
import de.elvirix.protocols.vbus.VBusDataSourceProvider;
import de.elvirix.protocols.vbus.impl.VBusDataSourceServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class Dl2VBusDataSourceProvider implements VBusDataSourceProvider {

  private static final Dl2VBusDataSourceProvider instance;

  static {
    instance = new Dl2VBusDataSourceProvider();
    // Registration happens once, when the class is initialised, so the service knows this provider
    // only after something has loaded the class.
    VBusDataSourceServiceImpl.getInstance().registerProvider(getInstance());
  }

  public static Dl2VBusDataSourceProvider getInstance() {
    return instance;
  }

  private Dl2VBusDataSourceProvider() {
  }

  @Override
  public String getId() {
    return getClass().getName();
  }

  @Override
  public String getName() {
    return Messages.getString("Dl2VBusDataSourceProvider.name");
  }

  @Override
  public String getDescription() {
    return null;
  }

  /**
   * Same two-phase search as the no-argument overload, but over caller-supplied target addresses
   * instead of the local broadcast addresses.
   */
  public VBusDataSource[] discoverDataSources(InetAddress[] addresses, ProgressListener progress) throws Exception {

    if (progress != null) {
      String message = Messages.getString("Dl2VBusDataSourceProvider.progressSearching");
      progress.setMessage(message);
      progress.setProgress(0);
      progress.setNote(null);
      progress.setState(ProgressListener.State.STARTED);
    }

    ArrayList<Dl2VBusDataSource> dataSources = new ArrayList<Dl2VBusDataSource>();

    float fraction = 0.0f;
    int n = addresses.length;
    HashSet<InetAddress> replyAddresses = new HashSet<InetAddress>();
    for (int i = 0; i < n; ++i) {
      if (progress != null) {
        if (progress.isCanceled()) {
          break;
        }
        progress.setProgress(fraction);
        progress.setNote(addresses[i].getHostAddress());
      }
      sendDiscoverBroadcasts(addresses[i], replyAddresses);
      // Each step advances by a share of the remaining distance, counting replies found so far as
      // work still to do. Example: 2 addresses and 1 reply after the first gives 0 + 1/(2+1) =
      // 0.333, then 0.333 + 0.667/(1+1) = 0.667, leaving room for the query phase.
      fraction += (1 - fraction) / (n - i + replyAddresses.size());
    }

    InetAddress[] replyAddressArray = replyAddresses.toArray(new InetAddress[replyAddresses.size()]);

    n = replyAddressArray.length;
    if (progress != null) {
      String message = Messages.getString("Dl2VBusDataSourceProvider.progressQuerying");
      progress.setMessage(message);
    }
    for (int i = 0; i < n; ++i) {
      InetAddress address = replyAddressArray[i];
      if (progress != null) {
        if (progress.isCanceled()) {
          break;
        }
        progress.setProgress(fraction);
        progress.setNote(address.getHostName());
      }
      queryDataSources(address, dataSources);
      // For the last host the divisor is 1, so the fraction reaches 1; continuing the example,
      // 0.667 + 0.333/1 = 1.
      fraction += (1 - fraction) / (n - i);
    }

    if (progress != null) {
      progress.setProgress(1);
      progress.setState(ProgressListener.State.DONE);
    }

    return dataSources.toArray(new Dl2VBusDataSource[dataSources.size()]);
  }

  @Override
  public VBusDataSource[] discoverDataSources(ProgressListener progress) throws Exception {

    if (progress != null) {
      String message = Messages.getString("Dl2VBusDataSourceProvider.progressSearching");
      progress.setMessage(message);
      progress.setProgress(0);
      progress.setNote(null);
      progress.setState(ProgressListener.State.STARTED);
    }

    ArrayList<Dl2VBusDataSource> dataSources = new ArrayList<Dl2VBusDataSource>();

    // Only non-loopback IPv4 broadcast addresses are searched.
    InetAddress[] addresses = getBroadcastAddresses();

    float fraction = 0.0f;
    int n = addresses.length;
    // A set, so a logger that answers several queries or several broadcasts is queried over HTTP
    // once.
    HashSet<InetAddress> replyAddresses = new HashSet<InetAddress>();
    for (int i = 0; i < n; ++i) {
      if (progress != null) {
        if (progress.isCanceled()) {
          break;
        }
        progress.setProgress(fraction);
        progress.setNote(addresses[i].getHostAddress());
      }
      sendDiscoverBroadcasts(addresses[i], replyAddresses);
      fraction += (1 - fraction) / (n - i + replyAddresses.size());
    }

    InetAddress[] replyAddressArray = replyAddresses.toArray(new InetAddress[replyAddresses.size()]);

    n = replyAddressArray.length;
    if (progress != null) {
      String message = Messages.getString("Dl2VBusDataSourceProvider.progressQuerying");
      progress.setMessage(message);
    }
    for (int i = 0; i < n; ++i) {
      InetAddress address = replyAddressArray[i];
      if (progress != null) {
        if (progress.isCanceled()) {
          break;
        }
        progress.setProgress(fraction);
        progress.setNote(address.getHostName());
      }
      queryDataSources(address, dataSources);
      fraction += (1 - fraction) / (n - i);
    }

    if (progress != null) {
      progress.setProgress(1);
      progress.setState(ProgressListener.State.DONE);
    }

    return dataSources.toArray(new Dl2VBusDataSource[dataSources.size()]);
  }

  public static void sendDiscoverBroadcasts(InetAddress address, HashSet<InetAddress> replyAddresses) throws IOException {

    String query = "---RESOL-BROADCAST-QUERY---";
    byte[] txBuffer = query.getBytes();

    DatagramPacket txPacket = new DatagramPacket(txBuffer, txBuffer.length, address, 7053);

    String reply = "---RESOL-BROADCAST-REPLY---";
    // The buffer is exactly as long as the expected reply and the whole buffer is compared with
    // it, so a datagram whose first bytes equal the reply text is accepted.
    byte[] rxBuffer = reply.getBytes();
    DatagramPacket rxPacket = new DatagramPacket(rxBuffer, rxBuffer.length);

    DatagramSocket socket = new DatagramSocket();
    socket.setBroadcast(true);
    // Each receive waits at most 500 ms; the resulting timeout is what ends the inner loop below.
    socket.setSoTimeout(500);

    // The query is sent five times, each followed by collecting replies until a 500 ms silence, so
    // one address takes at least 2.5 seconds.
    for (int i = 0, n = 5; i < n; ++i) {

      try {
        // Send failures are swallowed so that listening for replies still happens.
        socket.send(txPacket);
      } catch (Throwable e) {
        /* do nothing */
      }

      try {

        while (true) {

          socket.receive(rxPacket);

          String rxString = new String(rxBuffer);
          if (reply.equals(rxString)) {
            InetAddress replyAddress = rxPacket.getAddress();
            replyAddresses.add(replyAddress);
          }
        }

      } catch (SocketTimeoutException e) {
        /* do nothing */
      }
    }

    socket.close();
  }

  public static void queryDataSources(InetAddress address, ArrayList<Dl2VBusDataSource> dataSources) {
    Properties props;

    // The default HTTP port is tried first, then port 3000; a host that answers on neither is left
    // out.
    props = loadProperties("http://" + address.getHostName());
    if (props == null) {
      props = loadProperties("http://" + address.getHostName() + ":3000");
    }

    if (props != null) {
      // Keys missing from the response default to '???'.
      Dl2VBusDataSource ds = new Dl2VBusDataSource(address, getProperty(props, "name", "???"), getProperty(props, "serial", "???"), getProperty(props, "url", "???"), getProperty(props, "vendor", "???"), getProperty(props, "product", "???"), getProperty(props, "version", "???"));
      dataSources.add(ds);
    }
  }

  @Override
  public VBusDataSource createDataSourceById(String id) {
    try {
      // Splits at the first '|' only, reversing getId; any failure, such as no '|' (parts[1] out
      // of range) or an unresolvable host, yields null.
      String[] parts = id.split("\\|", 2);
      InetAddress address = Inet4Address.getByName(parts[0]);
      String name = parts[1];

      return new Dl2VBusDataSource(address, name);
    } catch (Throwable t) {
      return null;
    }
  }

  public static InetAddress[] getBroadcastAddresses() throws SocketException {
    ArrayList<InetAddress> addressList = new ArrayList<InetAddress>();

    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while (interfaces.hasMoreElements()) {
      NetworkInterface iface = interfaces.nextElement();

      List<InterfaceAddress> ifaceAddresses = iface.getInterfaceAddresses();

      for (int i = 0; i < ifaceAddresses.size(); ++i) {
        InterfaceAddress ifaceAddress = ifaceAddresses.get(i);

        InetAddress bcastAddress = ifaceAddress.getBroadcast();
        // getBroadcast gives null for addresses without a broadcast address, such as IPv6 ones,
        // and the instanceof check also rejects null.
        if (!iface.isLoopback() && bcastAddress instanceof Inet4Address) {
          addressList.add(bcastAddress);
        }
      }
    }
    InetAddress[] addresses = new InetAddress[addressList.size()];
    return addressList.toArray(addresses);
  }

  static Properties loadProperties(String urlString) {
    Properties props = null;

    HttpURLConnection conn = null;

    try {
      URL url = new URL(urlString + "/cgi-bin/get_resol_device_information");
      conn = (HttpURLConnection) url.openConnection();

      conn.setConnectTimeout(2000);
      conn.setReadTimeout(2000);

      conn.connect();

      // Any status other than 200, or any exception, leaves props null, which queryDataSources
      // treats as: try the next URL, or skip the host.
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        InputStream is = conn.getInputStream();

        props = new Properties();
        props.load(is);

        is.close();

        if (props.getProperty("url", null) == null) {
          props.setProperty("url", urlString);
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();

    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

    return props;
  }

  /**
   * Cleans a raw value shell-style: leading spaces are skipped, double quotes are removed and
   * switch quoted mode, a backslash copies the next character as is, an unquoted '#' ends the
   * value, and trailing unquoted spaces are cut. defValue is returned only when the key is absent.
   */
  static String getProperty(Properties props, String key, String defValue) {
    String value = props.getProperty(key, null);
    String result;

    if (value != null) {
      int index = 0;
      int length = value.length();

      while (index < length) {
        char c = value.charAt(index);
        if (!Character.isSpaceChar(c)) {
          break;
        }
        ++index;
      }

      int value_length = 0;
      // Bit 0x01 marks being inside quotes; bit 0x02 marks that the previous character was a
      // backslash.
      int state = 0;
      StringBuilder sb = new StringBuilder();

      while (index < length) {
        char c = value.charAt(index);

        if ((state & 0x02) != 0) {
          state &= ~0x02;
          sb.append(c);
          ++index;
          continue;

        } else if (c == '#' && (state & 0x01) == 0) {
          break;
        } else if (c == '\\') {
          state |= 0x02;
          ++index;
          continue;

        } else if (c == '"') {
          if ((state & 0x01) != 0) {
            state &= ~0x01;
          } else {
            state |= 0x01;
          }
          ++index;
          continue;
        }

        sb.append(c);
        ++index;

        // value_length moves past a character only when it is quoted or not a space. Example: ' "a
        // b " c # x' gives 'a b  c': the quoted spaces are kept, and the space before '#' is cut.
        if ((state & 0x01) != 0 || !Character.isSpaceChar(c)) {
          value_length = sb.length();
        }
      }

      result = sb.substring(0, value_length);

    } else {
      result = defValue;
    }

    return result;
  }
}
