/*
 * Decodes raw inverter register data into display text and numbers, and turns a time string into
 * the ASCII digits sent back to a device. Register buffers are int arrays whose elements are
 * combined as byte pairs, high element times 256 plus the next, by CalInt, CalDouble and CalLong.
 * The time readers build on CalInt or read ASCII digit characters directly. Bitmask decoders turn
 * each set bit into a name from the matching public static table and join several names with
 * dashes. Index lookups map a code to one table entry, each with its own out-of-range rule.
 */
package app.solar.ess.local;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PubCal 
{
	/**
	 * Eight entries read by GetKstar120dspAlarm: index 0 is the highest bit of an 8-bit value and
	 * index 7 the lowest; empty strings are bits with no name.
	 */
	public static String [] kstar120dspalarm = {"","","","Array Warning","Zero Power","FanC Lock"
		,	"FanB Lock","FanA Lock"};
	/**
	 * Thirty-two entries read by GetKstar120dspError, from bit 31 at index 0 down to bit 0 at
	 * index 31.
	 */
	public static String [] kstar120dsperror= {"","","","","","IGBT Fault","Auxiliary power off"
		,	"Abnormal Fluctuation of Grid Power","Frequency Consistent Fault"
		,	"Voltage Consistent Fault","GFCI Device Fault","GFCI Over Fault","SPI2 Communication Fail"
		,	"SPI Communication Fail","","Remote Off","PV Loss Fault","AC Relay Fault"
		,	"Sink Temperature Over","Ambient Temperature Over","Inverter Dc Currernt Over","Inverter Current Over"
		,	"Hard Inverter Current Over","PV Current High","Isolation Fault","Bus Volt Unbalance","Bus Volt High"
		,	"Bus Volt Low","Grid Freqency High","Grid Freqecncy Low","Grid Volt High","Grid Volt Low"};
	/**
	 * Indexed directly by the state code in GetKstar120State; codes 0..9 are valid.
	 */
	public static String [] kstar120state= {"System Initialization","Wait","Wait Check","Normal","Error","Permanent Error"
			,	"Ageing","Inv DSP Update","ARM Update","BST DSP Update"};
	/**
	 * Indexed directly by the model code in GetKstar120Style; the empty strings are unused codes
	 * in the sequence, so later models keep their fixed positions.
	 */
	public static String [] kstarstyle = {"KSG-1KSM3","KSG1.5KSM3","KSG2KSM3","KSG3KSM3","KSG3.2KDM3","KSG4KDM3","KSG5KDM3","KSG10K/KSG6KDM3","KSG12K","KSG15K"
			,"KSG17K","KSG20K","KSG30K","KSG40K","KSG50K","KSG60K","","","","","KSG25KHV","KSG36KHV","KSG50KHV","KSG60KHV","","","","","","","KSG8KTL","KSG10KTL","KSG12KTL","KSG25KTL"
		,"KSG30KTL","KSG33KTL","KSG36KTL","KSG40KTL","KSG50KHVC","KSG60KHVC"," KSG50K","KSG50KHV","KSG60K","KSG60KHV"," KSG70KHV","","","","","","KSG50KTL","KSG60KTL","KSG70KTL","KSG80KTL"
		," KSG60KHVC","KSG70KHVC","KSG80KHVC","KSG100KHVC","","KSG110SL","KSG100CL","KSG136UM","KSG110CL","","","KSG100UH","KSG136UH","KSG175UH","KSG200UH","KSG225UH"		};
	/**
	 * Same bit order as kstar120dspalarm: index 0 is bit 7 and index 7 is bit 0.
	 */
	public static String [] kstar120armalarm = {"Fuse Wire Warning","DSP Version Warning","Lighting Warning","Fan8 Lock"
		,	"Fan7 Lock","Fan5 Lock","Fan4 Lock","Clock Warning"};
	/**
	 * Only bit 0 (index 7) has a name; any other set bit contributes an empty string to the joined
	 * result.
	 */
	public static String [] kstar120armerror = {"","","","","","","","Error in communication with the DSP"};
	public static String [] kstar120mode = {"Independent","Parallel","Mixed"};
	/**
	 * Read by GetKstar120KSG136UMCountry, which has sixteen codes; kstar120_110country below
	 * repeats its first twelve entries.
	 */
	public static String [] kstar120_136country = {"China","Germany","Australia","Italy","Spain","England","Hungary"
		,"Belgium","Western Australia","Greece","France","Bangkok","Thailand","Station","Location","60Hz"};
	public static String [] kstar120_110country = {"China","Germany","Australia","Italy","Spain","England","Hungary"
		,"Belgium","Western Australia","Greece","France","Bangkok"	};
	
	/**
	 * Short fault names; the remark array with the same number holds the longer description at the
	 * matching position.
	 */
	public static String [] error1={"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "CommLose_HMI_C", "CommLose_M_S", "CommLose_HMI_S", "", "", "", "", "", "uRelayFail", "GFDIFault", "GroundIFault", "PVConfigWrong", "NoUtility"				};
	public static String [] remark1={"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Communication between salve cpu and collect board is failing", "Communication between main cpu and slave is failing", "Communication fails between HMI and Ctrl board", "", "", "", "", "", "Relay is Fail", "GFDI fault", "Ground current is too high", "PV settings is wrong", "Grid voltage is zero"				};
	public static String [] error2={"uSwAcOCP", "SwAcOCP", "SwAcOCP_T", "SwAcOCP_S", "SwAcOCP_R", "uHwAcOCP", "HwAcOCP", "HwAcOCP_T", "HwAcOCP_S", "HwAcOCP_R", "VGridTRUnderRating", "VGridSTUnderRating", "VGridRSUnderRating", "VGridTROverRating", "VGridSTOverRating", "VGridRSOverRating", "GridUFR", "GridOFR", "FGridTUnderRating", "FGridTOverRating", "FGridSUnderRating", "FGridSOverRating", "FGridRUnderRating", "FGridROverRating", "GridUVP", "GridOVP", "VGridTUnderRating", "VGridTOverRating", "VGridSUnderRating", "VGridSOverRating", "VGridRUnderRating", "VGridROverRating"				};
	public static String [] remark2={"RST phase Grid Current RMS value Over Rating", "RST phase Grid Current RMS value Over Rating", "T phase Grid Current RMS value Over Rating", "S phase Grid Current RMS value Over Rating", "R phase Grid Current RMS value Over Rating", "Output current over rating(unrecover)", "Output current over rating", "T phase Grid Current Over Rating trig the HW protect", "S phase Grid Current Over Rating trig the HW protect", "R phase Grid Current Over Rating trig the HW protect", "TR line voltage is under rating", "ST line voltage is under rating", "RS line voltage is under rating", "TR line voltage is over rating", "ST line voltage is over rating", "RS line voltage is over rating", "Grid frequency under rating", "Grid frequency over rating", "T phase Grid frequency Under Rating", "T phase Grid frequency Over Rating", "S phase Grid frequency Under Rating", "S phase Grid frequency Over Rating", "R phase Grid frequency Under Rating", "R phase Grid frequency Over Rating", "Grid volt under rating", "Grid volt over rating", "T phase Grid Volt Under Rating", "T phase Grid Volt Over Rating", "S phase Grid Volt Under Rating", "S phase Grid Volt Over Rating", "R phase Grid Volt Under Rating", "R phase Grid Volt Over Rating", "Grid voltage is zero"				};
	public static String [] error3={"BusOverFault", "BusLowFault", "uHWBusOVP", "HwBusOVP", "", "", "uHwOCP_Boost", "HwOCP_Boost", "HwOCP_Boost4", "HwOCP_Boost3", "HwOCP_Boost2", "HwOCP_Boost1", "Pv4AveCurOvrFault", "Pv3AveCurOvrFault", "Pv2AveCurOvrFault", "Pv1AveCurOvrFault", "", "", "", "PvIsoFault", "", "", "Pv4VoltLowFault", "Pv3VoltLowFault", "Pv2VoltLowFault", "Pv1VoltLowFault", "", "", "Pv4VoltOvrFault", "Pv3VoltOvrFault", "Pv2VoltOvrFault", "Pv1VoltOvrFault"				};
	public static String [] remark3={"DC Bus volt is high", "DC Bus volt is low", "Hardware protection for Bus voltage over rating(unrecover)", "Hardware protection for Bus voltage over rating", "", "", "Hardware protection for Boost current over rating(unrecover)", "Hardware protection for Boost current over rating", "Protection for boost4 current over rating(unrecover)", "Protection for boost3 current over rating(unrecover)", "Protection for boost2 current over rating(unrecover)", "Protection for boost1 current over rating(unrecover)", "Pv4 input current is too high", "Pv3 input current is too high", "Pv2 input current is too high", "Pv1 input current is too high", "", "", "", "Isolation resistance of PVplant is abnormal", "", "", "Pv4VoltLowFault", "Pv3VoltLowFault", "Pv2VoltLowFault", "Pv1VoltLowFault", "", "", "Pv4VoltOvrFault", "Pv3VoltOvrFault", "Pv2VoltOvrFault", "Pv1VoltOvrFault"				};
	public static String [] error4={"VacRmsUnbalance", "IacRmsUnbalance", "BusUnbalance", "", "ConsistFaultForDCI", "ConsistFaultForGFCI", "ConsistFaultForFac", "ConsistFaultForVac", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "LVRTFault", "PhaseSequenceFault", "PLLFault"				};
	public static String [] remark4={"The voltage of Tree phase are unbalance", "The Current of Tree phase are unbalance", "Bus voltage is unbalance", "", "Different value between Master and Slave for output DC injection current", "Different value between Master and Slave for GFCI", "Different value between Master and Slave for grid frequency", "Different value between Master and Slave for grid voltage", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Low voltage ride through fails", "Sequence of Phase is incorrect", "PLL fails"				};
	public static String [] error5={"AMBModuleOverTempFault", "", "", "", "", "BSTModule6OverTempFault", "BSTModule5OverTempFault", "BSTModule4OverTempFault", "BSTModule3OverTempFault", "BSTModule2OverTempFault", "BSTModule1OverTempFault", "BSTModuleOverTempFault", "INVModule3OverTempFault", "INVModule2OverTempFault", "INVModule1OverTempFault", "INVModuleOverTempFault", "", "", "uGFCIDeviceFault", "uGFCIOver5TimesFault", "GFCIJumpOverLimit4", "GFCIJumpOverLimit3", "GFCIJumpOverLimit2", "GFCIJumpOverLimit1", "", "", "", "", "DC_Inj_High", "DCIGridTOverLimit", "DCIGridSOverLimit", "DCIGridROverLimit"				};
	public static String [] remark5={"Amb Over temperature too high", "", "", "", "", "Boost Module 6 over temperature", "Boost Module 5 over temperature", "Boost Module 4 over temperature", "Boost Module 3 over temperature", "Boost Module 2 over temperature", "Boost Module 1 over temperature", "Boost Module over temperature", "INV Module 3 over temperature", "INV Module 2 over temperature", "INV Module 1 over temperature", "INV Module over temperature", "", "", "GFCI sense device is filed", "Ground current is higher than 300mA more than N times", "Ground current is higher than 300mA", "Jump fault for Ground current over limit of 150mA", "Jump fault for Ground current over limit of 60mA", "Jump fault for Ground current over limit of 30mA", "", "", "", "", "The DC injection check for grid Current is over rating", "T phase DC injection check for grid Current is over rating", "S phase DC injection check for grid Current is over rating", "R phase DC injection check for grid Current is over rating"				};
	public static String [] error6={"AuxPower2Fault", "AuxPower1Fault", "", "", "", "", "RTCRWFault", "Ref V Fault", "", "", "HwS_ADFaultGFCI", "HwS_ADFaultDCI", "HwS_ADFaultIGrid", "HwS_ADFaultVinv", "HwS_ADFaultVGrid", "", "HwM_ADFaultGFCI", "HwM_ADFaultDCI", "HwM_ADFaultIGrid", "HwM_ADFaultVinv", "HwM_ADFaultVGrid", "", "", "", "EEPROM_Read_Failure_HMI", "EEPROM_Write_Failure_HMI", "EEPROM_Read_Failure_Ctl", "EEPROM_Write_Failure_Ctl", "", "HMIChipFault", "MChipFault", "SChipFault"				};
	public static String [] remark6={"Auxiliary power 2 fails", "Auxiliary power 1 fails", "", "", "", "", "RTC on Commuication board can\u2019t read or write", "The reference voltage inside are abnormal", "", "", "S CPU AD channel for GFCI fault", "S CPU AD channel for DCI fault", "S CPU AD channel for Grid current fault", "S CPU AD channel for INV voltage fault", "S CPU AD channel for Grid voltage fault", "", "M CPU AD channel for GFCI fault", "M CPU AD channel for DCI fault", "M CPU AD channel for Grid current fault", "M CPU AD channel for INV voltage fault", "M CPU AD channel for Grid voltage fault", "", "", "", "EEPROM can\u2019t write (unrecover) on HMI board", "EEPROM can\u2019t write(unrecover) on HMI board", "EEPROM can\u2019t write (unrecover) on control board", "EEPROM can\u2019t write(unrecover) on control board", "", "HMI CPU fails", "Master CPU fails", "Slave CPU fails"				};
	public static String [] error7={"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "PVCurrentUnbalanceFault", "uNoBusVoltFault"				};
	public static String [] remark7={"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Multi PV current is unbalance", "Pv voltage is normal, but bus no voltage "				};
	public static String [] error8={"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "LightingAlarm", "", "", "", "DcFan4Fault", "DcFan3Fault", "DcFan2Fault", "DcFan1Fault", "DcFanFault"				};	
	public static String [] remark8={"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Lighting protection alarm", "", "", "", "Fan4 fails", "Fan3 fails", "Fan2 fails", "Fan1 fails", "Fan fails"				};
	
	/**
	 * Sixteen names per table, one for each bit of a 16-bit fault word; REV and empty entries are
	 * bits without a name.
	 */
	public static String [] stofault1={"HardwareTrip", "MainsLost", "GridVoltFault", "GridFreqFault", "PvVoltFault", "BusVoltFault", "BatteryVoltFault", "Ac10MinsVoltFault", "Dci_OCP", "Dcv_OVP", "SW_OCP", "RC_OCP", "IsolationFault", "TemperatureOverFault", "BatteryConnDirFault", "SampleConsistenceFault"};
	public static String [] stofault2={"EpsOverLoad", "POverLoad", "InputConfigFault", "BatLowFault", "REV", "REV", "REV", "BMS_Lost", "InternalCommsFault", "Fan_DeviceFault", "HCT_DeviceFault", "EepromFault", "RCD_Dev_Fault", "EpsRelayFault", "GridRelayFault", "Other_DeviceFault"};
	public static String [] stofault7={"HmiEepromFault", "SciCommsFault", "Meter_Lost", "", "", "", "", "", "", "", "", "", "", "", "", ""};
	public static String [] stofault8={"BMS_Fault_VOLT", "BMS_Fault_TEPR", "BMS_Fault_IN_COM", "BMS_Fault_DCOV", "BMS_Fault_RV", "BMS_Fault_RELAY", "BMS_Fault_CELL", "BMS_Fault_OTHER", "", "", "", "", "", "", "", ""};
	public static String [] stofault9={"BMS_Protect_PRE_CHG", "BMS_Protect_CHG_OV", "BMS_Protect_DSG_UV", "BMS_Protect_CHG_OT", "BMS_Protect_CHG_UT", "BMS_Protect_DSG_OT", "BMS_Protect_DSG_UT", "BMS_Protect_DSG_OC", "BMS_Protect_CHG_OC", "BMS_Protect_OCD", "BMS_Protect_DSG_USOC", "BMS_Protect_OFFLINE", "BMS_Protect_OVD", "BMS_Protect_OTD", "BMS_Protect_OSOP", "BMS_Protect_NC_FAULT"};
	public static String [] stofault10={"BMS_Alarm_PRE_CHG", "BMS_Alarm_CHG_OV", "BMS_Alarm_DSG_UV", "BMS_Alarm_CHG_OT", "BMS_Alarm_CHG_UT", "BMS_Alarm_DSG_OT", "BMS_Alarm_DSG_UT", "BMS_Alarm_DSG_OC", "BMS_Alarm_CHG_OC", "BMS_Alarm_OCD", "BMS_Alarm_DSG_USOC", "BMS_Alarm_OFFLINE", "BMS_Alarm_OVD", "BMS_Alarm_OTD", "BMS_Alarm_OSOP", "BMS_Alarm_NC_FAULT"};
	
	/**
	 * Reads six consecutive 2-element fields (year, month, day, hour, minute, second), twelve
	 * elements from address, each holding BCD digits.
	 */
	public static String GetTime(int[] data,int address)
	{
		// Adding 8192 (0x2000) and printing in hex turns a two-digit BCD year into four digits: a
		// field of 0x24 gives 0x2024, printed as "2024".
		int year=CalInt(data,address,2)+8192;
		int month=CalInt(data,address+2,2);
		int day=CalInt(data,address+4,2);
		int hour=CalInt(data,address+6,2);
		int minute=CalInt(data,address+8,2);
		int second=CalInt(data,address+10,2);
		// The %x conversions print each BCD field's hex digits as decimal-looking text; a month
		// field of 0x12 (18) prints as "12".
		return String.format("%04x-%02x-%02x %02x:%02x:%02x",year,month,day,hour,minute,second);
	}
	
	/**
	 * Expects fourteen elements holding ASCII digit code points (4 for year, then 2 each); new
	 * String(int[],offset,count) treats them as Unicode code points.
	 */
	public static String GetRenacTime(int[] data,int address)
	{
		// Integer.valueOf throws NumberFormatException if any of these characters is not a digit.
		Integer year=Integer.valueOf(new String(data, address, 4));  
		Integer month=Integer.valueOf(new String(data, address+4, 2)); 
		Integer day=Integer.valueOf(new String(data, address+6, 2)); 
		Integer hour=Integer.valueOf(new String(data, address+8, 2)); 
		Integer minute=Integer.valueOf(new String(data, address+10, 2)); 
		Integer second=Integer.valueOf(new String(data, address+12, 2)); 
		return String.format("%04d-%02d-%02d %02d:%02d:%02d",year,month,day,hour,minute,second);
	}
	/**
	 * Same 2-element field layout as GetTime, but each field is a plain binary number: a year
	 * field of 24 becomes 2024, and the parts are joined with underscores.
	 */
	public static String GetRenacStorageTime(int[] data,int address)
	{
		int year=CalInt(data,address,2)+2000;
		int month=CalInt(data,address+2,2);
		int day=CalInt(data,address+4,2);
		int hour=CalInt(data,address+6,2);
		int minute=CalInt(data,address+8,2);
		int second=CalInt(data,address+10,2);
		return String.format("%04d_%02d_%02d_%02d_%02d_%02d",year,month,day,hour,minute,second);
	}
	/**
	 * Returns the first entry for any index outside 0..11, so an unknown code is indistinguishable
	 * from code 0.
	 */
	public static String GetKstar120KSG110CLCountry(int index)
	{
		String result="";
		if(index<PubCal.kstar120_110country.length&&index>=0)
			result=PubCal.kstar120_110country[index];
		else
			result=PubCal.kstar120_110country[0];
		return result;
	}
	/**
	 * Same fallback as the 110 lookup, over sixteen codes 0..15.
	 */
	public static String GetKstar120KSG136UMCountry(int index)
	{
		String result="";
		if(index<PubCal.kstar120_136country.length&&index>=0)
			result=PubCal.kstar120_136country[index];
		else
			result=PubCal.kstar120_136country[0];
		return result;
	}
	public static String GetKstar120mode(int index)
	{
		String result="";
		// Out-of-range values fall back to "Independent".
		if(index<PubCal.kstar120mode.length&&index>=0)
			result=PubCal.kstar120mode[index];
		else
			result=PubCal.kstar120mode[0];
		return result;
	}
	
	/**
	 * Pads the binary text to 32 characters so that character i is bit 31-i and lines up with
	 * kstar120dsperror[i]; returns "" when no bit is set.
	 */
	public static String GetKstar120dspError(long data)
	{
		
		String strtemp=Long.toBinaryString(data);
		// Long.toBinaryString has no leading zeros, so without this padding a small value would
		// map its bits to the wrong table entries.
		while(strtemp.length()<32)
		{
			strtemp="0"+strtemp;
		}
		String result="";
		// Example: data 3 sets characters 30 and 31, giving "Grid Volt High-Grid Volt Low".
		for(int i=0;i<strtemp.length();i++)
		{
			if(strtemp.charAt(i)=='1')
			{
				// The first name is added without a dash so the result never starts with a
				// separator.
				if(result.equals(""))
				{
					result=PubCal.kstar120dsperror[(i)];
				}
				else
				{
					result=result+"-"+PubCal.kstar120dsperror[(i)];
				}
			}
		}
		return result;
	}
	
	/**
	 * Same bit walk over 8 bits: data 1 gives "FanA Lock"; data 0x10 sets character 3, giving
	 * "Array Warning".
	 */
	public static String GetKstar120dspAlarm(int data)
	{
		
		String strtemp=Integer.toBinaryString(data);
		while(strtemp.length()<8)
		{
			strtemp="0"+strtemp;
		}
		String result="";
		for(int i=0;i<strtemp.length();i++)
		{
			if(strtemp.charAt(i)=='1')
			{
				if(result.equals(""))
				{
					result=PubCal.kstar120dspalarm[(i)];
				}
				else
				{
					result=result+"-"+PubCal.kstar120dspalarm[(i)];
				}
			}
		}
		return result;
	}
	
	/**
	 * Same 8-bit walk over kstar120armalarm: data 1 gives "Clock Warning", data 0x80 gives "Fuse
	 * Wire Warning".
	 */
	public static String GetKstar120armAlarm(int data)
	{
		
		String strtemp=Integer.toBinaryString(data);
		while(strtemp.length()<8)
		{
			strtemp="0"+strtemp;
		}
		String result="";
		for(int i=0;i<strtemp.length();i++)
		{
			if(strtemp.charAt(i)=='1')
			{
				if(result.equals(""))
				{
					result=PubCal.kstar120armalarm[(i)];
				}
				else
				{
					result=result+"-"+PubCal.kstar120armalarm[(i)];
				}
			}
		}
		return result;
	}
	
	/**
	 * Same 8-bit walk over kstar120armerror: data 1 gives "Error in communication with the DSP".
	 */
	public static String GetKstar120armError(int data)
	{
		
		String strtemp=Integer.toBinaryString(data);
		while(strtemp.length()<8)
		{
			strtemp="0"+strtemp;
		}
		String result="";
		for(int i=0;i<strtemp.length();i++)
		{
			if(strtemp.charAt(i)=='1')
			{
				if(result.equals(""))
				{
					result=PubCal.kstar120armerror[(i)];
				}
				else
				{
					result=result+"-"+PubCal.kstar120armerror[(i)];
				}
			}
		}
		return result;
	}
	
	public static String GetKstar120State(int index)
	{
		String result="";
		// Unlike the country lookups, an out-of-range state returns "" instead of falling back.
		if(index<PubCal.kstar120state.length&&index>=0)
			result=PubCal.kstar120state[index];
		return result;
	}
	
	/**
	 * Returns "" for codes outside the table; unlike the country lookups, there is no fallback
	 * entry.
	 */
	public static String GetKstar120Style(int index)
	{
		String result="";
		// Empty entries in kstarstyle also return "".
		if(index<PubCal.kstarstyle.length&&index>=0)
		{
			result=PubCal.kstarstyle[index];
		}
		return result;
	}
	/**
	 * Maps storage state codes 0..10 to names.
	 */
	public static String GetRenacStorageState(int index)
	{
		String result="Normal";
		switch(index)
		{
			case 0:result="Wait";break;
			case 1:result="Check";break;
			case 2:result="Normal";break;
			case 3:result="StandBy";break;
			case 4:result="Fault";break;
			case 5:result="Permanent";break;
			case 6:result="Update";break;
			case 7:result="Eps check";break;
			case 8:result="Eps";break;
			case 9:result="Self test";break;
			case 10:result="Idle";break;
			// Unknown codes, negative ones included, also read "Normal", so they look the same as
			// code 2.
			default:result="Normal";break;
		}
		return result;
	}
	/**
	 * Example: data 9 gives low bits 1 ("Charge"), then bit 3 replaces that with "Balance charge
	 * request"; data 2 gives "Discharge".
	 */
	public static String GetRenacStorageBatteryState(int data)
	{
		String result="";
		// For non-negative input, the remainder keeps the low three bits. Values 4..7, and
		// negative input, leave the result "". Bit 3 set means a balance charge request.
		int temp=data%8;
		if(temp==0)
		{
			result="Sleep";
		}
		else if(temp==1)
		{
			result="Charge";
		}
		else if(temp==2)
		{
			result="Discharge";
		}
		else if(temp==3)
		{
			result="Idle";
		}
		// Checked after the low-bit decode so that this result always wins when bit 3 is set.
		if(((data>>3)%2)==1)
		{
			result="Balance charge request";
		}
		return result;
	}
	/**
	 * Only zero reads "NG"; any other value, negative included, reads "OK".
	 */
	public static String GetRenacStorageBmsState(int data)
	{
		String result="";
		if(data==0)
		{
			result="NG";
		}
		else
		{
			result="OK";
		}return result;
	}
	/**
	 * Same rule as the BMS state: zero is "NG", anything else is "OK".
	 */
	public static String GetRenacStorageMeterState(int data)
	{
		String result="";
		if(data==0)
		{
			result="NG";
		}
		else
		{
			result="OK";
		}	
		return result;
	}
	/**
	 * Reads a big-endian register value and divides it by bitimes, a scale factor. datalength 2
	 * reads two elements; any other length reads four.
	 */
	public static double CalDouble(int[] data,int address,int datalength,boolean sign,int bitimes)
	{
		double temp=0;
		if(datalength==2)
		{
			if(sign)
			{
				// Casting to short reinterprets the 16-bit value as two's complement: elements
				// 0xFF,0x38 give 65336, then -200, and with bitimes 10 the result is -20.0.
				temp=(short)(data[address]*256+data[address+1]);
			}
			else
			{
				temp=data[address]*256+data[address+1];
			}
		}
		else
		{
			if(sign)
			{
				// The int arithmetic wraps on overflow, so the product keeps the 32-bit pattern:
				// four 0xFF elements give -1.
				temp=(int)((data[address]*256+data[address+1])*65536+(data[address+2]*256+data[address+3]));
			}
			else
			{
				// The 65536L factor forces long arithmetic, so four 0xFF elements give 4294967295
				// instead of wrapping negative.
				temp=(data[address]*256+data[address+1])*65536L+(data[address+2]*256+data[address+3]);
			}
		}
		// This is floating-point division, so a bitimes of 0 yields an infinity or NaN rather than
		// an exception.
		return temp/bitimes;
	}
	/**
	 * Unsigned 16-bit big-endian read: elements 0x01,0x2C give 300.
	 */
	public static int CalInt(int[] data,int address,int datalength)
	{
		int temp=0;
		if(datalength==2)
		{
			temp=data[address]*256+data[address+1];
		}
		// Any datalength other than 2 returns 0 without reading the array.
		return temp;
	}
	/**
	 * Unsigned 32-bit big-endian read into a long; any datalength other than 4 returns 0.
	 */
	public static long CalLong(int[] data,int address,int datalength)
	{
		long temp=0;
		if(datalength==4)
		{
			temp=(data[address]*256+data[address+1])*65536L+(data[address+2]*256+data[address+3]);
		}
		return temp;
	}
	/**
	 * Produces fourteen ASCII digit bytes: two-digit year offset from 2000, month, day, hour,
	 * minute and second, then a weekday digit and a trailing "0".
	 */
	public static byte []StrTimetoByte(String str)
	{
		String temp;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		// Parsing with a ParsePosition reports failure by returning null instead of throwing
		// ParseException.
		Date dt=formatter.parse(str, new ParsePosition(0));
		Calendar c=Calendar.getInstance();
		c.setTime(dt);
		// Calendar months are 0-based, hence the +1; the year minus 2000 fits two digits only for
		// years 2000..2099.
		temp=String.format("%02d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR)-2000,c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH)
				,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
		// Sunday is sent as 7, other days as 1..6
		if(c.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
		{
			temp+="70";
		}
		else
		{
			// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting 1 gives Monday as
			// 1; a Monday yields "10".
			temp+=String.format("%d0", c.get(Calendar.DAY_OF_WEEK)-1);
		}
				
		// Every character is an ASCII digit, so the bytes are the same in any common default
		// charset.
		return temp.getBytes();
	}

	/**
	 * Produces fourteen ASCII digits with a four-digit year and no weekday, the same layout
	 * GetRenacTime reads back.
	 */
	public static byte []StrTimetoRenacByte(String str)
	{
		String temp;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date dt=formatter.parse(str, new ParsePosition(0));
		Calendar c=Calendar.getInstance();
		c.setTime(dt);
		// The formatter and Calendar.getInstance both use the default time zone, so the fields
		// printed here match the parsed string.
		temp=String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH)
				,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
		return temp.getBytes();
	}
}
