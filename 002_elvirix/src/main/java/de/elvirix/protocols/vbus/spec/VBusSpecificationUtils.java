/*
 * Static helpers that resolve VBus bus addresses to devices and packets of a loaded
 * VBusSpecification and turn them into display names and string IDs. findPacket builds on
 * findDevice: it looks up a device for each end of a transfer, then takes the first packet that
 * ties both devices to the command. getPacketName in turn combines two getDeviceName results. The
 * class keeps no state of its own, so its methods can be called in any order.
 */
package de.elvirix.protocols.vbus.spec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import de.elvirix.protocols.vbus.spec.VBusSpecification.Device;
import de.elvirix.protocols.vbus.spec.VBusSpecification.Field;
import de.elvirix.protocols.vbus.spec.VBusSpecification.FieldPart;
import de.elvirix.protocols.vbus.spec.VBusSpecification.Packet;
import de.elvirix.protocols.vbus.spec.VBusSpecification.Text;

public class VBusSpecificationUtils {

    /**
     * Looks up the text for the given language key, or for the JVM default locale's language when
     * locale is null. If that key has no entry, it falls back to the "all" entry, and it returns
     * null when neither exists.
     */
    public static String getLocalizedText(Text t, String locale) {
        final String pureLocale;
        if (locale != null) {
            pureLocale = locale;
        } else {
            pureLocale = Locale.getDefault().getLanguage();
        }
        String text = t.getTexts().get(pureLocale);
        if (text != null) {
            return text;
        } else {
            return t.getTexts().get("all");
        }
    }

    /**
     * Scans every device and keeps the most specific one whose address pattern matches. A device
     * matches when every bit inside 0x7f7f that its mask leaves fixed agrees with its stored
     * address. For example, selfAddress 0x7E11 against a device address 0x7E10 with mask 0x000F
     * gives an XOR of 0x0001, which falls only in masked bits, so it matches.
     */
    public static Device findDevice(VBusSpecification s, int selfAddress, int peerAddress) {
        Device candidate = null;
        // Starting at -1, with all bits set, lets the first matching device pass both subset tests
        // below.
        int candidateSelfMask = -1;
        int candidatePeerMask = -1;

        List<Device> devices = s.getDevices();
        for (Device device : devices) {
            if (((selfAddress ^ device.getSelfAddress()) & (device.getSelfMask() ^ 0x7f7f)) != 0) {
                // no match due to self address
                continue;
            }
            if (((peerAddress ^ device.getPeerAddress()) & (device.getPeerMask() ^ 0x7f7f)) != 0) {
                // no match due to peer address
                continue;
            }

            // A narrower or equal mask therefore replaces the candidate, and with an equal mask
            // the later device in the list wins. When the masks are incomparable, the earlier
            // candidate stays.
            if (((candidateSelfMask ^ device.getSelfMask()) & device.getSelfMask()) != 0) {
                // the new candidate's self mask is not a subset of the current one
                continue;
            }
            if (((candidatePeerMask ^ device.getPeerMask()) & device.getPeerMask()) != 0) {
                // the new candidate's peer mask is not a subset of the current one
                continue;
            }

            candidate = device;
            candidateSelfMask = device.getSelfMask();
            candidatePeerMask = device.getPeerMask();
        }

        return candidate;
    }

    public static Packet findPacket(VBusSpecification s, int destinationAddress, int sourceAddress, int command) {
        // The two lookups swap roles. The destination device is found with the destination as self
        // and the source as peer, and the source device the other way round.
        Device destinationDevice = findDevice(s, destinationAddress, sourceAddress);
        Device sourceDevice = findDevice(s, sourceAddress, destinationAddress);

        Packet candidate = null;

        // Takes the first packet in list order whose two devices and command all match, or returns
        // null if none does.
        List<Packet> packets = s.getPackets();
        for (Packet packet : packets) {
            if (!packet.getDestinationDevice().equals(destinationDevice)) {
                continue;
            }
            if (!packet.getSourceDevice().equals(sourceDevice)) {
                continue;
            }
            if (packet.getCommand() != command) {
                continue;
            }

            candidate = packet;
            break;
        }

        return candidate;
    }

    public static String getDeviceName(Device device, int deviceAddress, String locale) {
        String vendorName = null;
        String productName = null;
        if (device != null) {
            vendorName = getLocalizedText(device.getVendor(), locale);
            productName = getLocalizedText(device.getName(), locale);
        }

        if (productName != null) {
            // The mask picks out the variable part of the address, which becomes the number put
            // into the product name format; address 0x7E11 with mask 0x000F yields 1. Device is
            // non-null here, because productName is only set when it is.
            int productNumber = deviceAddress & device.getSelfMask();
            productName = String.format(productName, productNumber);
        } else {
            productName = "Unknown Device";
        }

        String name;
        if (vendorName != null) {
            // Gives, for example, "Vendor Product (0x7E11)"; without vendor text, only the product
            // part and the address remain.
            name = String.format("%s %s (0x%04X)", vendorName, productName, deviceAddress);
        } else {
            name = String.format("%s (0x%04X)", productName, deviceAddress);
        }

        return name;
    }

    public static String getPacketName(Packet packet, int destinationAddress, int sourceAddress, int command, String locale) {
        // A null packet yields two "Unknown Device" names that still show the raw addresses.
        Device destinationDevice = packet != null ? packet.getDestinationDevice() : null;
        Device sourceDevice = packet != null ? packet.getSourceDevice() : null;
        String destinationName = getDeviceName(destinationDevice, destinationAddress, locale);
        String sourceName = getDeviceName(sourceDevice, sourceAddress, locale);
        return String.format("%s => %s (Command 0x%04X)", sourceName, destinationName, command);
    }

    public static String getDeviceId(Device d) {
        return String.format("%04X_%04X_%04X_%04X",
                d.getSelfAddress(), d.getSelfMask(),
                d.getPeerAddress(), d.getPeerMask());
    }

    public static String getPacketId(Packet p) {
        // Joins the IDs the two devices report through getId with the command as 4-digit uppercase
        // hex.
        return String.format("%s_%s_%04X",
                p.getDestinationDevice().getId(),
                p.getSourceDevice().getId(),
                p.getCommand());
    }

    public static int[] getKnownDevicesAddresses(VBusSpecification vbusSpecification) {
        List<Integer> addressList = new ArrayList<Integer>();
        for (Device device : vbusSpecification.getDevices()) {
            int mask = device.getSelfMask();
            int address = device.getSelfAddress();
            // fixed keeps the address bits outside the mask. The loop then tries each i up to the
            // mask and keeps only those whose bits lie inside it, so address 0x7E10 with mask
            // 0x000F yields 0x7E10 through 0x7E1F.
            int fixed = address & ~mask;
            for (int i = 0; i <= mask; i++) {
                int addr = fixed | i;
                // The contains check is a linear scan, so an address covered by several devices is
                // added only once.
                if ((i & ~mask) == 0 && !addressList.contains(addr)) {
                    addressList.add(addr);
                }
            }
        }

        int[] addresses = new int[addressList.size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = addressList.get(i).intValue();
        }
        // Sorted ascending, so the result does not depend on device order.
        Arrays.sort(addresses);
        return addresses;
    }

    public static String getFieldId(Field f) {
        StringBuilder sb = new StringBuilder();
        sb.append(getPacketId(f.getPacket()));
        for (FieldPart fp : f.getParts()) {
            // Each part adds its offset as zero-padded three-digit decimal, then its size and mask
            // in plain decimal, following the order of the part list.
            sb.append(String.format(
                    "_%03d_%d_%d",
                    fp.getOffset(),
                    fp.getSize(),
                    fp.getMask()));
        }
        return sb.toString();
    }

}
