/*
 * Walks the ports the gnu.io library knows, skips every one that is not a serial port and keeps
 * the enumeration's order.
 */
package LorneTix;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;

public class SearchBoard {

	// names of the serial ports found, joined with ","; "" when there is none
	public String resultPort() {
		StringBuilder ports = new StringBuilder();
		Enumeration<?> identifiers = CommPortIdentifier.getPortIdentifiers();
		while (identifiers.hasMoreElements()) {
			CommPortIdentifier identifier = (CommPortIdentifier) identifiers.nextElement();
			if (identifier.getPortType() != CommPortIdentifier.PORT_SERIAL)
				continue;
			// A comma goes in before every name but the first, so a single port gives just its
			// name.
			if (ports.length() > 0)
				ports.append(",");
			ports.append(identifier.getName());
		}
		return ports.toString();
	}
}
