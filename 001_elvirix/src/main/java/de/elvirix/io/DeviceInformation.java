/*
 * Holds the address, identity and access settings of one discovered device; the shorter
 * constructors fill "???" placeholders and build a URL from the host name.
 */
package de.elvirix.io;

import java.net.InetAddress;

public class DeviceInformation {

  public InetAddress deviceAddress;
  public String name;
  public String serial;
  public String url;
  public String vendor;
  public String product;
  public String version;
  public String id;
  public String livePassword;
  public String storageUsername;
  public String storagePassword;
  
  public DeviceInformation(InetAddress newAddress) {
    this(newAddress, "");
  }
  
  public DeviceInformation(InetAddress address, String name) {
    this(address, name, "???", "http://" + address.getHostName(), "???", "???", "???");
  }
  
  public DeviceInformation(InetAddress address, String name, String serial, String url, String vendor, String product, String version) {
    this.deviceAddress = address;
    this.name = name;
    this.serial = serial;
    this.url = url;
    this.vendor = vendor;
    this.product = product;
    this.version = version;
    // The id is fixed here from the host name and the name given at construction. DataSource
    // constructs with an empty name, so its id is the host name followed by "|", and later changes
    // to name do not alter it.
    this.id = address.getHostName() + "|" + name;
    this.livePassword = "vbus";
    this.storageUsername = "admin";
    this.storagePassword = "admin";
  }
  
  public String toString() {
    return name + " (" + deviceAddress.getHostAddress() + ")";
  }
  
  public String getDescription() {
    return "IP: " + deviceAddress.getHostName() + " (" + deviceAddress.getHostAddress() + ")";
  }
}
