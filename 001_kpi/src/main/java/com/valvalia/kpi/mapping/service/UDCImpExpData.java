/*
 * Serializable holder for one UDC field's values, set and read through getters and setters, with a
 * separate slot for a translated form of the expression. Only the two header setters enforce a
 * rule, rejecting text longer than MAX_HEADER_SIZE characters, and toString identifies a record as
 * ENTITY.FIELD, uuid.
 */
package com.valvalia.kpi.mapping.service;

import com.watchmark.common.exception.LocalizedException;

import java.io.Serializable;

/**
 * UDCImpExpData holds the basic UDC data along with some translation data.
 */
public final class UDCImpExpData implements Serializable
{
	private String entityName;
	private String fieldName;
	private String expression;
	private String aggregator;
	private String vendorName;
	private String fieldDesc;
	private String header1;
	private String header2;
	private String dataType;
	private boolean complex;
	private String sbhDefinitionName;
	private String sbhRate;
	private String uuid;
	// translated form of the expression
	private String translatedExpression;
	/**
	 * Character limit shared by header1 and header2; it is static, so one value serves every
	 * instance.
	 */
	private static int MAX_HEADER_SIZE=100;

	public String getAggregator()
	{
		return aggregator;
	}

	public void setAggregator(String aggregator)
	{
		this.aggregator = aggregator;
	}

	public String getEntityName()
	{
		return entityName;
	}

	public void setEntityName(String entityName)
	{
		this.entityName = entityName;
	}

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

	public String getFieldDesc()
	{
		return fieldDesc;
	}

	public void setFieldDesc(String fieldDesc)
	{
		this.fieldDesc = fieldDesc;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public String getHeader1()
	{
		return header1;
	}

	public void setHeader1(String header1) throws LocalizedException
	{
	  // A null passes. A 101-character value fails with LocalizedException carrying the message
	  // key, the limit, the text and its length, and header1 keeps its old value.
	  if(header1!=null &&
	      header1.length() > MAX_HEADER_SIZE)
	     throw new LocalizedException("mapping.udcfield.max_header",
	                                  MAX_HEADER_SIZE ,
	                                  header1,
	                                  header1.length());
		this.header1 = header1;
	}

	public String getHeader2()
	{
		return header2;
	}

	public void setHeader2(String header2) throws LocalizedException
	{
	  // Same check as setHeader1; a rejected value leaves header2 unchanged.
	  if(header2!=null &&
	      header2.length() > MAX_HEADER_SIZE)
	     throw new LocalizedException("mapping.udcfield.max_header",
	                                  MAX_HEADER_SIZE ,
	                                  header2,
	                                  header2.length());
		this.header2 = header2;
	}

	public String getVendorName()
	{
		return vendorName;
	}

	public void setVendorName(String vendorName)
	{
		this.vendorName = vendorName;
	}

	public void vaildate()
	{
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public boolean isComplex()
	{
		return complex;
	}

	public void setComplex(boolean complex)
	{
		this.complex = complex;
	}

   public void setSbhDefinitionName(String sbhDefinitionName)
   {
     this.sbhDefinitionName = sbhDefinitionName;
   }

   public String getSbhDefinitionName()
   {
     return sbhDefinitionName;
   }

   public void setSbhRate(String sbhRate)
   {
     this.sbhRate = sbhRate;
   }

   public String getSbhRate()
   {
     return sbhRate;
   }

	public String getUuid()
	{
		return uuid;
	}

	/**
	 * Returns the value it stores, so the call can be used inline.
	 */
	public String setUuid(String uuid)
	{
		this.uuid = uuid;
		return uuid;
	}

	@Override
	public String toString()
	{
		// Unset parts print as null, e.g. Cell.drops, null before a uuid is set.
		return getEntityName() + "." + getFieldName() + ", " +getUuid();
	}


	public String getTranslatedExpression()
	{
		return translatedExpression;
	}

	public void setTranslatedExpression(String translated)
	{
		// Stored on its own; setExpression does not change it, nor does this change expression.
		this.translatedExpression = translated;
	}

}
