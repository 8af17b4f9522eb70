/*
 * Writes three matching rows of a separated text log for one packet: a device header, the field
 * names, and the field values. Each method emits one separator per field from getFields, so the
 * columns line up across rows.
 */
package de.elvirix.protocols.vbus;

public class VBusTextLogger {

    /**
     * The device name appears once, followed by as many separators as there are fields, so it
     * spans that packet's columns. Nothing is written when the packet has no fields.
     */
    public void logDeviceHeader(StringBuffer sb, String separator, VBusPacket packet) {
        String[][] fields = packet.getFields();
        if (fields.length > 0) {
            String packetString = "VBus #" + packet.getChannel() + ": ";
            packetString += packet.getSourceName();
            // The destination is shown only when it is not 0x0010.
            if (packet.getDestinationAddress() != 0x0010) {
                packetString += " => " + packet.getDestinationName();
            }
            sb.append(packetString);
            for (int j=0; j<fields.length; j++) {
                sb.append(separator);
            }
        }
    }

    public void logPacketHeader(StringBuffer sb, String separator, VBusPacket packet) {
        String[][] fields = packet.getFields();
        for (int j=0; j<fields.length; j++) {
            String field[] = fields[j];
            sb.append(field[0]);
            // The unit is appended in brackets only when one exists.
            if (field[2] != null) {
                sb.append(" [").append(field[2]).append("]");
            }
            sb.append(separator);
        }
    }

    public void logPacketContent(StringBuffer sb, String separator, VBusPacket packet) {
        String[][] fields = packet.getFields();
        for (int j=0; j<fields.length; j++) {
            String field[] = fields[j];
            sb.append(field[1]).append(separator);
        }
    }

}
