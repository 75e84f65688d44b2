/*
 * Holds one folder record with its parent id and display fields; isSelling() is true only for a
 * non-empty key, and toString() joins eight fields with '|', writing a literal 0 in the sixth
 * slot.
 */
package com.obnevo.scanwords;

public class ScanFolder{
	int id;
	int parent_id;
	public int points;
	String 	name;
	int 	version;
	String 	description;
	String 	icon;
	String key;
	String purchased;
	boolean changed;
	
	public ScanFolder(int id, int parent_id,
			String name, int ver, String desc, String icon, int points) {
		super();
		this.id = id;
		this.parent_id = parent_id;
		this.name = name;
		this.version = ver;
		this.description = desc;
		this.icon = icon;
		this.points = points;
	}

	public boolean isSelling(){
		return (key!=null && key.length()>0);
	}

	@Override
	public String toString(){
		return String.format("%s|%s|%s|%s|%s|%s|%s|%s", id, parent_id, name, description, icon, 0, version, points);
	}
}
