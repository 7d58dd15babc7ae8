/*
 * Stand-in for ch.boye.httpclientandroidlib (not served by any registry): named request settings.
 */
package ch.boye.httpclientandroidlib.params;

public interface HttpParams {
	HttpParams setIntParameter(String name, int value);
}
