/*
 * Maps the attributes of an hsi XML element to three numbers: the current value, the change and
 * the change percentage.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * With strict=false, unknown elements and attributes are ignored; any of the three attributes that
 * is absent reads back as 0.0.
 */
@Root(name="hsi", strict=false)
public class HSIndeciesXMLRoot {

    @Attribute(name="current_value", required=false)
    private double current_value;
    
    @Attribute(name="change_value", required=false)
    private double change_value;
	
    @Attribute(name="change_percentage", required=false)
    private double change_percentage;
    
    public double getCurrentValue()
    {
    	return this.current_value;
    }
    
    public double getChangeValue()
    {
    	return this.change_value;
    }
    
    public double getChangePercentage()
    {
    	return this.change_percentage;
    }
}
