/*
 * Lists measurement units, each with a display text, a spec text and one of four categories. The
 * is*Unit checks and the get*Units lookups all test that category. textToUnit maps a spec text
 * back to its constant by searching the values in declaration order.
 */
package de.elvirix.protocols.vbus;

import java.util.Vector;

public enum Unit
{

	CELSIUS("°C", " °C", UnitCategory.TEMP),
	FAHRENHEIT("°F", " °F", UnitCategory.TEMP),
	/**
	 * This unit has the same spec text " °C" and category as CELSIUS, so textToUnit(" °C") returns
	 * CELSIUS, which comes first.
	 */
	TREAT_CELSIUS_AS_FAHRENHEIT("°C == °F", " °C", UnitCategory.TEMP),
	WATT_HOURS("Wh", " Wh", UnitCategory.HEAT),
	KILOWATT_HOURS("kWh", " kWh", UnitCategory.HEAT),
	MEGAWATT_HOURS("MWh", " MWh", UnitCategory.HEAT),
	BTU("BTU", " BTU", UnitCategory.HEAT),
	MBTU("MBTU", " MBTU", UnitCategory.HEAT),
	MMBTU("MMBTU", " MMBTU", UnitCategory.HEAT),
	OIL_GRAMS_CO2("g CO2 (Oil)", " g co2 (oil)", UnitCategory.HEAT),
	OIL_KILOGRAMS_CO2("kg CO2 (Oil)", " kg co2 (oil)", UnitCategory.HEAT),
	OIL_TONS_CO2("t CO2 (Oil)", " t co2 (oil)", UnitCategory.HEAT),
	GAS_GRAMS_CO2("g CO2 (Gas)", " g co2 (gas)", UnitCategory.HEAT),
	GAS_KILOGRAMS_CO2("kg CO2 (Gas)", " kg co2 (gas)", UnitCategory.HEAT),
	GAS_TONS_CO2("t CO2 (Gas)", " t co2 (gas)", UnitCategory.HEAT),
	LITERS_PER_MINUTE("l/min", " l/min", UnitCategory.FLOW),
	LITERS_PER_HOUR("l/h", " l/h", UnitCategory.FLOW),
	/**
	 * The spec text " qm/h" differs from the display text "m^3/h".
	 */
	CUBIC_METERS_PER_HOUR("m^3/h", " qm/h", UnitCategory.FLOW),	
	GALLONS_PER_MINUTE("gallon/min", " gal/min", UnitCategory.FLOW),	
	GALLONS_PER_HOUR("gallon/h", " gal/h", UnitCategory.FLOW),
	BARS("bar", " bar", UnitCategory.PRESSURE),
	POUNDS_FORCE_PER_SQUARE_INCH("psi", " psi", UnitCategory.PRESSURE);
	
	
	private String unitText;
	/**
	 * Every spec text starts with a space, and textToUnit matches on it.
	 */
	private String vbusUnit;
	private UnitCategory category;
	
	
	Unit(String unitText, String vbusUnit, UnitCategory category)
	{
		this.unitText = unitText;
		this.vbusUnit = vbusUnit;
		this.category = category;	
	}
	

	public String getUnitDisplay()
	{
		return unitText;
	}
	
	
	public String getUnitSpec()
	{
		return vbusUnit;
	}
	
	
	public boolean isTemperatureUnit()
	{
		if (category == UnitCategory.TEMP)
			return true;
		else
			return false;
	}
	
	
	public boolean isHeatUnit()
	{
		if (category == UnitCategory.HEAT)
			return true;
		else
			return false;
	}
	
	
	public boolean isFlowUnit() 
	{
		if (category == UnitCategory.FLOW)
			return true;
		else
			return false;
	}
	
	
	public boolean isPressureUnit()
	{
		if (category == UnitCategory.PRESSURE)
			return true;
		else
			return false;
	}
	
	
	public static Unit[] getTemperatureUnits()
	{
		return getUnitsOfCategory(UnitCategory.TEMP);
	}
	
	
	public static Unit[] getHeatUnits()
	{
		return getUnitsOfCategory(UnitCategory.HEAT);
	}
	
	
	public static Unit[] getFlowUnits()
	{
		return getUnitsOfCategory(UnitCategory.FLOW);
	}
	
	public static Unit[] getPressureUnits()
	{
		return getUnitsOfCategory(UnitCategory.PRESSURE);
	}
	
	
	/**
	 * Walks values() in declaration order, so getTemperatureUnits yields CELSIUS, FAHRENHEIT,
	 * TREAT_CELSIUS_AS_FAHRENHEIT. Each call builds a new array.
	 */
	private static Unit[] getUnitsOfCategory(UnitCategory category)
	{		
		Vector<Unit> result = new Vector<Unit>();
		for (Unit unit : values()) {
			if (unit.category == category)			
				result.add(unit);
		}
		
		return result.toArray(new Unit[0]);
	}
	
	
	/**
	 * Uses an exact, case-sensitive match that includes the leading space, so "°C" without the
	 * space returns null. A null text also returns null, because equals(null) is false.
	 */
	public static Unit textToUnit(String text)
	{
		for (Unit unit : values()) {
			if (unit.getUnitSpec().equals(text))
				return unit;
		}
		
		return null;
	}
	
}
