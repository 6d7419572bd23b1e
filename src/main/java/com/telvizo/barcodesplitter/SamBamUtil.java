/*
 * Opens input and output streams on a name that may be a URL or a local path, and falls back to
 * plain files when URL handling fails. Both openers first call setProxy, which sets JVM-wide proxy
 * system properties and installs a default Authenticator, so every later network connection in the
 * process is affected, not only these streams. Failures print a stack trace and give a null
 * stream, which callers must check.
 */
package com.telvizo.barcodesplitter;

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
	 * Decodes with the platform default charset and returns null when the stream could not be
	 * opened.
	 */
	public static BufferedReader getReader(String inputFile) {
		BufferedReader reader = null;
		InputStream UriStream = getStreamReader(inputFile);
		if (UriStream != null) {
			reader = new BufferedReader(new InputStreamReader(UriStream));
		}
		return reader;
	}

	/**
	 * Opens inputFile as a URI, or as a local file when it is not absolute, not a valid URI (a
	 * path with a space or a backslash) or the URL fails to open. Failures are printed and give
	 * null.
	 */
	public static InputStream getStreamReader(String inputFile) {
		setProxy();
		InputStream UriStream = null;
		try {
			// A relative path can parse as a URI, but toURL then throws IllegalArgumentException
			// because it is not absolute, so the path is resolved as a file against the working
			// directory; a name that is not a valid URI, or whose URL fails to open, goes to the
			// FileInputStream branch.
			URI inpUri = new URI(inputFile);
			UriStream = inpUri.toURL().openStream();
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
	 * Opens an output stream on inputFile as a URI; a local file name, or a URL that takes no
	 * output, is opened as a local file. Null on failure.
	 */
	public static OutputStream getStreamWriter(String inputFile) {
		setProxy();
		OutputStream UriStream = null;
		try {
			URI inpUri = new URI(inputFile);
			// For a file: URL, getOutputStream throws an IOException because that protocol takes
			// no output, so local names end in the FileOutputStream branch, which truncates an
			// existing file.
			URLConnection openConnection = inpUri.toURL().openConnection();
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
	 * Runs on every open and overwrites the http and https proxy host, port, user and password
	 * properties each time.
	 */
	private static void setProxy() {

		final String domain = "EXAMPLEDOMAIN";
		 final String proxyUserName = "proxy_user";
		 final String proxyUserPwd = "<PROXY_PASSWORD>";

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

		        // The installed Authenticator answers every authentication request in the JVM, for
		        // a proxy or a server, with the user name prefixed by the domain and a backslash.
		        Authenticator.setDefault(new Authenticator() {
		          @Override
		          protected PasswordAuthentication getPasswordAuthentication() {
		            return new PasswordAuthentication(domain1 + "\\" + proxyUser1, proxyPassword1.toCharArray());
		          }
		        });
		      }
	}

}
