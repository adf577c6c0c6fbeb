/*
 * Holds one technology's name, description, character code, id and bit value as a mutable
 * serializable bean, with each field read and written through its own getter and setter and no
 * checks on the values.
 */
package com.valvalia.kpi.mapping.service;

import java.io.Serializable;

public class TechnologyData implements Serializable
{
	private String name;
	private String techDescription;
	private String techChar;
	private int techId;
	private int techBit;
	
    /**
     * Leaves the string fields null and the int fields zero until the setters are called.
     */
    public TechnologyData()
	{
		super();
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getTechBit() {
		return techBit;
	}
	public void setTechBit(int techBit) {
		this.techBit = techBit;
	}
	public String getTechChar() {
		return techChar;
	}
	public void setTechChar(String techChar) {
		this.techChar = techChar;
	}
	public String getTechDescription() {
		return techDescription;
	}
	public void setTechDescription(String techDescription) {
		this.techDescription = techDescription;
	}
	public int getTechId() {
		return techId;
	}
	public void setTechId(int techId) {
		this.techId = techId;
	}
}
