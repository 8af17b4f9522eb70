/*
 * Turns a VBus packet's frame data into a label/value/unit table for display. getFieldsFromPacket
 * reads the data as a sequence of blocks. Each block is a 4-byte head, with the frame count in
 * byte 0 and the type in byte 1, followed by frame count × 4 data bytes. Each block goes to
 * getFieldFromRawBuffer, which picks a parser by type. Error-mask, pump-speed and smart-display
 * blocks are decoded. Other listed types give only a title row, and unrecognised types add
 * nothing.
 */
package de.elvirix.protocols.vbus;

import java.util.ArrayList;

public class VBusBlockType extends VBusPacket
{
	
  //Block type values --> Value max == 13
  public static final int BLOCKTYPE_ADDRESS = 0x15;
	/**
	 * Codes are compared with byte 1 of each block head. They also index BlocktypeDescription, so
	 * its order must stay in step with these values.
	 */
	final static public int BLOCKTYPE_RESERVED					= 0; 
	final static public int BLOCKTYPE_TEMPERATURWERTE			= 1;
	final static public int BLOCKTYPE_DRUCKWERTE				= 2;
	final static public int BLOCKTYPE_EINSTRAHLUNG				= 3;
	final static public int BLOCKTYPE_VOLUMENSTROM				= 4;
	final static public int BLOCKTYPE_WAERMEMENGE			    = 5;
	final static public int BLOCKTYPE_SYSTEMINFO				= 6;
	final static public int BLOCKTYPE_LEISTUNG					= 7;
	final static public int BLOCKTYPE_DREHZAHLEN				= 8;
	final static public int BLOCKTYPE_BETRIEBSSTUNDEN			= 9;
	final static public int BLOCKTYPE_SMARTDISPLAY				= 10;
	final static public int BLOCKTYPE_ERRORMASK					= 11;
	final static public int BLOCKTYPE_WARNUNGSMASKE				= 12;
	final static public int BLOCKTYPE_STATUSMASK				= 13;

	//VBus Block Type Description
	public static final String[] BlocktypeDescription =	{
			"RESERVED", "TEMPERATURE", "PRESSURE", "IRRADIATION",
			"VOLUME", "HEAT", "SYSTEMINFO", "POWER", "PUMP SPEED",
			"OPERATING HOURS", "SMART DISPLAY", "ERROR MASK", "WARNING MASK","STATUS MASK"};
		
	//Field Separation variable
	private static final String HeaderDecorater = "***";



	protected VBusBlockType(VBusProtocol protocol) {
        super(protocol);
        
    }

	
	
	/**
	 * Codes outside 0..13, including negative signed bytes, give the empty string.
	 */
	public static String getDescriptionByType(int type)
	{
		if (type >= 0 && type < BlocktypeDescription.length)
			return BlocktypeDescription[type];
		else
			return "";
	}
	
	
	
	
	//Field(0): "***" + blockTypeName + "***" , Field(1): "------------" (trennlinie)
	//Field(2): Value
	/**
	 * Returns the block fields as a table of String[]:
	 * At [i][0]: Label name.
	 * At [i][1]: Value.
	 * At [i][2]: Unit. Eg. °C, Wh ...
	 *
	 * @param packet of Raw Data
	 * @return the fields as String[][]
	 */
	public static String[][] getFieldsFromPacket(VBusPacket packet)  { 
	  
	  ArrayList<String[]> list = new ArrayList<String[]>();
	  byte[] framesData = packet.getFramesData();
	  
	  String[][] result;
	  
  	// Packets with two or fewer frames give an empty table.
  	if (packet.getFramesCount() > 2)
  	{
  		result = new String[packet.getFramesCount()][3];
  		// each block: 4 header bytes followed by (frame count * 4) data bytes
  		for (int i = 0, dataFieldsCount = 0, typesCount = 0; 
  		  i >= 0 && i < framesData.length; 
  		  i = dataFieldsCount * 4 + (typesCount + 0) * 4)
  			{
  				// Stops when fewer than 4 bytes remain for a block head.
  				if (i + 4 > framesData.length)
  				  break;
  				
  				int frames = framesData[i];
  				// The frame count is a signed byte. A negative count, or a block running past the
  				// end of the data, ends the walk.
  				if (frames < 0 || i + 4 + frames * 4 > framesData.length)
  				  break;
  				
  				//get each frameData row
  				ArrayList<String[]> tmp = getFieldFromRawBuffer(framesData, i);
  				
  				// A null result, for a block type with no rows, adds nothing.
  				if (tmp != null) 
  				  list.addAll(tmp);
  				
  				// The next head follows all heads and data so far. With a 2-frame block at 0, i
  				// becomes 2*4 + 1*4 = 12.
  				dataFieldsCount += frames;
  				typesCount++;
  			}
      result = new String[list.size()][3];
      // The array has exactly list.size() rows, so each entry is {label, value, unit}.
      result = list.toArray(result);
  	}
  	else {
      result = new String[0][0];
  	}
  	
  	return result;
	}
	
	
	
	
	
	
	//TODO MASK Implement one private method for Mask,
	//TODO set the private method public to manage single packet
	
	private static ArrayList<String[]> getErrorMaskFieldFromRawBuffer(byte[] buffer, int offset)
	{
		ArrayList<String[]> result = new ArrayList<String[]>();
		String[] tmpField;
		
		// Each frame holds one 32-bit mask.
		int frames = buffer[offset];
	
		//	get block type
		if (buffer[offset + 1] == BLOCKTYPE_ERRORMASK)
		{
			//add first title for block type (like Description) --> Field(0)
			tmpField = new String[3];
			tmpField[0] = HeaderDecorater + " " + getDescriptionByType(BLOCKTYPE_ERRORMASK) + " " + HeaderDecorater;
			tmpField[1] = "------------";
			tmpField[2] = "";
			result.add(tmpField);
			
			int tmp = 0;
			
			for (int i = 0; i < frames; i++)
			{
				// Mask i starts after the 4-byte head at offset + 4 + 4i, so the second mask is at
				// offset + 8.
				tmp = VBusProtocol.getInteger(buffer, (offset + 4 + (i * 4)));
				
				tmpField = new String[3];
				tmpField[0] = "ErrorMask"+String.valueOf((i+1));
				// Shown in decimal and 8-digit hex, so 5 becomes "5 (0x00000005)".
				tmpField[1] = String.format("%d (0x%08X)", tmp, tmp);
				tmpField[2] = "";
				result.add(tmpField);
			}
			
			return result;
		}
		else
			result = null;
		
		
		// Returns null when byte offset + 1 is not the error-mask type.
		return result;
	}
	
	
	//0x08
	private static ArrayList<String[]> getPumpSpeedFieldFromRawBuffer(byte[] buffer, int offset)
	{
		ArrayList<String[]> result = new ArrayList<String[]>();
		String[] tmpField;
		
		int frames = buffer[offset];
	
		//	get block type
		if (buffer[offset + 1] == BLOCKTYPE_DREHZAHLEN)
		{
			//add first title for block type (like Description) --> Field(0)
			tmpField = new String[3];
			tmpField[0] = HeaderDecorater + " " + getDescriptionByType(BLOCKTYPE_DREHZAHLEN) + " " + HeaderDecorater;
			tmpField[1] = "------------";
			tmpField[2] = "";
			result.add(tmpField);
			
			int tmp = 0;
			
			// Each data byte is its own reading, so a 1-frame block gives up to four rows.
			for (int i = 0; i < (frames * 4); i++)
			{
				tmp = buffer[offset + 4 + i];
				
				// Bytes outside 0..100 are skipped, including 128..255, which read as negative.
				// The row number still counts them, so skipping the second byte gives R1, R3, R4.
				if (tmp >= 0 && tmp <= 100)
				{
					tmpField = new String[3];
					tmpField[0] = "R"+String.valueOf((i+1));
					tmpField[1] = String.valueOf(tmp);
					tmpField[2] = " %";
					result.add(tmpField);
				}
			}

			return result;
		}
		else
			result = null;
		
		
		return result;
	}
	
	
	
	
	
	//0x0A
	private static ArrayList<String[]>
	  getSmartDisplayFieldFromRawBuffer(byte[] buffer, int offset)
	 {
	  ArrayList<String[]> result = new ArrayList<String[]>();
	  int s1, s2, heat;
	  float fs1, fs2;
	  String[] tmpField;
	  
	  byte S1_DecimalPlaces, S2_DecimalPlaces, HeatUnit;

	   // Needs 12 bytes from offset: the head, two 16-bit readings at +4 and +6, and a 32-bit
	   // value at +8. Otherwise it returns null.
	   if (offset < 0 || offset + 12 > buffer.length)
	     return null;

	   //TODO Unknown, to verify!!
	   S1_DecimalPlaces = buffer[offset];
	   HeatUnit = buffer[offset + 2];
	   S2_DecimalPlaces = buffer[offset + 3];
	   
	   s1 = VBusProtocol.getShort(buffer, offset + 4);
	   fs1 = s1;
	   // Readings are in tenths, so a raw 235 shows as 23.5.
	   fs1 = (float) (fs1 / 10.0);
	   
	   s2 = VBusProtocol.getShort(buffer, offset + 6);
	   fs2 = s2;
	   fs2 = (float) (fs2 / 10.0);
	   
	   heat = VBusProtocol.getInteger(buffer, offset + 8);

	   //get block type
     if (buffer[offset + 1] == BLOCKTYPE_SMARTDISPLAY) {
        // add first title for block type (like Description) --> Field(0)
        tmpField = new String[3];
        tmpField[0] = HeaderDecorater + " "
              + getDescriptionByType(BLOCKTYPE_SMARTDISPLAY) + " " + HeaderDecorater;
        tmpField[1] = "------------";
        tmpField[2] = "";
        result.add(tmpField);

        // S1
        tmpField = new String[3];
        tmpField[0] = "S1";
        tmpField[1] = String.valueOf(fs1);
        tmpField[2] = " °C";
        result.add(tmpField);

        // S2
        tmpField = new String[3];
        tmpField[0] = "S2";
        tmpField[1] = String.valueOf(fs2);
        tmpField[2] = " °C";
        result.add(tmpField);

        // Heat
        tmpField = new String[3];
        tmpField[0] = "Heat";
        // The 32-bit value is shown unscaled with a Wh unit.
        tmpField[1] = String.valueOf(heat);
        tmpField[2] = " Wh";
        result.add(tmpField);

     } else
        result = null;

     return result;
  }



	


	/**
	 * Dispatches on byte offset + 1. getFieldsFromPacket only calls this once it has checked that
	 * a 4-byte head fits.
	 */
	private static ArrayList<String[]> getFieldFromRawBuffer(byte[] buffer, int offset)
	{
		ArrayList<String[]> result;
		String[] tmpField;
		
		
		switch (buffer[offset + 1])
		{
		case BLOCKTYPE_ERRORMASK:
			result = getErrorMaskFieldFromRawBuffer(buffer, offset);
			break;
		case BLOCKTYPE_DREHZAHLEN:
			result = getPumpSpeedFieldFromRawBuffer(buffer, offset);
			break;
		case BLOCKTYPE_SMARTDISPLAY:
			result = getSmartDisplayFieldFromRawBuffer(buffer, offset);
			break;
		case BLOCKTYPE_TEMPERATURWERTE:
		case BLOCKTYPE_DRUCKWERTE:
		case BLOCKTYPE_EINSTRAHLUNG:
		case BLOCKTYPE_VOLUMENSTROM:
		case BLOCKTYPE_WAERMEMENGE:
		case BLOCKTYPE_SYSTEMINFO:
		case BLOCKTYPE_LEISTUNG:
		case BLOCKTYPE_BETRIEBSSTUNDEN:
		case BLOCKTYPE_WARNUNGSMASKE:
		case BLOCKTYPE_STATUSMASK:
			// Types listed here produce a title row with a placeholder value and no data rows.
			tmpField = new String[3];
			tmpField[0] = HeaderDecorater + " " + getDescriptionByType(buffer[offset + 1]) + " " + HeaderDecorater;
			tmpField[1] = "To implement";
			tmpField[2] = "";
			result = new ArrayList<String[]>();
			result.add(tmpField);
			break;
			
		default:
			// Reserved (0) and codes outside the table give null, so the block adds no rows.
			result = null;
			break;
		}
		
		
		
		return result;
	}

	
	
	
  
}
