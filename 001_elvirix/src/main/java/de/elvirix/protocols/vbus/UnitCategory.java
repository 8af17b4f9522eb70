/*
 * Sorts Unit constants into temperature, heat, flow and pressure.
 */
package de.elvirix.protocols.vbus;

enum UnitCategory 
{
	TEMP,
	HEAT,
	FLOW,
	PRESSURE;
}
