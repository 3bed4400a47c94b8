/*
 * Maps a merchant_info element's product, price and contact attributes to strings, kept exactly as
 * written in the XML. strict=false ignores anything else, and each field stays null when its
 * attribute is missing.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="merchant_info", strict=false)
public class PostDetailsMerchantItem {
    @Attribute(name="product_name", required=false)
    private String product_name;
    
    @Attribute(name="price", required=false)
    private String price;
    
    @Attribute(name="merchant_name", required=false)
    private String merchant_name;
    
    @Attribute(name="address", required=false)
    private String address;
    
    @Attribute(name="phone_number", required=false)
    private String phone_number;
    
    @Attribute(name="email_address", required=false)
    private String email_address;
    
    @Attribute(name="website_address", required=false)
    private String website_address;

    @Element(name="dummy", required=false)
    private String dummy;
    
    /**
     * Simple creates instances through this no-argument constructor and then fills the annotated
     * fields.
     */
    public PostDetailsMerchantItem() {};

	public String getProductname() {
		return product_name;
	}

	public String getPrice() {
		return price;
	}

	public String getMerchantName() {
		return merchant_name;
	}

	public String getAddress() {
		return address;
	}

	public String getPhoneNum() {
		return phone_number;
	}

	public String getEmailAddress() {
		return email_address;
	}

	public String getWebsiteAddress() {
		return website_address;
	}
    
    
}
