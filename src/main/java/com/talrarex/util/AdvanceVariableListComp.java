/*
 * Orders AdvanceVariableForm entries for display. Entries whose active flag is "on" sort by
 * numeric position, with any realizationPercent entry last among them, and entries with a null
 * active flag come after the others.
 */
package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.Comparator;

public class AdvanceVariableListComp implements Comparator<AdvanceVariableForm>
{
	public int compare(AdvanceVariableForm o1, AdvanceVariableForm o2)
	{
		if(o1 == null || o2 == null)
			return 0;
		
		AdvanceVariableForm oFirst = o1;
		AdvanceVariableForm oSecond = o2;
		
		if(oFirst.getActive() != null && 
				 oFirst.getActive().equals("on") &&
				 oSecond.getActive() != null && 
				 oSecond.getActive().equals("on"))
		{
			// An entry named "realizationPercent" (any case) compares greater than any other entry,
			// so it moves towards the end.
			boolean bFirstRp = oFirst.getName().compareToIgnoreCase("realizationPercent") == 0;
			boolean bSecondRp = oSecond.getName().compareToIgnoreCase("realizationPercent") == 0;
			if(bFirstRp || bSecondRp)
				return bFirstRp == bSecondRp ? 0 : (bFirstRp ? 1 : -1);
			// Positions are parsed with new Integer, so a non-numeric position throws
			// NumberFormatException. A null position sorts after a set one.
			if(oFirst.getPosition() != null && oSecond.getPosition() != null)
			{
				Integer iVal1 = new Integer(oFirst.getPosition());
				Integer iVal2 = new Integer(oSecond.getPosition());
				return iVal1.compareTo(iVal2);
			}
			else
			{
				if(oFirst.getPosition() == null && oSecond.getPosition() == null)
				{
					return 0;
				}
				else
				{
					if(oFirst.getPosition() == null)
						return 1;
					else
						return -1;
				}
			}
			
		}
		else
		{
			// Here only whether the active flag is null matters: two nulls are equal, a null first
			// entry sorts later, and anything else returns -1.
			if(oFirst.getActive() == null && oSecond.getActive() == null)
			{
				return 0;
			}
			else
			{
				if(oFirst.getActive() == null)
					return 1;
				else
					return -1;
			}
		}
	}
	

}
