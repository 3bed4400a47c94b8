/*
 * Simple XML binds the weather element's temperature, humidity and url attributes to these fields.
 * strict=false skips any other content, and an absent attribute leaves its getter returning null.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The weather answer: &lt;weather temperature=".." humidity=".." url=".."/&gt;. The texts are shown as
 * they are; url is the weather page.
 */
@Root(name="weather", strict=false)
public class WeatherXMLRoot {

	@Attribute(name="temperature", required=false)
	private String temperature;

	@Attribute(name="humidity", required=false)
	private String humidity;

	@Attribute(name="url", required=false)
	private String url;

	public String getTemperature() {
		return temperature;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getUrl() {
		return url;
	}
}
