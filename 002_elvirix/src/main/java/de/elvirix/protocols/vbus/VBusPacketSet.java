package de.elvirix.protocols.vbus;

/**
 * A set of packets received together, as recordsets hold them and data listeners are given them.
 */
public class VBusPacketSet {
}
