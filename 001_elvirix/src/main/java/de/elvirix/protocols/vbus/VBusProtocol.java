package de.elvirix.protocols.vbus;

import de.elvirix.EventListenerList;
import de.elvirix.ResolUtils;
import de.elvirix.SR;
import de.elvirix.xml.XmlSerializerException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventListener;
import java.util.TimeZone;

/**
 * This class implements the generic functionality of the VBus protocol, keeping
 * independent from the underlying hardware. The actual transmission of the
 * processed data has to be handled in the derived communication classes.
 */
public class VBusProtocol
{
	/**
	 * Minimal timeout for regular data transfers in milliseconds.
	 */
	public final static int MINTIMEOUT = 250;
	
	/**
	 * Maximal timeout for regular data transfers in milliseconds.
	 */
	public final static int MAXTIMEOUT = 2000;
	
	/**
	 * This empty packet set is used to show the user that a picked datagram was
	 * not part of any packet set.
	 */
	public final static VBusPacket[] EMPTY_PACKET_SET = new VBusPacket[0];
	
	/**
	 * Internal receiver buffer.
	 */
	byte[] rxBuffer = new byte[778];
	
	/**
	 * Current position in the receiver buffer.
	 */
	int rxIndex = -1;
	
	/**
	 * VBus address used by this master.
	 */
	int address;
	
	/**
	 * Timeout for a datagram in milliseconds. Zero if it is still unknown,
	 * holds the adjusted timeout value else.
	 */
	int dgramTimeout;
	
	/**
	 * Currently set VBus Channel.
	 */
	int channel;
	
	/**
	 * List of registered event listeners.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	
	/**
	 * Specification of the VBus address space, devices and packets.
	 */
	VBusSpecification specification;
	
	/**
	 * List of recently received {@link VBusPacket}s.
	 */
	ArrayList recentPackets = new ArrayList();
	
	/**
	 * List of the latest set of received packets.
	 */
	ArrayList packetSet = new ArrayList();
	
	/**
	 * The last packet object that was received. This helps for read block
	 * extraction.
	 */
	VBusPacket lastPacket;
	
	/**
	 * The last datagram object that was received. This helps for command
	 * detection.
	 */
	VBusDatagram lastDatagram;
	
	/**
	 * Text logger (optional).
	 */
	VBusTextLogger textLogger;
	
	/**
	 * Standard text logger (fallback).
	 */
	VBusTextLogger stdTextLogger;
	
	/**
	 * Filter listener which processes all received packets.
	 */
	VBusFilterListener filterListener;
	
	/**
	 * Listener for debugging purposes.
	 */
	VBusDebugListener debugListener = null;
	
	/**
	 * Constant for the PPC log format.
	 */
	public final static int LOGFORMAT_PPC = 1;
	
	/**
	 * Constant for the RSC log format for VBus Version 1.
	 */
	public final static int LOGFORMAT_RSC1 = 2;
	
	/**
	 * Constant for the RSC log format for VBus Version 2.
	 */
	public final static int LOGFORMAT_RSC2 = 3;
	
	/**
	 * Constant for DeltaLogg binary string layout.
	 */
	public final static int LOGFORMAT_DL1 = 4;
	
	/**
	 * Constant for raw packet and datagram stream.
	 */
	public final static int LOGFORMAT_RAW = 5;
	
	/**
	 * Constant for a format from RESOL prereleases.
	 */
	public final static int LOGFORMAT_RSCPRERELEASE = 6;
	
	/**
	 * Datagram command which switches the VBus channel.
	 */
	private final static int CMD_SWITCH_CHANNEL = 2560;
	
	/**
	 * Constructor with no arguments. Creates a new VBusProtocol instance.
	 */
	public VBusProtocol()
	{
		this(null);
	}
	
	/**
	 * Constructor with specification as argument. Creates a new VBusProtocol
	 * instance.
	 *
	 * @param specification VBus specification.
	 */
	public VBusProtocol(VBusSpecification specification)
	{
		address = 0x20;
		debugListener = null;
		
		if (specification == null) {
			specification = VBusSpecification.loadDefault();
		}
		this.specification = specification;
		
		stdTextLogger = new VBusTextLogger();
		
		reinitialize();
	}
	
	/**
	 * Reinitializes this protocol instance.
	 */
	public void reinitialize()
	{
		dgramTimeout = 0;
	}
	
	/**
	 * Adds a VBus event listener.
	 */
	public void addEventListener(VBusEventListener listener)
	{
		listenerList.addEventListener(listener);
	}
	
	/**
	 * Removes a VBus event listener.
	 */
	public void removeEventListener(VBusEventListener listener)
	{
		listenerList.removeEventListener(listener);
	}
	
	/**
	 * Returns the text logger.
	 *
	 * @return The text logger.
	 */
	public VBusTextLogger getTextLogger()
	{
		return textLogger;
	}
	
	/**
	 * Sets the text logger which converts received packets and datagrams to
	 * text.
	 *
	 * @param textLogger the text logger to set
	 */
	public void setTextLogger(VBusTextLogger textLogger)
	{
		this.textLogger = textLogger;
	}
	
	/**
	 * Returns the filter listener.
	 *
	 * @return The filter listener.
	 */
	public VBusFilterListener getFilterListener()
	{
		return filterListener;
	}
	
	/**
	 * Sets the filter listener.
	 *
	 * @param filterListener filter listener
	 */
	public void setFilterListener(VBusFilterListener filterListener)
	{
		this.filterListener = filterListener;
	}
	
	/**
	 * Converts the given log file to packet data and/or text data.
	 *
	 * @param is          stream to read the log file from
	 * @param os          stream to write the packet data to
	 * @param sb          string buffer to write the text data to
	 * @param sbTuples    timestamp counter (in 20 ms steps) belonging to
	 *                    <code>endTime</code>, negative if unknown
	 * @param endTime     ending time of the given log file (unknown if null)
	 * @param spec        VBus specification to be used for log parsing
	 * @param logFormat   log file format (VBusProtocol.LOGFORMAT_XXX)
	 * @param lastPackets packet set which was written to the file immediately
	 *                    before this log file starts (if any)
	 * @param filterListener filter listener to apply while parsing (optional)
	 * @return Complete set of the last packet block. This array can be used as
	 * <code>lastPackets</code> parameter when calling this method again
	 * to continue the data conversion for the next file.
	 */
	public static VBusPacket[] convertLogFile(
	     InputStream is,
	     OutputStream os,
	     StringBuffer sb,
	     final int sbTuples,
	     Date endTime,
	     VBusSpecification spec,
	     int logFormat,
	     VBusPacket[] lastPackets,
	     VBusFilterListener filterListener) throws IOException
	{
		final ArrayList sets = new ArrayList();
		final ArrayList set = new ArrayList();
		
		VBusEventListener listener = new VBusEventAdapter()
		{
			long lastTimestamp;
			
			public void receivedPacketSet(
			   VBusProtocol sender,
			   VBusPacket[] packetSet)
			{
				long thisTimestamp = packetSet[0].getTimestamp();
				if (thisTimestamp < lastTimestamp) {
					if (set.size() > 0) {
						sets.add(new ArrayList(set));
					}
					set.clear();
				}
				set.addAll(Arrays.asList(packetSet));
				lastTimestamp = thisTimestamp;
			}
		};
		VBusProtocol vbus = new VBusProtocol(spec);
		if (filterListener != null) {
			vbus.setFilterListener(filterListener);
		}
		vbus.addEventListener(listener);
		if (logFormat == LOGFORMAT_PPC) {
			vbus.fromLogFilePpc(is);
		} else if (logFormat == LOGFORMAT_RSC1) {
			vbus.fromLogFileRsc1(is);
		} else if (logFormat == LOGFORMAT_RSC2) {
			vbus.fromLogFileDL1(is);
		} else if (logFormat == LOGFORMAT_DL1) {
			vbus.fromLogFileDL1(is);
		} else if (logFormat == LOGFORMAT_RAW) {
			vbus.fromLogFileRaw(is);
		} else if (logFormat == LOGFORMAT_RSCPRERELEASE) {
			vbus.fromLogFileRscPrerelease(is);
		} else {
			throw new Error("Invalid log file format");
		}
		vbus.removeEventListener(listener);
		if (filterListener != null) {
			vbus.setFilterListener(null);
		}
		vbus.removeAllRecentPackets();
		sets.add(set);
		
		// adjust timestamps so that they match with this log file
		VBusPacket[] packets;
		if (endTime == null) {
			ArrayList thisSet = (ArrayList) sets.get(0);
			for (int i = 1; i < sets.size(); i++) {
				ArrayList nextSet = (ArrayList) sets.get(i);
				thisSet.addAll(nextSet);
			}
			packets = new VBusPacket[thisSet.size()];
			thisSet.toArray(packets);
		} else if (sbTuples >= 0) {
			ArrayList thisSet = (ArrayList) sets.get(sets.size() - 1);
			long timestampDiff = 0;
			timestampDiff = endTime.getTime() - sbTuples * 20L;

			for (int j = 0; j < thisSet.size(); j++) {
				VBusPacket packet = (VBusPacket) thisSet.get(j);
				packet.timestamp += timestampDiff;
			}
			for (int i = sets.size() - 2; i >= 0; i--) {
				ArrayList prevSet = (ArrayList) sets.get(i);

				Date prevDate = null;
				Date thisDate = null;
				int prevTimeRef = 0;
				int thisTimeRef = 0;
				int timeRefMax = 0;
				for (int j = 0; j < thisSet.size(); j++) {
					VBusPacket packet = (VBusPacket) thisSet.get(j);
					
					VBusSpecification.Field field = packet.getTimeRefField();
					if (field != null) {
						for (int k = prevSet.size() - 1; k >= 0; k--) {
							VBusPacket refPacket = (VBusPacket) prevSet.get(k);
							VBusSpecification.Field refField = refPacket.getTimeRefField();
							if (field == refField) {
								thisDate = packet.getDate();
								thisTimeRef = field.getValue(packet);
								prevDate = refPacket.getDate();
								prevTimeRef = field.getValue(refPacket);
								timeRefMax = field.getTimeRefMax();
								break;
							}
						}
					}
					if (timeRefMax != 0) {
						break;
					}
				}
				if (timeRefMax != 0) {
					int diff = (thisTimeRef - prevTimeRef + timeRefMax) % timeRefMax;
					timestampDiff = thisDate.getTime() - diff * 60000L - prevDate.getTime();

					for (int j = 0; j < prevSet.size(); j++) {
						VBusPacket packet = (VBusPacket) prevSet.get(j);
						packet.timestamp += timestampDiff;
					}
				} else {
					System.err.println(SR.getClassString(VBusProtocol.class, "warnMissingTimeRef"));
				}
				prevSet.addAll(thisSet);
				thisSet = prevSet;
			}

			packets = new VBusPacket[thisSet.size()];
			thisSet.toArray(packets);
		} else {
			ArrayList thisSet = (ArrayList) sets.get(0);
			long timestampDiff = 0;
			timestampDiff = endTime.getTime();
			for (int j = 0; j < thisSet.size(); j++) {
				VBusPacket packet = (VBusPacket) thisSet.get(j);
				packet.timestamp += timestampDiff;
			}
			for (int i = 1; i < sets.size(); i++) {
				ArrayList nextSet = (ArrayList) sets.get(i);
				
				Date nextDate = null;
				Date thisDate = null;
				int nextTimeRef = 0;
				int thisTimeRef = 0;
				int timeRefMax = 0;
				for (int j = thisSet.size() - 1; j >= 0; j--) {
					VBusPacket packet = (VBusPacket) thisSet.get(j);
					
					VBusSpecification.Field field = packet.getTimeRefField();
					if (field != null) {
						for (int k = 0; k < nextSet.size(); k++) {
							VBusPacket refPacket = (VBusPacket) nextSet.get(k);
							VBusSpecification.Field refField = refPacket.getTimeRefField();
							if (field == refField) {
								thisDate = packet.getDate();
								thisTimeRef = field.getValue(packet);
								nextDate = refPacket.getDate();
								nextTimeRef = field.getValue(refPacket);
								timeRefMax = field.getTimeRefMax();
								break;
							}
						}
					}
					if (timeRefMax != 0) {
						break;
					}
				}
				if (timeRefMax != 0) {
					int diff = (nextTimeRef - thisTimeRef + timeRefMax) % timeRefMax;
					timestampDiff = thisDate.getTime() + diff * 60000L - nextDate.getTime();
					
					for (int j = 0; j < nextSet.size(); j++) {
						VBusPacket packet = (VBusPacket) nextSet.get(j);
						packet.timestamp += timestampDiff;
					}
				} else {
					System.err.println(SR.getClassString(VBusProtocol.class, "warnMissingTimeRef"));
				}
				thisSet.addAll(nextSet);
			}
			
			packets = new VBusPacket[thisSet.size()];
			thisSet.toArray(packets);
		}
		
		if (os != null) {
			for (int i = 0; i < packets.length; i++) {
				logProtocolData(os, packets[i]);
			}
		}
		final VBusPacket[][] lastPacketSet = new VBusPacket[1][];
		lastPacketSet[0] = lastPackets;
		
		if (sb != null) {
			listener = new VBusEventAdapter()
			{
				boolean forceHeader = lastPacketSet[0] == null;
				
				public void receivedPacketSet(
				   VBusProtocol sender,
				   VBusPacket[] packetSet)
				{
					Date timestamp;
					if (packetSet != null && packetSet.length > 0) {
						timestamp = packetSet[0].getDate();
					} else {
						timestamp = new Date();
					}
					
					lastPacketSet[0] = logTextData(sb,
								forceHeader,
								true,
								packetSet,
								lastPacketSet[0],
								timestamp
								);
					forceHeader = false;
				}
			};
			vbus.addEventListener(listener);
			for (int i = 0; i < packets.length; i++) {
				vbus.receivedPacket(packets[i]);
			}
			vbus.receivedPacket((VBusPacket) null);
			vbus.removeEventListener(listener);
			vbus.removeAllRecentPackets();
		}
		return lastPacketSet[0];
	}
	
	/**
	 * Writes packet data in the DL1 binary format.
	 *
	 * @param stream  stream to write the packages to
	 * @param packets packets to be converted
	 * @throws IOException if an I/O error occurs
	 */
	public static void logProtocolData(OutputStream stream, VBusPacket[] packets) throws IOException
	{
		stream.write(0xa5);
		stream.write('D');
		
		writeShort(stream, 14);
		writeShort(stream, 14);
		writeLong(stream, System.currentTimeMillis());
		
		for (int i = 0; i < packets.length; i++) {
			logProtocolData(stream, packets[i]);
		}
	}
	
	/**
	 * Writes packet data in the DL1 binary format.
	 *
	 * @param stream stream to write the package to
	 * @param packet package to be converted
	 * @throws IOException if an I/O error occurs
	 */
	public static void logProtocolData(OutputStream stream, VBusPacket packet) throws IOException
	{
		byte[] data = packet.getFramesData();
		
		stream.write(0xa5);
		stream.write('3');
		
		writeShort(stream, 0x1a + data.length);
		writeShort(stream, 0x1a + data.length);
		writeLong(stream, packet.getTimestamp());
		writeShort(stream, packet.getDestinationAddress());
		writeShort(stream, packet.getSourceAddress());
		writeShort(stream, packet.getProtocolVersion());
		writeShort(stream, packet.getCommand());
		writeShort(stream, packet.getFramesCount());
		writeShort(stream, packet.getFramesCount());
		stream.write(data);
	}
	
	/**
	 * Creates new text data from one block of packets.
	 *
	 * @param sb               string buffer to write the text data to
	 * @param forceHeader      write packet header mandatory
	 * @param skipMissingPackets set to true if packet picking should
	 *                         skip packets that are missing in the last packet set
	 *                         or to false if the complete packet header is required
	 *                         for changes
	 * @param packets          set of new packets
	 * @param lastPackets      set of last packets
	 * @param timestamp        timestamp
	 * @return Complete set of the last packet block. This array can be used as
	 * <code>lastPackets</code> parameter when calling this method again.
	 */
	public static VBusPacket[] logTextData(
	   StringBuffer sb,
	   boolean forceHeader,
	   boolean skipMissingPackets,
	   VBusPacket[] packets,
	   VBusPacket[] lastPackets,
	   Date timestamp)
	{
		VBusPacket[] ret;
		if (packets == null || packets.length == 0) {
			ret = lastPackets;
		} else {
			boolean schemaDiffers = false;
			if (skipMissingPackets) {
				ArrayList packetList = new ArrayList();
				if (lastPackets != null) {
					for (int i = 0; i < lastPackets.length; i++) {
						addPacketToList(lastPackets[i], packetList);
					}
				}
				for (int i = 0; i < packets.length; i++) {
					addPacketToList(packets[i], packetList);
				}
				packets = new VBusPacket[packetList.size()];
				packetList.toArray(packets);
				
				schemaDiffers = lastPackets == null || packets.length != lastPackets.length;
			} else {
				for (int i = 0; i < packets.length; i++) {
					VBusPacket packet = packets[i];
					if (lastPackets == null || i >= lastPackets.length || !packet.headerEquals(lastPackets[i])) {
						schemaDiffers = true;
					}
				}
			}
			ret = packets;
			
			if (forceHeader) {
				schemaDiffers = true;
			}
			StringBuffer deviceHeaderBuffer = new StringBuffer();
			StringBuffer headerBuffer = new StringBuffer();
			StringBuffer dataBuffer = new StringBuffer();

			String sep = "\t";
			String eol = "\r\n";
			deviceHeaderBuffer.append(sep);
			headerBuffer.append(SR.getClassString(VBusProtocol.class, "date")).append(sep);
			dataBuffer.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(timestamp)).append(sep);

			for (int i = 0; i < packets.length; i++) {
				VBusPacket packet = packets[i];

				VBusTextLogger logger = packet.protocol.textLogger;
				if (logger == null) {
					logger = packet.protocol.stdTextLogger;
				}
				if (schemaDiffers) {
					logger.logDeviceHeader(deviceHeaderBuffer, sep, packet);
					logger.logPacketHeader(headerBuffer, sep, packet);
				}
				logger.logPacketContent(dataBuffer, sep, packet);
			}
			if (schemaDiffers) {
				sb.append(deviceHeaderBuffer).append(eol);
				sb.append(headerBuffer).append(eol);
			}
			sb.append(dataBuffer).append(eol);
		}
		return ret;
	}
	
	/**
	 * Converts the given log file and forwards it to this VBusProtocol instance.
	 *
	 * @param fileName file name
	 */
	public void fromLogFile(String fileName)
	{
		try {
			FileInputStream is = new FileInputStream(fileName);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			
			int index = 0;
			int type = 0;
			while (type == 0 && index < buffer.length) {
				int b = buffer[index++] & 0xff;
				if (b == 0xa5) {
					int l1 = getShort(buffer, index + 1);
					int l2 = getShort(buffer, index + 3);
					if (l1 != l2) {
						continue;
					}
					if ((buffer[index + l1 - 1] & 0xff) != 0xa5) {
						continue;
					}
					if ((buffer[index] & 0xff) < 0x40) {
						type = 1;
					} else {
						type = 3;
					}
				} else if (b == 'V') {
					String s = new String(buffer, index - 1, 4, "ASCII");
					if (s.equals("VBus")) {
						type = 2;
					} else {
						continue;
					}
				} else {
					continue;
				}
			}
			if (type == 0) {
				throw new RuntimeException("Unknown file format");
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			if (type == 1) {
				fromLogFileDL1(bais);
			} else if (type == 2) {
				fromLogFilePpc(bais);
			} else if (type == 3) {
				fromLogFileDL1(bais);
			} else {
				throw new RuntimeException("Unhandled file format type");
			}
		} catch (IOException ex) {
			ResolUtils.log(ex);
		}
	}
	
	/**
	 * Converts the given log file from the RSC1 format and forwards it to this
	 * VBusProtocol instance.
	 *
	 * @param is stream to read the log file from
	 */
	public void fromLogFileRsc1(InputStream is)
	{
		try {
			byte[] header = new byte[12];
			while (is.available() >= header.length) {
				int readLen = is.read(header, 0, header.length);
				if (readLen != header.length) {
					continue;
				}
				long longTimestamp = getLong(header, 0);
				// timestamp is given in 100 ns ticks, convert it to days
				double timestamp = longTimestamp / (24.d * 60 * 60 * 1000 * 10000);
				int length = getInteger(header, 8);
				if (length < 0 || length > 1024) {
					continue;
				}
				byte[] data = new byte[length];
				readLen = is.read(data, 0, data.length);
				if (readLen != data.length) {
					continue;
				}
				VBusPacket packet = VBusPacket.fromBuffer(this, data, 0);

				long utcTime = (long) ((timestamp - 719162) * 24.d * 60 * 60 * 1000);
				long localTime = utcTime - TimeZone.getDefault().getOffset(utcTime);
				packet.timestamp = localTime;
				receivedPacket(packet);
			}
		} catch (IOException ex) {
			ResolUtils.log(ex);
		}
	}
	
	/**
	 * Converts the given log file from the Resol PPC format and forwards it to
	 * this VBusProtocol instance.
	 *
	 * @param is stream to read the log file from
	 */
	public void fromLogFilePpc(InputStream is)
	{
		try {
			byte[] header = new byte[16];
			while (is.available() >= header.length) {
				int val = is.read();
				if (val != 'V') {
					continue;
				}
				header[0] = (byte) val;
				int readLen = is.read(header, 1, header.length - 1);
				if (readLen != header.length - 1) {
					continue;
				}
				if (!new String(header, 0, 4, "ASCII").equals("VBus")) {
					continue;
				}
				long longTimestamp = getLong(header, 4);
				double timestamp = Double.longBitsToDouble(longTimestamp);

				int length = getInteger(header, 12);
				if (length < 0 || length > is.available()) {
					continue;
				}
				byte[] data = new byte[length];
				readLen = is.read(data, 0, data.length);
				if (readLen != data.length) {
					continue;
				}
				VBusPacket packet = VBusPacket.fromBuffer(this, data, 0);

				long utcTime = (long) ((timestamp - 25569) * 24.d * 60 * 60 * 1000);
				long localTime = utcTime - TimeZone.getDefault().getOffset(utcTime);
				packet.timestamp = localTime;
				receivedPacket(packet);
			}
		} catch (IOException ex) {
			ResolUtils.log(ex);
		}
	}
	
	/**
	 * Converts the given log file from the DeltaLogg format and forwards it to
	 * this VBusProtocol instance.
	 *
	 * @param is stream to read the log file from
	 */
	public void fromLogFileDL1(InputStream is)
	{
		try {
			boolean isOldFormat = false;
			byte[] data = new byte[is.available()];
			is.read(data, 0, data.length);
			
			int currentChannel = 0;
			int nextIndex = 0;
			while (nextIndex < data.length - 10) {
				int index = nextIndex;
				nextIndex = index + 1;
				int val = data[index++] & 0xff;
				if (val != 0xa5) {
					continue;
				}
				int type = data[index++];
				
				int length1;
				int length2;
				if (isOldFormat) {
					length1 = getShort(data, index + 4);
					length2 = getShort(data, index + 6);
				} else {
					length1 = getShort(data, index);
					length2 = getShort(data, index + 2);
				}
				if (length1 != length2) {
					continue;
				}
				if (length1 < 6) {
					length1 = 6;
				}
				// continue scanning at the end of this block
				int endIndex = index + length1 - 2;
				nextIndex = endIndex;
				if (endIndex > data.length) {
					// incomplete block at the end of the data
					break;
				}
				if (endIndex < data.length) {
					if ((data[endIndex] & 0xff) != 0xa5) {
						continue;
					}
				}
				
				long timestamp;
				int dataIndex;
				if (type == 0x11) {
					if (isOldFormat) {
						timestamp = getInteger(data, index) * 20L;
					} else {
						timestamp = getInteger(data, index + 4) * 20L;
					}
					dataIndex = index + 8;
				} else if (type == 0x33 || type == 0x66) {
					timestamp = getLong(data, index + 4);
					dataIndex = index + 12;
				} else if (type == 0x77) {
					currentChannel = getShort(data, index + 12);
					continue;
				} else if (type == 0x44) {
					currentChannel = 0;
					continue;
				} else {
					continue;
				}
				
				int protocol = getShort(data, dataIndex + 4);
				VBusHeader header = null;
				if (protocol == 0x10) {
					header = new VBusPacket(this);
				} else if (protocol == 0x20) {
					header = new VBusDatagram(this);
				}
				if (header != null) {
					header.timestamp = timestamp;
					header.channel = currentChannel;
					header.destinationAddress = getShort(data, dataIndex);
					header.sourceAddress = getShort(data, dataIndex + 2);
					header.protocolVersion = protocol;
					header.command = getShort(data, dataIndex + 6);
				}
				if (protocol == 0x10) {
					if (type == 0x66) {
						int length = getShort(data, dataIndex + 8);
						byte[] framesData = new byte[length];
						System.arraycopy(data, dataIndex + 12, framesData, 0, length);
						VBusPacket packet = (VBusPacket) header;
						packet.framesData = framesData;
						receivedPacket(packet);
					} else {
						int length = getShort(data, dataIndex + 8) * 4;
						int length3 = getShort(data, dataIndex + 10) * 4;
						if (length == length3) {
							byte[] framesData = new byte[length];
							System.arraycopy(data, dataIndex + 12, framesData, 0, length);
							VBusPacket packet = (VBusPacket) header;
							packet.framesData = framesData;
							receivedPacket(packet);
						}
					}
				}
				index += length1 - 2;
			}
			receivedPacket((VBusPacket) null);
		} catch (IOException ex) {
			ResolUtils.log(ex);
		} catch (RuntimeException ex) {
			ResolUtils.log(ex);
			throw ex;
		}
	}
	
	/**
	 * Converts the given log file from the RSC prerelease format and forwards it
	 * to this VBusProtocol instance.
	 *
	 * @param is stream to read the log file from
	 */
	public void fromLogFileRscPrerelease(InputStream is)
	{
		try {
			byte[] data = new byte[is.available()];
			is.read(data, 0, data.length);
			
			int index = 0;
			while (index < data.length - 10) {
				int val = data[index++] & 0xff;
				if (val != 0xa5) {
					continue;
				}
				int type = data[index++];
				
				int length1 = getSwappedShort(data, index);
				int length2 = getSwappedShort(data, index + 2);
				if (length1 != length2) {
					continue;
				}
				if (index + length1 - 2 > data.length) {
					// incomplete block at the end of the data
					break;
				}
				if (index + length1 - 2 < data.length) {
					if ((data[index + length1 - 2] & 0xff) != 0xa5) {
						continue;
					}
				}
				if (type != 0x33) {
					continue;
				}
				
				long timestamp = getSwappedLong(data, index + 4);
				int dataIndex = index + 12;
				
				int protocol = getSwappedShort(data, dataIndex + 4);
				VBusHeader header = null;
				if (protocol == 0x10) {
					header = new VBusPacket(this);
				} else if (protocol == 0x20) {
					header = new VBusDatagram(this);
				}
				if (header != null) {
					header.timestamp = timestamp;
					header.destinationAddress = getSwappedShort(data, dataIndex);
					header.sourceAddress = getSwappedShort(data, dataIndex + 2);
					header.protocolVersion = protocol;
					header.command = getSwappedShort(data, dataIndex + 6);
				}
				if (protocol == 0x10) {
					int length = getSwappedShort(data, dataIndex + 8) * 4;
					byte[] framesData = new byte[length];
					if (dataIndex + 10 + length <= data.length) {
						System.arraycopy(data, dataIndex + 10, framesData, 0, length);
						
						VBusPacket packet = (VBusPacket) header;
						packet.framesData = framesData;
						receivedPacket(packet);
					}
				}
				index += length1 - 2;
			}
			receivedPacket((VBusPacket) null);
		} catch (IOException ex) {
			ResolUtils.log(ex);
		}
	}
	
	/**
	 * Converts the given log file which contains only packets and datagrams and
	 * forwards it to this VBusProtocol instance.
	 *
	 * @param is stream to read the log file from
	 */
	public void fromLogFileRaw(InputStream is)
	{
		try {
			byte[] data = new byte[is.available()];
			is.read(data, 0, data.length);
			
			for (int i = 0; i < data.length; i++) {
				receivedByte(data[i] & 0xff);
			}
			receivedPacket((VBusPacket) null);
		} catch (IOException ex) {
			ResolUtils.log(ex);
		}
	}
	
	/**
	 * Converts a two-byte value to a short.
	 *
	 * @param buffer buffer to extract the data from
	 * @param i      index
	 * @return The extracted integer value.
	 */
	public static int getShort(byte[] buffer, int i)
	{
		int result = 0;
		result += buffer[i] & 0xff;
		result += buffer[i + 1] << 8;
		return result;
	}
	
	/**
	 * Converts a swapped two-byte value to a short.
	 *
	 * @param buffer buffer to extract the data from
	 * @param i      index
	 * @return The extracted integer value.
	 */
	public static int getSwappedShort(byte[] buffer, int i)
	{
		int result = 0;
		result += buffer[i + 1] & 0xff;
		result += buffer[i] << 8;
		return result;
	}
	
	/**
	 * Converts a four-byte value to an integer.
	 *
	 * @param buffer buffer to extract the data from
	 * @param i      index
	 * @return The extracted integer value.
	 */
	public static int getInteger(byte[] buffer, int i)
	{
		int result = 0;
		result += buffer[i] & 0xff;
		result += (buffer[i + 1] & 0xff) << 8;
		result += (buffer[i + 2] & 0xff) << 16;
		result += buffer[i + 3] << 24;
		return result;
	}
	
	/**
	 * Converts a swapped four-byte value to an integer.
	 *
	 * @param buffer buffer to extract the data from
	 * @param i      index
	 * @return The extracted integer value.
	 */
	public static int getSwappedInteger(byte[] buffer, int i)
	{
		int result = 0;
		result += buffer[i + 3] & 0xff;
		result += (buffer[i + 2] & 0xff) << 8;
		result += (buffer[i + 1] & 0xff) << 16;
		result += buffer[i] << 24;
		return result;
	}
	
	/**
	 * Converts an eight-byte long to a long.
	 *
	 * @param buffer buffer to extract the data from
	 * @param i      index
	 * @return The extracted long value.
	 */
	public static long getLong(byte[] buffer, int i)
	{
		long result = 0;
		result += buffer[i] & 0xffL;
		result += (buffer[i + 1] & 0xffL) << 8;
		result += (buffer[i + 2] & 0xffL) << 16;
		result += (buffer[i + 3] & 0xffL) << 24;
		result += (buffer[i + 4] & 0xffL) << 32;
		result += (buffer[i + 5] & 0xffL) << 40;
		result += (buffer[i + 6] & 0xffL) << 48;
		result += (long) buffer[i + 7] << 56;
		return result;
	}
	
	/**
	 * Converts a swapped eight-byte long to a long.
	 *
	 * @param buffer buffer to extract the data from
	 * @param i      index
	 * @return The extracted long value.
	 */
	public static long getSwappedLong(byte[] buffer, int i)
	{
		long result = 0;
		result += buffer[i + 7] & 0xffL;
		result += (buffer[i + 6] & 0xffL) << 8;
		result += (buffer[i + 5] & 0xffL) << 16;
		result += (buffer[i + 4] & 0xffL) << 24;
		result += (buffer[i + 3] & 0xffL) << 32;
		result += (buffer[i + 2] & 0xffL) << 40;
		result += (buffer[i + 1] & 0xffL) << 48;
		result += (long) buffer[i] << 56;
		return result;
	}
	
	/**
	 * Writes a two-byte short to a buffer.
	 *
	 * @param buffer buffer to write the value to
	 * @param i      index
	 * @param val    value
	 */
	public static void putShort(byte[] buffer, int i, int val)
	{
		buffer[i] = (byte) val;
		buffer[i + 1] = (byte) (val >> 8);
	}
	
	/**
	 * Writes a four-byte integer to a buffer.
	 *
	 * @param buffer buffer to write the value to
	 * @param i      index
	 * @param val    value
	 */
	public static void putInteger(byte[] buffer, int i, int val)
	{
		buffer[i] = (byte) val;
		buffer[i + 1] = (byte) (val >> 8);
		buffer[i + 2] = (byte) (val >> 16);
		buffer[i + 3] = (byte) (val >> 24);
	}
	
	/**
	 * Writes an eight-byte long to a buffer.
	 *
	 * @param buffer buffer to write the value to
	 * @param i      index
	 * @param val    value
	 */
	public static void putLong(byte[] buffer, int i, long val)
	{
		buffer[i] = (byte) val;
		buffer[i + 1] = (byte) (val >> 8);
		buffer[i + 2] = (byte) (val >> 16);
		buffer[i + 3] = (byte) (val >> 24);
		buffer[i + 4] = (byte) (val >> 32);
		buffer[i + 5] = (byte) (val >> 40);
		buffer[i + 6] = (byte) (val >> 48);
		buffer[i + 7] = (byte) (val >> 56);
	}
	
	/**
	 * Writes a two-byte short to a stream.
	 *
	 * @param os  stream to write the value to
	 * @param val value
	 */
	static void writeShort(OutputStream os, int val) throws IOException
	{
		os.write(val);
		os.write(val >> 8);
	}
	
	/**
	 * Writes a four-byte integer to a stream.
	 *
	 * @param os  stream to write the value to
	 * @param val value
	 */
	static void writeInteger(OutputStream os, int val) throws IOException
	{
		os.write(val);
		os.write(val >> 8);
		os.write(val >> 16);
		os.write(val >> 24);
	}
	
	/**
	 * Writes a eight-byte long to a stream.
	 *
	 * @param os  stream to write the value to
	 * @param val value
	 */
	static void writeLong(OutputStream os, long val) throws IOException
	{
		os.write((int) val);
		os.write((int) (val >> 8));
		os.write((int) (val >> 16));
		os.write((int) (val >> 24));
		os.write((int) (val >> 32));
		os.write((int) (val >> 40));
		os.write((int) (val >> 48));
		os.write((int) (val >> 56));
	}
	
	/**
	 * Received bytes via the underlying communication layer.
	 *
	 * @param rx next byte
	 */
	public void receivedByte(int rx)
	{
		EventListener[] listeners = listenerList.getEventListeners();
		for (int i = 0; i < listeners.length; i++) {
			((VBusEventListener) listeners[i]).receivedByte(this, rx);
		}
		
		if (rx == 0xaa) {
			// handle synchronization bytes
			rxIndex = 0;
		} else if ((rx & 0x80) != 0) {
			// discard buffer on MSB errors
			if (debugListener != null)
				debugListener.receivedMsbError(rxBuffer, 0, rxIndex, rx);
			rxIndex = -1;
		} else if (rxIndex >= rxBuffer.length) {
			// discard buffer on overflow
			if (debugListener != null)
				debugListener.receivedBufferOverflow(rxBuffer, 0, rxIndex, rx);
			rxIndex = -1;
		} else if (rxIndex < 0) {
			// notify if junk byte was received between sync
			if (debugListener != null)
				debugListener.receivedJunkByte(rx);
		}
		
		if (rxIndex < 0) {
			// do nothing
		} else {
			// save the current byte
			rxBuffer[rxIndex++] = (byte) rx;
			
			// check if a packet was received
			if (rxIndex == 10 && rxBuffer[5] == 0x10) {
				if (calcChecksum(rxBuffer, 1, rxIndex) != 0) {
					// shut down datagram and wait for the next one in case of a
					// checksum error
					if (debugListener != null)
						debugListener.receivedCrcError(rxBuffer, 0, rxIndex);
					rxIndex = -1;
				} else if (rxBuffer[8] == 0) {
					// call the packet event for each packet
					receivedPacket(rxBuffer);
					rxIndex = -1;
				}
			} else if (rxIndex > 10 && (rxIndex - 10) % 6 == 0 && rxBuffer[5] == 0x10) {
				if (calcChecksum(rxBuffer, rxIndex - 6, rxIndex) != 0) {
					// shut down datagram and wait for the next one in case of a
					// checksum error
					if (debugListener != null)
						debugListener.receivedCrcError(rxBuffer, 0, rxIndex);
					rxIndex = -1;
				} else if ((rxIndex - 10) / 6 == rxBuffer[8]) {
					// call the packet event for each packet
					receivedPacket(rxBuffer);
					rxIndex = -1;
				}
			} else if (rxIndex == 16 && rxBuffer[5] == 0x20) {
				// check if a datagram was received
				if (calcChecksum(rxBuffer, 1, rxIndex) != 0) {
					// shut down datagram and wait for the next one in case of a
					// checksum error
					if (debugListener != null)
						debugListener.receivedCrcError(rxBuffer, 0, rxIndex);
					rxIndex = -1;
				} else {
					// call the datagram event
					receivedDatagram(rxBuffer);
					rxIndex = -1;
				}
			} else if (rxIndex == 8 && rxBuffer[5] == 0x30) {
				// check if the length of a v3 telegram was received
				if (calcChecksum(rxBuffer, 1, rxIndex) != 0) {
					// shut down telegram and wait for the next one in case of a
					// checksum error
					if (debugListener != null)
						debugListener.receivedCrcError(rxBuffer, 0, rxIndex);
					rxIndex = -1;
				} else if (rxIndex >= VBusTelegram.getTelegramSizeByCommand(rxBuffer[6])) {
					// call the telegram event immediately if this is a short
					// telegram
					receivedTelegram(rxBuffer);
					rxIndex = -1;
				}
			} else if (rxIndex == 17 && rxBuffer[5] == 0x30) {
				// check if a v3 telegram was received
				if (calcChecksum(rxBuffer, 8, rxIndex) != 0) {
					// shut down telegram and wait for the next one in case of a
					// checksum error
					if (debugListener != null)
						debugListener.receivedCrcError(rxBuffer, 0, rxIndex);
					rxIndex = -1;
				} else if (rxIndex >= VBusTelegram.getTelegramSizeByCommand(rxBuffer[6])) {
					// call the telegram event
					receivedTelegram(rxBuffer);
					rxIndex = -1;
				}
			}
		}
	}
	
	/**
	 * Handles a received packet.
	 *
	 * @param buffer received byte buffer
	 */
	protected void receivedPacket(byte[] buffer)
	{
		VBusPacket packet = VBusPacket.fromBuffer(this, buffer, 0);
		receivedPacket(packet);
	}
	
	/**
	 * Processes a received packet.
	 *
	 * @param packet received packet
	 */
	protected void receivedPacket(VBusPacket packet)
	{
		synchronized (this) {
			// handle low priority packets for read blocks
			lastPacket = packet;
			notifyAll();
		}
		
		// handle received packet with filter listeners
		VBusPacket[] packets = null;
		VBusFilterListener filter = filterListener;
		if (filter != null) {
			packets = filter.filterPacket(this, packet);
		}
		if (packets != null) {
			for (int i = 0; i < packets.length; i++) {
				receivedFilteredPacket(packets[i]);
			}
		} else {
			receivedFilteredPacket(packet);
		}
	}
	
	/**
	 * Processes a received packet that passed the filter chain.
	 *
	 * @param packet received packet
	 */
	private void receivedFilteredPacket(VBusPacket packet)
	{
		// forward complete packet sets to all event listeners as bulk
		boolean setCompleted = false;
		if (packet != null) {
			for (int i = 0; i < packetSet.size(); i++) {
				VBusPacket refPacket = (VBusPacket) packetSet.get(i);
				if (refPacket.headerEquals(packet)) {
					setCompleted = true;
					break;
				}
			}
		} else {
			setCompleted = true;
		}
		if (setCompleted && packetSet.size() != 0) {
			VBusPacket[] packets = new VBusPacket[packetSet.size()];
			packetSet.toArray(packets);
			EventListener[] listeners = listenerList.getEventListeners();
			for (int j = 0; j < listeners.length; j++) {
				((VBusEventListener) listeners[j]).receivedPacketSet(this, packets);
			}
			packetSet.clear();
		}
		if (packet != null) {
			// notify only when data is available
			addPacketToList(packet, packetSet);
			addPacketToList(packet, recentPackets);
			
			// notify all listeners
			EventListener[] listeners = listenerList.getEventListeners();
			for (int i = 0; i < listeners.length; i++) {
				((VBusEventListener) listeners[i]).receivedPacket(this, packet);
			}
		}
	}
	
	/**
	 * Processes a packet that was received outside of this protocol instance.
	 * @param packet received packet
	 */
	public void processReceivedPacket(VBusPacket packet)
	{
		receivedPacket(packet);
	}
	
	/**
	 * Handles a received datagram.
	 *
	 * @param buffer received buffer
	 */
	protected void receivedDatagram(byte[] buffer)
	{
		// bank switch action
		VBusDatagram datagram = VBusDatagram.fromBuffer(this, buffer, 0);
		int cmd = datagram.getCommand();
		if (cmd == CMD_SWITCH_CHANNEL) {
			setChannel(datagram.getValue());
			return;
		}
		synchronized (this) {
			// handle low priority packets for read blocks
			lastDatagram = datagram;
			notifyAll();
		}
		// notify all listeners
		EventListener[] listeners = listenerList.getEventListeners();
		for (int i = 0; i < listeners.length; i++) {
			((VBusEventListener) listeners[i]).receivedDatagram(this, datagram);
		}
	}
	
	/**
	 * Handles a received v3 telegram.
	 *
	 * @param buffer received buffer
	 */
	protected void receivedTelegram(byte[] buffer)
	{
		VBusTelegram telegram = VBusTelegram.fromBuffer(this, buffer, 0);
		// notify all listeners
		EventListener[] listeners = listenerList.getEventListeners();
		for (int i = 0; i < listeners.length; i++) {
			((VBusEventListener) listeners[i]).receivedTelegram(this, telegram);
		}
	}
	
	/**
	 * Returns the VBus specification.
	 *
	 * @return The VBus specification.
	 */
	public VBusSpecification getSpecification()
	{
		return specification;
	}

	/**
	 * Loads the VBus specification.
	 *
	 * @param fileName file name
	 * @throws de.elvirix.xml.XmlSerializerException
	 *          if a parsing or I/O error occurs
	 */
	public void loadSpecification(String fileName) throws XmlSerializerException
	{
		VBusSpecification specification = new VBusSpecification();
		specification.deserializeDocument(fileName);
		this.specification = specification;
	}
	
	/**
	 * Loads the VBus specification.
	 *
	 * @param is input stream
	 * @throws de.elvirix.xml.XmlSerializerException
	 *          if a parsing or I/O error occurs
	 */
	public void loadSpecification(InputStream is) throws XmlSerializerException
	{
		VBusSpecification specification = new VBusSpecification();
		specification.deserializeDocument(is);
		this.specification = specification;
	}
	
	/**
	 * Creates a new packet object for this class of protocol.
	 *
	 * @return new packet object
	 */
	public VBusPacket newPacket()
	{
		return new VBusPacket(this);
	}
	
	/**
	 * Creates a new datagram object for this class of protocol.
	 *
	 * @return new datagram object
	 */
	public VBusDatagram newDatagram()
	{
		return new VBusDatagram(this);
	}
	
	/**
	 * Creates a new telegram object for this class of protocol.
	 *
	 * @return new telegram object
	 */
	public VBusTelegram newTelegram()
	{
		return new VBusTelegram(this);
	}
	
	/**
	 * Sends a VBus header. This is implemented in the underlying communication
	 * class.
	 *
	 * @param header new header
	 */
	public void send(VBusHeader header)
	{
		
	}
	
	/**
	 * Filter for datagrams when waiting. <code>-1</code> means do not filter.
	 */
	static class VBusDatagramFilter
	{
		int destination;
		
		int source;
		
		int command;
		
		int valueId;
		
		VBusDatagramFilter()
		{
			this(-1, -1, -1, -1);
		}
		
		VBusDatagramFilter(int destination, int source, int command, int valueId)
		{
			this.destination = destination;
			this.source = source;
			this.command = command;
			this.valueId = valueId;
		}
		
		boolean filterDatagram(VBusDatagram datagram)
		{
			if (destination >= 0 && destination != datagram.destinationAddress)
				return false;
			if (source >= 0 && source != datagram.sourceAddress)
				return false;
			if (command >= 0 && command != datagram.command)
				return false;
			if (valueId >= 0 && valueId != datagram.valueId)
				return false;
			return true;
		}
	}
	
	/**
	 * Waits for a single datagram.
	 *
	 * @param timeout timeout in ms
	 * @param filter  filter the datagram has to match
	 * @return The received datagram which matches the predicates.
	 */
	VBusDatagram waitForDatagram(long timeout, VBusDatagramFilter filter)
	{
		return waitForDatagram(timeout, false, filter);
	}
	
	/**
	 * Waits for a single datagram, optionally followed by an idle bus.
	 *
	 * @param timeout ms
	 * @param waitForIdleBus if true then wait until the bus is idle after the matching datagram
	 * @param filter filter the datagram has to match
	 * @return The received datagram which matches the predicates.
	 */
	synchronized VBusDatagram waitForDatagram(long timeout, boolean waitForIdleBus, VBusDatagramFilter filter)
	{
		// clean up
		lastDatagram = null;
		lastPacket = null;
		
		long stopTime = new Date().getTime() + timeout;
		int phase = 0;
		long phaseTimer = stopTime;
		VBusDatagram phaseDatagram = null;
		VBusDatagram result = null;
		while (true) {
			long delay;
			if (phase > 0) {
				delay = phaseTimer - new Date().getTime();
			} else {
				delay = stopTime - new Date().getTime();
			}
			if (delay <= 0) {
				break;
			}
			if (waitForIdleBus)
				System.out.println("" + new Date().getTime() + ": waiting phase " + phase + " for " + delay);
			try {
				wait(delay);
			} catch (InterruptedException e) {
				break;
			}
			VBusPacket packet = lastPacket;
			lastPacket = null;
			VBusDatagram datagram = lastDatagram;
			lastDatagram = null;
			if (waitForIdleBus)
				System.out.println("" + new Date().getTime() + ": returned packet " + packet + "and dgram " + datagram);
			if (phase == 1) {
				if (datagram != null) {
					phase = 2;
					phaseTimer = new Date().getTime() + 500;
				} else {
					// no further datagram, assume the bus is free
					result = phaseDatagram;
					break;
				}
			} else if (phase == 2) {
				if (packet != null) {
					phase = 2;
					phaseTimer = new Date().getTime() + 500;
				} else {
					// no further packet, assume the bus is free
					result = phaseDatagram;
					break;
				}
			} else {
				if (datagram != null && filter.filterDatagram(datagram)) {
					if (waitForIdleBus) {
						phase = 1;
						phaseTimer = new Date().getTime() + 50;
						phaseDatagram = datagram;
					} else {
						// we're done when no delay needed
						result = datagram;
						break;
					}
				}
			}
		}
		
		// clean up
		lastDatagram = null;
		lastPacket = null;
		
		return result;
	}
	
	/**
	 * Waits for free bus. This method waits for a datagram with command
	 * 0x0500 followed by an idle bus.
	 *
	 * @return The address of a slave who sent the datagram, -1 else.
	 */
	public int waitForFreeBus()
	{
		VBusDatagram datagram;
		datagram = waitForDatagram(15000, true, new VBusDatagramFilter(-1, -1, 0x0500, -1));

		int result;
		if (datagram != null) {
			result = datagram.sourceAddress;
		} else {
			result = -1;
		}
		return result;
	}
	
	/**
	 * Releases the selected slave device from Manual Control, etc.
	 *
	 * @param destinationAddress address
	 */
	public void releaseBus(int destinationAddress)
	{
		VBusDatagram datagram;
		datagram = newDatagram();
		datagram.destinationAddress = destinationAddress;
		datagram.sourceAddress = address;
		datagram.command = 0x0600;
		datagram.valueId = 0;
		datagram.value = 0;
		send(datagram);
	}
	
	/**
	 * Starts the simulation of the selected slave device.
	 *
	 * @param destinationAddress address
	 */
	public void startSimulation(int destinationAddress)
	{
		VBusDatagram datagram;
		datagram = newDatagram();
		datagram.destinationAddress = destinationAddress;
		datagram.sourceAddress = address;
		datagram.command = 0x0700;
		datagram.valueId = 0;
		datagram.value = 0;
		send(datagram);
	}
	
	/**
	 * Starts the Manual Control of the selected slave device.
	 *
	 * @param destinationAddress address
	 */
	public void startManualControl(int destinationAddress)
	{
		VBusDatagram datagram;
		datagram = newDatagram();
		datagram.destinationAddress = destinationAddress;
		datagram.sourceAddress = address;
		datagram.command = 0x0800;
		datagram.valueId = 0;
		datagram.value = 0;
		send(datagram);
	}
	
	/**
	 * Sends a datagram and waits for the answer.
	 *
	 * @param datagram sent datagram
	 * @return The received datagram.
	 */
	public VBusDatagram transceiveDatagram(VBusDatagram datagram)
	{
		return transceiveDatagram(datagram, 1);
	}
	
	/**
	 * Sends a datagram and waits for the answer.
	 *
	 * @param datagram   sent datagram
	 * @param retries    number of retries on error
	 * @return The received datagram.
	 */
	public VBusDatagram transceiveDatagram(VBusDatagram datagram, int retries)
	{
		VBusDatagram dgram = null;
		long startTime = new Date().getTime();
		for (int i = 0; dgram == null && i < retries; i++) {
			send(datagram);
			if (dgramTimeout == 0) {
				dgram = waitForDatagram(MAXTIMEOUT, new VBusDatagramFilter(datagram.sourceAddress, datagram.destinationAddress, 256, datagram.valueId));
				if (dgram != null) {
					int diff = (int) (new Date().getTime() - startTime);
					dgramTimeout = Math.max(Math.min(diff * 2, MAXTIMEOUT), MINTIMEOUT);
					ResolUtils.log("Measured VBus latency of " + diff + ", setting timeout to " + dgramTimeout);
				}
			} else {
				dgram = waitForDatagram(dgramTimeout, new VBusDatagramFilter(datagram.sourceAddress, datagram.destinationAddress, 256, datagram.valueId));
			}
		}
		return dgram;
	}
	
	/**
	 * Requests a value by a given value ID.
	 *
	 * @param destinationAddress destination address
	 * @param valueId            requested value ID
	 * @return The received VBus datagram.
	 */
	public VBusDatagram getValueById(int destinationAddress, int valueId)
	{
		return getValueById(destinationAddress, valueId, 3);
	}
	
	/**
	 * Requests a value by a given value ID.
	 *
	 * @param destinationAddress destination address
	 * @param valueId            requested value ID
	 * @param retries            number of retries on error
	 * @return The received VBus datagram.
	 */
	public VBusDatagram getValueById(int destinationAddress, int valueId, int retries)
	{
		VBusDatagram datagram = newDatagram();
		datagram.destinationAddress = destinationAddress;
		datagram.sourceAddress = address;
		datagram.command = 0x0300;
		datagram.valueId = valueId;
		datagram.value = 0;
		datagram = transceiveDatagram(datagram, retries);
		return datagram;
	}
	
	/**
	 * Sends a value to the bus controller with the given ValueID.
	 *
	 * @param destinationAddress destination address
	 * @param valueId            value ID
	 * @param value              value
	 * @param saveValue          save value permanently
	 * @return The received VBus datagram.
	 */
	public VBusDatagram setValueById(int destinationAddress, int valueId, int value, boolean saveValue)
	{
		return setValueById(destinationAddress, valueId, value, saveValue, 3);
	}
	
	/**
	 * Sends a value to the bus controller with the given ValueID.
	 *
	 * @param destinationAddress destination address
	 * @param valueId            value ID
	 * @param value              value
	 * @param saveValue          save value permanently
	 * @param retries            number of retries on error
	 * @return The received VBus datagram.
	 */
	public VBusDatagram setValueById(int destinationAddress, int valueId, int value, boolean saveValue, int retries)
	{
		VBusDatagram datagram = newDatagram();
		datagram.destinationAddress = destinationAddress;
		datagram.sourceAddress = address;
		datagram.command = saveValue ? 0x0400 : 0x0200;
		datagram.valueId = valueId;
		datagram.value = value;
		datagram = transceiveDatagram(datagram, retries);
		return datagram;
	}
	
	/**
	 * Adds a received packet to a given list. The following constraints are
	 * imposed:
	 * <ul>
	 * <li>any number of packets can be joined to the list</li>
	 * <li>only one packet per <code>(channel, destination, source, command)</code>
	 * tuple is allowed</li>
	 * <li>the packets are ordered by their ascending
	 * <code>(channel, destination, source, command)</code> tuple</li>
	 * <li>if the list already contains a similar packet then the new
	 * instance gets inserted instead of the old one</li>
	 * </ul>
	 *
	 * @param packet          packet to add
	 * @param list list of received packets
	 * @return The array index that was given to the packet.
	 */
	public static int addPacketToList(VBusPacket packet, ArrayList list)
	{
		int channel = packet.getChannel();
		int destination = packet.getDestinationAddress();
		int source = packet.getSourceAddress();
		int command = packet.getCommand();

		boolean addToList = true;
		int i;
		for (i = 0; i < list.size(); i++) {
			VBusPacket refPacket = (VBusPacket) list.get(i);

			int refChannel = refPacket.getChannel();
			if (channel < refChannel) {
				break;
			} else if (channel > refChannel) {
				continue;
			}

			int refDestination = refPacket.getDestinationAddress();
			if (destination < refDestination) {
				break;
			} else if (destination > refDestination) {
				continue;
			}

			int refSource = refPacket.getSourceAddress();
			if (source < refSource) {
				break;
			} else if (source > refSource) {
				continue;
			}

			int refCommand = refPacket.getCommand();
			if (command < refCommand) {
				break;
			} else if (command > refCommand) {
				continue;
			}

			list.set(i, packet);
			addToList = false;
			break;
		}
		if (addToList) {
			list.add(i, packet);
		}
		return i;
	}
	
	/**
	 * Returns all recently received packets.
	 *
	 * @return Returns all recently received packets as array.
	 */
	public VBusPacket[] getRecentPackets()
	{
		return (VBusPacket[]) recentPackets.toArray(new VBusPacket[recentPackets.size()]);
	}
	
	/**
	 * Clears the list of recent packets.
	 */
	public void removeAllRecentPackets()
	{
		recentPackets.clear();
	}
	
	/**
	 * Calculating the 7 bit checksum using all bytes from start to stop.
	 *
	 * @param buffer buffer to calculate the checksum for
	 * @param start  startbyte index
	 * @param stop   endbyte index + 1
	 * @return The checksum is returned.
	 */
	public static byte calcChecksum(byte[] buffer, int start, int stop)
	{
		byte crc = (byte)0xff;
		for (int i = start; i < stop; i++) {
			crc -= buffer[i];
		}
		return (byte) (crc & 0x7f);
	}
	
	/**
	 * Inject the MSB-missing information from the last data byte into each data
	 * byte. The MSB of each byte may be modified.
	 *
	 * @param buffer buffer to add the data to
	 * @param start  data start index
	 * @param length length of the data; and support byte index
	 */
	public static void injectSeptett(byte[] buffer, int start, int length)
	{
		byte septett = buffer[start + length];
		for (int i = 0; i < length; i++) {
			if ((septett & (1 << i)) != 0) {
				buffer[start + i] |= 0x80;
			}
		}
	}
	
	/**
	 * Inject septett from the given shifted byte.
	 *
	 * @param buffer  buffer
	 * @param start   data start index
	 * @param length  length of the data; and support byte index
	 * @param septett septett
	 */
	public static void injectSeptett(byte[] buffer, int start, int length, byte septett)
	{
		for (int i = 0; i < length; i++) {
			if ((septett & (1 << i)) != 0) {
				buffer[start + i] |= 0x80;
			}
		}
	}
	
	/**
	 * Extracts the MSB-information from the data into a support byte at the end.
	 *
	 * @param buffer buffer to extract the data from
	 * @param start  data start index
	 * @param length length of the data
	 */
	public static void extractSeptett(byte[] buffer, int start, int length)
	{
		int septett = 0;
		for (int i = 0; i < length; i++) {
			if ((buffer[start + i] & 0x80) != 0) {
				septett |= (1 << i);
				buffer[start + i] &= 0x7f;
			}
		}
		buffer[start + length] |= septett;
	}
	
	/**
	 * Returns debugging listener.
	 *
	 * @return debugging listener.
	 */
	public VBusDebugListener getDebugListener()
	{
		return debugListener;
	}
	
	/**
	 * Sets the current debugging listener.
	 *
	 * @param debugListener current debugging listener or <code>null</code> if
	 *                      deactivated
	 */
	public void setDebugListener(VBusDebugListener debugListener)
	{
		this.debugListener = debugListener;
	}
	
	/**
	 * Returns the current VBus channel.
	 *
	 * @return VBus channel.
	 */
	public int getChannel()
	{
		return channel;
	}
	
	/**
	 * Sets the current VBus channel.
	 *
	 * @param channel VBus channel
	 */
	public void setChannel(int channel)
	{
		this.channel = channel;
	}
	
}
