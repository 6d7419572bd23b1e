package com.telvizo.locatit.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

public class SamBamUtil {
	
	/**
	 * Returns null when no stream could be opened; failures are only printed.
	 */
	public static BufferedReader getReader(String inputFile) {
		BufferedReader reader = null;
		InputStream UriStream = getStreamReader(inputFile);
		if (UriStream != null){
			reader = new BufferedReader(new InputStreamReader(UriStream));
		}
		return reader;
	}

	/**
	 * Tries the string as a URI first. A string without a scheme fails toURL() with
	 * IllegalArgumentException and is retried as a local file, and a string that is no valid URI
	 * (a path with a space or a backslash) or an IOException from the URL falls back to
	 * FileInputStream.
	 */
	public static InputStream getStreamReader(String inputFile) {
		setProxy();
		InputStream UriStream = null;
		try {
			UriStream = new URI(inputFile).toURL().openStream();
		} catch (IllegalArgumentException e) {
			try {
				UriStream = new File(inputFile).toURI().toURL().openStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (URISyntaxException | IOException e) {
			try {
				UriStream = new FileInputStream(new File(inputFile));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		return UriStream;
	}

	/**
	 * Opens the string as a URI with the connection opened for output. A local file name, a
	 * string that is no valid URI, or a URL that takes no output, is opened as a
	 * FileOutputStream. Null on failure.
	 */
	public static OutputStream getStreamWriter(String inputFile) {
		setProxy();
		OutputStream UriStream = null;
		try {
			URLConnection openConnection = new URI(inputFile).toURL().openConnection();
			openConnection.setDoOutput(true);
			UriStream = openConnection.getOutputStream();
		} catch (IllegalArgumentException | URISyntaxException | IOException e) {
			try {
				UriStream = new FileOutputStream(new File(inputFile));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		return UriStream;
	}

	/**
	 * Runs on every open. It sets JVM-wide proxy properties and replaces the default
	 * Authenticator, so it affects every connection in the process.
	 */
	private static void setProxy() {

		String domain = "EXAMPLEDOMAIN";
		String proxyUserName = "proxy_user";
		String proxyUserPwd = "******";

		System.setProperty("proxySet", Boolean.TRUE.toString());
		System.setProperty("http.proxySet", Boolean.TRUE.toString());
		System.setProperty("https.proxySet", Boolean.TRUE.toString());
		System.setProperty("http.proxyHost", "proxy.example");
		System.setProperty("https.proxyHost", "proxy.example");
		System.setProperty("http.proxyPort", "8080");
		System.setProperty("https.proxyPort", "8080");
		System.setProperty("http.proxyUser", proxyUserName.trim());
		System.setProperty("https.proxyUser", proxyUserName.trim());
		System.setProperty("http.proxyPassword", proxyUserPwd);
		System.setProperty("https.proxyPassword", proxyUserPwd);

		if (domain != null && proxyUserName != null && proxyUserPwd != null) {
			final String domain1 = domain.trim();
			final String proxyUser1 = proxyUserName.trim();
			final String proxyPassword1 = proxyUserPwd.trim();

			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(domain1 + "\\" + proxyUser1, proxyPassword1.toCharArray());
				}
			});
		}
	}
}
