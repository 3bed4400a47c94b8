/*
 * Empty class whose only member is a public no-argument constructor.
 */
package com.raltavik.MetroShare;

public class LiveStreamingXMLHandler {
	public LiveStreamingXMLHandler(){}
}
