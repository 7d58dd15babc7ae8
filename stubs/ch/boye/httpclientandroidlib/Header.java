/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): one response header.
 */
package ch.boye.httpclientandroidlib;

/**
 * Concrete here; HttpClient's Header is an interface.
 */
public class Header {
	private final String name;
	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
