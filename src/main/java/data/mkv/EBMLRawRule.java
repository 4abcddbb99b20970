/*
 * Immutable definition of one EBML element kind: ID, name, type character, nesting level and
 * whether it may repeat or nest in itself. master is derived as type 'm'.
 */
package data.mkv;

public final class EBMLRawRule
{
	public final String		name;
	public final char		type;
	public final int		id;
	public final boolean	master;
	public final boolean	multiple;
	public final boolean	recursive;
	public final int		level;
	public EBMLRawRule(int id, String name, char type, int level, boolean multiple, boolean recursive)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.level = level;
		this.master = type == 'm';
		this.multiple = multiple;
		this.recursive = recursive;
	}
}
