package com.norsalor.bridgegate;

import com.norsalor.bridgegate.util.DateUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Holds descriptive properties of one keystore entry; the validity dates are set separately from
 * the constructor.
 */
public class KeyStoreProperties implements Serializable {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1320554950039794524L;

	/** The key alias.. */
	private String keyAlias;

	/** The type. */
	private String type;

	/** The public algorithm. */
	private String publicAlgorithm;

	/** The private key. */
	private boolean privateKey;

	/** The trusted certificates. */
	private boolean trustedCertificates;

	/** The subject dn. */
	private String subjectDN;

	/** The issuer dn. */
	private String issuerDN;

	/** The certificate signature algorithm. */
	private String certificateSignatureAlgorithm;

	/** The from date. */
	private Date fromDate;

	/** The to date. */
	private Date toDate;


	/**
	 * Instantiates a new key store properties.
	 *
	 * @param keyAlias the key alias
	 * @param type the key algorithm
	 * @param publicAlgorithm the public algorithm
	 * @param privateKey true, if private key exists
	 * @param trustedCertificates true, if trusted certificates exists
	 * @param subjectDN the subject dn
	 * @param issuerDN the issuer dn
	 * @param certificateSignatureAlgorithm the certificate signature algorithm
	 */
	public KeyStoreProperties(String keyAlias, String type, String publicAlgorithm, boolean privateKey,
			boolean trustedCertificates, String subjectDN, String issuerDN, String certificateSignatureAlgorithm) {
		this.keyAlias = keyAlias;
		this.type = type;
		this.publicAlgorithm = publicAlgorithm;
		this.privateKey = privateKey;
		this.trustedCertificates = trustedCertificates;
		this.subjectDN = subjectDN;
		this.issuerDN = issuerDN;
		this.certificateSignatureAlgorithm = certificateSignatureAlgorithm;
	}


	/**
	 * Gets the key alias.
	 *
	 * @return the key alias
	 */
	public String getKeyAlias() {
		return keyAlias;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the public algorithm.
	 *
	 * @return the public algorithm
	 */
	public String getPublicAlgorithm() {
		return publicAlgorithm;
	}

	/**
	 * Checks if is private key.
	 *
	 * @return true, if is private key
	 */
	public boolean isPrivateKey() {
		return privateKey;
	}

	/**
	 * Checks if is trusted certificates.
	 *
	 * @return true, if is trusted certificates
	 */
	public boolean isTrustedCertificates() {
		return trustedCertificates;
	}

	/**
	 * Gets the subject dn.
	 *
	 * @return the subject dn
	 */
	public String getSubjectDN() {
		return subjectDN;
	}

	/**
	 * Gets the issuer dn.
	 *
	 * @return the issuer dn
	 */
	public String getIssuerDN() {
		return issuerDN;
	}

	/**
	 * Gets the certificate signature algorithm.
	 *
	 * @return the certificate signature algorithm
	 */
	public String getCertificateSignatureAlgorithm() {
		return certificateSignatureAlgorithm;
	}

	/**
	 * Instantiates a new key store properties.
	 */
	public KeyStoreProperties() {
	}

	/**
	 * Sets the key alias.
	 *
	 * @param keyAlias the new key alias
	 */
	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Sets the public algorithm.
	 *
	 * @param publicAlgorithm the new public algorithm
	 */
	public void setPublicAlgorithm(String publicAlgorithm) {
		this.publicAlgorithm = publicAlgorithm;
	}

	/**
	 * Sets the private key.
	 *
	 * @param privateKey the new private key
	 */
	public void setPrivateKey(boolean privateKey) {
		this.privateKey = privateKey;
	}


	/**
	 * Sets the trusted certificates.
	 *
	 * @param trustedCertificates the new trusted certificates
	 */
	public void setTrustedCertificates(boolean trustedCertificates) {
		this.trustedCertificates = trustedCertificates;
	}

	/**
	 * Sets the subject dn.
	 *
	 * @param subjectDN the new subject dn
	 */
	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	/**
	 * Sets the issuer dn.
	 *
	 * @param issuerDN the new issuer dn
	 */
	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	/**
	 * Sets the certificate signature algorithm.
	 *
	 * @param certificateSignatureAlgorithm the new certificate signature algorithm
	 */
	public void setCertificateSignatureAlgorithm(String certificateSignatureAlgorithm) {
		this.certificateSignatureAlgorithm = certificateSignatureAlgorithm;
	}


	/**
	 * Hash code.
	 *
	 * @return the int
	 */
	@Override
	public int hashCode() {
		// Covers the same fields as equals; fromDate and toDate are left out of both, so entries
		// differing only in dates are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((certificateSignatureAlgorithm == null) ? 0 : certificateSignatureAlgorithm.hashCode());
		result = prime * result + ((issuerDN == null) ? 0 : issuerDN.hashCode());
		result = prime * result + ((keyAlias == null) ? 0 : keyAlias.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (privateKey ? 1231 : 1237);
		result = prime * result + ((publicAlgorithm == null) ? 0 : publicAlgorithm.hashCode());
		result = prime * result + ((subjectDN == null) ? 0 : subjectDN.hashCode());
		result = prime * result + (trustedCertificates ? 1231 : 1237);
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}


	/**
	 * Equals.
	 *
	 * @param obj the obj
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object obj) {
		// Each string field is compared null-safely: two nulls match, one null against a value
		// does not.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a KeyStoreProperties.
		if (getClass() != obj.getClass())
			return false;
		KeyStoreProperties other = (KeyStoreProperties) obj;
		if (certificateSignatureAlgorithm == null) {
			if (other.certificateSignatureAlgorithm != null)
				return false;
		} else if (!certificateSignatureAlgorithm.equals(other.certificateSignatureAlgorithm))
			return false;
		if (issuerDN == null) {
			if (other.issuerDN != null)
				return false;
		} else if (!issuerDN.equals(other.issuerDN))
			return false;
		if (keyAlias == null) {
			if (other.keyAlias != null)
				return false;
		} else if (!keyAlias.equals(other.keyAlias))
			return false;
		if (privateKey != other.privateKey)
			return false;
		if (publicAlgorithm == null) {
			if (other.publicAlgorithm != null)
				return false;
		} else if (!publicAlgorithm.equals(other.publicAlgorithm))
			return false;
		if (subjectDN == null) {
			if (other.subjectDN != null)
				return false;
		} else if (!subjectDN.equals(other.subjectDN))
			return false;
		if (trustedCertificates != other.trustedCertificates)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}


	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		// Dates are not included in this text.
		return "KeyStoreProperties [keyAlias=" + keyAlias + ", type=" + type + ", publicAlgorithm=" + publicAlgorithm
				+ ", privateKey=" + privateKey + ", trustedCertificates=" + trustedCertificates + ", subjectDN="
				+ subjectDN + ", issuerDN=" + issuerDN + ", certificateSignatureAlgorithm="
				+ certificateSignatureAlgorithm + "]";
	}


	/**
	 * Gets the from date.
	 *
	 * @return the from date
	 */
	public Date getFromDate() {
		return fromDate;
	}


	/**
	 * Sets the from date.
	 *
	 * @param fromDate the new from date
	 */
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}


	/**
	 * Gets the to date.
	 *
	 * @return the to date
	 */
	public Date getToDate() {
		return toDate;
	}


	/**
	 * Sets the to date.
	 *
	 * @param toDate the new to date
	 */
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	/**
	 * Gets the from date and to date as a string.
	 *
	 * @return the from to string
	 */
	public String getFromToString() {
		// Both dates are passed through as they are, including when either has not been set.
		return  "from "+ DateUtil.formatDateMMddyyyy(getFromDate()) + " to " + DateUtil.formatDateMMddyyyy(getToDate());
	}

	/**
	 * Expired or expiring.  Returns "expired" when expired. "expiring" when cert is soon to be expired
	 *
	 * @return the string
	 */
	public String expiredOrExpiring() {
		// Returns "expired", "expiring" or null; null also when no end date is set.
		Date toDate = getToDate();
		Date today = new Date();

		// With no end date the duration is 0, which keeps later branches from firing.
		long duration = (toDate == null) ? 0 : toDate.getTime() - today.getTime();
		// toDays truncates, so 36 hours ahead counts as 1 day and anything under 24 hours as 0.
		long diffInDays = TimeUnit.MILLISECONDS.toDays(duration);

		// Expired is checked first, so a past date never reports as expiring.
		if (null != toDate && toDate.before(today)) {
			return "expired";
		} else if (null != toDate && diffInDays > 0 && diffInDays < 61) {
			return "expiring";
		}

		return null;
	}
}
