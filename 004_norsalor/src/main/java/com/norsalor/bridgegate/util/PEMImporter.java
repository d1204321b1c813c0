package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PEMImporter {

	/**
	 * Add certificate which is signed by the desired root CA to keystore along with private key and intermediate certificates in PEM format
	 * @param	privateKeyPem PEM format RSA private key. Example, KeyTest.key
	 * @param	certificatePem PEM format X.509 Certificate signed by desired root CA. Example, cert.pem
	 * @param	password password of the private key
	 * @param	alias name for the certificate in keystore
	 * @param	certChain certificate chain. Example, chain-le.pem
	 * @throws	Exception If certificate or key not found or problem with accessing the keystore
	 */
	public static void addKeyAndBodytoJKS(File privateKeyPem, File certificatePem, String password, String alias, File certChain) throws Exception {
		X509Certificate[] certs = createCertificates(certificatePem);
		// Element 0 is the first certificate block in the file; the whole array is also used as
		// the key entry's chain below.
		Certificate cert = certs[0];

		String jksPath = BridgeGateController.getInstance().X509PathToKeyStore;
		String pwd = BridgeGateController.getInstance().X509KeyStorePass;

		// The keystore file is read in full, changed in memory and written back to the same path,
		// so every entry already in it is kept.
		KeyStore keystore = KeyStore.getInstance("jks");
		FileInputStream in = new FileInputStream(jksPath);
		keystore.load(in, pwd.toCharArray());
		in.close();

		// Setting the certificate entry first and then a key entry under the same alias replaces
		// it, so with a key file only the key entry remains.
		keystore.setCertificateEntry(alias, cert);
		// check if there are private key and certificate chain to add to the JKS
		if(null != privateKeyPem && privateKeyPem.length() > 0){
			PrivateKey key = createPrivateKey(privateKeyPem);
			keystore.setKeyEntry(alias, key, password.toCharArray(), certs);
		}

		// Chain certificates go under the aliases "1", "2", ... and overwrite any entries already
		// stored under those names.
		if(null != certChain && certChain.length() > 0){
			X509Certificate[] certList = createCertificates(certChain);
			int i = 1;
			for (X509Certificate certificate : certList) {
				keystore.setCertificateEntry(String.valueOf(i), certificate);
				i++;
			}
		}
		// The store is rewritten with the keystore password, not the key password.
		FileOutputStream out = new FileOutputStream(jksPath);
		keystore.store(out, pwd.toCharArray());
		out.close();
	}
	
	/**
	 * Reads certificates and keys from one PEM file; with no certificate nothing is written, even
	 * if keys were found.
	 */
	public static void addCertKeyAndChainSet(File privateKeyPem, String password, String alias) throws Exception {
		Map<String, Object> certsAndKeys = createCertOrKey(privateKeyPem);
		X509Certificate[] certsList = (X509Certificate[])certsAndKeys.get("certs");
		PrivateKey[] keys  = (PrivateKey[])certsAndKeys.get("keys");
		if(certsList.length < 1){
			return;
		}
		Certificate cert = certsList[0];

		String jksPath = BridgeGateController.getInstance().X509PathToKeyStore;
		String pwd = BridgeGateController.getInstance().X509KeyStorePass;

		KeyStore keystore = KeyStore.getInstance("jks");
		FileInputStream in = new FileInputStream(jksPath);
		keystore.load(in, pwd.toCharArray());
		in.close();

		// Chain certificates after the first go under aliases "1" to n-1, matching their array
		// index.
		keystore.setCertificateEntry(alias, cert);
		// add the remaining certificates of the chain to the JKS
		if(null != certsList && certsList.length > 1){
			for(int i = 1; i < certsList.length; i++){
				keystore.setCertificateEntry(String.valueOf(i), certsList[i]);
			}
			

		}
		
		
		// Each key is stored under the same alias, so with several keys only the last one remains,
		// each time with the full certificate list as its chain.
		for(PrivateKey key : keys){
			keystore.setKeyEntry(alias, key, password.toCharArray(), certsList);
		}

		FileOutputStream out = new FileOutputStream(jksPath);
		keystore.store(out, pwd.toCharArray());
		out.close();
	}

	/**
	 * This method creates the private key from PEM file. Ignores the blocks following the key.
	 * @param privateKeyPem PEM format RSA private key
	 * @return key as PrivateKey instance
	 * @throws Exception If no <code>PRIVATE KEY</code> is found or unable to read the PEM file.
	 */
	private static PrivateKey createPrivateKey(File privateKeyPem) throws Exception {
		BufferedReader reader;
		reader = new BufferedReader(new FileReader(privateKeyPem));
		String line = reader.readLine();
		// Only the first line is checked, so the file must begin with the key header.
		if (line == null || !(line.contains("BEGIN RSA PRIVATE KEY") || line.contains("BEGIN PRIVATE KEY"))) {
			reader.close();
			throw new IllegalArgumentException("No PRIVATE KEY found");
		}
		boolean pkcs1 = line.contains("BEGIN RSA PRIVATE KEY");
		StringBuilder builder = new StringBuilder();
		line = "";
		// Starts from an empty line so the loop appends nothing before the first body line; text
		// after the END marker is never read.
		while (line != null) {
			if (line.contains("END RSA PRIVATE KEY") || line.contains("END PRIVATE KEY")) {
				break;
			}
			builder.append(line);
			line = reader.readLine();
		}
		reader.close();
		String hexString = builder.toString();
		// The body is Base64 decoded to DER and parsed as PKCS#8; a traditional "BEGIN RSA
		// PRIVATE KEY" body is first wrapped in a PKCS#8 structure.
		byte[] bytes = DatatypeConverter.parseBase64Binary(hexString);
		if (pkcs1) {
			bytes = wrapPkcs1(bytes);
		}
		return generatePrivateKeyFromDER(bytes);
	}
	
	/**
	 * Blocks may come in any order; results go into the map under "certs" and "keys" as arrays,
	 * empty when none are found.
	 */
	public static Map<String, Object> createCertOrKey(File certificatePem) throws Exception {
		List<X509Certificate> certsList = new ArrayList<X509Certificate>();
		List<PrivateKey> keys = new ArrayList<>();
		Map<String, Object> certsAndKeys = new HashMap<>();
		BufferedReader reader;
		reader = new BufferedReader(new FileReader(certificatePem));
		String line = reader.readLine();
		StringBuilder builder = new StringBuilder();
		while (line != null) {
			if(line.contains("BEGIN CERTIFICATE")){
				while (line != null) {
					if (line.contains("END CERTIFICATE")) {
						String hexString = builder.toString();
						byte[] bytes = DatatypeConverter.parseBase64Binary(hexString);
						X509Certificate cert = generateCertificateFromDER(bytes);
						certsList.add(cert);
						builder = new StringBuilder();
						break;
					}

					// Lines starting with "----" are skipped, so the BEGIN line is not appended to
					// the Base64 text.
					if (!line.startsWith("----")) {
						builder.append(line);
					}

					line = reader.readLine();
				}
			}
			
			// After a certificate block this tests the END line itself, which never matches a key
			// header.
			if (line.contains("BEGIN RSA PRIVATE KEY") || line.contains("BEGIN PRIVATE KEY")) {
				boolean pkcs1 = line.contains("BEGIN RSA PRIVATE KEY");
				line = reader.readLine();
				while (line != null) {
					if (line.contains("END RSA PRIVATE KEY") || line.contains("END PRIVATE KEY")) {
						break;
					}
					builder.append(line);
					line = reader.readLine();
				}
				String hexString = builder.toString();
				byte[] bytes = DatatypeConverter.parseBase64Binary(hexString);
				if (pkcs1) {
					bytes = wrapPkcs1(bytes);
				}
				PrivateKey key = generatePrivateKeyFromDER(bytes);
				keys.add(key);
				builder = new StringBuilder();

			}
			
			// Also steps past the END line of a key block.
			line = reader.readLine();
		}
		reader.close();
		certsAndKeys.put("certs", certsList.toArray(new X509Certificate[certsList.size()]));
		certsAndKeys.put("keys", keys.toArray(new PrivateKey[keys.size()]));
		return certsAndKeys;
	}

	/**
	 * This method creates certificates from PEM file. Also support certificate chains.
	 * The file has to start with a certificate block.
	 * @param certificatePem PEM format X.509 Certificate signed by desired root CA
	 * @return Certificate[] - An array of certificates where the first certificate is client certificate and following certificates are intermediate certs.
	 * @throws Exception If no <code>CERTIFICATE</code> is found or unable to read the PEM file.
	 */
	public static X509Certificate[] createCertificates(File certificatePem) throws Exception {
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		BufferedReader reader;
		reader = new BufferedReader(new FileReader(certificatePem));
		String line = reader.readLine();
		// Text before the first certificate block is not allowed.
		if (line == null || !line.contains("BEGIN CERTIFICATE")) {
			reader.close();
			throw new IllegalArgumentException("No CERTIFICATE found");
		}
		StringBuilder builder = new StringBuilder();
		while (line != null) {
			// Each END marker closes one certificate, so a chain file gives them back in file
			// order.
			if (line.contains("END CERTIFICATE")) {
				String hexString = builder.toString();
				byte[] bytes = DatatypeConverter.parseBase64Binary(hexString);
				X509Certificate cert = generateCertificateFromDER(bytes);
				result.add(cert);
				builder = new StringBuilder();
			} else {
				if (!line.startsWith("----")) {
					builder.append(line);
				}
			}
			line = reader.readLine();
		}
		reader.close();
		return result.toArray(new X509Certificate[result.size()]);
	}

	private static RSAPrivateKey generatePrivateKeyFromDER(byte[] keyBytes) throws InvalidKeySpecException,
			NoSuchAlgorithmException {
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		return (RSAPrivateKey) factory.generatePrivate(spec);
	}

	private static byte[] wrapPkcs1(byte[] pkcs1) throws IOException {
		return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				ASN1Primitive.fromByteArray(pkcs1)).getEncoded();
	}

	private static X509Certificate generateCertificateFromDER(byte[] certBytes) throws CertificateException {

		CertificateFactory factory = CertificateFactory.getInstance("X.509");

		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
	}
	
	public static void main(String[] args) throws Exception {
		PEMImporter.createCertOrKey(new File("C:\\Users\\someuser\\Desktop\\KeyTest.txt"));
	}
}
