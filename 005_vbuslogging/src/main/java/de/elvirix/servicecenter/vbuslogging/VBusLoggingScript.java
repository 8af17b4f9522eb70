/*
 * Contract for a logging script that is started and stopped against a VBusProtocol.
 */
package de.elvirix.servicecenter.vbuslogging;

import de.elvirix.protocols.vbus.VBusProtocol;

public interface VBusLoggingScript {

	void startScript(VBusProtocol protocol);
	
	void stopScript(VBusProtocol protocol);
	
}
