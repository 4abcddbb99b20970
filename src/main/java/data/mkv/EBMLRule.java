/*
 * Named, typed rule whose subRules map child element IDs to their own rules, forming a tree.
 */
package data.mkv;

import java.util.HashMap;

public final class EBMLRule
{	
	public final String						name;
	public final char						type;
	public final HashMap<Integer, EBMLRule>	subRules = new HashMap<Integer, EBMLRule>();
	
	public EBMLRule(String name, char type)
	{
		this.name = name;
		this.type = type;
	}
}
