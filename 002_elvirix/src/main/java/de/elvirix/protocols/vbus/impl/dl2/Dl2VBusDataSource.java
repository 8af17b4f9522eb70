/*
 * Describes one discovered data logger by its address and device details, and opens live
 * connections to it. The id joins the host name and the name with '|', the format that the
 * provider's createDataSourceById splits apart again. connectLive creates a Dl2VBusConnection and
 * runs its handshake with the current live password before returning it.
 */
package de.elvirix.protocols.vbus.impl.dl2;

import de.elvirix.progress.ProgressListener;
import de.elvirix.protocols.vbus.VBusConnection;
import de.elvirix.protocols.vbus.VBusDataSource;
import de.elvirix.protocols.vbus.VBusDataSourceProvider;
import de.elvirix.protocols.vbus.VBusRecordset;
import de.elvirix.protocols.vbus.spec.VBusSpecification;

import java.io.IOException;
import java.net.InetAddress;

public class Dl2VBusDataSource implements VBusDataSource {

  private InetAddress address;
  private String name;
  private String serial;
  private String url;
  private String vendor;
  private String product;
  private String version;
  private String id;
  private String livePassword;
  private String storageUsername;
  private String storagePassword;

  public Dl2VBusDataSource(InetAddress address, String name) {
    // Used when recreating a source from an id, where the device details are not known, so they
    // become '???' and the URL is derived from the host name.
    this(address, name, "???", "http://" + address.getHostName(), "???", "???", "???");
  }

  public Dl2VBusDataSource(InetAddress address, String name, String serial, String url, String vendor, String product, String version) {
    this.address = address;
    this.name = name;
    this.serial = serial;
    this.url = url;
    this.vendor = vendor;
    this.product = product;
    this.version = version;
    // Example: host 'logger' and name 'Roof' give 'logger|Roof'; a name that itself contains '|'
    // survives, because the provider splits at the first '|' only.
    id = address.getHostName() + "|" + name;
    livePassword = "vbus";
    storageUsername = "admin";
    storagePassword = "admin";
  }

  @Override
  public VBusDataSourceProvider getProvider() {
    return Dl2VBusDataSourceProvider.getInstance();
  }

  @Override
  public String getId() {
    return id;
  }

  public InetAddress getAddress() {
    return address;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getSerial() {
    return serial;
  }

  public String getUrl() {
    return url;
  }

  public String getVendor() {
    return vendor;
  }

  public String getProduct() {
    return product;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String getDescription() {
    return "IP: " + address.getHostName() + " (" + address.getHostAddress() + ")";
  }

  @Override
  public boolean isSupportingLiveData() {
    return true;
  }

  @Override
  public boolean isSupportingRecordedData() {
    return false;
  }

  @Override
  public boolean isProtectingLiveData() {
    return true;
  }

  @Override
  public boolean isProtectingRecordedData() {
    return true;
  }

  @Override
  public VBusConnection connectLive() throws IOException {
    Dl2VBusConnection connection = new Dl2VBusConnection(this);
    // connect throws IOException when the handshake fails, so in that case no connection is
    // returned; changing the live password affects only later calls.
    connection.connect(livePassword);
    return connection;
  }

  public String getLivePassword() {
    return livePassword;
  }

  public void setLivePassword(String livePassword) {
    this.livePassword = livePassword;
  }

  public String getStorageUsername() {
    return storageUsername;
  }

  public void setStorageUsername(String storageUsername) {
    this.storageUsername = storageUsername;
  }

  public String getStoragePassword() {
    return storagePassword;
  }

  public void setStoragePassword(String storagePassword) {
    this.storagePassword = storagePassword;
  }

  @Override
  public VBusRecordset openRecordset(VBusSpecification spec, ProgressListener progress) throws Exception {
    throw new RuntimeException("Not yet implemented");
  }
}
