/*
 * Holds a person's name, postal address, phone numbers and email, with a validator that records
 * field-keyed error messages. Every constructor funnels into the sixteen-argument one, which fills
 * fields through the setters and leaves the id null. Identity depends on the id: before an id is
 * set an address equals only itself, and afterwards equality and hashing use the id alone. isValid
 * checks the format of optional fields, then the required fields, writing localized keys into the
 * errors map that getErrors exposes.
 */
package com.norsalor.bridgegate.accountMgt;

import com.norsalor.bridgegate.TextFormatter;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Serializable;
import java.util.HashMap;

public class Address implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id, firstName, middleName, lastName,
		addressLine1, addressLine2, addressLine3, city, stateProvince, zipPostalCode,
		country, dayPhone, dayPhoneExt, eveningPhone, eveningPhoneExt, faxPhone,
		email;

	/**
	 * Maps an encoded field key to an encoded message key. isValid only adds or overwrites entries
	 * and never clears them, so an error from an earlier call remains after the field is
	 * corrected.
	 */
	private HashMap<String, String> errors = new HashMap<String, String>();
	
	public Address() {
		this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}
	/**
	 * The two names go to firstName and lastName, and every other field starts null.
	 */
	public Address(String firstName, String lastName) {
		this(firstName, null, lastName, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Parameter order, with evening phone, its extension, fax and email last, must match the calls
	 * in the two shorter constructors.
	 */
	public Address(String firstName, String middleName, String lastName,
			String addressLine1, String addressLine2, String addressLine3,
			String city, String stateProvince, String zipPostalCode,
			String country, String dayPhone, String dayPhoneExt,
			String evPhone, String evPhoneExt,	String fax, String emailAddress) {
		
		this.setFirstName(firstName);
		this.setMiddleName(middleName);
		this.setLastName(lastName);
		this.setAddressLine1(addressLine1);
		this.setCity(city);
		this.setStateProvince(stateProvince);
		this.setZipPostalCode(zipPostalCode);
		this.setCountry(country);
		this.setDayPhone(dayPhone);
		this.setDayPhoneExt(dayPhoneExt);
		// A new address never carries an id; it gets one only through setId.
		this.setId(null);

		this.setAddressLine2(addressLine2);
		this.setAddressLine3(addressLine3);

		this.setEveningPhone(evPhone);
		this.setEveningPhoneExt(evPhoneExt);
		this.setFaxPhone(fax);

		this.setEmail(emailAddress);
	}

	public String getId() { return id; }
	public void setId(String nId) { id = nId; }


	/**
	* Tests whether a string is null or empty.
	*
	* @param string The string to be tested.
	* @return <code>true</code> if the string is null or empty,
	* <code>false</code> if it is nonempty
	*/
	private boolean blank(String string) {
		if (string == null || string.length() < 1) return true;
		return false;
	}

	/**
	* Tests whether a string contains any alphabetic characters.
	*
	* @param string The string to be tested.
	* @return <code>true</code> if the string contains any alphabetic characters,
	* <code>false</code> if it contains no alphabetic characters
	*/
	private boolean containsLetter(String string) {
		// Scans every character without stopping early. The string must not be null, which callers
		// ensure by checking blank first. Any Unicode letter counts, so "555-0100 x12" is rejected
		// because of the x.
		boolean containsLetter = false;
		char[] c = string.toCharArray();
		for (int i=0; i<c.length; i++) {
			char ch = c[i];
			if (Character.isLetter(ch)) containsLetter = true;
		}
		return containsLetter;
	}

	/**
	 * Copies every field except the id, so the destination keeps its own identity for equals and
	 * hashCode. A null destination is ignored.
	 */
	public void copyInto(Address destinationAddress) {
		if (destinationAddress==null) return;

		destinationAddress.setAddressLine1(this.addressLine1);
		destinationAddress.setAddressLine2(this.addressLine2);
		destinationAddress.setAddressLine3(this.addressLine3);
		destinationAddress.setCity(this.city);
		destinationAddress.setCountry(this.country);
		destinationAddress.setDayPhone(this.dayPhone);
		destinationAddress.setDayPhoneExt(this.dayPhoneExt);
		destinationAddress.setEmail(this.email);
		destinationAddress.setEveningPhone(this.eveningPhone);
		destinationAddress.setEveningPhoneExt(this.eveningPhoneExt);
		destinationAddress.setFaxPhone(this.faxPhone);
		destinationAddress.setFirstName(this.firstName);
		destinationAddress.setLastName(this.lastName);
		destinationAddress.setMiddleName(this.middleName);
		destinationAddress.setStateProvince(this.stateProvince);
		destinationAddress.setZipPostalCode(this.zipPostalCode);
	}

	/**
	 * With no id an address equals only itself; once ids are set, addresses are equal by id alone.
	 * hashCode is overridden to match.
	 */
	public boolean equals(Object object) {
		if (object==null || !(object instanceof Address)) return false;
		String id = getId();
		if (id == null) return (this == object);
		return id.equals(((Address)object).getId());
	}

	/**
	 * Falls back to the identity hash while no id is set. Setting an id afterwards changes the
	 * hash, so an address should get its id before it goes into a hashed collection.
	 */
	public int hashCode() {
		String id = getId();
		if (id == null) return System.identityHashCode(this);
		return id.hashCode();
	}

	public String getAddressLine1() { return this.addressLine1; }

	public String getAddressLine2() { return this.addressLine2; }

	public String getAddressLine3() { return this.addressLine3; }

	public String getCity() { return this.city; }

	public String getCountry() { return this.country; }

	public String getDayPhone() { return this.dayPhone; }

	public String getDayPhoneExt() { return this.dayPhoneExt; }

	public String getEmail() { return this.email; }

	public String getEveningPhone() { return this.eveningPhone; }

	public String getEveningPhoneExt() { return this.eveningPhoneExt; }

	public String getFaxPhone() { return this.faxPhone; }

	public String getFirstName() { return this.firstName; }

	public String getLastName() { return this.lastName; }

	public String getMiddleName() { return this.middleName; }

	public String getStateProvince() { return this.stateProvince; }

	public String getZipPostalCode() { return this.zipPostalCode; }

	/**
	 * Only the exact code "US" counts as domestic, so "us" or "CA" are foreign. The country must
	 * be non-null, since equals is called on it.
	 */
	public boolean isForeign() {
		if (this.country.equals("US")) return false;
		return true;
	}

	private void setError(String key, String value) { errors.put(key, value); }

	public HashMap<?,?> getErrors() { return errors; }

	/**
	 * Runs every check even after one fails, so all problems are recorded in a single pass. Format
	 * checks apply only to non-blank values and the required-field checks only to blank ones, so
	 * no field gets both errors.
	 */
	public boolean isValid() {
		boolean valid = true;
		
		if (!blank(this.getEmail())) {
			if (!TextFormatter.isValidEmail(this.getEmail())) {
				setError( LocalizedText.encodeKey("EMAIL_ADDR"),  LocalizedText.encodeKey("ERR_EMAIL_INVALID_ADDR"));
				valid = false;
			}
		}
		
		if (!blank(this.getFaxPhone())) {
			if (containsLetter(this.getFaxPhone()))
				{ setError( LocalizedText.encodeKey("FAX_PHONE"),  LocalizedText.encodeKey("ERR_FAX_FORMAT")); valid=false; }
		}
		if (!blank(this.getEveningPhone())) {
			if (containsLetter(this.getEveningPhone()))
				{ setError( LocalizedText.encodeKey("EVENING_PHONE"),  LocalizedText.encodeKey("ERR_EVENING_PHONE_FORMAT")); valid=false; }
		}
		if (!blank(this.getDayPhone())) {
			if (containsLetter(this.getDayPhone()))
				{ setError(LocalizedText.encodeKey("DAY_PHONE"), LocalizedText.encodeKey("ERR_DAY_PHONE_FORMAT")); valid=false; }
		}
		
		if (blank(this.getDayPhone()))
			{ setError(LocalizedText.encodeKey("DAY_PHONE"),   LocalizedText.encodeKey("ERR_NULL_DAY_PHONE")); valid=false; }
		if (blank(this.getEmail()))
			{ setError(LocalizedText.encodeKey("EMAIL_ADDR"), LocalizedText.encodeKey("ERR_NULL_EMAIL_ADDR")); valid=false; }
		if (blank(this.getZipPostalCode()))
			{ setError(LocalizedText.encodeKey("ZIP_POST_CODE"), LocalizedText.encodeKey("ERR_NULL_ZIP")); valid=false; }
		if (blank(this.getCountry()))
			{ setError(LocalizedText.encodeKey("COUNTRY"), LocalizedText.encodeKey("ERR_NULL_COUNTRY")); valid=false; }
		// State or province is required only when the country is US or CA; a blank state with
		// country "DE" passes.
		if (blank(this.getStateProvince()) && ("US".equals(getCountry())||"CA".equals(getCountry())) )
			{ setError(LocalizedText.encodeKey("STATE_PROV"), LocalizedText.encodeKey("ERR_NULL_STATE")); valid=false; }
		if (blank(this.getCity()))
			{ setError(LocalizedText.encodeKey("ACCOUNT_CITY"), LocalizedText.encodeKey("ERR_NULL_CITY")); valid=false; }
		if (blank(this.getAddressLine1()))
			{ setError(LocalizedText.encodeKey("ADDR_LINE1"), LocalizedText.encodeKey("ERR_NULL_STREET_ADRR")); valid=false; }
		if (blank(this.getLastName()))
			{ setError(LocalizedText.encodeKey("LAST_NAME"), LocalizedText.encodeKey("ERR_NULL_LAST_NM")); valid=false; }
		if (blank(this.getFirstName()))
			{ setError(LocalizedText.encodeKey("FIRST_NAME"), LocalizedText.encodeKey("ERR_NULL_FIRST_NM")); valid=false; }
		
		return valid;
	}


	public void setAddressLine1(String addressLine1) { this.addressLine1 = addressLine1; }

	public void setAddressLine2(String addressLine2) { this.addressLine2 = addressLine2; }

	public void setAddressLine3(String addressLine3) { this.addressLine3 = addressLine3; }

	public void setCity(String city) { this.city = city; }

	public void setCountry(String country) { this.country = country; }

	public void setDayPhone(String dayPhone) { this.dayPhone = dayPhone; }

	public void setDayPhoneExt(String dayPhoneExt) { this.dayPhoneExt = dayPhoneExt; }

	public void setEmail(String email) { this.email = email; }

	public void setEveningPhone(String eveningPhone) { this.eveningPhone = eveningPhone; }

	public void setEveningPhoneExt(String eveningPhoneExt) { this.eveningPhoneExt = eveningPhoneExt; }

	public void setFaxPhone(String faxPhone) { this.faxPhone = faxPhone; }

	public void setFirstName(String firstName) { this.firstName = firstName; }

	public void setLastName(String lastName) { this.lastName = lastName; }

	public void setMiddleName(String middleName) { this.middleName = middleName; }

	public void setStateProvince(String stateProvince) { this.stateProvince = stateProvince; }

	public void setZipPostalCode(String zipPostalCode) { this.zipPostalCode = zipPostalCode; }

	/**
	 * Prefixes the values with the localized ADDRESS text and prints them in field order, with
	 * null fields shown as "null".
	 */
	public String toString() {
		return LocalizedText.getLocalizedString("ADDRESS") + "(" +
		id + ", " +
		addressLine1 + ", " +
		addressLine2 + ", " +
		addressLine3 + ", " +
		city + ", " +
		country + ", " +
		dayPhone + ", " +
		dayPhoneExt + ", " +
		eveningPhone + ", " +
		eveningPhoneExt + ", " +
		faxPhone + ", " +
		firstName + ", " +
		lastName + ", " +
		stateProvince + ", " +
		zipPostalCode + ", " +
		email + ", " +
		")";

	}
}
